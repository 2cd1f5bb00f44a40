package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.util.PictureLoaderAsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class displays a single Image specified by the {@link #IMAGE_ONLY_URL} in Bundle
 */
public class ImageOnlyActivity extends MainActivity {

    /** If a bundle containing an URL string specifying the URL of an image to
     * be displayed is given to this activity, than it must use this string as key
     * for the bundle or this activity will finish */
    public static final String IMAGE_ONLY_URL = "imageOnlyURL";

    private ImageView imageView;
    private URL url;

    /** Implement this interface to allow for an easy way to launch an {@link ImageOnlyActivity} 
     * with a given {@link URL} for the image. */
    public interface ShowImageDisplayListener {

        /** This method is called if the interface should be notified that an image
         * with the given {@link URL} should be displayed in a new {@link ImageOnlyActivity}
         * @param url The url of the image. */
        void showImageWithUrl(String url);
    }

    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
        setContentView(R.layout.image_display);

        imageView = (ImageView)findViewById(R.id.imageDisplay);

        Bundle bundle = getIntent().getExtras();
        if (!bundle.containsKey(IMAGE_ONLY_URL)) {
            finish();
        } else {
            String urlString = bundle.getString(IMAGE_ONLY_URL);
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                Log.e(ImageOnlyActivity.class.getCanonicalName(), "Given URL string is not a valid URL=" + urlString);
            }
            if (url == null) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageView != null && url != null) {
            PictureLoaderAsyncTask picLoader = new PictureLoaderAsyncTask(this, url, imageView);
            picLoader.execute();
        }
    }
}
