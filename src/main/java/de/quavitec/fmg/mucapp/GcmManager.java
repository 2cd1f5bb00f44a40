package de.quavitec.fmg.mucapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.quavitec.fmg.mucapp.service.MucService;

import java.io.IOException;

/**
 * The GCM manager class handles all necessary steps for GCM Registration and
 * the sending of the registration token to the app server.
 */
public class GcmManager {
    // References to app resources
    /** Tag/Prefix for logging. */
    private static final String TAG = GcmManager.class.getCanonicalName();

    /** Name of the GCM preferences (From SharedPreferences XMLs). */
    private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.gcm";

    /** version code of app to determine App upgrade. */
    public static final String GCM_APP_VERSION_KEY      = "gcmAppVersionKey";

    /** registration id (gcm token) stored at registration. */
    public static final String GCM_REGISTRATION_KEY     = "gcmRegistrationKey";

    /** boolean flag signaling app was started the first time at all. */
    public static final String GCM_FIRST_RUN             = "gcmFirstRun";


    /** Constant needed to work with the Google Play Services Util class. */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Static references of the GcmManager
    /** Singleton GcmManager instance. */
    private static GcmManager instance = null;

    /** Signals whether device was successfully registered at GCM server. */
    private boolean sdkAvailableAndRegistered = false;

    /** Caching of the registered reg id to boost performance and reducing disk access. */
    private String mCacheRegId = null;

    /** Context. */
    private final Context mContext;

    /** App-private GCM preferences. */
    private final SharedPreferences mPref;

    /** Global app preferences. */
    private final SharedPreferences mPrefGlobal;

    /** Monitor Object for synchronization.*/
    private Object mMonitorGcmInstance = new Object();

    /** Counter for used instances of GCM. */
    private int gcmInstanceCounter = 0;

    /** GCM Instance.  */
    private GoogleCloudMessaging gcmInstance = null;

    /** Initializing private c'tor with app context - avoids memory leaks. */
    private GcmManager(Context context) {
        // The application context is held so that the singleton does not keep an activity alive.
        mContext = context.getApplicationContext();

        mPref = mContext.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
        mPrefGlobal =  mContext.getSharedPreferences("de.quavitec.fmg.mucapp.preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Get the singleton instance the GCM manager.
     * @param context Application context is needed, which is safe in memory
     * @return instance of the GCM manager.
     */
    public static synchronized GcmManager getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            instance = new GcmManager(context);
        }

        return instance;
    }

    /**
     * Checks whether Google Play Services are available and a GCM registration exists.
     * Starts an asynchronous registration if none exists yet.
     * @param activity Activity to show user dialog if device does not fully support GCM
     * @param reask if dialog should be shown though it is not the first run
     * @return Whether device has all requirements for using GCM push notifications
     */
    public boolean checkAndRegister(Activity activity, boolean reask) {
        // Once a registration has been confirmed, later calls return true without checking Play
        // Services again.
        boolean sdkSupportedNow = sdkAvailableAndRegistered;

        if (!sdkSupportedNow) {
            try {
                // Remember that the first run has happened
                boolean isFirstRun = mPref.getBoolean(GCM_FIRST_RUN, true);
                // The first-run flag is cleared only when an activity is given, so a background
                // call does not use up the one-time dialog.
                if (isFirstRun && activity != null) {
                    mPref.edit().putBoolean(GCM_FIRST_RUN, false).commit();
                }

                // Check if Google Play Services are installed on the device
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                boolean playServicesAvailable = resultCode == ConnectionResult.SUCCESS;
                if (!playServicesAvailable) {
                    // PlayServiceCheck failed
                    Log.w(TAG, "PlayService Util check failed with result code: " + resultCode);
                    // The dialog appears only on the first run or when reask is set. A recoverable
                    // error shows it and then falls through with playServicesAvailable false, so
                    // the method still returns false.
                    if (activity != null && (isFirstRun || reask)) {
                        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                            GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
                        } else {
                            Log.e(TAG, "PlayService Util NOT SUPPORTED ON THIS DEVICE!!!");
                            return false;
                        }
                    } else {
                        return false;
                    }
                }

                if (playServicesAvailable) {
                    // Look if we have a GCM Registration ID and use it
                    String pushRegId = getGCMRegistration();
                    if (pushRegId == null) {
                        // No usable registration (none yet, app upgraded or not yet at server)
                        // -> registration is needed
                        doAsynchron(activity);
                        // Registration runs in the background, so this call reports false; a later
                        // call sees the stored result.
                        sdkSupportedNow =  false;
                    } else {
                        sdkAvailableAndRegistered = true;
                        sdkSupportedNow = true;
                    }
                }
            }  catch (Exception e) {
                Log.e(TAG, "Exception at checkAndRegister!", e);
                sdkSupportedNow = false;
            }
        }

