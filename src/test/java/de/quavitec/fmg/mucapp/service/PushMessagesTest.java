/*
 * Robolectric tests of push message handling. setUp loads the initial data through
 * ScreenTestSupport by reflection, stores the push token "token-1" and a one-second ack time-out,
 * and clears GoogleCloudMessaging.SENT and any services already started. Incoming messages go
 * through broadcast(), which registers the receiver, sends the intent, runs the main looper,
 * unregisters, and then runs the services that were started. The tests read upstream messages from
 * SENT and notifications from the shadow NotificationManager. They wait in real time for scheduled
 * time-out alarms and deliver them through AlarmBroadcastReceiver. The tests cover registration,
 * news, settings changes, flight subscriptions and phantom messages.
 */
package de.quavitec.fmg.mucapp.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

import de.quavitec.fmg.mucapp.AppStart;
import de.quavitec.fmg.mucapp.GcmManager;
import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.provider.MyMucManagerImpl;
import de.quavitec.fmg.mucapp.provider.NewsProviderImpl;
import de.quavitec.fmg.mucapp.ui.FlightDetailsActivity;
import de.quavitec.fmg.mucapp.ui.NewsDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as a device gets them: GcmBroadcastReceiver hands them to MucService, which answers
 * upstream through GoogleCloudMessaging (its stand-in keeps them in SENT) and notifies the user.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * The notification manager whose shadow posted() reads all notifications from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        // the app's first data load with the data server stand-in, as the screen tests run it
        Method load = Class.forName("de.quavitec.fmg.mucapp.ui.ScreenTestSupport")
                .getDeclaredMethod("loadInitialData", Context.class);
        // setAccessible lets the call go through whatever the method's visibility from this
        // package.
        load.setAccessible(true);
        load.invoke(null, app);
        pref = app.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);
        // a token from the server, and its time-out for acks (seconds)
        pref.edit().putString("pushToken", "token-1").putInt("androidPushRegisterTimeout", 1).commit();
        // SENT is static and collects every upstream message, so it is cleared for each test
        // before lastSent or isEmpty checks are made.
        GoogleCloudMessaging.SENT.clear();
        // Drops the services queued by the data load, so the runStartedServices calls below run
        // only those started by the test.
        shadowOf(app).clearStartedServices();
    }

    /** Broadcasts the intent to the receiver (registered as the manifest declares it) and runs the
     * services it starts. */
    private void broadcast(BroadcastReceiver receiver, Intent intent) throws Exception {
        // The receiver is registered only for this intent's action and only for this single
        // broadcast.
        app.registerReceiver(receiver, new IntentFilter(intent.getAction()));
        app.sendOrderedBroadcast(intent, null);
        // Running the main looper makes the receiver's onReceive happen before the receiver is
        // unregistered.
        ShadowLooper.idleMainLooper();
        // Unregistering keeps receivers from piling up over repeated calls.
        app.unregisterReceiver(receiver);
        // Runs the services the receiver started, so their work is done before the method returns.
        AppStart.runStartedServices();
    }

    /** Delivers a downstream message (key, value, ...) through GcmBroadcastReceiver. */
    private void receive(String... payload) throws Exception {
        // The payload is read in pairs: receive("fmgpushtype", "news", "fmgid", id) puts two
        // extras. An odd count fails on the missing value.
        Intent intent = new Intent(MucService.ACTION_GCM_RECEIVED);
        for (int i = 0; i < payload.length; i += 2) {
            intent.putExtra(payload[i], payload[i + 1]);
        }
        broadcast(new GcmBroadcastReceiver(), intent);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Lets the time of the scheduled time-out check come and delivers it through AlarmBroadcastReceiver. */
    private void timeoutAlarm() throws Exception {
        // If several alarms carry the time-out action, the loop keeps the last one in the list. If
        // there is none, alarm stays null and the next line fails.
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (MucService.ACTION_GCM_TIMEOUTCHECK.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                alarm = scheduled;
            }
        }
        // Sleeps on the real clock until the trigger time. Math.max(0, ...) turns a time already
        // past into no wait.
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));
        // Delivers the alarm's saved intent through the same broadcast path a real alarm would
        // take.
        broadcast(new AlarmBroadcastReceiver(), shadowOf(alarm.operation).getSavedIntent());
    }

    /** The last upstream message, its data. */
    private static Bundle lastSent() {
        // The data of the last message in SENT; this fails if nothing was sent.
        return GoogleCloudMessaging.SENT.get(GoogleCloudMessaging.SENT.size() - 1).data;
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void appStartRegistersAndTheAckStoresTheToken() throws Exception {
        // Registration happens in the background, so the loop polls up to 500 times 20 ms, about
        // 10 seconds, and runs newly started services each round until a message has been sent.
        AppStart.launch(null);
        GcmManager gcm = GcmManager.getInstance(app);
        for (int i = 0; i < 500 && GoogleCloudMessaging.SENT.isEmpty(); i++) {
            Thread.sleep(20);
            AppStart.runStartedServices();
        }
        assertEquals("register", lastSent().getString("fmgpushtype"));
        // The registration stays unset until the server's ack arrives.
        assertNull(gcm.getGCMRegistration());

        // The ack brings a new token, token-2, which has to replace the token-1 stored in setUp.
        receive("fmgpushtype", "ackRegister", "fmgtoken", "token-2");
        assertEquals("token-2", pref.getString("pushToken", null));
        assertNotNull(gcm.getGCMRegistration());
    }

    @Test
    public void newsPushPostsNotificationOpeningTheNews() throws Exception {
        // Uses the id of a loaded news item, so the notification's intent can be checked against
        // real data.
        String id = NewsProviderImpl.getInstance(app).getNews().get(0).getId();
        receive("fmgpushtype", "news", "fmgid", id, "fmgtext", "Hello");

        assertEquals(1, posted().size());
        assertEquals(app.getString(R.string.notify_news_title), title(posted().get(0)));
        Intent open = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(NewsDetailActivity.class.getName(), open.getComponent().getClassName());
        // The content intent must open the news detail screen with that news id.
        assertEquals(id, open.getStringExtra(NewsDetailActivity.BUNDLE_ARG_NEWS_ID));
    }

    @Test
    public void settingsChangeFailsOnAContradictingAckOrWithoutAckInTime() throws Exception {
        // The change is sent upstream as chgSettings with fmgpushNews "true". The ack then answers
        // "false", which contradicts it and must post the error notification.
        MyMucManagerImpl.getInstance(app).setPushingNews(true);
        AppStart.runStartedServices();
        assertEquals("chgSettings", lastSent().getString("fmgpushtype"));
        assertEquals("true", lastSent().getString("fmgpushNews"));
        receive("fmgpushtype", "ackChgSettings", "fmgpushNews", "false", "fmgpushCoupons", "false");
        assertEquals(app.getString(R.string.notify_error_chgsettings_title), title(posted().get(0)));

        // Clearing the notifications makes posted().get(0) below the notification from the second
        // case.
        notifications.cancelAll();
        MyMucManagerImpl.getInstance(app).setPushingCoupons(true);
        AppStart.runStartedServices();
        // This second change gets no ack, so only the one-second time-out alarm can post the
        // error.
        timeoutAlarm();
        assertEquals(app.getString(R.string.notify_error_chgsettings_title), title(posted().get(0)));
    }

    @Test
    public void subscriptionNotAcknowledgedInTimeFailsAndAnAckedOneStays() throws Exception {
        FlightProviderImpl flights = FlightProviderImpl.getInstance(app);
        // Two upcoming landing flights: the first gets an ack and the second does not.
        List<Flight> two = flights.getXFlightsFromNow(FlightProvider.Type.LANDING_FLIGHTS, 2, false).getFlights();
        String acked = two.get(0).getId();
        String lost = two.get(1).getId();
        flights.changePushNotify(acked, true);
        AppStart.runStartedServices();
        Bundle subscribe = lastSent();
        assertEquals("subscribeFlight", subscribe.getString("fmgpushtype"));
        // The ack repeats fmgadflag, fmgstt and fmgfnr from the subscribe message, so it matches
        // the first flight.
        receive("fmgpushtype", "ackSubscribeFlight", "fmgadflag", subscribe.getString("fmgadflag"),
                "fmgstt", subscribe.getString("fmgstt"), "fmgfnr", subscribe.getString("fmgfnr"));
        flights.changePushNotify(lost, true);
        AppStart.runStartedServices();

        // the check runs in a new process, as at the next app start
        ReflectionHelpers.setStaticField(FlightProviderImpl.class, "instance", null);
        timeoutAlarm();
        flights = FlightProviderImpl.getInstance(app);

        // Only the flight without an ack may cause a notification, and its content intent must
        // carry that flight's id.
        assertEquals(1, posted().size());
        assertEquals(app.getString(R.string.notify_error_flight_title), title(posted().get(0)));
        assertEquals(lost, shadowOf(posted().get(0).contentIntent).getSavedIntent()
                .getStringExtra(FlightDetailsActivity.BUNDLE_ARG_FLIGHT_ID));
        // The failed subscription is turned off, while the one with an ack stays on.
        assertFalse(flights.isPushNotified(lost));
        assertTrue(flights.isPushNotified(acked));
    }

    @Test
    public void phantomIsAnsweredOnlyWithTheRightToken() throws Exception {
        // A token other than the stored token-1 must leave SENT empty.
        receive("fmgpushtype", "phantom", "fmgtoken", "other");
        assertTrue(GoogleCloudMessaging.SENT.isEmpty());

        // With the stored token the phantom is answered with ackPhantom.
        receive("fmgpushtype", "phantom", "fmgtoken", "token-1");
        assertEquals("ackPhantom", lastSent().getString("fmgpushtype"));
    }
}
