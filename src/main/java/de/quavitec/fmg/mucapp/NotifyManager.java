/*
 * Builds and posts the app's status-bar notifications for flight changes, flight wake-up pushes,
 * coupons, news and failed server requests, and cancels a flight's notifications. Every public
 * method builds a title and message from string resources, wraps a detail activity in a
 * PendingIntent and hands both to showNotification, which posts under a (tag, id) pair. The tag is
 * usually the flight, coupon or news id and the numeric id is the notification kind, so a later
 * notice of the same kind for the same item replaces the earlier one. Dates and times are always
 * formatted in the Europe/Berlin zone.
 */
package de.quavitec.fmg.mucapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.ArrivalFlight;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.provider.CouponProvider;
import de.quavitec.fmg.mucapp.provider.CouponProviderImpl;
import de.quavitec.fmg.mucapp.provider.NewsProvider;
import de.quavitec.fmg.mucapp.provider.NewsProviderImpl;
import de.quavitec.fmg.mucapp.ui.CouponDetailActivity;
import de.quavitec.fmg.mucapp.ui.FlightDetailsActivity;
import de.quavitec.fmg.mucapp.ui.MyMucActivity;
import de.quavitec.fmg.mucapp.ui.NewsDetailActivity;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NotifyManager {

    private static final String TAG = NotifyManager.class.getCanonicalName();

    /**
     * Numeric ids select the notification kind; combined with a per-item tag they form the key
     * that notify and cancel use. removeFlightNotification finds flight ids by the "ID_FLIGHT"
     * name prefix, so renaming these fields changes which notifications it cancels.
     */
    private static final int ID_COUPON = 12;
    private static final int ID_NEWS = 11;
    private static final int ID_ERROR_SETTINGS = 9;
    private static final int ID_FLIGHT = 110;
    private static final int ID_FLIGHT_WAKEUP = 100;
    /**
     * The leading underscore keeps this id out of the "ID_FLIGHT" prefix scan in
     * removeFlightNotification, so subscribe-failure notices are not cancelled there.
     */
    private static final int _ID_FLIGHT_ERROR = 101;

    private NotificationManager mNotifyManager;

    private Context mContext;
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint("SimpleDateFormat")
    public NotifyManager(Context context) {
        // Keeping the application context means an activity passed in is not retained by this
        // long-lived helper.
        mContext = context.getApplicationContext();
        // Both formatters use this zone, so the shown dates and times do not depend on the
        // device's own time zone.
        TimeZone tz = TimeZone.getTimeZone("Europe/Berlin");
        String datePattern;
        // getBestDateTimePattern exists only from API 18; older devices fall back to a pattern
        // stored as a string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            datePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
        }
        else {
            datePattern = mContext.getText(R.string.datepattern_mmmd).toString();
        }
        dateFormat = new SimpleDateFormat(datePattern);
        dateFormat.setTimeZone(tz);
        // The time format follows the device's 12/24-hour setting; only its zone is overridden.
        timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        timeFormat.setTimeZone(tz);
        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Check if server flight data has updates to show user who accepts such notifications in his device settings.
     *
     * @param oldData current flight data locally available
     * @param newTs timestamp of new server flight data
     * @param newStt new STT
     * @param newStatus new status
     * @param newEtt new ETT
     * @param newTerminal new terminal
     * @param newGate new gate
     * @param newAircraft new aircraft
     */
    public void checkFlight(Flight oldData, Date newTs, Date newStt, String newStatus, Date newEtt, String newTerminal, String newGate, String newAircraft) {
        // Every step is inside the try, so any exception, such as a null flight id at
        // id.hashCode(), is only logged and no notification is shown.
        try {
            String id = oldData.getId();
            Date when = newTs;
            String fnr = oldData.getFnr();
            Date stt = newStt;
            String sttString = dateFormat.format(stt);
            String adName = "";
            String remoteAirport = oldData.getRemoteAirport();
            // With no remote airport, both the direction word and the airport name become empty
            // strings, so the title format still gets four arguments.
            if (remoteAirport != null) {
                if (ArrivalFlight.class.isAssignableFrom(oldData.getClass())) {
                    adName = mContext.getString(R.string.notify_flight_from);
                } else {
                    adName = mContext.getString(R.string.notify_flight_to);
                }
            } else {
                remoteAirport = "";
            }
            String title = String.format(mContext.getString(R.string.notify_flightchange_title_format), fnr, sttString, adName, remoteAirport);
            Intent intent = new Intent(mContext, FlightDetailsActivity.class);
            // PendingIntents compare equal regardless of extras, so a per-flight action plus the
            // id hash as request code keeps one flight's intent from reusing another's extras when
            // flags are 0.
            intent.setAction(mContext.getPackageName() + ".action.fake.flightId." + id);
            intent.putExtra("bundleArgFlightId", id);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    mContext, id.hashCode(), intent, 0);
            // and now the checks
            StringBuffer messageBuffer = new StringBuffer();
            // status
            String oldStatus = oldData.getStatus();
            // This null-aware comparison counts null to a value, a value to null and a value to a
            // different value as changes; null to null is not a change.
            if (oldStatus == null ? newStatus != null : !oldStatus.equals(newStatus)) {
                String message = String.format(mContext.getString(R.string.notify_flight_status), newStatus);
                messageBuffer.append(message);
            }
            // ETT (also handling for any NULLs)
            Date oldEtt = oldData.getEtt();
            // A new ETT that is null is ignored, while an old ETT that is null counts as a change.
            if (newEtt != null && (oldEtt == null || !oldEtt.equals(newEtt))) {
                String oldDate;
                if (oldEtt != null) {
                    oldDate = dateFormat.format(oldEtt);
                } else {
                    // Without an old ETT, the scheduled date stands in as the "old" date, so the
                    // day is only shown when the new ETT falls on a different day than the
                    // schedule.
                    oldDate = sttString;
                }
                String newDate = dateFormat.format(newEtt);
                String newTime = timeFormat.format(newEtt);
                String sttTime = timeFormat.format(stt);
                String message;
                String messageFormat = mContext.getString(R.string.notify_flight_ett);
                // Example: scheduled and estimated times both on the same Berlin calendar day give
                // only the new time; an ETT after midnight gives the new date and time, such as
                // the formatted date plus " " plus the time.
                if (oldDate.equals(newDate)) {
                    message = String.format(messageFormat, newTime, sttTime);
                } else {
                    message = String.format(messageFormat, newDate + " " + newTime, sttTime);
                }
                // Each part after the first is preceded by ". ", so a status and a gate change
                // yield "<status message>. <gate message>".
                if (messageBuffer.length() > 0) {
                    messageBuffer.append(". ");
                }
                messageBuffer.append(message);
            }
            // terminal
            String oldTerminal = oldData.getTerminal();
            if (oldTerminal == null ? newTerminal != null : !oldTerminal.equals(newTerminal)) {
                String message = String.format(mContext.getString(R.string.notify_flight_terminal), newTerminal, oldTerminal);
                if (messageBuffer.length() > 0) {
                    messageBuffer.append(". ");
                }
                messageBuffer.append(message);
            }
            // gate
            String oldGate = oldData.getGate();
            // Gate changes are reported only for flights that are not ArrivalFlight instances.
            if (!ArrivalFlight.class.isAssignableFrom(oldData.getClass())) {
                if (oldGate == null ? newGate != null : !oldGate.equals(newGate)) {
                    String message = String.format(mContext.getString(R.string.notify_flight_gate), newGate, oldGate);
                    if (messageBuffer.length() > 0) {
                        messageBuffer.append(". ");
                    }
                    messageBuffer.append(message);
                }
            }
            // airplane
            String oldAircraft = oldData.getAircraft();
            if (oldAircraft == null ? newAircraft != null : !oldAircraft.equals(newAircraft)) {
                String message = String.format(mContext.getString(R.string.notify_flight_aircraft), newAircraft, oldAircraft);
                if (messageBuffer.length() > 0) {
                    messageBuffer.append(". ");
                }
                messageBuffer.append(message);
            }
            // No notification is posted when nothing changed. Because the tag is the flight id and
            // the id is ID_FLIGHT, a later change notice for the same flight replaces the earlier
            // one.
            if (messageBuffer.length() > 0) {
                showNotification(id, ID_FLIGHT, title, messageBuffer.toString(), contentIntent, when);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception during showing flight updates notification(s) for oldFlight=" + oldData, e);
        }
    }

    /**
     * Create a notification for waking up the user about a flight.
     * @param flight Flight to notify about (corresponding to given push data from server)
     * @param exists Does the flight exist on the server?
     */
    public void createFlightWakeUpNotification(Flight flight, boolean exists) {
        // The null check is outside the try, so this exception reaches the caller, while later
        // failures are only logged.
        if (flight == null) {
            throw new IllegalArgumentException("Flight must not be null!");
        }
        try {
            Date stt = flight.getStt();
            String message;
            // A flight that still exists on the server gets a message with scheduled date and
            // time; a missing flight gets only the date.
            if (exists) {
                message = String.format(mContext.getString(R.string.notify_flight_wakeup_exists), flight.getFnr(), dateFormat.format(stt), timeFormat.format(stt));
            } else {
                message = String.format(mContext.getString(R.string.notify_flight_wakeup_missing), flight.getFnr(), dateFormat.format(stt));
            }
            String title = mContext.getString(R.string.notify_flight_wakeup_title);
            Intent intent = new Intent(mContext, FlightDetailsActivity.class);
            intent.setAction(mContext.getPackageName() + ".action.fake.flightId." + flight.getId());
            intent.putExtra("bundleArgFlightId", flight.getId());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    mContext, flight.getId().hashCode(), intent, 0);
            // The flight's own timestamp is shown as the notification time, and the
            // ID_FLIGHT_WAKEUP id keeps it apart from change notices for the same flight.
            showNotification(flight.getId(), ID_FLIGHT_WAKEUP, title, message, contentIntent, flight.getTimestamp());
        } catch (Exception e) {
            Log.e(TAG, "Exception during showing wakeup flight notification for flight=" + flight, e);
        }
    }

    /**
     * If there are any notifications for a given flight, then remove all those notifications
     * @param flight Flight to remove pending notifications for
     */
    public void removeFlightNotification(Flight flight) {
        if (flight != null) {
            try {
                String id = flight.getId();
                if (id != null) {
                    // cancel every notification id declared in a field named ID_FLIGHT*
                    Field[] fields = NotifyManager.class.getDeclaredFields();
                    for (Field field : fields) {
                        if (field.getName().startsWith("ID_FLIGHT")) {
                            int idInt = field.getInt(null);
                            // cancel needs the same tag and id as notify, so the flight id tag is
                            // passed with each matched kind.
                            mNotifyManager.cancel(id, idInt);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not remove perhabs pending notifications for flight=" + flight, e);
            }
        }
    }

    public void createCouponNotification(String couponId, String text) {
        String title = mContext.getString(R.string.notify_coupon_title);
        // A null text is replaced by a string resource so the builder always gets a String.
        text = text == null ? mContext.getString(R.string.emptyString) : text;
        CouponProvider provider = CouponProviderImpl.getInstance(mContext);
        // The notification is posted only when the local provider knows the coupon, so tapping it
        // opens a detail screen that can load the item.
        boolean exists = provider.getCouponById(couponId) != null;
        if (exists) {
            Intent intent = new Intent(mContext, CouponDetailActivity.class);
            intent.setAction(mContext.getPackageName() + ".action.fake.couponId." + couponId);
            intent.putExtra("bundleArgCouponId", couponId);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    mContext, couponId.hashCode(), intent, 0);
            // A null time leaves the builder's own default time; the default overload makes the
            // notice auto-cancel when tapped.
            showNotification(couponId, ID_COUPON, title, text, contentIntent, null);
        } else {
            Log.w(TAG, "Coupon ID to notify does not exist! Not showing anything. ID=" + couponId);
        }
    }

    public void createNewsNotification(String newsId, String text) {
        String title = mContext.getString(R.string.notify_news_title);
        text = text == null ? mContext.getString(R.string.emptyString) : text;
        NewsProvider provider = NewsProviderImpl.getInstance(mContext);
        // News follows the same rule as coupons: an id the provider does not return is only
        // logged.
        boolean exists = provider.getNewsById(newsId) != null;
        if (exists) {
            Intent intent = new Intent(mContext, NewsDetailActivity.class);
            intent.setAction(mContext.getPackageName() + ".action.fake.couponId." + newsId);
            intent.putExtra("bundleArgNewsId", newsId);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    mContext, newsId.hashCode(), intent, 0);
            showNotification(newsId, ID_NEWS, title, text, contentIntent, null);
        } else {
            Log.w(TAG, "News ID to notify does not exist! Not showing anything. ID=" + newsId);
        }
    }

    public void createChangeSettingsFailedNotification() {
        String title = mContext.getString(R.string.notify_error_chgsettings_title);
        String message = mContext.getString(R.string.notify_error_chgsettings);
        Intent intent = new Intent(mContext, MyMucActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and no action: every settings-failure intent is one shared PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, intent, 0);
        // A null tag with a fixed id means a repeated settings failure replaces the previous
        // notice. autoCancel false keeps it in the tray after it is tapped.
        showNotification(null, ID_ERROR_SETTINGS, title, message, contentIntent, null, false);
    }

    public void createFlightSubscribeFailedNotification(Flight flight) {
        if (flight != null) {
            String title = mContext.getString(R.string.notify_error_flight_title);
            // The message names the flight number and its scheduled date in the Berlin zone.
            String message = String.format(mContext.getString(R.string.notify_error_flight), flight.getFnr(), dateFormat.format(flight.getStt()));
            Intent intent = new Intent(mContext, FlightDetailsActivity.class);
            intent.setAction(mContext.getPackageName() + ".action.fake.flightId." + flight.getId());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("bundleArgFlightId", flight.getId());
            PendingIntent contentIntent = PendingIntent.getActivity(
                    mContext, flight.getId().hashCode(), intent, 0);
            // This notice uses its own id under the flight's tag and is not auto-cancelled, so it
            // stays after being opened.
            showNotification(flight.getId(), _ID_FLIGHT_ERROR, title, message, contentIntent, null, false);
        }
    }

    /**
     * Create a notification via standard platform procedures
     * @param tag "unique" tag
     * @param id id of the notification
     * @param title title
     * @param message message
     * @param intent intent will be called when touched
     * @param when when did this notification happen? Will be displayed to user.
     * @param autoCancel Should this notification be automatically canceled, when clicked?
     */
    private void showNotification(String tag, int id, String title, String message, PendingIntent intent, Date when, boolean autoCancel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(autoCancel);
        builder.setContentTitle(title);
        builder.setContentText(message);
        // BigTextStyle lets a long joined change message expand instead of being cut to a single
        // line.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentIntent(intent);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // Without a time, the builder's default time is left in place.
        if (when != null) {
            builder.setWhen(when.getTime());
        }
        builder.setTicker(title + " " + message);
        // blinking LED
        int ledColor = mContext.getResources().getColor(R.color.notify_led);
        // The LED colour comes from a colour resource; the on and off durations come from
        // GlobalSettings.
        builder.setLights(ledColor, GlobalSettings.LED_ON_MS, GlobalSettings.LED_OFF_MS);
        // Posting with a tag and id already in use replaces that notification instead of adding a
        // second one.
        mNotifyManager.notify(tag, id, builder.build());
    }

    /**
     * Default version with auto-canceling
     */
    private void showNotification(String tag, int id, String title, String message, PendingIntent intent, Date when) {
        // All callers without an explicit flag get auto-cancel, so the notification disappears
        // once the user taps it.
        showNotification(tag, id, title, message, intent, when, true);
    }

}
