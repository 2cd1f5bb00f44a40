/*
 * Robolectric tests of FlightProviderImpl against a local DataServer: paging through landing
 * flights both ways, searching, reloading one flight with its observer and loading-listener
 * callbacks, a pushed change that raises a notification, and the alarm for the periodic reload.
 * Before each test the singletons are reset, a server is started, its flights URL is written to
 * the app preferences and a provider is built; after each test the server is stopped.
 */
package de.quavitec.fmg.mucapp.provider;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import de.quavitec.fmg.mucapp.AppSingletons;
import de.quavitec.fmg.mucapp.GcmContract;
import de.quavitec.fmg.mucapp.model.ArrivalFlight;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.provider.FlightProvider.FlightList;
import de.quavitec.fmg.mucapp.provider.FlightProvider.Type;
import de.quavitec.fmg.mucapp.service.FlightReloadService;
import fmg.server.DataServer;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlightProviderImplTest {

    private DataServer server;
    private Context context;
    private FlightProviderImpl provider;

    @Before
    public void setUp() throws Exception {
        // The steps run in this order: singletons cleared, server up, URL stored, and only then
        // the provider created.
        AppSingletons.reset();
        server = new DataServer(null);
        server.start();
        context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before the provider is built.
        context.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE).edit()
                .putString("flightsSearchURL", server.getBaseUrl() + "/flights").commit();
        provider = newProvider();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The provider as after a new start of the app (the singleton is held weakly). */
    private FlightProviderImpl newProvider() throws Exception {
        // Clearing the static field means getInstance cannot hand back the earlier object.
        Field instance = FlightProviderImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return FlightProviderImpl.getInstance(context);
    }

    @Test
    public void laterAndEarlierPagesUntilNoMoreFlights() throws Exception {
        List<Flight> first = provider.getXFlightsFromNow(Type.LANDING_FLIGHTS, 3, false).getFlights();
        // Asking for 2 more after the 3 already shown returns all 5, with the first three
        // unchanged.
        FlightList later = provider.getLaterFlights(Type.LANDING_FLIGHTS, 3, 2);
        assertEquals(5, later.getFlights().size());
        assertEquals(first, later.getFlights().subList(0, 3));

        // Two earlier flights are added before the 5 already held, so 2 + 5 = 7 flights, with a
        // count of 2 earlier ones.
        FlightList earlier = provider.getEarlierFlights(Type.LANDING_FLIGHTS, 0, 2);
        assertEquals(2, earlier.getCountEarlierFlights());
        assertEquals(7, earlier.getFlights().size());
        // Index 1 is the later of the two earlier flights; it must still be before the first
        // flight from now.
        assertTrue(earlier.getFlights().get(1).getStt().before(first.get(0).getStt()));

        // one more page takes the rest, the next finds nothing
        FlightList all = provider.getLaterFlights(Type.LANDING_FLIGHTS, 5, 100);
        try {
            // Size minus the earlier count is the number of flights from now on, so this page
            // starts right after the last flight loaded and must throw NoMoreFlightsException.
            provider.getLaterFlights(Type.LANDING_FLIGHTS, all.getFlights().size() - all.getCountEarlierFlights(), 10);
            fail("no flights after the end of the table");
        } catch (NoMoreFlightsException expected) {
            // expected
        }
    }

    @Test
    public void searchByPlaceAndNoneForABlankText() {
        Date today = new Date();
        // The lowercase text finds an origin written "Hamburg", and exactly one of today's landing
        // flights matches.
        List<Flight> byPlace = provider.searchFlights(Type.LANDING_FLIGHTS, "hamburg", today, 10).getFlights();
        assertEquals(1, byPlace.size());
        assertEquals("Hamburg", ((ArrivalFlight) byPlace.get(0)).getOrigin());
        // A blank text gives an empty list, not every flight.
        assertTrue(provider.searchFlights(Type.LANDING_FLIGHTS, " ", today, 10).getFlights().isEmpty());
    }

    @Test
    public void reloadFlightTakesTheChangedTable() {
        // Slot 0 counts observer calls on the flight, slot 1 loading starts and slot 2 loading
        // finishes; an array is used because the lambda and the inner class can only capture
        // effectively final locals.
        final int[] told = new int[3];
        Flight flight = provider.getXFlightsFromNow(Type.STARTING_FLIGHTS, 1, false).getFlights().get(0);
        flight.addObserver((observable, data) -> told[0]++);
        provider.addOnFlightLoadingListener(new OnFlightLoadingListener() {
            @Override
            public void onStartFlightLoading() {
                told[1]++;
            }

            @Override
            public void onFlightLoadingFinished() {
                told[2]++;
            }
        });
        // Only the server's table changes here; the provider's flight keeps its old gate until it
        // is reloaded.
        server.getFlightsHandler().setGate(flight.getId(), "Z01");

        // The reload updates the same Flight object the test holds, and its observer is told once.
        assertTrue(provider.reloadFlight(flight.getId()));
        assertEquals("Z01", flight.getGate());
        assertEquals(1, told[0]);
        // An unknown id returns false but still runs one start and one finish, so both listener
        // counts reach 2.
        assertFalse(provider.reloadFlight("D/200001010000/XX 1"));
        assertEquals(2, told[1]);
        assertEquals(2, told[2]);
        assertFalse(provider.getLoadingState());
    }

    @Test
    public void aPushedChangeOfAPushFlightIsNotified() {
        Flight flight = provider.getXFlightsFromNow(Type.STARTING_FLIGHTS, 1, false).getFlights().get(0);
        assertTrue(provider.changePushNotify(flight.getId(), true));

        // Ids have the form flag/time/number, e.g. "D/200001010000/XX 1" splits into "D",
        // "200001010000" and "XX 1".
        String[] id = flight.getId().split("/");
        Bundle push = new Bundle();
        push.putString(GcmContract.KEY_TYPE, GcmContract.TYPE_FLIGHT);
        push.putString(GcmContract.KEY_ADFLAG, id[0]);
        push.putString(GcmContract.KEY_STT, id[1]);
        push.putString(GcmContract.KEY_FNR, id[2]);
        push.putString(GcmContract.KEY_GATE, "Z77");
        // The timestamp is sent in seconds, so milliseconds are divided by 1000.
        push.putString(GcmContract.KEY_TS, String.valueOf(System.currentTimeMillis() / 1000));
        provider.parsePushedFlight(push);

        assertEquals("Z77", provider.getFlightById(flight.getId()).getGate());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Exactly one notification is raised for the flight marked for push.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void scheduledReloadAtTheFlightsInterval() throws Exception {
        // The assertions below read 120 as seconds: 120 * 1000 = 120000 ms.
        context.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE).edit()
                .putInt("updateFlightsIntervall", 120).commit();
        long before = System.currentTimeMillis();
        // A new provider is built so it reads the interval just stored.
        newProvider().reschedule();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The trigger must fall between the time before scheduling plus 120000 ms and the time now
        // plus 120000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 120000L);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 120000L);
        // The alarm's PendingIntent must start FlightReloadService with the scheduled reload
        // action.
        Intent reload = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FlightReloadService.ACTION_RELOAD_SCHEDULED, reload.getAction());
        assertEquals(FlightReloadService.class.getName(), reload.getComponent().getClassName());
    }
}
