/*
 * Runs as a background worker that takes intents one at a time and dispatches on their action. The
 * actions cover first-time loading of bundled JSON data for a chosen language, conditional
 * re-download of the settings and content feeds, a clock range check, and the GCM message exchange
 * for device registration, push settings and flight subscriptions. Each content feed follows one
 * pattern: a version string published in the preferences is compared with the last applied
 * version, then an HTTP request with If-Modified-Since fetches JSON that a provider singleton
 * parses and stores. All state lives in one private SharedPreferences file passed to every helper.
 * Upstream sends are tracked by send timestamps and pending entries, which an alarm-driven timeout
 * check later inspects.
 */
package de.quavitec.fmg.mucapp.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.quavitec.fmg.mucapp.GcmManager;
import de.quavitec.fmg.mucapp.GlobalSettings;
import de.quavitec.fmg.mucapp.NotifyManager;
import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.provider.AirlineProviderImpl;
import de.quavitec.fmg.mucapp.provider.CommercialProviderImpl;
import de.quavitec.fmg.mucapp.provider.CouponProviderImpl;
import de.quavitec.fmg.mucapp.provider.DataPrivacyProviderImpl;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.provider.HomePictureProviderImpl;
import de.quavitec.fmg.mucapp.provider.HotlineContactProviderImpl;
import de.quavitec.fmg.mucapp.provider.ImpressumProviderImpl;
import de.quavitec.fmg.mucapp.provider.MeansOfTravelProviderImpl;
import de.quavitec.fmg.mucapp.provider.NewsProviderImpl;
import de.quavitec.fmg.mucapp.provider.ParkingDataProviderImpl;
import de.quavitec.fmg.mucapp.provider.RentalCarProviderImpl;
import de.quavitec.fmg.mucapp.provider.SafetyInformationProviderImpl;
import de.quavitec.fmg.mucapp.provider.SharingTextProviderImpl;
import de.quavitec.fmg.mucapp.provider.TimeCheck;
import de.quavitec.fmg.mucapp.provider.TimeSpendingObjectProviderImpl;
import de.quavitec.fmg.mucapp.provider.WarningProviderImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService delivers each intent to onHandleIntent on its own worker thread, one after
 * another, so the blocking network calls and GCM sends below hold up only that thread and later
 * intents wait in the queue.
 */
public class MucService extends IntentService {

    /**
     * Log tag, built from the fully qualified class name.
     */
    private static final String TAG = MucService.class.getCanonicalName();

    // GCM
    public static final String ACTION_GCM_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Sends the registration payload upstream through doUpRegister; it is also retried from the
     * SEND_ERROR branch when a message id starts with "register".
     */
    public static final String ACTION_GCM_UP_REGISTER = "de.quavitec.fmg.mucapp.intent.action.gcm.up.register";
    /**
     * Sends the current news/coupon push flags upstream through doUpSettings, which then schedules
     * a timeout alarm.
     */
    public static final String ACTION_GCM_UP_CHGSETTING = "de.quavitec.fmg.mucapp.intent.action.gcm.up.chgsetting";
    /**
     * Requires EXTRA_FLIGHT_ID in the "x/y/z" form; handled by doUnsubscripeFlight without any
     * timeout tracking.
     */
    public static final String ACTION_GCM_UP_FLIGHT_UNSUBSCRIPE = "de.quavitec.fmg.mucapp.intent.action.gcm.up.flightUnsubscripe";
    /**
     * Requires EXTRA_FLIGHT_ID; doSubscripeFlight records a pending entry and schedules the
     * timeout alarm for it.
     */
    public static final String ACTION_GCM_UP_FLIGHT_SUBSCRIPE = "de.quavitec.fmg.mucapp.intent.action.gcm.up.flightSubscripe";
    /**
     * Action placed on the alarm intents that doUpSettings and doSubscripeFlight aim at
     * AlarmBroadcastReceiver; handling it compares stored send times against the configured push
     * timeout.
     */
    public static final String ACTION_GCM_TIMEOUTCHECK = "de.quavitec.fmg.mucapp.intent.action.gcm.timeoutcheck";

    /**
     * Starts the full wipe-and-initialize sequence; ignored unless EXTRA_INITIAL_DATA_LANGUAGE
     * carries a non-null string.
     */
    public static final String ACTION_INITIAL_DATA = "de.quavitec.fmg.mucapp.intent.action.init.data";
    /**
     * Runs doReloadData without forcing, so each feed is fetched only when its version or its HTTP
     * modification date says so.
     */
    public static final String ACTION_CHECKRELOAD_DATA = "de.quavitec.fmg.mucapp.intent.action.dataReload";
    /**
     * Reloads only the warning feed, which is gated by a time interval instead of a version
     * string.
     */
    public static final String ACTION_RELOAD_WARNINGS = "de.quavitec.fmg.mucapp.intent.action.warningReload";
    /**
     * Runs doTimeCheck, which may show a Toast on the main thread.
     */
    public static final String ACTION_TIMERANGECHECK = "de.quavitec.fmg.mucapp.intent.action.timeRangeCheck";

    /**
     * Extra key whose value is compared with the "dataInit" preference; a different value triggers
     * a full wipe and reinitialization.
     */
    public static final String EXTRA_INITIAL_DATA_LANGUAGE = "languageCode";
    /**
     * Extra key for a flight id made of exactly three slash-separated parts, e.g. "p/q/r", which
     * become fmgadflag, fmgstt and fmgfnr.
     */
    public static final String EXTRA_FLIGHT_ID = "flightId";

    /**
     * Charset name handed to every InputStreamReader for the bundled and downloaded JSON; an
     * unsupported name would throw and be caught by the caller's Throwable handler.
     */
    private static final String JSON_ENCODING = "utf8";

    /**
     * Created in onCreate, so it is bound to the thread that runs service lifecycle callbacks;
     * doTimeCheck posts through it because onHandleIntent runs on the worker thread.
     */
    private Handler mHandler;

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public MucService() {
        super("MucService");
    }

