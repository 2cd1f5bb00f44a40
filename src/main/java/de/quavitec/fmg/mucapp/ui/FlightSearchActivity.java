/*
 * Runs a flight search for one day picked from a range kept in shared preferences, and lets the
 * user keep the shown search in "My MUC". onCreateBeforeActionBar wires the form, builds the day
 * list and reads the intent. A kept search from the intent is held in mPendingSearch and started
 * in onPostCreate. The search button and the keyboard's search action both go through
 * searchFromForm, and every search passes through search(), which records mCurrentSearch, asks the
 * list fragment to load it and refreshes the menu. The menu offers add or remove depending on
 * whether the provider already holds mCurrentSearch, and a tapped flight opens
 * FlightDetailsActivity.
 */
package de.quavitec.fmg.mucapp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.FlightSearchParams;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.ui.fragment.FlightSearchFragment;
import de.quavitec.fmg.mucapp.ui.fragment.IFlightsFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Search for arrivals or departures of a day by a search text. Opened from home with the selected
 * flight type, or from "My MUC" with a kept search, which is run at once. The shown search can be
 * added to or removed from "My MUC".
 */
public class FlightSearchActivity extends MainActivity implements IFlightsFragment.OnFlightSelectedListener {

    /** Extra: index of the flight type selected at home (0 arrivals, 1 departures). */
    public static final String BUNDLE_SELECTED_TAB = "bundleSelectedTab";
    /** Extra: ordinal of the flight type of a kept search. */
    public static final String BUNDLE_PARAM_TYPE = "flightParamType";
    /** Extra: search text of a kept search. */
    public static final String BUNDLE_PARAM_QUERY = "flightParamQuery";
    /** Extra: day (milliseconds) of a kept search. */
    public static final String BUNDLE_PARAM_SEARCH_FROM = "flightParamSarchFrom";

    private FlightProvider mProvider;
    private FlightSearchFragment mSearchFragment;
    private RadioGroup mTypeGroup;
    private Spinner mDaySpinner;
    private EditText mSearchText;

    /**
     * Midnights, in Munich time, of the selectable days, in ascending order; an index here is the
     * same index in the day spinner's adapter.
     */
    private final List<Date> mDays = new ArrayList<Date>();

    /** The search whose flights are shown, null before the first search. */
    private FlightSearchParams mCurrentSearch;

    /** A kept search given by the intent, run when the fragment is ready. */
    private FlightSearchParams mPendingSearch;

    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
        setContentView(R.layout.flightsearch);

        EntryMainActivity.doEntryLoading(this, false);

        mProvider = FlightProviderImpl.getInstance(this);

        // Rows are not kept selected, and taps on flights come back to onFlightSelected.
        mSearchFragment = (FlightSearchFragment) getSupportFragmentManager().findFragmentById(R.id.flightSearchList);
        mSearchFragment.setSelectable(false);
        mSearchFragment.setOnFlightSelectedListener(this);

        mTypeGroup = (RadioGroup) findViewById(R.id.flightTypes);
        mDaySpinner = (Spinner) findViewById(R.id.flightSearchDay);
        mSearchText = (EditText) findViewById(R.id.flightSearchText);

