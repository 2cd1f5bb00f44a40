/*
 * Hosts the detail fragment for one rental car whose id arrives in the launching Intent's extras,
 * which is the single-pane path from the list screen.
 */
package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.RentalCarDetailFragment;

public class RentalCarDetailActivity extends MainActivity {

	public static final String BUNDLE_ARG_RENTALCAR_ID = "bundleArgRentalCarId";

	private RentalCarDetailFragment mDetailFragment;

	@Override
	protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.rentalcardetails);

		Bundle extras = getIntent().getExtras();
		// Stays null when there are no extras or the key is absent.
		String rentalCarId = null;
		if (extras != null) {
			if (extras.containsKey(BUNDLE_ARG_RENTALCAR_ID)) {
				rentalCarId = extras.getString(BUNDLE_ARG_RENTALCAR_ID);
			}
		}
		
		// In two-pane layouts the list screen already shows details.
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			/*
			 * we are on tablet mode, just finish, detail activity should not be shown
			 */
			finish();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			mDetailFragment = (RentalCarDetailFragment) fm.findFragmentById(R.id.details);

			// Without an id the fragment is left unset.
			if (rentalCarId != null) {
				mDetailFragment.setCommercialObject(rentalCarId);
			}
		}
	}

}
