package de.quavitec.fmg.mucapp.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import de.quavitec.fmg.mucapp.GcmManager;
import de.quavitec.fmg.mucapp.GlobalSettings;
import de.quavitec.fmg.mucapp.R;

/**
 * This activity provides the start{@link Activity}, which is called on application start. It will show the start screen
 * for a configurable delay and trigger the entry loading. After this, the {@link HomeActivity} is started and this
 * activity will finish.
 */
public class StartScreenActivity extends Activity
{
    // GCM
    private GcmManager gcmManager;
    /**
     * Created in onCreate on the main thread, so the delayed task runs on the main thread and can
     * start activities.
     */
    private Handler splashHandler;


    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startscreen);

        // prevent scrollview to receive any touches
        ScrollView scroll = (ScrollView) findViewById(R.id.scrollviewStart);
        scroll.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true consumes every touch event, so the ScrollView never scrolls or
                // reacts to the user.
                return true;
            }
        });

        // Indicate loading status on background
        EntryMainActivity.doEntryLoading(this);

        // Portrait only (sensor portrait from API level 9 only, lower API levels have no access to constant)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // show start logo for the configured delay (three seconds by default), before show home activity and stop this
        // activity
        SharedPreferences prefs = getSharedPreferences("de.quavitec.fmg.mucapp.preferences", MODE_PRIVATE);
        // The delay is in milliseconds; if the key is absent, the default applies.
        long splash_timeout = prefs.getLong("startScreenDelayMs", GlobalSettings.DEFAULT_START_SCREEN_TIMEOUT);

        // GCM
        gcmManager = GcmManager.getInstance(this);

        // Start screen delay
        splashHandler = new Handler();
        splashHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent i = new Intent(StartScreenActivity.this, HomeActivity.class);
                startActivity(i);
                // Finishing here removes the start screen from the back stack, so Back from
                // HomeActivity does not come back to it.
                finish();
            }
        }, splash_timeout);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Check for GCM
        gcmManager.checkAndRegister(null, false);
    }

    @Override
    protected void onDestroy()
    {
        // left before the delay: no home screen
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