        return sdkSupportedNow;
    }

    /**
     * Return GCM ID for app/user if it is registered at the server.
     * @return GCM registration ID
     */
    public String getGCMRegistration() {
        String gcmID;
        // Get user credentials - first try cache
        boolean registered = mPrefGlobal.getBoolean("pushDeviceRegisteredAtServer", false);
        // The cache is trusted only once the server flag is set; until then the preferences are
        // read again on every call.
        if (registered && mCacheRegId != null) {
            gcmID = mCacheRegId;
        } else {
            gcmID = mPref.getString(GCM_REGISTRATION_KEY, null);
            if (gcmID == null) {
                Log.d(TAG, "No registration id available.");
            } else {
                // Check if app was upgraded, if so it will be necessary to perform a new registration.
                int registeredVersion = mPref.getInt(GCM_APP_VERSION_KEY, Integer.MIN_VALUE);
                int currentVersion = getAppVersion();
                if (registeredVersion != currentVersion) {
                    Log.i(TAG, "App Version changed since registration. Reregistration needed...");
                    gcmID = null;
                    mCacheRegId = null;
                } else if (!registered) {
                    mCacheRegId = gcmID;
                    gcmID = null;
                } else {
                    mCacheRegId = gcmID;
                }
            }
        }

        return gcmID;
    }

    /**
     * Retrieve version code of the app.
     * @return version code of app to identify upgrade
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get app version due to not finding package name", e);
        }
    }

    /**
     * Wrapping the registration at GCM server in an AsyncTask so that it cannot block the
     * UI thread. If no Activity is supplied this registration will NOT be proceeded.
     * @param activity to ensure triggering of registration at GCM only if PlaySerivce is available
     */
    private void doAsynchron(final Activity activity) {
        // Without an activity nothing is registered, and the next call with one retries.
        if (activity != null) {
            AsyncTask<Void, Void, Void> registrationTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        registerGCM();
                    }  catch (Throwable t) {
                        Log.e(TAG, "There was an error at doing background registration!", t);
                    }

                    return null;
                }
            };
            registrationTask.execute();
        }
    }

    /**
     * Performs Registration at at GCM server.
     * @throws IOException If something fails with GCM registration
     */
    private synchronized void registerGCM() throws IOException{
        String regId;

        if (mCacheRegId != null) {
            // All is in place - check if transmission of reg. ID to backend server is needed

            // Transmission to push server still pending?
            boolean needTransmitToServer = !mPrefGlobal.getBoolean(
                    "pushDeviceRegisteredAtServer", false);
            if (needTransmitToServer)  {
                // Send Reg ID to the backend server
                // Check that Reg ID was not already send!
                long pushTimeoutMillis = ((long)mPrefGlobal.getInt(
                        "androidPushRegisterTimeout",
                        GlobalSettings.DEFAULT_PUSHTIMEOUT) ) * 1000;

                long timeOfLastTry = mPrefGlobal.getLong(
                        "pushDeviceRegistrationSendAt", 0);
                long nextCall = timeOfLastTry + pushTimeoutMillis;

                Intent sendToServer;
                // Retransmits only after the timeout has passed since the last try, e.g. last try
                // at 1,000,000 with a 3,600,000 timeout waits until 4,600,000. A missing timestamp
                // of 0 always passes.
                if (nextCall < System.currentTimeMillis()) {
                    // Last transmission was a long time ago so repeat transmission
                    sendToServer = new Intent(mContext, MucService.class);
                    sendToServer.setAction("de.quavitec.fmg.mucapp.intent.action.gcm.up.register");
                    WakefulBroadcastReceiver
                            .startWakefulService(mContext, sendToServer);
                }
            }
        }

        // This is a separate check, not an else: it runs only when nothing was cached.
        if (mCacheRegId == null) {
            // Register AND send it to push server
            GoogleCloudMessaging gcm = getGcmInstance();
            try {
                regId = gcm.register(GlobalSettings.GCM_SENDER_ID);
            } finally {
                closeGcmInstance();
            }

            Log.i(TAG, "Registered at gcm: " + regId);

            // Store ID in GCM preferences in case app is restarted
            int version = getAppVersion();
            // The version is stored with the id so that an app upgrade invalidates it in
            // getGCMRegistration.
            mPref.edit()
                    .putString(GCM_REGISTRATION_KEY, regId)
                    .putInt(GCM_APP_VERSION_KEY, version)
                    .commit();
            mCacheRegId = regId;

            // Send Reg ID to the backend server
            Intent sendToServer = new Intent(mContext, MucService.class);
            sendToServer.setAction("de.quavitec.fmg.mucapp.intent.action.gcm.up.register");
            // The wakeful start keeps the device awake while MucService handles the upload.
            WakefulBroadcastReceiver.startWakefulService(mContext, sendToServer);
            Log.i(TAG, "Registration commited");
        }
    }

    /**
     * On demand load of the shared GCM instance. Increases the usage counter
     * (in order to close it when all users are finished).
     * @return GCM instance
     */
    public GoogleCloudMessaging getGcmInstance() {
        synchronized (mMonitorGcmInstance) {
            if (gcmInstance == null) {
                // A null instance with a nonzero count means the counting got out of step; the
                // count restarts from zero.
                if (gcmInstanceCounter != 0) {
                    Log.wtf(TAG, "Gcm instance null although counter != 0!");
                }
                gcmInstance = GoogleCloudMessaging.getInstance(mContext);
                gcmInstanceCounter = 0;
            }
            gcmInstanceCounter++;

            return gcmInstance;
        }
    }

    /**
     * Release one usage of the GCM instance. Decreases the counter and closes the instance if it reaches 0.
     */
    public void closeGcmInstance() {
        synchronized (mMonitorGcmInstance) {
            gcmInstanceCounter--;
            // More releases than acquisitions are clamped to zero so that the counting stays
            // usable.
            if (gcmInstanceCounter < 0) {
                Log.wtf(TAG, "Gcm counter less than 0!");
                gcmInstanceCounter = 0;
            }
            // The instance is closed only when the last user releases it; the next getGcmInstance
            // creates a new one.
            if (gcmInstanceCounter == 0) {
                if (gcmInstance != null) {
                    gcmInstance.close();
                    gcmInstance = null;
                }
            }
        }
    }
}
