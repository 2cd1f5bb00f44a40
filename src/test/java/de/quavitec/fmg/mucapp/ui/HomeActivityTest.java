/*
 * Checks the app's entry points: launch through AppStart landing on HomeActivity with arrivals and
 * then departures, a drawer entry starting its screen, and a full-screen warning opening
 * WarningDialog. AppSingletons.reset runs before each test so no singleton state carries over
 * between tests. waitFor polls conditions while advancing the main looper, and firstShownFlight
 * finds the first flight row and checks its texts on the way.
 */
package de.quavitec.fmg.mucapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import de.quavitec.fmg.mucapp.AppSingletons;
import de.quavitec.fmg.mucapp.AppStart;
import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.ArrivalFlight;
import de.quavitec.fmg.mucapp.model.DepartureFlight;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.provider.WarningProviderImpl;
import de.quavitec.fmg.mucapp.ui.dialog.WarningDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void freshApp() throws Exception {
        // Resets the shared singletons so each test builds its providers afresh.
        AppSingletons.reset();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds, each advancing the main looper clock by 100 ms and sleeping 50 ms of
        // real time so background work can post back. The worst case is 30 s of looper time and 15
        // s of wall time. The final call asserts, so a condition never met fails here.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** The first flight row on screen, after checking that it shows the flight's number and remote airport. */
    private static Flight firstShownFlight(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Maps each visible child to its adapter position and skips items that are not
            // flights, such as headers. Arrivals show their origin and departures their
            // destination in the same destination view. Returns null when no visible row holds a
            // flight.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof Flight) {
                Flight flight = (Flight) item;
                View row = list.getChildAt(i);
                assertEquals(flight.getFnr(), ((TextView) row.findViewById(R.id.flightNumber)).getText().toString());
                String place = flight instanceof ArrivalFlight ? ((ArrivalFlight) flight).getOrigin()
                        : ((DepartureFlight) flight).getDestination();
                assertEquals(place, ((TextView) row.findViewById(R.id.destination)).getText().toString());
                return flight;
            }
        }
        return null;
    }

    @Test
    public void appStartLandsOnHomeWithArrivalsThenDepartures() throws Exception {
        // AppStart.launch returns the activity the launch ends on, which must be HomeActivity.
        final Activity home = AppStart.launch(null);
        assertEquals(HomeActivity.class, home.getClass());

        final ListView list = (ListView) home.findViewById(R.id.flights).findViewById(android.R.id.list);
        waitFor(() -> firstShownFlight(list) != null);
        assertTrue(firstShownFlight(list) instanceof ArrivalFlight);

        // Selecting the starting radio button must switch the list to departures.
        home.findViewById(R.id.radio_starting).performClick();
        waitFor(() -> firstShownFlight(list) instanceof DepartureFlight);
    }

    @Test
    public void drawerEntryOpensItsScreen() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.navdrawer);
        String airlines = home.getString(R.string.home_airlines);
        for (int pos = 0; pos < drawer.getCount(); pos++) {
            // Each entry view is built from the adapter to read its label; the entry matching the
            // airlines string is clicked, with its position also used as the id.
            View entry = drawer.getAdapter().getView(pos, null, drawer);
            if (airlines.equals(((TextView) entry.findViewById(R.id.drawerText)).getText().toString())) {
                drawer.performItemClick(entry, pos, pos);
            }
        }

        Intent screen = shadowOf(home).getNextStartedActivity();
        assertEquals(AirlineActivity.class.getName(), screen.getComponent().getClassName());
    }

    @Test
    public void fullScreenWarningOpensWarningDialog() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With this auswirkungsgrad value, the home screen must react by showing the warning as a
        // dialog under the tag "tagDialogWarning".
        WarningProviderImpl.getInstance(home).parseAndReplace(new JSONObject("{\"aktuellemeldung\":{"
                + "\"auswirkungsgrad\":\"Global/Darksite\",\"title\":\"Notice\",\"ueberschrift\":\"Terminal 2 closed\","
                + "\"textfeld\":\"Please go to Terminal 1.\",\"links\":[]}}"));

        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("tagDialogWarning") != null);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("tagDialogWarning") instanceof WarningDialog);
        // The dialog's warningText view must show the ueberschrift value, not the title.
        assertEquals("Terminal 2 closed", ((TextView) home.findViewById(R.id.warningText)).getText().toString());
    }
}
