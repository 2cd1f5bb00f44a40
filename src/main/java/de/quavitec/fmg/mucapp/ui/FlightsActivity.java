/*
 * Screen with one flight list fragment and a radio group that chooses between arrivals and
 * departures. onCreateBeforeActionBar sets the layout, starts the entry loading, then looks up the
 * fragment and connects both listeners. A checked radio button switches the fragment's flight
 * type, and a tapped flight opens FlightDetailsActivity for that flight's id.
 */
package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.RadioGroup;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.ui.fragment.FlightsComplexFragment;
import de.quavitec.fmg.mucapp.ui.fragment.IFlightsFragment;

/**
 * Shows the arrivals or the departures in the flight list with day sections, earlier and later
 * flights. A tap on a flight opens its details.
 */
public class FlightsActivity extends MainActivity implements IFlightsFragment.OnFlightSelectedListener,
        RadioGroup.OnCheckedChangeListener {

    private FlightsComplexFragment mFlightsFragment;

    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
        // The layout has to be set first; otherwise findFragmentById and findViewById below find
        // nothing and the casts and calls fail.
        setContentView(R.layout.flights);

        EntryMainActivity.doEntryLoading(this, false);

        mFlightsFragment = (FlightsComplexFragment) getSupportFragmentManager().findFragmentById(R.id.flights);
        mFlightsFragment.setSelectable(false);
        mFlightsFragment.setOnFlightSelectedListener(this);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.flightTypes);
        radioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void setUpActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.home_flights);
        super.setUpActionBar(actionBar);
    }

    /**
     * Switches the list between arrivals and departures.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than radio_starting selects landing flights, including the -1 that
        // RadioGroup reports when the check is cleared.
        if (checkedId == R.id.radio_starting) {
            mFlightsFragment.setFlightType(FlightProvider.Type.STARTING_FLIGHTS);
        } else {
            mFlightsFragment.setFlightType(FlightProvider.Type.LANDING_FLIGHTS);
        }
    }

    @Override
    public void onFlightSelected(long position, Flight flight) {
        Intent intent = new Intent(this, FlightDetailsActivity.class);
        // The intent carries only the flight's id and the flag telling the details screen to
        // ignore the two-pane layout, not the flight object.
        intent.putExtra(FlightDetailsActivity.BUNDLE_ARG_IGNORE_TWOPANE, true);
        intent.putExtra(FlightDetailsActivity.BUNDLE_ARG_FLIGHT_ID, flight.getId());
        startActivity(intent);
    }
}