    @Override
    public void onCreate() {
        // The superclass call must come first because IntentService sets up its worker thread and
        // queue there.
        super.onCreate();
        // Constructed on the main thread with its Looper, which lets a Toast be shown from a
        // runnable posted here later.
        this.mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The same preferences file is read and written by every helper below, so keys such as
            // "pushToken", the "dataTS…" dates and the "dataTSI…" versions are shared state across
            // actions.
            final SharedPreferences pref = getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    // Initial data: wipes the preferences and reloads every bundled resource only
                    // when the requested language differs from the stored "dataInit" value. An
                    // empty language string equals the default "" and does nothing.
                    if (ACTION_INITIAL_DATA.equals(action)) {
                        Bundle paras = intent.getExtras();
                        // Both containsKey and a non-null value are required; a missing or null
                        // language only logs an error, and no data is touched.
                        if (paras != null && paras.containsKey(EXTRA_INITIAL_DATA_LANGUAGE) && paras.getString(EXTRA_INITIAL_DATA_LANGUAGE) != null) {
                            // The language string is kept to be stored at the end of the sequence.
                            final String toInitLanguage = paras.getString(EXTRA_INITIAL_DATA_LANGUAGE);
                            // check of already done or other localized data are already there
                            if (!toInitLanguage.equals(pref.getString("dataInit", ""))) {
                                // clear() removes every key in this file, including the push
                                // token, the registration flag and the push preferences, so all of
                                // that state starts empty after a language change.
                                wipePref(pref);
                                // start inits
                                initWarning(pref);
                                // The init calls run in a fixed order, and each catches its own
                                // Throwable, so one corrupt bundled resource does not stop the
                                // rest.
                                initHomePicture(pref);
                                initAirline(pref);
                                initParken(pref);
                                initDataPrivacy(pref);
                                initImpressum(pref);
                                initHotline(pref);
                                initMeansOfTravel(pref);
                                initSafetyInformation(pref);
                                initCategories(pref);
                                initCommercialShopping(pref);
                                initCommercialGastronomie(pref);
                                initCommercialServices(pref);
                                initRentalCarServices(pref);
                                initTimeSpending(pref);
                                initSharingText(pref);
                                initNews(pref);
                                initCouponsHelp(pref);
                                initCoupons(pref);
                                // The language is stored even if some inits failed, because those
                                // failures never escape; a repeated request for the same language
                                // is then skipped entirely.
                                pref.edit().putString("dataInit", toInitLanguage).commit();
                                // do cyclic init/reload
                                doReloadData(pref, true);
                            }
                        }
                        else
                            Log.e(TAG, "Initial action requires extra to be set: EXTRA_INITIAL_DATA_LANGUAGE");
                    }
                    else if (ACTION_CHECKRELOAD_DATA.equals(action)) {
                        // Passing false lets the settings download use its stored
                        // If-Modified-Since date instead of forcing a full fetch.
                        doReloadData(pref, false);
                    }
                    else if (ACTION_TIMERANGECHECK.equals(action)) {
                        // The check itself sits in TimeCheck; this branch only delegates.
                        doTimeCheck(pref);
                    }
                    else if (ACTION_RELOAD_WARNINGS.equals(action)) {
                        // Goes straight to the interval-gated warning loader and skips the
                        // settings and other feeds.
                        loadWarning(pref);
                    }
                    else if (ACTION_GCM_RECEIVED.equals(action)) {
                        // Downstream GCM delivery: the message type decides the branch, and the
                        // custom "fmgpushtype" extra selects the handler within normal messages.
                        Bundle extras = intent.getExtras();
                        // The GCM instance is taken from the shared GcmManager and released in the
                        // finally below, but only when it was actually obtained.
                        GcmManager gcmManager = GcmManager.getInstance(this);
                        GoogleCloudMessaging gcm = null;
                        try {
                            gcm = gcmManager.getGcmInstance();
                            // getMessageType classifies the intent as a send error, a server-side
                            // deletion notice or a regular message.
                            String messagetype = gcm.getMessageType(intent);
                            // Intents with no extras or empty extras fall through all branches and
                            // are ignored.
                            if (extras != null && !extras.isEmpty()) {
                                // Upstream send failures come back with the original message id.
                                // Each sender prefixes its id with a fixed word before a random
                                // UUID, and these prefixes select the reaction.
                                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messagetype)) {
                                    // The id has the form prefix+UUID, e.g. "chgSettings" followed
                                    // by a UUID string, as built in doUpSettings.
                                    String id = extras.getString("google.message_id");
                                    if (id == null) {
                                        // A missing id cannot be matched to any request, so it is
                                        // only logged.
                                        Log.wtf(TAG, "GCM received SEND ERROR with empty messageId!");
                                    }
                                    else if (id.startsWith("register")) {
                                        // Registration is resent right away with a new message id.
                                        // Nothing limits how often this retry can happen.
                                        Log.e(TAG, "GCM received SEND ERROR for REGISTER! Retry now...");
                                        doUpRegister(pref);
                                    }
                                    else if (id.startsWith("chgSettings")) {
                                        // Setting the send time back to 0 makes the timeout check
                                        // skip this request, so the failure notification is raised
                                        // once, here, and not again when the alarm fires.
                                        Log.e(TAG, "GCM received SEND ERROR for change SETTINGS");
                                        // cancel timeout check
                                        pref.edit().putLong("pushChgSendingSendAt", 0).commit();
                                        // failed setting change
                                        showSettingFailed();
                                    }
                                    else if (id.startsWith("unsubscribeFlight")) {
                                        // A failed unsubscribe has no user-visible effect and no
                                        // retry.
                                        Log.e(TAG, "GCM received SEND ERROR for UNSUBSCRIBE! Ignoring...");
                                    }
                                    else if (id.startsWith("subscribeFlight")) {
                                        // The message id carries no flight id, so the pending
                                        // entry stays in place until the timeout check finds it
                                        // expired and reports it through showSubscribeFailed.
                                        Log.e(TAG, "GCM received SEND ERROR for SUBSCRIBE! Don't know flight Id here!!!");
                                    }
                                    else if (id.startsWith("ackPhantom")) {
                                        // Failed phantom acknowledgements are only logged.
                                        Log.e(TAG, "GCM received SEND ERROR for PHANTOM ACK! ");
                                    }
                                }
                                else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messagetype)) {
                                    // The deleted-messages notice means some pushes never arrived,
                                    // so the flight data is rebuilt through a full reload in
                                    // FlightReloadService instead of trusting the incremental
                                    // pushes.
                                    Log.w(TAG, "GCM received DELETE message intent with delete count=" + extras.toString());
                                    // do a flightreload in background service
                                    Intent reloadIntent = new Intent(this, FlightReloadService.class);
                                    reloadIntent.setAction("de.quavitec.fmg.mucapp.intent.action.flightReload.all");
                                    // startWakefulService holds a wake lock that the target
                                    // service is expected to release through
                                    // completeWakefulIntent, as this class does in its own
                                    // finally.
                                    WakefulBroadcastReceiver.startWakefulService(this, reloadIntent);
                                }
                                else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messagetype)) {
                                    // Missing "fmgpushtype" yields null, which matches no branch
                                    // and ends in the unknown-type warning.
                                    String fmgpushtype = extras.getString("fmgpushtype");
                                    // Coupon and news pushes carry only an id and text. The
                                    // content is refreshed by a non-forced reload before the
                                    // notification is built.
                                    if ("coupon".equals(fmgpushtype) || "news".equals(fmgpushtype)) {
                                        String gcmId = extras.getString("fmgid");
                                        String gcmText = extras.getString("fmgtext");
                                        Log.i(TAG, "GCM received message of TYPE=" + fmgpushtype + " id=" + gcmId);
                                        // This runs the full settings-plus-feeds reload
                                        // synchronously on the worker thread, so the notification
                                        // appears only after every download attempt finished.
                                        doReloadData(pref, false);
                                        // generate notification
                                        NotifyManager notifyManager = new NotifyManager(this);
                                        // The same id and text go to the coupon or the news
                                        // notification builder, depending on the type.
                                        if ("coupon".equals(fmgpushtype)) {
                                            notifyManager.createCouponNotification(gcmId, gcmText);
                                        }
                                        else {
                                            notifyManager.createNewsNotification(gcmId, gcmText);
                                        }
                                    }
                                    else if ("flight".equals(fmgpushtype)) {
                                        // direct flight update from push
                                        handleFlightPush(extras);
                                    }
                                    else if ("ackRegister".equals(fmgpushtype)) {
                                        // The server confirms the registration and sends the token
                                        // to store; later upstream calls read it back from
                                        // "pushToken".
                                        String receivedToken = extras.getString("fmgtoken");
                                        // An empty or missing token leaves the stored registration
                                        // state unchanged.
                                        if (TextUtils.isEmpty(receivedToken)) {
                                            Log.e(TAG, "GCM received invalid REGISTER ACK!");
                                        }
                                        else {
                                            // Token and registered flag are written in one editor
                                            // and one commit, so they change together.
                                            SharedPreferences.Editor prefEdit = pref.edit();
                                            prefEdit.putString("pushToken", receivedToken);
                                            // indicate that server has this registration
                                            prefEdit.putBoolean("pushDeviceRegisteredAtServer", true);
                                            // commit writes synchronously, which matters because
                                            // later intents on this thread read these keys right
                                            // away.
                                            prefEdit.commit();
                                            Log.i(TAG, "GCM received REGISTER ACK");
                                        }
                                    }
                                    else if ("ackChgSettings".equals(fmgpushtype)) {
                                        // clean timeout check
                                        pref.edit().putLong("pushChgSendingSendAt", 0).commit();
                                        // handle receive
                                        if (extras.containsKey("fmgpushCoupons")
                                                && extras.containsKey("fmgpushNews")) {
                                            // Both keys must be present. The values are the
                                            // strings "true"/"false" that doUpSettings produced
                                            // with Boolean.toString.
                                            String newsReceivedValue = extras.getString("fmgpushNews");
                                            String couponsReceivedValue = extras.getString("fmgpushCoupons");
                                            // parseBoolean returns true only for "true" ignoring
                                            // case; null or any other text gives false.
                                            boolean couponsReceived = Boolean.parseBoolean(couponsReceivedValue);
                                            boolean newsReceived = Boolean.parseBoolean(newsReceivedValue);
                                            // check for plausibility
                                            boolean couponsCurrent = pref.getBoolean("pushCoupons", false);
                                            boolean newsCurrent = pref.getBoolean("pushNews", false);
                                            boolean couponsCheck = couponsCurrent != couponsReceived;
                                            boolean newsCheck = newsCurrent != newsReceived;
                                            // A mismatch in either flag counts as a failed change,
                                            // even though the send-time tracking was already
                                            // cleared above.
                                            if (couponsCheck || newsCheck) {
                                                Log.e(TAG, "GCM received SETTINGS ACK with no current should values!");
                                                showSettingFailed();
                                            }
                                            else {
                                                Log.i(TAG, "GCM received change SETTINGS ACK");
                                            }
                                        }
                                        else {
                                            // An ack without both flags is treated as a failed
                                            // settings change.
                                            Log.e(TAG, "GCM received invalid change SETTINGS ACK!");
                                            showSettingFailed();
                                        }
                                    }
                                    else if ("ackSubscribeFlight".equals(fmgpushtype)) {
                                        // Removes the pending subscription that matches the echoed
                                        // flight fields.
                                        handleFlightAck(extras);
                                    }
                                    else if ("phantom".equals(fmgpushtype)) {
                                        // The phantom handler answers only when the pushed token
                                        // equals the stored one.
                                        handlePhantomPush(pref, extras);
                                    }
                                    else {
                                        // Unknown internal types are logged and otherwise ignored.
                                        Log.w(TAG, "Gcm received message with unknown internal type=" + fmgpushtype);
                                    }
                                }
                            }
                        } finally {
                            // Releases the GCM instance only if getGcmInstance returned;
                            // exceptions from closing are swallowed so they cannot hide the
                            // outcome of the handling.
                            if (gcm != null)
                                try { gcmManager.closeGcmInstance(); } catch (Exception e) { }
                        }
                    }
                    else if (ACTION_GCM_UP_REGISTER.equals(action)) {
                        // Direct registration request, e.g. after a token change; the same method
                        // serves the SEND_ERROR retry.
                        doUpRegister(pref);
                    }
                    else if (ACTION_GCM_UP_CHGSETTING.equals(action)) {
                        // Sends the stored push flags; doUpSettings reports failure itself when no
                        // token is stored.
                        doUpSettings(pref);
                    }
                    else if (ACTION_GCM_UP_FLIGHT_UNSUBSCRIPE.equals(action)) {
                        Bundle paras = intent.getExtras();
                        // The flight id is required; a missing extra only logs. A present key with
                        // a null value still reaches doUnsubscripeFlight.
                        if (paras != null && paras.containsKey(EXTRA_FLIGHT_ID)) {
                            String id = paras.getString(EXTRA_FLIGHT_ID);
                            // Sent without any pending tracking, so nothing follows up on a lost
                            // unsubscribe.
                            doUnsubscripeFlight(pref, id);
                        }
                        else {
                            Log.e(TAG, "Unsubscribe flight action needs extra to be set: EXTRA_FLIGHT_ID");
                        }
                    }
                    else if (ACTION_GCM_UP_FLIGHT_SUBSCRIPE.equals(action)) {
                        Bundle paras = intent.getExtras();
                        // Same extra contract as unsubscribe; the id format is checked inside
                        // doSubscripeFlight.
                        if (paras != null && paras.containsKey(EXTRA_FLIGHT_ID)) {
                            String id = paras.getString(EXTRA_FLIGHT_ID);
                            // On a successful send this creates a pending entry and an alarm,
                            // which both feed the timeout branch below.
                            doSubscripeFlight(pref, id);
                        }
                        else {
                            Log.e(TAG, "Subscribe flight action needs extra to be set: EXTRA_FLIGHT_ID");
                        }
                    }
                    else if (ACTION_GCM_TIMEOUTCHECK.equals(action)) {
                        // Alarm-driven timeout check. It covers both the pending settings change
                        // and every pending flight subscription, and any exception in it is logged
                        // without affecting other work.
                        try {
                            Log.i(TAG, "Doing GCM timeout check");
                            // The setting is in seconds and is widened to long before multiplying:
                            // a stored 30 gives 30000 ms.
                            long timeout = pref.getInt("androidPushRegisterTimeout", GlobalSettings.DEFAULT_PUSHTIMEOUT) * 1000L;
                            // check for change setting timeout
                            long chgSettingPendingTime = pref.getLong("pushChgSendingSendAt", 0);
                            // A value of 0 means "no settings change outstanding". Example: sent
                            // at time T with a 30000 ms timeout, and the alarm fires at T+33000;
                            // since T+30000 < T+33000, the change counts as failed.
                            if (chgSettingPendingTime != 0 && (chgSettingPendingTime + timeout) < System.currentTimeMillis()) {
                                // Cleared before notifying, so a second alarm or check does not
                                // report the same failure again.
                                pref.edit().putLong("pushChgSendingSendAt", 0).commit();
                                showSettingFailed();
                            }
                            // check for flightsubscribe
                            FlightProviderImpl flightProvider = FlightProviderImpl.getInstance(this);
                            // Maps each pending flight id to the time its subscribe was sent, as
                            // recorded by doSubscripeFlight.
                            Map<String, Long> pendingFlightSubscripitons = flightProvider.getPendingPushs();
                            for (Map.Entry<String, Long> entry : pendingFlightSubscripitons.entrySet()) {
                                // Only entries older than the timeout are reported. Younger
                                // entries stay pending until a later check runs, since this branch
                                // schedules no further alarm.
                                if ((entry.getValue() + timeout) < System.currentTimeMillis()) {
                                    String flightId = entry.getKey();
                                    // showSubscribeFailed removes the pending entry through the
                                    // provider while this loop iterates the map; whether that is
                                    // allowed depends on what getPendingPushs returns.
                                    showSubscribeFailed(flightId);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception at checking for gcm timeouts!", e);
                        }
                    }
                    else {
                        // Unknown actions are logged and ignored.
                        Log.w(TAG, "Unknown action: " + action + "! Doing nothing!");
                    }
                }
                else
                    Log.w(TAG, "action of intent is null! Doing nothing...");
            }
            else
                Log.w(TAG, "onHandleIntent got null-intent! Doing nothing...");
        } catch (Throwable e) {
            // Catching Throwable keeps the worker thread alive for the next queued intent, even
            // after errors such as OutOfMemoryError.
            Log.e(TAG, "Caught exception at service!", e);
        } finally {
            // Releases the wake lock only for intents started through
            // WakefulBroadcastReceiver.startWakefulService; completeWakefulIntent returns false
            // for others.
            if (WakefulBroadcastReceiver.completeWakefulIntent(intent))
                Log.i(TAG, "Wakelock has been released");
        }
    }

    // GCM registration handling
    private void doUpRegister(SharedPreferences pref) {
        // Sends the device description and push flags as an upstream message with id prefix
        // "register". The server answers with an "ackRegister" push carrying the token, and a send
        // error triggers another call of this method.
        GcmManager gcmManager = GcmManager.getInstance(this);
        GoogleCloudMessaging gcm = null;
        try {
            // Obtained inside the try, so a failure here is caught by the generic handler and
            // reported as a preparation failure.
            gcm = gcmManager.getGcmInstance();
            Bundle data = new Bundle();
            data.putString("fmgpushtype", "register");
            // The default is "", so a first registration without a known token still goes out with
            // an empty fmgtoken.
            String token = pref.getString("pushToken", "");
            data.putString("fmgtoken", token);
            String deviceModel = Build.MODEL;
            // Every value is forced to non-null so that the payload always holds all keys, empty
            // strings included.
            if (deviceModel == null)
                deviceModel = "";
            data.putString("fmgdevicemodel", deviceModel);
            // API level sent as a decimal string, e.g. "19".
            data.putString("fmgsdk", String.valueOf(Build.VERSION.SDK_INT));
            String localeString = "";
            // The locale's toString form, e.g. "de_DE", stays empty when the configuration or its
            // locale is missing.
            Configuration conf = getResources().getConfiguration();
            if (conf != null && conf.locale != null)
                localeString = conf.locale.toString();
            data.putString("fmglocale", localeString);
            String timeZoneString = "";
            // The zone id, e.g. "Europe/Berlin", taken from the process default time zone.
            TimeZone defaultTimeZone = TimeZone.getDefault();
            if (defaultTimeZone != null)
                timeZoneString = defaultTimeZone.getID();
            data.putString("fmgtimezone", timeZoneString);
            // Push flags default to false when never set, e.g. right after the wipe during initial
            // data.
            data.putString("fmgpushNews", Boolean.toString(pref.getBoolean("pushNews", false)));
            data.putString("fmgpushCoupons", Boolean.toString(pref.getBoolean("pushCoupons", false)));
            // The random UUID makes each attempt's id unique, while the prefix lets the SEND_ERROR
            // branch recognise registrations.
            String messageId = "register" + UUID.randomUUID().toString();
            // Queues the message for upstream delivery. IOException means it was not queued; later
            // delivery failures arrive as SEND_ERROR intents.
            gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", messageId, data);
            // message sent. save time
            pref.edit().putLong("pushDeviceRegistrationSendAt", System.currentTimeMillis()).commit();
            // The send time is stored just before this log. No alarm is scheduled for
            // registrations, unlike settings changes and subscriptions.
            Log.i(TAG, "GCM UPSTREAM sent REGISTER");
        } catch (IOException e) {
            // Both failure kinds only log; a later explicit registration intent is the only retry
            // path here.
            Log.e(TAG, "GCM UPSTREAM could not send REGISTRATION!", e);
        } catch (Exception e) {
            Log.e(TAG, "GCM UPSTREAM could not prepare REGISTRATION!", e);
        } finally {
            // Releases the GCM instance only if it was obtained.
            if (gcm != null)
                try { gcmManager.closeGcmInstance(); } catch (Exception e) { }
        }
    }

    // phantom
    private void handlePhantomPush(SharedPreferences pref, Bundle receivedData) {
        // Answers a server "phantom" probe with an "ackPhantom" message, but only when the probe
        // carries the token stored on this device.
        GcmManager gcmManager = GcmManager.getInstance(this);
        GoogleCloudMessaging gcm = null;
        try {
            gcm = gcmManager.getGcmInstance();
            // A missing payload or token is turned into an exception so that it runs through the
            // same failure path as other errors.
            if (receivedData == null || !receivedData.containsKey("fmgtoken"))
                throw new IllegalArgumentException("GCM PHANTOM request is invalid!");
            String receivedToken = receivedData.getString("fmgtoken");
            // Null default: a device that has never received a token can never match and so never
            // answers.
            String currentToken = pref.getString("pushToken", null);
            // Both sides must be equal and non-empty; a mismatch only logs a warning and shows no
            // notification.
            if (!TextUtils.isEmpty(currentToken) && currentToken.equals(receivedToken)) {
                Bundle data = new Bundle();
                data.putString("fmgtoken", currentToken);
                // The reply echoes the stored token, so the server can tie the ack to this
                // registration.
                data.putString("fmgpushtype", "ackPhantom");
                // The "ackPhantom" prefix is what the SEND_ERROR branch matches when this reply
                // fails.
                String messageId = "ackPhantom" + UUID.randomUUID().toString();
                gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", messageId, data);
                Log.i(TAG, "GCM PHANTOM acknowledged");
            }
            else {
                Log.w(TAG, "GCM PHANTOM request received with invalid token!");
            }
        } catch (IOException e) {
            // A failed phantom reply raises the same "settings change failed" notification as a
            // failed settings send.
            Log.e(TAG, "GCM PHANTOM could not send response!", e);
            showSettingFailed();
        } catch (Exception e) {
            Log.e(TAG, "GCM PHANTOM could not prepare response/read request!", e);
            showSettingFailed();
        } finally {
            if (gcm != null)
                try { gcmManager.closeGcmInstance(); } catch (Exception e) { }
        }
    }

    // change setting handling
    private void doUpSettings(SharedPreferences pref) {
        // Sends the stored news/coupon flags upstream under the "chgSettings" prefix. It records
        // the send time in "pushChgSendingSendAt" and schedules an alarm so the timeout check can
        // report a missing ack. The ack clears the time again in onHandleIntent.
        GcmManager gcmManager = GcmManager.getInstance(this);
        GoogleCloudMessaging gcm = null;
        try {
            gcm = gcmManager.getGcmInstance();
            Bundle data = new Bundle();
            data.putString("fmgpushtype", "chgSettings");
            // Null default together with TextUtils.isEmpty: without a stored token the change
            // cannot be addressed and counts as failed right away.
            String token = pref.getString("pushToken", null);
            if (!TextUtils.isEmpty(token)) {
                data.putString("fmgtoken", token);
                // Flags are sent as "true"/"false" strings; the ack handler later compares its
                // echo with these same preferences.
                data.putString("fmgpushNews", Boolean.toString(pref.getBoolean("pushNews", false)));
                data.putString("fmgpushCoupons", Boolean.toString(pref.getBoolean("pushCoupons", false)));
                String messageId = "chgSettings" + UUID.randomUUID().toString();
                // Same upstream path as registration; the id prefix lets the SEND_ERROR branch
                // clear the tracking and notify.
                gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", messageId, data);
                // message sent. save time
                pref.edit().putLong("pushChgSendingSendAt", System.currentTimeMillis()).commit();
                // The send time was stored just before this log, so the timeout branch can compare
                // it with the current time.
                Log.i(TAG, "GCM UPSTREAM sent change SETTINGS");
                // alarm for timeout handling
                AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // The alarm goes to AlarmBroadcastReceiver with ACTION_GCM_TIMEOUTCHECK, the
                // action that onHandleIntent handles as the timeout check.
                Intent alarmIntent = new Intent(this, AlarmBroadcastReceiver.class);
                alarmIntent.setAction(MucService.ACTION_GCM_TIMEOUTCHECK);
                // Request code 0 and the same intent make this PendingIntent equal to the one from
                // doSubscripeFlight, so a new alarm replaces any earlier one that has not fired.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
                // Seconds times 1000 times 1.1: a stored 30 gives 33000 ms. The extra 10% keeps
                // the alarm past the check's own 30000 ms threshold, so the request is already
                // expired when the check runs.
                long timeout = (long) (pref.getInt("androidPushRegisterTimeout", GlobalSettings.DEFAULT_PUSHTIMEOUT) * 1000 * 1.1);
                // RTC_WAKEUP fires at wall-clock time and wakes the device.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeout, pendingIntent);
            }
            else {
                // no token: failed setting change
                showSettingFailed();
            }
        } catch (IOException e) {
            // Any failure to send or to prepare counts as a failed change, and the user is
            // notified right away.
            Log.e(TAG, "GCM UPSTREAM could not send change SETTINGS!", e);
            // failed setting change
            showSettingFailed();
        } catch (Exception e) {
            Log.e(TAG, "GCM UPSTREAM could not prepare change SETTINGS!", e);
            // failed setting change
            showSettingFailed();
        } finally {
            if (gcm != null)
                try { gcmManager.closeGcmInstance(); } catch (Exception e) { }
        }
    }

    /**
     * Shared failure reaction for settings changes and phantom replies; the notification contents
     * are defined by NotifyManager.
     */
    private void showSettingFailed() {
        NotifyManager notifyManager = new NotifyManager(this);
        notifyManager.createChangeSettingsFailedNotification();
    }

    // unsubscribe handling
    private void doUnsubscripeFlight(SharedPreferences pref, String flightId) {
        GcmManager gcmManager = GcmManager.getInstance(this);
        GoogleCloudMessaging gcm = null;
        try {
            gcm = gcmManager.getGcmInstance();
            // split drops trailing empty strings, so "p/q/" gives two parts and "p/q/r/s" gives
            // four; both are rejected below.
            String[] parts = flightId.split("/");
            Bundle data = null;
            if (parts.length == 3) {
                data = new Bundle();
            }
            else {
                // Thrown inside the try, so a bad id is only logged as a preparation failure.
                throw new IllegalArgumentException("Invalid format of flight id!");
            }

            // without token nothing is sent
            String token = pref.getString("pushToken", null);
            // An empty or missing token ends the method silently, with no log and no notification.
            if (!TextUtils.isEmpty(token)) {
                data.putString("fmgpushtype", "unsubscribeFlight");
                data.putString("fmgtoken", token);
                // The three id parts are sent as separate fields, in the same order that
                // handleFlightAck uses to rebuild the id.
                data.putString("fmgadflag", parts[0]);
                data.putString("fmgstt", parts[1]);
                data.putString("fmgfnr", parts[2]);
                // Produces the string "false" and marks this as an unsubscription.
                data.putString("fmgsubscribe", Boolean.FALSE.toString());
                String messageId = "unsubscribeFlight" + UUID.randomUUID().toString();
                // Nothing is recorded after the send, so no ack or timeout is ever expected for
                // unsubscribes.
                gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", messageId, data);
                Log.i(TAG, "GCM UPSTREAM sent flight UNSUBSCRIPE for id=" + flightId);
            }
        } catch (IOException e) {
            // Failures are only logged; unlike subscribe, no user notification follows.
            Log.e(TAG, "GCM UPSTREAM could not send flight UNSUBSCRIPE for id=" + flightId, e);
        } catch (Exception e) {
            Log.e(TAG, "GCM UPSTREAM could not prepare flight UNSUBSCRIPE for id=" + flightId, e);
        } finally {
            if (gcm != null)
                try { gcmManager.closeGcmInstance(); } catch (Exception e) { }
        }
    }

    // subscrip flight handling
    private void doSubscripeFlight(SharedPreferences pref, String flightId) {
        GcmManager gcmManager = GcmManager.getInstance(this);
        GoogleCloudMessaging gcm = null;
        try {
            gcm = gcmManager.getGcmInstance();
            // The provider keeps the pending-subscription map that handleFlightAck and the timeout
            // branch read.
            FlightProviderImpl flightProvider = FlightProviderImpl.getInstance(this);
            // A null id throws here and lands in the generic handler, which still calls
            // showSubscribeFailed.
            String[] parts = flightId.split("/");
            Bundle data = null;
            if (parts.length == 3) {
                data = new Bundle();
            }
            else {
                // A malformed id reaches showSubscribeFailed through the catch below, although no
                // pending entry was created for it.
                throw new IllegalArgumentException("Invalid format of flight id!");
            }

            // without token nothing is sent
            String token = pref.getString("pushToken", null);
            // Without a token nothing is sent, no pending entry is made and no failure is shown.
            if (!TextUtils.isEmpty(token)) {
                data.putString("fmgpushtype", "subscribeFlight");
                data.putString("fmgtoken", token);
                data.putString("fmgadflag", parts[0]);
                data.putString("fmgstt", parts[1]);
                data.putString("fmgfnr", parts[2]);
                // Produces the string "true" and marks this as a subscription.
                data.putString("fmgsubscribe", Boolean.TRUE.toString());
                String messageId = "subscribeFlight" + UUID.randomUUID().toString();
                // Only after a successful send is the pending entry stored with the current time;
                // a send exception skips it and goes straight to showSubscribeFailed.
                gcm.send("YOUR_GCM_SENDER_ID@gcm.googleapis.com", messageId, data);
                // create cache item
                flightProvider.setPendingPush(flightId, System.currentTimeMillis());
                // At this point the pending entry exists, so an ack arriving right after the send
                // has an entry to remove.
                Log.i(TAG, "GCM UPSTREAM sent flight SUBSCRIPE for id=" + flightId);
                // alarm for timeout handling
                AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // Same receiver and action as in doUpSettings, with the same PendingIntent
                // identity, so this alarm replaces any earlier unfired timeout alarm. The timeout
                // check then scans all pending entries anyway.
                Intent alarmIntent = new Intent(this, AlarmBroadcastReceiver.class);
                alarmIntent.setAction(MucService.ACTION_GCM_TIMEOUTCHECK);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
                // Seconds widened to long before multiplying: a stored 30 gives 30000 ms, and with
                // the 10% buffer 33000 ms.
                long timeout = pref.getInt("androidPushRegisterTimeout", GlobalSettings.DEFAULT_PUSHTIMEOUT) * 1000L;
                // add 10% buffer
                timeout = (long) (timeout * 1.1);
                // Example: sent at T with 30000 ms, the alarm fires at T+33000, when the entry's
                // age exceeds the timeout and it is reported.
                Date alarm = new Date(System.currentTimeMillis() + timeout);
                am.set(AlarmManager.RTC_WAKEUP, alarm.getTime(), pendingIntent);
                // Logs the Date form of the alarm time.
                Log.d(TAG, "Scheduled timeout check for " + alarm);
            }
        } catch (IOException e) {
            Log.e(TAG, "GCM UPSTREAM could not send flight SUBSCRIPE for id=" + flightId, e);
            // Both failure paths remove any pending entry and notify, if the flight is known to
            // the provider.
            showSubscribeFailed(flightId);
        } catch (Exception e) {
            Log.e(TAG, "GCM UPSTREAM could not prepare flight SUBSCRIPE for id=" + flightId, e);
            showSubscribeFailed(flightId);
        } finally {
            if (gcm != null)
                try { gcmManager.closeGcmInstance(); } catch (Exception e) { }
        }
    }

    /**
     * Common failure path for subscribe errors and expired pending entries: it drops the pending
     * entry so the failure is reported only once, then notifies only for a flight the provider can
     * resolve.
     */
    private void showSubscribeFailed(String flightId) {
        FlightProviderImpl flightProvider = FlightProviderImpl.getInstance(this);
        // The false flag is passed on failure, while handleFlightAck passes true on success; what
        // the flag does is decided by the provider.
        flightProvider.removePendingPush(flightId, false);
        // An unknown id, e.g. from a malformed request, gives null, and no notification is
        // created.
        Flight f = flightProvider.getFlightById(flightId);
        if (f != null) {
            NotifyManager notifyManager = new NotifyManager(this);
            notifyManager.createFlightSubscribeFailedNotification(f);
        }
    }

    /**
     * Matches a server subscribe ack to its pending entry by rebuilding the flight id from the
     * three echoed fields.
     */
    private void handleFlightAck(Bundle receivedData) {
        try {
            // All three fields must be present; otherwise the ack is ignored, and the entry
            // expires later through the timeout check.
            if (receivedData != null && receivedData.containsKey("fmgadflag")
                    && receivedData.containsKey("fmgstt")
                    && receivedData.containsKey("fmgfnr")) {
                // Rebuilds "fmgadflag/fmgstt/fmgfnr", e.g. "p", "q", "r" into "p/q/r", the same
                // string that doSubscripeFlight split and used as the pending key. A null field
                // would appear as "null".
                StringBuffer buf = new StringBuffer(receivedData.getString("fmgadflag"));
                buf.append("/").append(receivedData.getString("fmgstt"));
                buf.append("/").append(receivedData.getString("fmgfnr"));
                String flightId = buf.toString();
                FlightProviderImpl flightProvider = FlightProviderImpl.getInstance(this);
                // The true flag marks a confirmed subscription, in contrast to the false flag used
                // on failure.
                flightProvider.removePendingPush(flightId, true);
                Log.i(TAG, "GCM received SUBSCRIBE ACK for flightId=" + flightId);
            }
            else {
                Log.e(TAG, "GCM received SUBSCRIBE ACK with invalid payload! Ignoring ack...");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception handling received GCM SUBSCRIBE ACK!", e);
        }
    }

    // flight push handling
    private void handleFlightPush(Bundle receivedData) {
        // Flight pushes carry the flight data directly in the extras; no download is made.
        Log.i(TAG, "GCM received FLIGHT push.");
        try {
            FlightProviderImpl flightProvider = FlightProviderImpl.getInstance(this);
            // The whole extras bundle goes to the provider, which decides which keys it reads.
            flightProvider.parsePushedFlight(receivedData);
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle flight push!", e);
        }
    }

    // time range check
    private void doTimeCheck(SharedPreferences pref) {
        // Asks TimeCheck whether the current time is outside its accepted range and, if so, shows
        // a long Toast. Every Throwable is caught, so a failing check only logs a warning.
        try {
            Log.i(TAG, "Doing time range check...");
            TimeCheck timeChecker = TimeCheck.getInstance(this);
            // A true result is treated as out of range.
            boolean outOfRange = timeChecker.checkTime();
            if (outOfRange) {
                // show warning
                Runnable task = new Runnable() {
                    // Runs on the thread of mHandler, which was created in onCreate, because Toast
                    // needs a Looper thread and this worker thread does not provide one.
                    public void run()
                    {
                        Toast.makeText(MucService.this, R.string.timeCheck_outOfRange,
                                Toast.LENGTH_LONG).show();
                    }
                };
                // Posting returns at once; the Toast is shown asynchronously after the check has
                // logged "done".
                mHandler.post(task);
            }
            Log.i(TAG, "Time range check done.");
        } catch (Throwable t) {
            // Failures are logged at warning level and otherwise have no effect.
            Log.w(TAG, "Could not do time range check!", t);
        }
    }

    // initial wipe
    private void wipePref(SharedPreferences pref) {
        // Removes all keys from this preferences file in one synchronous commit, which resets
        // every "dataTS"/"dataTSI" marker, "dataInit" and the push state.
        pref.edit().clear().commit();
        Log.i(TAG, "Wiped main preferences!");
    }

    /**
     * Reloads the settings first, then every content feed in a fixed order. Each loader catches
     * its own errors, so a failing feed does not stop the ones after it. The flag only affects the
     * settings download.
     */
    private void doReloadData(SharedPreferences pref, boolean initial) {
        // With initial set to true, loadSettings sends no If-Modified-Since and always fetches the
        // full settings. The later loaders read their URL and "_ts" keys from these same
        // preferences.
        loadSettings(pref, initial);
        // Warnings use an interval instead of a version string, so they may download here even
        // when the other feeds are skipped.
        loadWarning(pref);
        loadHomePicture(pref);
        loadAirline(pref);
        loadParken(pref);
        loadDataPrivacy(pref);
        loadImpressum(pref);
        loadHotline(pref);
        loadMeansOfTravel(pref);
        loadSafetyInformation(pref);
        loadCategories(pref);
        loadCommercialShopping(pref);
        loadCommercialGastronomie(pref);
        loadCommercialServices(pref);
        loadRentalCarServices(pref);
        loadTimeSpending(pref);
        loadSharingText(pref);
        loadNews(pref);
        loadCouponsHelp(pref);
        // Coupon information is loaded before the coupons, mirroring the init order; both go
        // through CouponProviderImpl.
        loadCoupons(pref);
        // The search range data is parsed by FlightProviderImpl rather than by a dedicated
        // provider.
        loadSearchMinMax(pref);
    }

    /**
     * Loads the bundled airline JSON resource into AirlineProviderImpl. When the provider's parse
     * call returns true, the airline date marker is set to 0, so the next loadAirline request
     * carries no If-Modified-Since.
     */
    private void initAirline(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of airline database tables");
        try {
            // Reads the raw resource as text with the configured charset; openRawResource opens
            // the copy bundled with the app.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.airlines), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            AirlineProviderImpl provider = AirlineProviderImpl.getInstance(this);
            // The returned boolean decides whether the date marker is written; what it means in
            // detail is defined by the provider.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            // Writing 0 here has the same effect as an absent key after the wipe: getResourceByURL
            // skips the If-Modified-Since header.
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSairlines", 0).commit();
            }
            Log.i(TAG, "Initialization of airline database tables done");
        } catch (Throwable e) {
            // Any failure, from a missing resource to malformed JSON, is logged and swallowed, so
            // the init sequence goes on.
            Log.w(TAG, "Initialization of airline database failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Downloads airline JSON when "updateAirlinesURL_ts" differs from the applied version
     * "dataTSIairlines", using the stored "dataTSairlines" date as If-Modified-Since. Both markers
     * are updated only after the provider's parse call returns true.
     */
    private void loadAirline(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIairlines", "");
        // The defaults differ on purpose: a missing applied version "" never equals a missing
        // published version "FOO", so the first pass after a wipe always tries to download.
        String newestTimestampInSettings = pref.getString("updateAirlinesURL_ts", "FOO");
        // Equal strings mean the published version was already applied, and the method does
        // nothing, with no network access.
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // 0 when never set or after init, and then no If-Modified-Since header is sent.
            long timestamp = pref.getLong("dataTSairlines", 0);
            Log.i(TAG, "Starting download of airline data");
            BufferedReader reader = null;
            try
            {
                // The URL comes from the preferences; an empty or missing URL only logs an error
                // and leaves the markers unchanged, so the next reload tries again.
                String urlString = pref.getString("updateAirlinesURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // Returns null on 304 Not Modified and the open connection on 200; other
                    // statuses and redirects to another host throw IOException.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // Read before the body; URLConnection returns 0 when the server sends no
                        // Last-Modified header, and then the next request is unconditional.
                        long newTimestamp = con.getLastModified();
                        // The body is decoded with the configured charset and read completely by
                        // stream2Json.
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        AirlineProviderImpl provider = AirlineProviderImpl.getInstance(this);
                        // The airline provider replaces its data from the parsed object.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // The date and the applied version are written in one commit, and only on
                        // a true result; a false result leaves both, so the download repeats on
                        // the next reload.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSairlines", newTimestamp).putString("dataTSIairlines", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of coupon data done");
                    }
                    else
                    {
                        // 304 means the server copy has not changed since the stored date, so only
                        // the version marker is updated.
                        Log.i(TAG, "Airline data still uptodate. No downloaded needed.");
                        // Storing the published version, even the "FOO" default, stops further
                        // attempts until the settings publish a different value.
                        pref.edit().putString("dataTSIairlines", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for airline download available!");
            } catch (Throwable e) {
                // Network, parse and provider errors all end here; no marker is changed, so the
                // next reload tries again.
                Log.w(TAG, "Download of coupon data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled parking JSON into ParkingDataProviderImpl and, on a true parse result,
     * sets "dataTSparken" to 0 so the first download is unconditional.
     */
    private void initParken(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of parking data");
        try {
            // Reads the bundled parken resource with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.parken), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            ParkingDataProviderImpl provider = ParkingDataProviderImpl.getInstance(this);
            // Only a true result writes the marker below.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSparken", 0).commit();
            }
            Log.i(TAG, "Initialization of parking data done");
        } catch (Throwable e) {
            // Errors are logged and do not stop the init sequence.
            Log.w(TAG, "Initialization of parking data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Parking feed loader: the published version is in "updateParkzonesURL_ts", the URL in
     * "updateParkzonesURL", the applied markers in "dataTSparken" and "dataTSIparken".
     */
    private void loadParken(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIparken", "");
        // A missing published version defaults to "FOO", which differs from the "" default of the
        // applied key, so a download is tried.
        String newestTimestampInSettings = pref.getString("updateParkzonesURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Stored Last-Modified from the last accepted download, or 0.
            long timestamp = pref.getLong("dataTSparken", 0);
            Log.i(TAG, "Starting download of parking data");
            BufferedReader reader = null;
            try
            {
                // Without a URL nothing is fetched, and the version stays unapplied for the next
                // reload.
                String urlString = pref.getString("updateParkzonesURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304; an exception for other statuses or a cross-host redirect,
                    // caught below.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if the server omits Last-Modified.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        ParkingDataProviderImpl provider = ParkingDataProviderImpl.getInstance(this);
                        // The parking provider parses and stores the downloaded data.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Both markers move together, and only on a true result.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSparken", newTimestamp).putString("dataTSIparken", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of parking data done");
                    }
                    else
                    {
                        Log.i(TAG, "Parking data still uptodate. No downloaded needed.");
                        // Not modified: the published version counts as applied without any
                        // download.
                        pref.edit().putString("dataTSIparken", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for parking data download available!");
            } catch (Throwable e) {
                // Markers stay unchanged on any failure, so the download is retried on the next
                // reload.
                Log.w(TAG, "Download of parking data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled data privacy JSON (raw resource datenschutz) into DataPrivacyProviderImpl,
     * and on a true result sets "dataTSdataprivacy" to 0.
     */
    private void initDataPrivacy(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of data privacy data");
        try {
            // Raw resource read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.datenschutz), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            DataPrivacyProviderImpl provider = DataPrivacyProviderImpl.getInstance(this);
            // The boolean decides whether the init marker is written.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSdataprivacy", 0).commit();
            }
            Log.i(TAG, "Initialization of data privacy data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of data privacy data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Data privacy loader keyed by "updateDatenschutzURL_ts"/"updateDatenschutzURL", tracking
     * "dataTSdataprivacy" (HTTP date) and "dataTSIdataprivacy" (applied version).
     */
    private void loadDataPrivacy(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIdataprivacy", "");
        // Defaults "FOO" versus "" make an unset pair count as changed.
        String newestTimestampInSettings = pref.getString("updateDatenschutzURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // 0 means an unconditional request.
            long timestamp = pref.getLong("dataTSdataprivacy", 0);
            Log.i(TAG, "Starting download of data privacy data");
            BufferedReader reader = null;
            try
            {
                // A missing URL logs an error and changes nothing.
                String urlString = pref.getString("updateDatenschutzURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // A 304 answer yields null and takes the up-to-date branch.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // Last-Modified of this response, later stored as the next
                        // If-Modified-Since value.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        DataPrivacyProviderImpl provider = DataPrivacyProviderImpl.getInstance(this);
                        // The provider replaces its stored privacy content.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Markers are written only when the provider reports true.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSdataprivacy", newTimestamp).putString("dataTSIdataprivacy", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of data privacy data done");
                    }
                    else
                    {
                        Log.i(TAG, "Data privacy data still uptodate. No downloaded needed.");
                        // Version marked as applied without a download.
                        pref.edit().putString("dataTSIdataprivacy", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for data privacy data download available!");
            } catch (Throwable e) {
                // Any failure leaves both markers unchanged.
                Log.w(TAG, "Download of data privacy data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled impressum JSON into ImpressumProviderImpl and, on a true result, zeroes
     * "dataTSimpressum".
     */
    private void initImpressum(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of impressum data");
        try {
            // Raw resource impressum, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.impressum), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            ImpressumProviderImpl provider = ImpressumProviderImpl.getInstance(this);
            // Only a true result writes the marker.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSimpressum", 0).commit();
            }
            Log.i(TAG, "Initialization of impressum data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of impressum data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Impressum loader using "updateAndroidImpressumURL_ts" and "updateAndroidImpressumURL", with
     * markers "dataTSimpressum" and "dataTSIimpressum".
     */
    private void loadImpressum(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIimpressum", "");
        // The "FOO" default differs from the "" default, so unset keys trigger a download attempt.
        String newestTimestampInSettings = pref.getString("updateAndroidImpressumURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Stored HTTP date, or 0 for an unconditional request.
            long timestamp = pref.getLong("dataTSimpressum", 0);
            Log.i(TAG, "Starting download of impressum data");
            BufferedReader reader = null;
            try
            {
                // Empty or missing URL: only an error log.
                String urlString = pref.getString("updateAndroidImpressumURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null means 304 Not Modified.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if the header is absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        ImpressumProviderImpl provider = ImpressumProviderImpl.getInstance(this);
                        // The impressum provider replaces its data from the parsed JSON.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Both markers are updated in one commit on a true result.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSimpressum", newTimestamp).putString("dataTSIimpressum", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of impressum data done");
                    }
                    else
                    {
                        Log.i(TAG, "Impressum data still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded without downloading.
                        pref.edit().putString("dataTSIimpressum", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for impressum data download available!");
            } catch (Throwable e) {
                // Any error leaves the version unapplied, so the next reload tries again.
                Log.w(TAG, "Download of impressum data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled hotline JSON into HotlineContactProviderImpl and, on a true result, zeroes
     * "dataTShotline".
     */
    private void initHotline(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of hotline data");
        try {
            // Raw resource hotline, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.hotline), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            HotlineContactProviderImpl provider = HotlineContactProviderImpl.getInstance(this);
            // The boolean controls the marker write below.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTShotline", 0).commit();
            }
            Log.i(TAG, "Initialization of hotline data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of hotline data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Hotline loader; unlike most feeds its keys have no "update" prefix: "hotlineURL_ts" and
     * "hotlineURL", with markers "dataTShotline" and "dataTSIhotline".
     */
    private void loadHotline(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIhotline", "");
        // Missing published version defaults to "FOO".
        String newestTimestampInSettings = pref.getString("hotlineURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Previous Last-Modified, or 0.
            long timestamp = pref.getLong("dataTShotline", 0);
            Log.i(TAG, "Starting download of hotline data");
            BufferedReader reader = null;
            try
            {
                // The download URL comes from the preferences.
                String urlString = pref.getString("hotlineURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304; exceptions on errors or a cross-host redirect.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 when the server sends no Last-Modified.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        HotlineContactProviderImpl provider = HotlineContactProviderImpl.getInstance(this);
                        // The hotline provider stores the parsed contacts.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Markers move only on a true result.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTShotline", newTimestamp).putString("dataTSIhotline", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of hotline data done");
                    }
                    else
                    {
                        Log.i(TAG, "Hotline data still uptodate. No downloaded needed.");
                        // Up-to-date answer: only the version marker is stored.
                        pref.edit().putString("dataTSIhotline", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for hotline download available!");
            } catch (Throwable e) {
                // Markers unchanged, so the download is retried on the next reload.
                Log.w(TAG, "Download of hotline data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled means of travel JSON (raw resource anfahrtabfahrt) into
     * MeansOfTravelProviderImpl, and on a true result zeroes "dataTSmeansoftravel".
     */
    private void initMeansOfTravel(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of means of travel data");
        try {
            // Raw resource read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.anfahrtabfahrt), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            MeansOfTravelProviderImpl provider = MeansOfTravelProviderImpl.getInstance(this);
            // Only a true result writes the init marker.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSmeansoftravel", 0).commit();
            }
            Log.i(TAG, "Initialization of means of travel data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of means of travel data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Means of travel loader keyed by "updateAnAbfahrtURL_ts"/"updateAnAbfahrtURL", with markers
     * "dataTSmeansoftravel" and "dataTSImeansoftravel".
     */
    private void loadMeansOfTravel(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSImeansoftravel", "");
        // "FOO" versus "" makes an unset pair count as changed.
        String newestTimestampInSettings = pref.getString("updateAnAbfahrtURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // 0 makes the request unconditional.
            long timestamp = pref.getLong("dataTSmeansoftravel", 0);
            Log.i(TAG, "Starting download of means of travel data");
            BufferedReader reader = null;
            try
            {
                // Without a URL, nothing happens beyond the error log.
                String urlString = pref.getString("updateAnAbfahrtURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // A 304 answer yields null.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // Stored later as the next If-Modified-Since value.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        MeansOfTravelProviderImpl provider = MeansOfTravelProviderImpl.getInstance(this);
                        // The provider replaces its stored travel data.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Both markers on a true result only.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSmeansoftravel", newTimestamp).putString("dataTSImeansoftravel", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of means of travel data done");
                    }
                    else
                    {
                        Log.i(TAG, "Means of travel data still uptodate. No downloaded needed.");
                        // Not modified: the version is marked applied.
                        pref.edit().putString("dataTSImeansoftravel", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for means of travel data download available!");
            } catch (Throwable e) {
                // Errors keep the markers, so the download is retried.
                Log.w(TAG, "Download of means of travel data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled safety information JSON (raw resource informationen) into
     * SafetyInformationProviderImpl, and on a true result zeroes "dataTSsafetyInformation".
     */
    private void initSafetyInformation(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of safety information data");
        try {
            // Raw resource read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.informationen), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            SafetyInformationProviderImpl provider = SafetyInformationProviderImpl.getInstance(this);
            // The boolean decides the init marker write.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSsafetyInformation", 0).commit();
            }
            Log.i(TAG, "Initialization of safety information data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of safety information data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Safety information loader keyed by "updateInformationenURL_ts"/"updateInformationenURL",
     * with markers "dataTSsafetyInformation" and "dataTSIsafetyInformation".
     */
    private void loadSafetyInformation(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIsafetyInformation", "");
        // Missing published version becomes "FOO", which never equals the "" default.
        String newestTimestampInSettings = pref.getString("updateInformationenURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Stored HTTP date, or 0.
            long timestamp = pref.getLong("dataTSsafetyInformation", 0);
            Log.i(TAG, "Starting download of safety information data");
            BufferedReader reader = null;
            try
            {
                // Empty or missing URL logs an error only.
                String urlString = pref.getString("updateInformationenURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null means not modified.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if Last-Modified is absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        SafetyInformationProviderImpl provider = SafetyInformationProviderImpl.getInstance(this);
                        // The provider replaces the safety information.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Markers are written only on a true result.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSsafetyInformation", newTimestamp).putString("dataTSIsafetyInformation", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of safety information data done");
                    }
                    else
                    {
                        Log.i(TAG, "Safety information data still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded as applied.
                        pref.edit().putString("dataTSIsafetyInformation", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for safety information data download available!");
            } catch (Throwable e) {
                // Failure leaves the markers untouched.
                Log.w(TAG, "Download of safety information data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Parses one bundled categories JSON object and hands it to two providers,
     * CommercialProviderImpl and TimeSpendingObjectProviderImpl. The shared marker
     * "dataTScommercialCategories" is zeroed only when both report true.
     */
    private void initCategories(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of categorie information data");
        try {
            // Raw resource categories, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.categories), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            // The commercial provider runs first, and its result is kept for the combined check.
            boolean replaceOnlySomeResources1 = CommercialProviderImpl.getInstance(this).parseAndReplaceCategories(data);
            TimeSpendingObjectProviderImpl timeSpendingProvider = TimeSpendingObjectProviderImpl.getInstance(this);
            // The time spending call stands left of && and so always runs. Example: commercial
            // true and time spending false give false, and no marker is written.
            boolean replaceOnlySomeResources = timeSpendingProvider.parseAndReplaceCategories(data) && replaceOnlySomeResources1;
            if (replaceOnlySomeResources)
                pref.edit().putLong("dataTScommercialCategories", 0).commit();
            Log.i(TAG, "Initialization of categorie information data done");
        } catch (Throwable e) {
            // A failure in either provider lands here; the other provider's changes, if already
            // made, stay in place.
            Log.w(TAG, "Initialization of categorie information data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Categories loader keyed by "updateCategoriesURL_ts"/"updateCategoriesURL". Like the init, it
     * feeds both providers and writes the markers "dataTScommercialCategories" and
     * "dataTSIcommercialCategories" only when both report true.
     */
    private void loadCategories(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIcommercialCategories", "");
        // The "FOO" default makes an unset published version count as changed.
        String newestTimestampInSettings = pref.getString("updateCategoriesURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Previous Last-Modified, or 0.
            long timestamp = pref.getLong("dataTScommercialCategories", 0);
            Log.i(TAG, "Starting download of categorie information data");
            BufferedReader reader = null;
            try
            {
                // No URL means only an error log.
                String urlString = pref.getString("updateCategoriesURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304, exception on errors.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 when the server omits Last-Modified.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        // The same parsed object is used for both providers; the commercial result
                        // is evaluated first.
                        boolean replaceOnlySomeResources1 = CommercialProviderImpl.getInstance(this).parseAndReplaceCategories(data);
                        TimeSpendingObjectProviderImpl timeSpendingProvider = TimeSpendingObjectProviderImpl.getInstance(this);
                        // Both parse calls always run; the markers need both to be true.
                        boolean replaceOnlySomeResources = timeSpendingProvider.parseAndReplaceCategories(data) && replaceOnlySomeResources1;
                        // If only one provider reports true, nothing is stored, and both providers
                        // get the data again on the next reload.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTScommercialCategories", newTimestamp).putString("dataTSIcommercialCategories", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of categorie information data done");
                    }
                    else
                    {
                        Log.i(TAG, "Categorie information data still uptodate. No downloaded needed.");
                        // Not modified: the version is marked applied for both providers at once.
                        pref.edit().putString("dataTSIcommercialCategories", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for categorie information download available!");
            } catch (Throwable e) {
                // Errors keep the markers, so the download repeats.
                Log.w(TAG, "Download of categorie information data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled shopping JSON into CommercialProviderImpl through parseAndReplaceShops,
     * and on a true result zeroes "dataTScommercialShopping".
     */
    private void initCommercialShopping(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of commercial shopping data");
        try {
            // Raw resource shopping, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.shopping), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            CommercialProviderImpl provider = CommercialProviderImpl.getInstance(this);
            // Shops are parsed by the same commercial provider that also handles gastronomy,
            // services and categories.
            boolean replaceOnlySomeResources = provider.parseAndReplaceShops(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTScommercialShopping", 0).commit();
            }
            Log.i(TAG, "Initialization of commercial shopping data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of commercial shopping data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Shopping loader keyed by "updateShoppingURL_ts"/"updateShoppingURL", with markers
     * "dataTScommercialShopping" and "dataTSIcommercialShopping".
     */
    private void loadCommercialShopping(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIcommercialShopping", "");
        // The "FOO" default makes an unset published version count as changed.
        String newestTimestampInSettings = pref.getString("updateShoppingURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // 0 makes the request unconditional.
            long timestamp = pref.getLong("dataTScommercialShopping", 0);
            Log.i(TAG, "Starting download of commercial shopping data");
            BufferedReader reader = null;
            try
            {
                // A missing URL leaves the version unapplied.
                String urlString = pref.getString("updateShoppingURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null means not modified.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if the header is absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        CommercialProviderImpl provider = CommercialProviderImpl.getInstance(this);
                        // Replaces the shop entries in the commercial provider.
                        boolean replaceOnlySomeResources = provider.parseAndReplaceShops(data);
                        // Markers are written only on a true result.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTScommercialShopping", newTimestamp).putString("dataTSIcommercialShopping", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of commercial shopping data done");
                    }
                    else
                    {
                        Log.i(TAG, "Commercial shopping data still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded.
                        pref.edit().putString("dataTSIcommercialShopping", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for commercial shopping download available!");
            } catch (Throwable e) {
                // Any failure leaves the markers unchanged.
                Log.w(TAG, "Download of commercial shopping data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled gastronomy JSON into CommercialProviderImpl through parseAndReplaceGastro,
     * and on a true result zeroes "dataTScommercialGastronomie".
     */
    private void initCommercialGastronomie(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of commercial gastronomie data");
        try {
            // Raw resource gastronomie, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.gastronomie), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            CommercialProviderImpl provider = CommercialProviderImpl.getInstance(this);
            // The boolean controls the marker write.
            boolean replaceOnlySomeResources = provider.parseAndReplaceGastro(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTScommercialGastronomie", 0).commit();
            }
            Log.i(TAG, "Initialization of commercial gastronomie data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of commercial gastronomie data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Gastronomy loader keyed by "updateGastroURL_ts"/"updateGastroURL", with markers
     * "dataTScommercialGastronomie" and "dataTSIcommercialGastronomie".
     */
    private void loadCommercialGastronomie(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIcommercialGastronomie", "");
        // "FOO" versus "" makes unset keys trigger an attempt.
        String newestTimestampInSettings = pref.getString("updateGastroURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Stored HTTP date, or 0.
            long timestamp = pref.getLong("dataTScommercialGastronomie", 0);
            Log.i(TAG, "Starting download of commercial gastronomie data");
            BufferedReader reader = null;
            try
            {
                // The download URL comes from the preferences.
                String urlString = pref.getString("updateGastroURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if Last-Modified is absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        CommercialProviderImpl provider = CommercialProviderImpl.getInstance(this);
                        // Replaces the gastronomy entries in the commercial provider.
                        boolean replaceOnlySomeResources = provider.parseAndReplaceGastro(data);
                        // Both markers on a true result only.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTScommercialGastronomie", newTimestamp).putString("dataTSIcommercialGastronomie", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of commercial gastronomie data done");
                    }
                    else
                    {
                        Log.i(TAG, "Commercial gastronomie data still uptodate. No downloaded needed.");
                        // Not modified: only the version is stored.
                        pref.edit().putString("dataTSIcommercialGastronomie", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for commercial gastronomie download available!");
            } catch (Throwable e) {
                // Errors keep the markers, so the download is retried.
                Log.w(TAG, "Download of commercial gastronomie data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled service JSON into CommercialProviderImpl through parseAndReplaceService,
     * and on a true result zeroes "dataTScommercialServices".
     */
    private void initCommercialServices(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of commercial gastronomie data");
        try {
            // Raw resource service, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.service), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            CommercialProviderImpl provider = CommercialProviderImpl.getInstance(this);
            // Only a true result writes the marker.
            boolean replaceOnlySomeResources = provider.parseAndReplaceService(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTScommercialServices", 0).commit();
            }
            Log.i(TAG, "Initialization of commercial services data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of commercial services data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Services loader keyed by "updateServiceURL_ts"/"updateServiceURL", with markers
     * "dataTScommercialServices" and "dataTSIcommercialServices".
     */
    private void loadCommercialServices(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIcommercialServices", "");
        // An unset published version becomes "FOO".
        String newestTimestampInSettings = pref.getString("updateServiceURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // 0 means no If-Modified-Since header.
            long timestamp = pref.getLong("dataTScommercialServices", 0);
            Log.i(TAG, "Starting download of commercial services data");
            BufferedReader reader = null;
            try
            {
                // No URL, no download.
                String urlString = pref.getString("updateServiceURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 when the server sends no date.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        CommercialProviderImpl provider = CommercialProviderImpl.getInstance(this);
                        // Replaces the service entries in the commercial provider.
                        boolean replaceOnlySomeResources = provider.parseAndReplaceService(data);
                        // Markers on a true result only.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTScommercialServices", newTimestamp).putString("dataTSIcommercialServices", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of commercial services data done");
                    }
                    else
                    {
                        Log.i(TAG, "Commercial services data still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded as applied.
                        pref.edit().putString("dataTSIcommercialServices", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for commercial services download available!");
            } catch (Throwable e) {
                // Failure leaves the markers for a retry.
                Log.w(TAG, "Download of commercial services data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled rental car JSON (raw resource mietwagen_anbieter) into
     * RentalCarProviderImpl, and on a true result zeroes "dataTSrentalCarServices".
     */
    private void initRentalCarServices(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of rental car data");
        try {
            // Raw resource read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.mietwagen_anbieter), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            RentalCarProviderImpl provider = RentalCarProviderImpl.getInstance(this);
            // The boolean decides the marker write.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSrentalCarServices", 0).commit();
            }
            Log.i(TAG, "Initialization of rental car data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of rental car data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Rental car loader keyed by "updateMietwagenURL_ts"/"updateMietwagenURL", with markers
     * "dataTSrentalCarServices" and "dataTSIrentalCarServices".
     */
    private void loadRentalCarServices(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIrentalCarServices", "");
        // The "FOO" default makes an unset published version count as changed.
        String newestTimestampInSettings = pref.getString("updateMietwagenURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Previous Last-Modified, or 0.
            long timestamp = pref.getLong("dataTSrentalCarServices", 0);
            Log.i(TAG, "Starting download of rental car data");
            BufferedReader reader = null;
            try
            {
                // A missing URL logs an error only.
                String urlString = pref.getString("updateMietwagenURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null means not modified.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        RentalCarProviderImpl provider = RentalCarProviderImpl.getInstance(this);
                        // The rental car provider replaces its data.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Markers are written only on a true result.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSrentalCarServices", newTimestamp).putString("dataTSIrentalCarServices", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of rental car data done");
                    }
                    else
                    {
                        Log.i(TAG, "Rental car data still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded.
                        pref.edit().putString("dataTSIrentalCarServices", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for rental car data download available!");
            } catch (Throwable e) {
                // Any failure keeps the markers.
                Log.w(TAG, "Download of rental car data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled time spending JSON (raw resource zeitvertreib) into
     * TimeSpendingObjectProviderImpl, and on a true result zeroes "dataTStimeSpending".
     */
    private void initTimeSpending(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of time spending data");
        try {
            // Raw resource read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.zeitvertreib), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            TimeSpendingObjectProviderImpl provider = TimeSpendingObjectProviderImpl.getInstance(this);
            // This provider also takes part in the categories init, through a separate method.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTStimeSpending", 0).commit();
            }
            Log.i(TAG, "Initialization of time spending data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of time spending data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Time spending loader keyed by "updateZeitvertreibURL_ts"/"updateZeitvertreibURL", with
     * markers "dataTStimeSpending" and "dataTSItimeSpending".
     */
    private void loadTimeSpending(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSItimeSpending", "");
        // "FOO" versus "" makes unset keys count as changed.
        String newestTimestampInSettings = pref.getString("updateZeitvertreibURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Stored HTTP date, or 0.
            long timestamp = pref.getLong("dataTStimeSpending", 0);
            Log.i(TAG, "Starting download of time spending data");
            BufferedReader reader = null;
            try
            {
                // The download URL comes from the preferences.
                String urlString = pref.getString("updateZeitvertreibURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 when the header is absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        TimeSpendingObjectProviderImpl provider = TimeSpendingObjectProviderImpl.getInstance(this);
                        // Replaces the time spending objects.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Both markers on a true result only.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTStimeSpending", newTimestamp).putString("dataTSItimeSpending", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of time spending data done");
                    }
                    else
                    {
                        Log.i(TAG, "Time spending data still uptodate. No downloaded needed.");
                        // Not modified: the version is marked applied.
                        pref.edit().putString("dataTSItimeSpending", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for time spending data download available!");
            } catch (Throwable e) {
                // Errors leave the markers for a retry.
                Log.w(TAG, "Download of time spending data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled sharing JSON into SharingTextProviderImpl, and on a true result zeroes
     * "dataTSsharingText".
     */
    private void initSharingText(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of sharing text data");
        try {
            // Raw resource sharing, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.sharing), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            SharingTextProviderImpl provider = SharingTextProviderImpl.getInstance(this);
            // Only a true result writes the marker.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSsharingText", 0).commit();
            }
            Log.i(TAG, "Initialization of sharing text data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of sharing text data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Sharing text loader keyed by "sharingURL_ts"/"sharingURL", with markers "dataTSsharingText"
     * and "dataTSIsharingText".
     */
    private void loadSharingText(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIsharingText", "");
        // An unset published version becomes "FOO".
        String newestTimestampInSettings = pref.getString("sharingURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // 0 makes the request unconditional.
            long timestamp = pref.getLong("dataTSsharingText", 0);
            Log.i(TAG, "Starting download of sharing text data");
            BufferedReader reader = null;
            try
            {
                // No URL, only an error log.
                String urlString = pref.getString("sharingURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if the header is missing.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        SharingTextProviderImpl provider = SharingTextProviderImpl.getInstance(this);
                        // The provider replaces the sharing texts.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Markers on a true result only.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSsharingText", newTimestamp).putString("dataTSIsharingText", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of sharing text data done");
                    }
                    else
                    {
                        Log.i(TAG, "Sharing text data still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded.
                        pref.edit().putString("dataTSIsharingText", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for sharing text data download available!");
            } catch (Throwable e) {
                // Failure keeps the markers.
                Log.w(TAG, "Download of sharing text data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled news JSON into NewsProviderImpl, and on a true result zeroes "dataTSnews".
     */
    private void initNews(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of news data");
        try {
            // Raw resource news, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.news), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            NewsProviderImpl provider = NewsProviderImpl.getInstance(this);
            // The boolean decides the marker write.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSnews", 0).commit();
            }
            Log.i(TAG, "Initialization of news data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of news data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * News loader keyed by "newsAndroidURL_ts"/"newsAndroidURL", with markers "dataTSnews" and
     * "dataTSInews". A news push calls this through doReloadData before showing its notification.
     */
    private void loadNews(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSInews", "");
        // The "FOO" default makes an unset published version count as changed.
        String newestTimestampInSettings = pref.getString("newsAndroidURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Stored HTTP date, or 0.
            long timestamp = pref.getLong("dataTSnews", 0);
            Log.i(TAG, "Starting download of news data");
            BufferedReader reader = null;
            try
            {
                // A missing URL leaves the version unapplied.
                String urlString = pref.getString("newsAndroidURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null means not modified.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 when absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        NewsProviderImpl provider = NewsProviderImpl.getInstance(this);
                        // The news provider replaces its entries.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Both markers on a true result only.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSnews", newTimestamp).putString("dataTSInews", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of news data done");
                    }
                    else
                    {
                        Log.i(TAG, "News data still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded.
                        pref.edit().putString("dataTSInews", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for news download available!");
            } catch (Throwable e) {
                // Errors leave the markers, so the download is retried.
                Log.w(TAG, "Download of news data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled coupons JSON into CouponProviderImpl, and on a true result zeroes
     * "dataTScoupons2". It runs after initCouponsHelp, which uses the same provider.
     */
    private void initCoupons(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of coupons data");
        try {
            // Raw resource coupons, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.coupons), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            CouponProviderImpl provider = CouponProviderImpl.getInstance(this);
            // Only a true result writes the marker.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTScoupons2", 0).commit();
            }
            Log.i(TAG, "Initialization of coupons data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of coupons data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Coupons loader keyed by "couponAndroidURL_ts"/"couponAndroidURL", with markers
     * "dataTScoupons2" and "dataTSIcoupons2". A coupon push triggers it through doReloadData.
     */
    private void loadCoupons(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIcoupons2", "");
        // Unset published version: "FOO", never equal to "".
        String newestTimestampInSettings = pref.getString("couponAndroidURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Previous Last-Modified, or 0.
            long timestamp = pref.getLong("dataTScoupons2", 0);
            Log.i(TAG, "Starting download of coupons data");
            BufferedReader reader = null;
            try
            {
                // No URL, only an error log.
                String urlString = pref.getString("couponAndroidURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if the server sends no date.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        CouponProviderImpl provider = CouponProviderImpl.getInstance(this);
                        // Replaces the coupon entries.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Markers are written only on a true result.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTScoupons2", newTimestamp).putString("dataTSIcoupons2", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of coupon data done");
                    }
                    else
                    {
                        Log.i(TAG, "Coupon data still uptodate. No downloaded needed.");
                        // Not modified: the version is marked applied.
                        pref.edit().putString("dataTSIcoupons2", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for coupon download available!");
            } catch (Throwable e) {
                // Any failure keeps both markers.
                Log.w(TAG, "Download of coupon data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled coupons_help JSON into CouponProviderImpl through
     * parseAndReplaceInformation, and on a true result zeroes "dataTScouponsHelp".
     */
    private void initCouponsHelp(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of coupons information data");
        try {
            // Raw resource read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.coupons_help), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            CouponProviderImpl provider = CouponProviderImpl.getInstance(this);
            // A separate provider method from the coupon list itself.
            boolean replaceOnlySomeResources = provider.parseAndReplaceInformation(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTScouponsHelp", 0).commit();
            }
            Log.i(TAG, "Initialization of coupons information data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of coupons information data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Coupon information loader keyed by "updateCouponsHelpURL_ts"/"updateCouponsHelpURL", with
     * markers "dataTScouponsHelp" and "dataTSIcouponsHelp".
     */
    private void loadCouponsHelp(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIcouponsHelp", "");
        // The "FOO" default makes unset keys trigger an attempt.
        String newestTimestampInSettings = pref.getString("updateCouponsHelpURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Stored HTTP date, or 0.
            long timestamp = pref.getLong("dataTScouponsHelp", 0);
            Log.i(TAG, "Starting download of coupons information data");
            BufferedReader reader = null;
            try
            {
                // The download URL comes from the preferences.
                String urlString = pref.getString("updateCouponsHelpURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 when absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        CouponProviderImpl provider = CouponProviderImpl.getInstance(this);
                        // Replaces the coupon information through the information parser.
                        boolean replaceOnlySomeResources = provider.parseAndReplaceInformation(data);
                        // Markers on a true result only.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTScouponsHelp", newTimestamp).putString("dataTSIcouponsHelp", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of coupons information data done");
                    }
                    else
                    {
                        Log.i(TAG, "Coupons information data still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded.
                        pref.edit().putString("dataTSIcouponsHelp", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for coupons information data download available!");
            } catch (Throwable e) {
                // Failure leaves the markers for a retry.
                Log.w(TAG, "Download of coupons information data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled home page JSON (raw resource startseiten_aktionen) into
     * HomePictureProviderImpl, and on a true result zeroes "dataTShomePicture".
     */
    private void initHomePicture(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of home pictures data");
        try {
            // Raw resource read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.startseiten_aktionen), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            HomePictureProviderImpl provider = HomePictureProviderImpl.getInstance(this);
            // The boolean decides the marker write.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTShomePicture", 0).commit();
            }
            Log.i(TAG, "Initialization of home pictures data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of home pictures data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Home picture loader keyed by "couponStartAndroidURL_ts"/"couponStartAndroidURL", with
     * markers "dataTShomePicture" and "dataTSIhomePicture".
     */
    private void loadHomePicture(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIhomePicture", "");
        // An unset published version becomes "FOO".
        String newestTimestampInSettings = pref.getString("couponStartAndroidURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // 0 makes the request unconditional.
            long timestamp = pref.getLong("dataTShomePicture", 0);
            Log.i(TAG, "Starting download of home pictures data");
            BufferedReader reader = null;
            try
            {
                // A missing URL only logs.
                String urlString = pref.getString("couponStartAndroidURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if the header is absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        HomePictureProviderImpl provider = HomePictureProviderImpl.getInstance(this);
                        // The home picture provider replaces its data.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // Both markers on a true result only.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTShomePicture", newTimestamp).putString("dataTSIhomePicture", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of home pictures data done");
                    }
                    else
                    {
                        Log.i(TAG, "Home pictures data still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded as applied.
                        pref.edit().putString("dataTSIhomePicture", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for home pictures download available!");
            } catch (Throwable e) {
                // Errors keep the markers.
                Log.w(TAG, "Download of home pictures data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Loads the bundled warnings JSON into WarningProviderImpl, and on a true result zeroes
     * "dataTSwarning". It is the first init in the sequence.
     */
    private void initWarning(SharedPreferences pref) {
        BufferedReader reader = null;
        Log.i(TAG, "Starting initialization of warning data");
        try {
            // Raw resource warnings, read with the configured charset.
            reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.warnings), JSON_ENCODING));
            JSONObject data = stream2Json(reader);
            WarningProviderImpl provider = WarningProviderImpl.getInstance(this);
            // Only a true result writes the marker.
            boolean replaceOnlySomeResources = provider.parseAndReplace(data);
            if (replaceOnlySomeResources) {
                // store init flag
                pref.edit().putLong("dataTSwarning", 0).commit();
            }
            Log.i(TAG, "Initialization of warning data done");
        } catch (Throwable e) {
            // Failures are logged only.
            Log.w(TAG, "Initialization of warning data failed!", e);
        } finally {
            if (reader != null)
                try { reader.close(); } catch (Exception e) { }
        }
    }

    /**
     * Warning loader gated by time rather than by a version string. "dataTSIwarning" holds the
     * time of the last accepted download, and a new request goes out once
     * "updateEmergencyIntervall" seconds have passed.
     */
    private void loadWarning(SharedPreferences pref)
    {
        // download only after the renew interval since the last successful download
        long timestampI = pref.getLong("dataTSIwarning", 0);
        // Seconds to milliseconds with a default of 1: unset gives 1000 ms, a stored 300 gives
        // 300000 ms.
        long updateEmergencyIntervall = pref.getInt("updateEmergencyIntervall", 1) * 1000L;
        // Example: last accepted download at T with 300000 ms, so a reload at T+200000 is skipped
        // and one at T+300000 proceeds. After a wipe the marker is 0, so the first call always
        // proceeds.
        if (System.currentTimeMillis() >= (timestampI + updateEmergencyIntervall))
        {
            // HTTP date of the last accepted download, or 0.
            long timestamp = pref.getLong("dataTSwarning", 0);
            Log.i(TAG, "Starting download of warning data");
            BufferedReader reader = null;
            try
            {
                // The warning feed URL is read from "emergencyURL".
                String urlString = pref.getString("emergencyURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304; exceptions on errors or a cross-host redirect.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 when the server sends no Last-Modified.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        WarningProviderImpl provider = WarningProviderImpl.getInstance(this);
                        // The warning provider replaces its stored warnings.
                        boolean replaceOnlySomeResources = provider.parseAndReplace(data);
                        // The interval marker is set to the current time, not to a version, and
                        // only on a true result; otherwise the next call downloads again.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSwarning", newTimestamp).putLong("dataTSIwarning", System.currentTimeMillis()).commit();
                        // A not-modified answer sets no marker, so after the interval each later
                        // call sends another conditional request.
                        Log.i(TAG, "Download of warning data done");
                    }
                    else
                        Log.i(TAG, "Warning data still uptodate. No downloaded needed.");
                }
                else
                    Log.e(TAG, "No URL for warning download available!");
            } catch (Throwable e) {
                // Failure leaves both markers, so the request repeats on the next call.
                Log.w(TAG, "Download of warning data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Search min/max loader keyed by "searchMaxMinTimestampURL_ts"/"searchMaxMinTimestampURL",
     * with markers "dataTSsearchMinMax" and "dataTSIsearchMinMax". The parsed data goes to
     * FlightProviderImpl, and no bundled init exists for it.
     */
    private void loadSearchMinMax(SharedPreferences pref)
    {
        // download only if the settings announce a changed data version
        String timestampISettingString = pref.getString("dataTSIsearchMinMax", "");
        // The "FOO" default makes an unset published version count as changed.
        String newestTimestampInSettings = pref.getString("searchMaxMinTimestampURL_ts", "FOO");
        if (!timestampISettingString.equals(newestTimestampInSettings))
        {
            // Stored HTTP date, or 0.
            long timestamp = pref.getLong("dataTSsearchMinMax", 0);
            Log.i(TAG, "Starting download of search min/max date");
            BufferedReader reader = null;
            try
            {
                // No URL means only an error log.
                String urlString = pref.getString("searchMaxMinTimestampURL", null);
                if (!TextUtils.isEmpty(urlString))
                {
                    URL url = new URL(urlString);
                    // null on 304.
                    HttpURLConnection con = getResourceByURL(url, timestamp);
                    if (con != null)
                    {
                        // 0 if absent.
                        long newTimestamp = con.getLastModified();
                        reader = new BufferedReader(new InputStreamReader(con.getInputStream(), JSON_ENCODING));
                        JSONObject data = stream2Json(reader);
                        FlightProviderImpl provider = FlightProviderImpl.getInstance(this);
                        // The flight provider parses the search range from the JSON.
                        boolean replaceOnlySomeResources = provider.parseAndReplaceSearchMinMax(data);
                        // Markers are written only on a true result.
                        if (replaceOnlySomeResources)
                            pref.edit().putLong("dataTSsearchMinMax", newTimestamp).putString("dataTSIsearchMinMax", newestTimestampInSettings).commit();
                        Log.i(TAG, "Download of search min/max date done");
                    }
                    else
                    {
                        Log.i(TAG, "Search min/max date still uptodate. No downloaded needed.");
                        // Not modified: the version is recorded.
                        pref.edit().putString("dataTSIsearchMinMax", newestTimestampInSettings).commit();
                    }
                }
                else
                    Log.e(TAG, "No URL for search min/max date download available!");
            } catch (Throwable e) {
                // Errors keep the markers, so the download repeats.
                Log.w(TAG, "Download of search min/max data failed!", e);
            } finally {
                if (reader != null)
                    try { reader.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * The unchecked cast of the property list result to a String-keyed map is why the warning is
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    private void loadSettings(SharedPreferences pref, boolean force)
    {
        // Left at 0 when forced, so getResourceByURL sends no If-Modified-Since and the server
        // must return the full document.
        long timestamp = 0;
        if (!force)
            timestamp = pref.getLong("dataTSsettings", 0);
        Log.i(TAG, "Starting download of settings data");
        InputStream is = null;
        HttpURLConnection con = null;
        try
        {
            SettingManager settingManager = SettingManager.getInstance(this);
            // The language code used as the key into the per-language settings URL map.
            String usedLanguage = settingManager.getUsedLanguage();
            // Languages without an entry fall back to the "en" URL below.
            URL url = GlobalSettings.URLS_SETTINGS.get(usedLanguage);
            if (url == null)
            {
                Log.w(TAG, "Locale lanuage not supported, falling back to english! language=" + usedLanguage);
                // Fallback to the English settings list.
                url = GlobalSettings.URLS_SETTINGS.get("en");
                if (url == null)
                {
                    Log.wtf(TAG, "No URL for default language settings list available!");
                    // Returns with nothing downloaded; the finally still runs with both resources
                    // null.
                    return;
                }
            }

            // Same conditional GET helper as the feeds; null means 304.
            con = getResourceByURL(url, timestamp);
            if (con != null)
            {
                // Taken before the body is read; 0 if the header is missing.
                long newTimestamp = con.getLastModified();
                is = new BufferedInputStream(con.getInputStream());
                // skip any bytes in front of the XML content
                trimStream(is);
                // trimStream has left the stream at the first '<'. A root that is not a dictionary
                // throws ClassCastException, which the Throwable catch handles.
                NSDictionary xmlDoc = (NSDictionary) PropertyListParser.parse(is);
                // toJavaObject turns the dictionary into a Map with Java values, which
                // SettingManager receives.
                Map<String, Object> xmlMap = (Map<String, Object>) xmlDoc.toJavaObject();
                // Only a true result stores the new date, so an unaccepted document is fetched
                // again next time.
                boolean updated = settingManager.parseAndReplace(xmlMap);
                if (updated)
                    pref.edit().putLong("dataTSsettings", newTimestamp).commit();
                Log.i(TAG, "Settings data download done");
            }
            else
                Log.i(TAG, "Settings data still uptodate. No downloaded needed.");
        }
        catch (Throwable t)
        {
            // Download, parse and cast failures all end here, and the stored date is not changed.
            Log.w(TAG, "Settings data download failed!", t);
        }
        finally
        {
            // The stream and the connection are closed separately; close and disconnect exceptions
            // are ignored.
            if (is != null)
                try { is.close(); } catch (Exception e) { }
            if (con != null)
                try { con.disconnect(); } catch (Exception e) { }
        }
    }

    /**
     * Reads the reader to its end line by line, adds a newline after each line, and parses the
     * result as one JSON object. The added newlines are plain whitespace to the parser. An empty
     * input or a top-level array throws JSONException.
     */
    public static JSONObject stream2Json(BufferedReader din) throws IOException, JSONException
    {
        StringBuilder jsonbuilder = new StringBuilder();
        String line;
        // readLine strips line terminators, which the append below replaces with "\n".
        while ((line = din.readLine()) != null)
            jsonbuilder.append(line).append("\n");
        return new JSONObject(jsonbuilder.toString());
    }

    /**
     * Opens a GET connection with the configured timeouts and an optional If-Modified-Since. It
     * returns the open connection on 200 and null on 304. Any other status, or a final host that
     * differs from the requested one, disconnects and throws IOException.
     */
    private static HttpURLConnection getResourceByURL(URL url, long ifModifiedSince) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setReadTimeout(GlobalSettings.NET_TIMEOUT_READ);
        con.setConnectTimeout(GlobalSettings.NET_TIMEOUT_CONNECT);
        // 0 means "no stored date", and the header is left out so the response cannot be 304.
        if (ifModifiedSince != 0)
            con.setIfModifiedSince(ifModifiedSince);
        con.connect();
        // getResponseCode sends the request and follows redirects, so getURL below reports where
        // the request ended up.
        int responseCode = con.getResponseCode();
        // captive portal handling -> if redirect, URL does not match
        if (!con.getURL().getHost().equals(url.getHost())) {
            con.disconnect();
            throw new IOException("Network Sign-On or other strange redirect");
        }
        // 304 gives null, which the callers treat as "still up to date".
        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
            return null;
        else if (responseCode == HttpURLConnection.HTTP_OK)
            return con;
        else {
            con.disconnect();
            // Any other status, e.g. 404 or 500, becomes an IOException carrying the code; the
            // callers log it and keep their markers.
            throw new IOException("Unexpected status code=" + responseCode);
        }
    }

    /**
     * Will filter unwanted bytes before a XML content.
     *
     * @param in {@link InputStream}, mark must be supported (check will be done)
     * @throws IOException
     */
    private void trimStream(InputStream in) throws IOException {
        // The loop reads one byte at a time, each after mark(1), and resets the last mark once '<'
        // appears. This skips bytes in front of the XML, e.g. a byte order mark or whitespace.
        if (in != null && in.markSupported()) {
            int ch;
            char c;
            do {
                in.mark(1);
                // A limit of 1 is enough because reset only ever has to go back over the single
                // byte just read.
                ch = in.read();
                // Stream ended without a '<': the method returns with the stream at its end, and
                // the following parse fails.
                if (ch == -1)
                    return;
                // The byte value is compared as a char; multi-byte sequences are simply skipped
                // byte by byte.
                c = (char) ch;
            } while (c != '<');
            // leave opening xml token in input stream
            in.reset();
        }
        else
            Log.w(TAG, "Can not trim stream, because stream is null or stream implementation does not support mark!");
    }
}
