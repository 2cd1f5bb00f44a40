/*
 * Shows the static hotline layout, with no data or listeners set up.
 */
package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;

import de.quavitec.fmg.mucapp.R;

public class HotlineActivity extends MainActivity {
    
    
    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
        setContentView(R.layout.hotline);
    }
}
