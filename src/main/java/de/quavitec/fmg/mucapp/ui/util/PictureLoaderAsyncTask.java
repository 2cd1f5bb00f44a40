/*
 * An AsyncTask that fetches a Bitmap for a URL through BitmapPictureProviderImpl on a background
 * thread. It then sets the bitmap on an ImageView on the UI thread, if that view has not been
 * collected.
 */
package de.quavitec.fmg.mucapp.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.quavitec.fmg.mucapp.provider.BitmapPictureProviderImpl;

import java.lang.ref.WeakReference;
import java.net.URL;

public class PictureLoaderAsyncTask extends AsyncTask<Void, Void, Bitmap> {

	private final Context mContext;
	private final URL mUrl;
	private final WeakReference<ImageView> mImageView;

	public PictureLoaderAsyncTask(Context ctx, URL url, ImageView imageView) {
		// Keeps only the application context, so a running task does not hold on to an Activity.
		mContext = ctx.getApplicationContext();
		mUrl = url;
		mImageView = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		BitmapPictureProviderImpl provider = BitmapPictureProviderImpl
				.getInstance(mContext);
		return provider.getByURL(mUrl);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null bitmap leaves the view unchanged.
		if (result != null) {
			ImageView imageView = mImageView.get();
			if (imageView != null) {
				imageView.setImageBitmap(result);
			}
			super.onPostExecute(result);
		}
	}
}