        // The days between searchMin and searchMax
        TimeZone munichTz = TimeZone.getTimeZone("Europe/Berlin");
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        dateFormat.setTimeZone(munichTz);
        SharedPreferences pref = getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);
        // Without stored bounds both ends fall back to now, which gives a list of just today.
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance(munichTz);
        day.setTimeInMillis(pref.getLong("searchMin", now));
        // Cutting the start back to midnight makes every entry the start of a day, so a kept
        // search's date can later be found by exact equality.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long max = pref.getLong("searchMax", now);
        List<String> dayNames = new ArrayList<String>();
        // The do-while adds at least one day even when searchMax lies before searchMin. For
        // example, with searchMin two days ago at 15:00 and searchMax tomorrow at 10:00, it adds
        // the midnights two days ago, yesterday, today and tomorrow; the next midnight is past
        // max, so the loop stops with four days.
        do {
            mDays.add(day.getTime());
            dayNames.add(dateFormat.format(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.getTimeInMillis() <= max);

        ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dayNames);
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDaySpinner.setAdapter(dayAdapter);
        // Walks back from the last day to the latest midnight not after now, stopping at index 0.
        // With the four days above, tomorrow's midnight is later than now, so index 2 (today) is
        // selected. If every day lies in the future, index 0 is kept.
        int today = mDays.size() - 1;
        while (today > 0 && mDays.get(today).getTime() > now) {
            today--;
        }
        mDaySpinner.setSelection(today);

        findViewById(R.id.flightSearchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFromForm();
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFromForm();
                    return true;
                }
                return false;
            }
        });

        // Handle the intent: flight type from home or a kept search from "My MUC"
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing extra reads as 0, so only the value 1 switches to departures; otherwise
            // the layout's default check stays.
            if (bundle.getInt(BUNDLE_SELECTED_TAB, 0) == 1) {
                mTypeGroup.check(R.id.radio_starting);
            }
            if (bundle.containsKey(BUNDLE_PARAM_QUERY)) {
                // The type is an enum ordinal. A missing extra reads as 0, the first constant, and
                // an ordinal beyond the enum throws.
                FlightProvider.Type type = FlightProvider.Type.values()[bundle.getInt(BUNDLE_PARAM_TYPE)];
                Date date = new Date(bundle.getLong(BUNDLE_PARAM_SEARCH_FROM));
                mPendingSearch = new FlightSearchParams(type, bundle.getString(BUNDLE_PARAM_QUERY), date);

                mTypeGroup.check(FlightProvider.Type.STARTING_FLIGHTS.equals(type) ? R.id.radio_starting : R.id.radio_landing);
                mSearchText.setText(mPendingSearch.query);
                // Date.equals compares milliseconds, so only a date exactly equal to one of the
                // listed midnights moves the spinner. Any other date leaves today selected, but
                // the pending search still uses its own date.
                int index = mDays.indexOf(date);
                if (index != -1) {
                    mDaySpinner.setSelection(index);
                }
            }
        }
    }

    @Override
    protected void setUpActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.flightsearch_title);
        super.setUpActionBar(actionBar);
    }

    /**
     * Runs the kept search of the intent, now that the fragment is created.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The kept search is started once and then cleared.
        if (mPendingSearch != null) {
            search(mPendingSearch);
            mPendingSearch = null;
        }
    }

    /**
     * Searches with the values of the form. An empty search text starts no search.
     */
    private void searchFromForm() {
        // Text that is only whitespace trims to empty and is ignored.
        String query = mSearchText.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // Any checked state other than radio_starting, including none, searches arrivals.
        FlightProvider.Type type = (mTypeGroup.getCheckedRadioButtonId() == R.id.radio_starting)
                ? FlightProvider.Type.STARTING_FLIGHTS : FlightProvider.Type.LANDING_FLIGHTS;
        // The spinner always has at least one entry, so the position indexes mDays.
        Date date = mDays.get(mDaySpinner.getSelectedItemPosition());
        search(new FlightSearchParams(type, query, date));
    }

    private void search(FlightSearchParams search) {
        // Set before the menu refresh, so onPrepareOptionsMenu checks the new search against "My
        // MUC".
        mCurrentSearch = search;
        mSearchFragment.loadSearch(search.type, search.date, search.query);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mymuc_item, menu);
        return true;
    }

    /**
     * Offers to add the shown search to "My MUC" or to remove it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before any search both items stay hidden; afterwards exactly one of add and remove
        // shows.
        boolean added = (mCurrentSearch != null) && mProvider.isAddedFlightSearch(mCurrentSearch);
        menu.findItem(R.id.action_myMucAdd).setVisible((mCurrentSearch != null) && !added);
        menu.findItem(R.id.action_myMucMinus).setVisible(added);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.action_myMucAdd:
                changeMyMuc(true);
                break;
            case R.id.action_myMucMinus:
                changeMyMuc(false);
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * A failed change gets a long toast, a successful one a short one. The menu is refreshed in
     * every case so the visible item follows the provider's current state.
     */
    private void changeMyMuc(boolean add) {
        if (mCurrentSearch != null) {
            if (!mProvider.changeMyMucSearch(mCurrentSearch, add)) {
                Toast.makeText(this, R.string.my_muc_changeState_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, add ? R.string.my_muc_changeState_added : R.string.my_muc_changeState_removed,
                        Toast.LENGTH_SHORT).show();
            }
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onFlightSelected(long position, Flight flight) {
        // Only the flight's id is passed; the details screen loads the flight itself and is told
        // not to use a two-pane layout.
        Intent intent = new Intent(this, FlightDetailsActivity.class);
        intent.putExtra(FlightDetailsActivity.BUNDLE_ARG_IGNORE_TWOPANE, true);
        intent.putExtra(FlightDetailsActivity.BUNDLE_ARG_FLIGHT_ID, flight.getId());
        startActivity(intent);
    }
}
