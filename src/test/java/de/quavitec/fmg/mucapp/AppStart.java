package de.quavitec.fmg.mucapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import de.quavitec.fmg.mucapp.ui.StartScreenActivity;
import fmg.server.DataServer;

/**
 * Runs the app the way its host does (README, "Start"); not part of the test suite, asserts nothing.
 * Starts the data server stand-in on a loopback port and points the settings host at it, launches
 * StartScreenActivity, runs the services the app starts, lets the splash delay pass and starts the
 * activity the splash opens (HomeActivity), or the one named by -Dapp.activity with the extras of
 * -Dapp.extras ("key=value;key:int=1;key:long=2;key:boolean=true"). When the screen has settled it
 * prints the texts on screen and writes a PNG of it to the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        DataServer server = startServer();
        try {
            Intent intent = null;
            // A name without a dot is taken from the ui package, e.g. "FlightSearchActivity"; a
            // name with a dot must be the full class name.
            String name = System.getProperty("app.activity", "");
            if (!name.isEmpty()) {
                intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                        name.contains(".") ? name : "de.quavitec.fmg.mucapp.ui." + name);
                intent.putExtras(extras(System.getProperty("app.extras", "")));
            }
            Activity activity = launch(intent);
            settle(activity, 30000);

            System.out.println("== " + activity.getClass().getName());
            System.out.print(texts(activity.getWindow().getDecorView()));
            File png = new File(System.getProperty("buildDir", "target"), activity.getClass().getSimpleName() + ".png");
            writePng(activity, png);
            System.out.println("== PNG: " + png.getAbsolutePath());
        } finally {
            // Stopped even when launching or settling throws.
            server.stop();
        }
    }

    /** Starts the data server stand-in on a loopback port and points the app's settings host at it. */
    private static DataServer startServer() throws Exception {
        DataServer server = new DataServer(null);
        server.start();
        System.setProperty(GlobalSettings.SETTINGS_HOST_PROPERTY, server.getBaseUrl());
        return server;
    }

    /**
     * The app's start: StartScreenActivity and the services it starts, the splash delay, then the activity the splash
     * opens, or the given one instead.
     */
    public static Activity launch(Intent instead) throws Exception {
        Robolectric.buildActivity(StartScreenActivity.class).setup();
        runStartedServices();
        Intent next = null;
        // Waits at most 600 × 100 ms = 60 s of looper time for the splash to start its next
        // activity.
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The given intent replaces the splash's choice, but the start screen and its services
        // have already run. If neither exists, next is null and the line below throws.
        if (instead != null) {
            next = instead;
        }
        // setup runs create, start and resume.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, next).setup().get();
        runStartedServices();
        return activity;
    }

    /** Hands every service the app started to Robolectric and waits until it stopped itself. */
    public static void runStartedServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Services started by a service that just ran are picked up by the same loop.
        while ((intent = app.getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags 0 and start id 1.
            ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            ShadowService shadow = shadowOf(service.get());
            // Each service gets up to 60 s of real time to stop itself and is destroyed either
            // way.
            long end = System.currentTimeMillis() + 60000;
            while (!shadow.isStoppedBySelf() && System.currentTimeMillis() < end) {
                // Idling the main looper lets results posted from worker threads run.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            service.destroy();
        }
    }

    /** Lets time pass until the screen shows no progress bar and its texts stayed the same for a second. */
    public static void settle(Activity activity, long maxMs) throws Exception {
        View decor = activity.getWindow().getDecorView();
        String last = null;
        long stableSince = 0;
        long end = System.currentTimeMillis() + maxMs;
        // Returns quietly after maxMs, settled or not.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            Thread.sleep(100);
            String texts = texts(decor);
            // Any change of the texts restarts the one-second window.
            if (!texts.equals(last)) {
                last = texts;
                stableSince = System.currentTimeMillis();
            } else if (!progressShown(decor) && System.currentTimeMillis() - stableSince >= 1000) {
                return;
            }
        }
    }

    /** The texts of the shown text views, one a line, in the order of the view tree. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // isShown is false for hidden views and for children of hidden parents, so their texts are
        // left out.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static boolean progressShown(View view) {
        if (view instanceof ProgressBar) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (progressShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Bundle extras(String spec) {
        Bundle extras = new Bundle();
        for (String entry : spec.split(";")) {
            if (entry.isEmpty()) {
                continue;
            }
            // Entries need '='; one without throws here. Only the first '=' splits, e.g.
            // "flightParamType:int=1" gives key flightParamType, type int, value "1". An unknown
            // type is stored as a string.
            String key = entry.substring(0, entry.indexOf('='));
            String value = entry.substring(entry.indexOf('=') + 1);
            String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "string";
            key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
            switch (type) {
                case "int": extras.putInt(key, Integer.parseInt(value)); break;
                case "long": extras.putLong(key, Long.parseLong(value)); break;
                case "boolean": extras.putBoolean(key, Boolean.parseBoolean(value)); break;
                default: extras.putString(key, value);
            }
        }
        return extras;
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A decor not laid out yet has width 0, which createBitmap rejects, so it is laid out at
        // the display size, about 720 × 1280 px for w360dp-h640dp-xhdpi.
        if (decor.getWidth() == 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the build directory if it does not exist.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
