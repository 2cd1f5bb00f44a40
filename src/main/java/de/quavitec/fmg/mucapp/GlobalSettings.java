package de.quavitec.fmg.mucapp;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * GlobalSettings, app wide global settings.
 */
public final class GlobalSettings {
    /** Timeout when display splash screen. */
    public static final long DEFAULT_START_SCREEN_TIMEOUT   = 3000L;

    // Timeouts for network communication
    /** Timeout for network calls. */
    public static final int NET_TIMEOUT_CONNECT = 15000;
    /** Timeout for network calls. */
    public static final int NET_TIMEOUT_READ    = 10000;

    // LED notifier values
    /** how long keep LED on in milliseconds. */
    public static final int LED_ON_MS = 600;
    /** how long keep LED off in milliseconds. */
    public static final int LED_OFF_MS = 1700;

    /** encoding of JSON receiving. */
    public static final String JSON_ENCODING = "utf8";

    /** default language (en = english). */
    public static final String DEFAULT_LANGUAGE = "en";

    /** default timezone names. */
    public static final String MUNICH_TIMEZONE = "Europe/Berlin";

    /** encoding of the weather JSON. */
    public static final String JSON_WEATHER_ENCODING = "ISO-8859-1";

    /** Default of the internal news push setting. */
    public static final boolean DEFAULT_INTERNALSETTING_PUSHNEWS = false;

    /** Default of the internal coupons push setting. */
    public static final boolean DEFAULT_INTERNALSETTING_PUSHCOUPONS = false;

    /** GCM upstream address. */
    public static final String GCM_UPSTREAM_TO = GlobalSettings.GCM_SENDER_ID + "@gcm.googleapis.com";

    /** GCM Sender ID. */
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /** Default timeout in seconds before the device registration is sent again. */
    public static final int DEFAULT_PUSHTIMEOUT = 60;

    /** Remove push flight notifications after seconds (72 hours) */
    public static final int REMOVE_PUSH_FLIGHT_AFTER_SECONDS = 72 * 60 * 60;

    /** System property that, when set, takes the place of the settings host (e.g. http://127.0.0.1:8080). */
    public static final String SETTINGS_HOST_PROPERTY = "mucapp.settings.host";

    /** Map of settings URLs per language. */
    private static final Map<String, URL> URLS_SETTINGS_INTERNAL = new HashMap<String, URL>();

    /** Settings (read only map to prevent changes of the settings URLs dynamically). */
    public static final Map<String, URL> URLS_SETTINGS = Collections.unmodifiableMap(URLS_SETTINGS_INTERNAL);


    static {
        try {
            String host = System.getProperty(SETTINGS_HOST_PROPERTY, "http://www.settings-host.example");
            URLS_SETTINGS_INTERNAL.put("de", new URL(host + "/data/appData/de/settings/settings.plist"));
            URLS_SETTINGS_INTERNAL.put("en", new URL(host + "/data/appData/en/settings/settings.plist"));
        } catch (MalformedURLException e) {
            Log.wtf(GlobalSettings.class.getCanonicalName(), "Could not initialize settings URLs!", e);
        }
    }

    // Don't instantiate an empty class
    private GlobalSettings() { }
}
