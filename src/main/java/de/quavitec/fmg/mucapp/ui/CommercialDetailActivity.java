/*
 * Shows the details of one commercial in a single-pane layout and closes itself on two-pane
 * screens. onCreateBeforeActionBar inflates the layout, finds the detail fragment, then reads the
 * commercial id from the intent extras and passes it to that fragment. setUpActionBar applies the
 * subclass's title resource when it is non-zero.
 */
package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.CommercialDetailFragment;

public abstract class CommercialDetailActivity extends MainActivity {

	private CommercialDetailFragment mDetailFragment;

	/**
	 * Key to pass commercial id as String
	 */
	public static final String BUNDLE_ARG_COMMERCIAL_ID = "bundleArgCommercialId";

	@Override
	protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.commercialdetails);

		// On two-pane screens the activity finishes and returns before the fragment lookup, so
		// mDetailFragment stays null and setCommercialObject is never reached.
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			finish();
			return;
		}
		else {
			// The lookup by id only works after setContentView has inflated the layout that holds
			// the fragment.
			mDetailFragment = (CommercialDetailFragment)getSupportFragmentManager().findFragmentById(R.id.details);
			setCommercialObject();
		}

	}

    @Override
    protected void setUpActionBar(ActionBar actionBar) {
        super.setUpActionBar(actionBar);

        // Set title if available
        final int resTitle = getTitleRes();
        // Zero means the subclass gives no title, so the action bar title is left as it is.
        if (resTitle != 0) {
            CharSequence textTitle = getText(resTitle);
            if (textTitle != null)
                actionBar.setTitle(textTitle);
        }
    }

    /**
     * Get the title
     * @return The resource id of the title
     */
    protected abstract int getTitleRes();

    /**
	 * Obtain the content of the intent argument
	 */
	protected void setCommercialObject() {
		String commercialObject = null;

		Bundle args = getIntent().getExtras();
		if (args != null && args.containsKey(BUNDLE_ARG_COMMERCIAL_ID))
			commercialObject = args.getString(BUNDLE_ARG_COMMERCIAL_ID);

		// If the extras or the key are missing, the fragment is not called at all.
		if (commercialObject != null)
			mDetailFragment.setCommercialObject(commercialObject);
	}

}
