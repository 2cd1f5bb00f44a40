/*
 * Replacement for appcompat-v7's ActionBarActivity (no registry serves appcompat-v7 here).
 * A FragmentActivity whose support action bar is a thin layer over the platform's ActionBar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar mSupportActionBar;

    /** The platform action bar wrapped as appcompat's ActionBar, null without one. */
    public ActionBar getSupportActionBar() {
        if (mSupportActionBar == null && getActionBar() != null) {
            mSupportActionBar = new ActionBar(getActionBar());
        }
        return mSupportActionBar;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
