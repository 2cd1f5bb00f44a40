/*
 * Exercises the flight screens in Robolectric: the paged list in FlightsActivity, the search
 * screen with its My MUC searches, and the flight details with share, My MUC, push and reload
 * actions. Tests read FlightsComplexFragment through getFlightForPosition, and numbers and the
 * awaits treat the first null as the end of what is loaded. The tests expect ids starting with
 * "A/" for arrivals and "D/" for departures. The last test changes a gate through
 * SharedDataServer's flights handler and runs AppStart's started services so the refresh reaches
 * the open details screen.
 */
package de.quavitec.fmg.mucapp.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import de.quavitec.fmg.mucapp.AppStart;
import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.DepartureFlight;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.FlightSearchParams;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.ui.fragment.FlightsComplexFragment;
import fmg.server.SharedDataServer;

import static de.quavitec.fmg.mucapp.ui.ScreenTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The flight list, the flight search and the flight details, with the data server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightScreensTest {

    /**
     * Application context used for preferences, intents and the provider singletons.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Initial data is loaded before each test so every screen and provider call starts from
        // the same flights.
        ScreenTestSupport.loadInitialData(context);
    }

    private static FlightsComplexFragment flights(MainActivity activity, int id) {
        // The fragment at the given id must be a FlightsComplexFragment, or the cast throws.
        return (FlightsComplexFragment) activity.getSupportFragmentManager().findFragmentById(id);
    }

    /** The flight numbers the fragment lists. */
    private static List<String> numbers(FlightsComplexFragment fragment) {
        List<String> numbers = new ArrayList<String>();
        // Collects numbers until the first null position; with three loaded flights it reads
        // positions 0 to 2, stops at 3 and returns three numbers.
        for (int i = 0; fragment.getFlightForPosition(i) != null; i++) {
            numbers.add(fragment.getFlightForPosition(i).getFnr());
        }
        return numbers;
    }

    @Test
    public void flightsActivityListsArrivalsWithDayHeaderLoadsLaterPageAndOpensDetails() {
        // commit writes synchronously, so the activity built next reads an arrival page size of 3.
        // That keeps the first load short and makes reaching position 3 need a later page.
        context.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE).edit()
                .putInt("numberOfFlightsArrival", 3).commit();
        FlightsActivity activity = Robolectric.buildActivity(FlightsActivity.class).setup().get();
        final FlightsComplexFragment fragment = flights(activity, R.id.flights);
        // Arrivals are the type shown without any selection, hence the "A/" prefix check on the
        // first flight.
        await(() -> fragment.getFlightForPosition(0) != null);
        Flight first = fragment.getFlightForPosition(0);
        assertTrue(first.getId().startsWith("A/"));

        // The first row (after the earlier flights header) opens its day section
        ListView list = fragment.getListView();
        // Adapter position 1 is the first flight, because position 0 holds the earlier-flights
        // header; getView with a null convertView inflates a fresh row. That row must show a
        // visible, non-empty date and the flight number of flight 0.
        View row = list.getAdapter().getView(1, null, list);
        TextView date = (TextView) row.findViewById(R.id.date);
        assertEquals(View.VISIBLE, date.getVisibility());
        assertTrue(date.getText().length() > 0);
        assertEquals(first.getFnr(), ((TextView) row.findViewById(R.id.flightNumber)).getText().toString());

        // Near the end of the short list the next page is loaded
        await(() -> fragment.getFlightForPosition(3) != null);

        // The click goes to adapter position 1 but must open flight 0, confirming the one-row
        // header offset between list and flight positions.
        shadowOf(list).performItemClick(1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlightDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(first.getId(), details.getStringExtra(FlightDetailsActivity.BUNDLE_ARG_FLIGHT_ID));
    }

    @Test
    public void aTypeOrASelectionGivenBeforeTheFirstLoadIsTaken() {
        // departures chosen right after the screen is created
        ActivityController<FlightsActivity> departures = Robolectric.buildActivity(FlightsActivity.class).create();
        // Only create() has run, so the type is set before start and resume trigger the first
        // load; that load must then return departures.
        final FlightsComplexFragment departing = flights(departures.get(), R.id.flights);
        departing.setFlightType(FlightProvider.Type.STARTING_FLIGHTS);
        departures.start().resume().visible();
        await(() -> departing.getFlightForPosition(0) != null);
        assertTrue(departing.getFlightForPosition(0).getId().startsWith("D/"));

        // a flight selected before the list has loaded: scrolled to the top, the list still loads earlier flights
        ActivityController<FlightsActivity> selected = Robolectric.buildActivity(FlightsActivity.class).create();
        // The selection is set before the first load, and position 1 is awaited so at least two
        // flights are present.
        final FlightsComplexFragment fragment = flights(selected.get(), R.id.flights);
        fragment.setSelectedPosition(1);
        selected.start().resume().visible();
        await(() -> fragment.getFlightForPosition(1) != null);
        // Kept by reference, because the final check compares identity to see that position 0 now
        // holds a different object.
        final Flight first = fragment.getFlightForPosition(0);
        ListView list = fragment.getListView();
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        // The list's adapter is a HeaderViewListAdapter whose wrapped adapter also implements
        // OnScrollListener. Touch-scroll followed by idle at the top simulates a finished user
        // scroll, which must make the list load earlier flights.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) ((HeaderViewListAdapter) list.getAdapter())
                .getWrappedAdapter();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> fragment.getFlightForPosition(0) != first);
    }

    @Test
    public void flightSearchRunsTheMyMucSearchAtOnceAndNoneForAnEmptyText() {
        // Midnight today in the Europe/Berlin zone; the search-from extra and the
        // FlightSearchParams below come from the same instant, so their dates compare equal.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // The flight type is passed as the enum's ordinal under the extra keys the search activity
        // reads.
        Intent intent = new Intent(context, FlightSearchActivity.class)
                .putExtra("flightParamType", FlightProvider.Type.STARTING_FLIGHTS.ordinal())
                .putExtra("flightParamQuery", "Lufthansa")
                .putExtra("flightParamSarchFrom", today.getTimeInMillis());
        FlightSearchActivity activity = Robolectric.buildActivity(FlightSearchActivity.class, intent).setup().get();
        final FlightsComplexFragment fragment = flights(activity, R.id.flightSearchList);
        // Position 2 is awaited so all three expected results are loaded; the list must then hold
        // exactly these numbers in this order.
        await(() -> fragment.getFlightForPosition(2) != null);
        assertEquals(Arrays.asList("LH 2012", "LH 2474", "LH 2060"), numbers(fragment));

        // The shown search is kept in My MUC
        shadowOf(activity).clickMenuItem(R.id.action_myMucAdd);
        // contains relies on FlightSearchParams equality over type, query and date.
        FlightSearchParams shown = new FlightSearchParams(FlightProvider.Type.STARTING_FLIGHTS, "Lufthansa", today.getTime());
        assertTrue(FlightProviderImpl.getInstance(context).getMyMucSearches().contains(shown));

        // Added once more, after another search, it moves to the end
        FlightSearchParams other = new FlightSearchParams(FlightProvider.Type.LANDING_FLIGHTS, "Condor", today.getTime());
        // Before this step the stored list is [shown]. Adding other gives [shown, other], and
        // adding shown again must give exactly [other, shown], so a repeated search moves to the
        // end instead of appearing twice.
        FlightProviderImpl.getInstance(context).changeMyMucSearch(other, true);
        shadowOf(activity).clickMenuItem(R.id.action_myMucAdd);
        assertEquals(Arrays.asList(other, shown), FlightProviderImpl.getInstance(context).getMyMucSearches());

        // From home with departures selected: an empty search text searches nothing
        FlightSearchActivity fromHome = Robolectric.buildActivity(FlightSearchActivity.class,
                new Intent(context, FlightSearchActivity.class).putExtra("bundleSelectedTab", 1)).setup().get();
        // bundleSelectedTab 1 must preselect the departures radio button.
        assertTrue(((RadioButton) fromHome.findViewById(R.id.radio_starting)).isChecked());
        fromHome.findViewById(R.id.flightSearchButton).performClick();
        FlightsComplexFragment empty = flights(fromHome, R.id.flightSearchList);
        // With an empty text, pressing search must create no loader with id 1 and leave the list
        // without any flight.
        assertNull(empty.getLoaderManager().getLoader(1));
        assertNull(empty.getFlightForPosition(0));
    }

    /** The values of the flight details' rows. */
    private static List<String> values(FlightDetailsActivity activity) {
        List<String> values = new ArrayList<String>();
        // Every child of flightRows must contain a rowValue TextView; values are returned in row
        // order.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.flightRows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            values.add(((TextView) rows.getChildAt(i).findViewById(R.id.rowValue)).getText().toString());
        }
        return values;
    }

    @Test
    public void flightDetailsShowTheDepartureAddItToMyMucAndSwitchPushOn() {
        FlightProvider provider = FlightProviderImpl.getInstance(context);
        DepartureFlight departure = null;
        // Takes the first of the next eight departures whose remote airport is one of the three
        // codes. The cast relies on starting flights being DepartureFlight instances.
        for (Flight flight : provider.getXFlightsFromNow(FlightProvider.Type.STARTING_FLIGHTS, 8, false).getFlights()) {
            if (departure == null && Arrays.asList("LHR", "JFK", "CDG").contains(flight.getRemoteIata())) {
                departure = (DepartureFlight) flight;
            }
        }
        Intent intent = new Intent(context, FlightDetailsActivity.class)
                .putExtra(FlightDetailsActivity.BUNDLE_ARG_FLIGHT_ID, departure.getId());
        final FlightDetailsActivity activity = Robolectric.buildActivity(FlightDetailsActivity.class, intent).setup().get();
        final TextView weather = (TextView) activity.findViewById(R.id.flightWeather);
        // The weather view is awaited as visible; its text must then carry a Celsius reading.
        await(() -> weather.getVisibility() == View.VISIBLE);
        assertEquals(departure.getFnr(), ((TextView) activity.findViewById(R.id.flightHeadline)).getText().toString());
        // containsAll ignores order and extra rows, so only the presence of each departure field
        // is required.
        assertTrue(values(activity).containsAll(Arrays.asList(departure.getAirlineName(), departure.getDestination(),
                departure.getStatus(), departure.getTerminal(), departure.getGate(), departure.getAircraft())));
        assertTrue(weather.getText().toString().contains("°C"));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser; the wrapped intent in EXTRA_INTENT must carry text containing
        // the flight number.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(departure.getFnr()));

        shadowOf(activity).clickMenuItem(R.id.action_myMucAdd);
        // The menu actions are verified through the provider's state, not through the screen.
        assertTrue(provider.isAddedMyMuc(departure.getId()));

        shadowOf(activity).clickMenuItem(R.id.action_pushOn);
        assertTrue(provider.isPushNotified(departure.getId()));
    }

    @Test
    public void flightDetailsReloadShowsTheChangedGateOnTheOpenScreen() throws Exception {
        Flight flight = FlightProviderImpl.getInstance(context)
                .getXFlightsFromNow(FlightProvider.Type.STARTING_FLIGHTS, 1, false).getFlights().get(0);
        Intent intent = new Intent(context, FlightDetailsActivity.class)
                .putExtra(FlightDetailsActivity.BUNDLE_ARG_FLIGHT_ID, flight.getId());
        final FlightDetailsActivity activity = Robolectric.buildActivity(FlightDetailsActivity.class, intent).setup().get();
        // The original gate must be shown before the server data is changed, so a later "Q42" can
        // only come from the reload.
        await(() -> values(activity).contains(flight.getGate()));

        SharedDataServer.get().getFlightsHandler().setGate(flight.getId(), "Q42");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Runs the services the refresh click started; the await then expects the changed gate on
        // the same open screen.
        AppStart.runStartedServices();
        await(() -> values(activity).contains("Q42"));
    }
}
