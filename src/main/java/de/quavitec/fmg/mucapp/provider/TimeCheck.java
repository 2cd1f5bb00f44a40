/*
 * Decides whether the device clock differs from a server-reported time by more than an allowed
 * interval. checkTime reads the server URL and the interval in seconds from shared preferences,
 * then fetches a JSON timestamp over HTTP. It stores the comparison in a flag that isOutOfRange
 * returns later without network access. A missing setting or any failure yields false, so only a
 * measured deviation is reported. The single instance is created lazily under a static lock.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.quavitec.fmg.mucapp.GlobalSettings;
import de.quavitec.fmg.mucapp.service.MucService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class TimeCheck {

    private static TimeCheck instance = null;

    private final Context mContext;
    private final SharedPreferences mPref;
    /**
     * Result of the last checkTime call; false until one has run.
     */
    private boolean isOutOfRange = false;

    private TimeCheck(Context ctx) {
        mContext = ctx.getApplicationContext();
        mPref = mContext.getSharedPreferences(
                "de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);
    }

    public static synchronized TimeCheck getInstance(Context ctx) {
        if (instance == null) {
            instance = new TimeCheck(ctx);
        }
        return instance;
    }

    /**
     * Performs the HTTP request synchronously on the calling thread, updates the flag and returns
     * it.
     */
    public boolean checkTime() {
        try {
            final String urlStr = mPref.getString("checkTimeURL", null);
            if (TextUtils.isEmpty(urlStr)) {
                Log.w(TimeCheck.class.getCanonicalName(), "Time check URL is empty" +
                        " or unknwon!");
                isOutOfRange = false;
            } else {
                final URL url = new URL(urlStr);

                if (!mPref.contains("updateTimeIntervall")) {
                    Log.w(TimeCheck.class.getCanonicalName(), "Update time interval" +
                            " range ist not set!");
                    isOutOfRange = false;
                } else {
                    // The interval is stored in seconds and multiplied as a long, so the
                    // Integer.MAX_VALUE default cannot overflow. For example, 300 gives 300000 ms,
                    // and a device clock 400000 ms off the server in either direction counts as
                    // out of range.
                    final long timeRange = mPref.getInt("updateTimeIntervall",
                            Integer.MAX_VALUE) * 1000L;
                    final long curMunichTime = loadTime(url);
                    final long curSystemTime = System.currentTimeMillis();

                    isOutOfRange = (Math.abs(curSystemTime - curMunichTime) > timeRange);
                }
            }
        } catch (Throwable e) {
            Log.e(TimeCheck.class.getCanonicalName(), "Could not check time difference to" +
                    " munich time!", e);
            isOutOfRange = false;
        }

        return isOutOfRange;
    }

    public boolean isOutOfRange() {
        return isOutOfRange;
    }

    private static long loadTime(URL url) throws IOException, JSONException {
        BufferedReader reader = null;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(GlobalSettings.NET_TIMEOUT_READ);
            con.setConnectTimeout(GlobalSettings.NET_TIMEOUT_CONNECT);
            con.connect();

            final int response = con.getResponseCode();
            // After connecting, the final host is compared with the requested one, so a redirect
            // to another host, such as a network sign-on page, is rejected before the body is
            // read.
            if (!con.getURL().getHost().equals(url.getHost())) {
                throw new IOException("Network Sign-On or other strange redirect");
            }

            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected status code=" + response);
            }

            reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf8"));
            final String timeRaw = MucService.stream2Json(reader).getString("timestamp");

            // The timestamp is whole seconds parsed as an int and widened to long, so the scaling
            // to milliseconds happens in long arithmetic.
            final long time = Integer.parseInt(timeRaw);
            return time * 1000;
        } finally {
            // Each close sits in its own try block, so a failure there, including when the reader
            // or connection was never created, does not replace the result or exception from
            // above.
            try {
                reader.close();
            } catch (Exception e) {
                // ignored!
            }
            try {
                con.disconnect();
            } catch (Exception e) {
                // ignored!
            }
        }
    }

}
