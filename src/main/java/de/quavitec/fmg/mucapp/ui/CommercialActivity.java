package de.quavitec.fmg.mucapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.ui.fragment.CommercialDetailFragment;
import de.quavitec.fmg.mucapp.ui.fragment.CommercialFragment;

public abstract class CommercialActivity extends MainActivity implements CommercialFragment.OnCommercialSelectedListener {

	private static final String ARG_SELECTED_COMMERCIAL = "argSelectedCommercial";

	private CommercialFragment mCommercialsFragment;
	private CommercialDetailFragment mDetailFragment;

	private boolean mIsDualPane = false;
	private int mCommercialSelectedIndex = 0;

	@Override
	protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.commercials);

		// two pane versions behave differently
		FragmentManager fm = getSupportFragmentManager();
		mCommercialsFragment = (CommercialFragment)fm.findFragmentById(R.id.commercials);
		mDetailFragment = (CommercialDetailFragment)fm.findFragmentById(R.id.commercialDetails);

		// The details view is only present and visible in the two pane layout
		View underDetails = findViewById(R.id.commercialDetails);
		mIsDualPane = underDetails != null && underDetails.getVisibility() == View.VISIBLE;

		mCommercialsFragment.setSelectable(mIsDualPane);
		mCommercialsFragment.setOnCommercialSelectedListener(this);
		mCommercialsFragment.setCommercialType(getCommercialType());

		// if two pane, restore the selected position
		if (mIsDualPane && savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_COMMERCIAL)) {
			int restoredPosition = savedInstanceState.getInt(ARG_SELECTED_COMMERCIAL);
			mCommercialsFragment.setSelectedPosition(restoredPosition);
		}
	}

    @Override
    protected void setUpActionBar(ActionBar actionBar) {
        super.setUpActionBar(actionBar);

        // Set title if available
        final int resTitle = getTitleRes();
        if (resTitle != 0) {
            final CharSequence textTitle = getText(resTitle);
            if (textTitle != null)
                actionBar.setTitle(textTitle);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_searchable, menu);

		// Configure the SearchView of the search action
		MenuItem seachItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView)MenuItemCompat.getActionView(seachItem);

        StringBuffer bufferHint = new StringBuffer(getText(R.string.commercial_search_hint_prefix));
        // Append the title
		final int resTitle = getTitleRes();
        if (resTitle != 0) {
            CharSequence textTitle = getText(resTitle);
            if (textTitle != null)
                bufferHint.append(" ").append(textTitle);
        }

        searchView.setQueryHint(bufferHint);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				// Hide the keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return true; // Event handled
			}

			public boolean onQueryTextChange(String newText) {
				// Query the list to load the entries matching the query
                mCommercialsFragment.loadSearch(newText);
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
                mCommercialsFragment.reloadData();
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
		outState.putInt(ARG_SELECTED_COMMERCIAL, mCommercialSelectedIndex);
		super.onSaveInstanceState(outState);
	}

    /**
     * Title level title id
     * @return The resource id of the title
     */
    protected abstract int getTitleRes();

	/**
	 * Callback method from CommercialFragment as OnCommercialSelectedListener
	 * Indicates that the commercial was selected.
	 * Decide if the master detail to right side or start new activity
	 */
	@Override
	public void onCommercialSelected(int position, String commercialSelected) {
		mCommercialSelectedIndex = position;

		// In dual-pane mode, list view highlights selected item.
		if (mIsDualPane) {
			// If fragment is visible, update its content
			mDetailFragment.setCommercialObject(commercialSelected);
		}
		else {
			// Otherwise, launch new activity to show the information
			Intent intent = getIntent(commercialSelected);
			if (intent != null)
				startActivity(intent);
		}
	}

    /**
     * Get type in order to distinct the bundle parameter of the fragment and
     * set the select type
     * @return Related Commercial Type
     */
	protected abstract CommercialObject.CommercialType getCommercialType();

    /**
     * Get intent from by using which should be done, when commercial was selected
     * @param commercialSelected The selected commercial id
     * @return Intent to be handled
     */
    protected abstract Intent getIntent(String commercialSelected);
}
