package de.quavitec.fmg.mucapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.AirlineDetailsFragment;
import de.quavitec.fmg.mucapp.ui.fragment.AirlineFragment;

public class AirlineActivity extends MainActivity implements AirlineFragment.OnAirlineSelectedListener {

	private static final String ARG_SELECTED_AIRLINE = "argSelectedAirline";

	private AirlineFragment mAirlineFragment;
	private AirlineDetailsFragment mDetailFragment;

	private boolean mIsDualPane = false;
	private int mAirlineSelectedIndex = 0;

	@Override
	protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.airlines);

		// two pane versions behave differently
		FragmentManager fm = getSupportFragmentManager();
		mAirlineFragment = (AirlineFragment)fm.findFragmentById(R.id.airlines);
		mDetailFragment = (AirlineDetailsFragment)fm.findFragmentById(R.id.airlineDetails);

		// The details view is only present and visible in the two pane layout
		View underDetails = findViewById(R.id.airlineDetails);
		mIsDualPane = underDetails != null && underDetails.getVisibility() == View.VISIBLE;

		// Tell that the List is selectable depending on the pane version
		mAirlineFragment.setSelectable(mIsDualPane);
		mAirlineFragment.setOnAirlineSelectedListener(this);

		// if two pane, restore the selected position
		if (mIsDualPane && savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_AIRLINE)) {
			int restoredPosition = savedInstanceState.getInt(ARG_SELECTED_AIRLINE);
			mAirlineFragment.setSelectedPosition(restoredPosition);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_searchable, menu);

		// Configure the SearchView of the search action
		MenuItem seachItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView)MenuItemCompat.getActionView(seachItem);
		searchView.setQueryHint(getText(R.string.airlines_search_hint));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				// Hide the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return true; // Event handled
			}

			public boolean onQueryTextChange(String newText) {
				// Query the list to load the entries matching the query
				mAirlineFragment.loadSearch(newText);
				return true; // Event handled
			}
		});

		// Handle focus change and close the drawer
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					closeDrawer();
				}
			}

		});

		// React on expand / collapse to reload the list
		MenuItemCompat.setOnActionExpandListener(seachItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// Reload the full list
				mAirlineFragment.reloadData();
				// Return true to collapse action view
				return true;
			}
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				return true;
			}
		});

		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(ARG_SELECTED_AIRLINE, mAirlineSelectedIndex);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Callback method from AirlineFragment as OnAirlineSelectedListener
	 * Indicates that the airline was selected.
	 * Decide if the master detail to right side or start new activity
	 */
	@Override
	public void onAirlineSelected(int position, long airlineSelected) {
		mAirlineSelectedIndex = position;

		// In dual-pane mode, list view highlights selected item.
		if (mIsDualPane) {
			// If fragment is visible, update its content
			mDetailFragment.setAirline(airlineSelected);
		}
		else {
			// Otherwise, launch new activity to show the information
			Intent intent = new Intent(this, AirlineDetailActivity.class);
			intent.putExtra(AirlineDetailActivity.BUNDLE_ARG_AIRLINE_ID, airlineSelected);
			startActivity(intent);
		}
	}
}
