package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.NewsDetailFragment;

public class NewsDetailActivity extends MainActivity {

    private NewsDetailFragment mDetailFragment;
    /** Optional value that can be transmitted as bundle argument to avoid two pane handling */
    public static final String BUNDLE_ARG_IGNORE_TWOPANE = "bundleArgIgnore2Pane";
    private boolean mIgnoreTwoPane = false;

    /** ID of the news to show, transmitted as bundle argument */ 
    public static final String BUNDLE_ARG_NEWS_ID = "bundleArgNewsId";

    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
        setContentView(R.layout.newsdetails);
        
        // If the app was opened directly via this activity, then entry loading has not yet
        // been done... do it now! This is a bit of a hack - I know :-)
        EntryMainActivity.doEntryLoading(this, false);
        
        Bundle bundle = getIntent().getExtras();
        String newsId = null;
        if (bundle != null) {
        	if (bundle.containsKey(BUNDLE_ARG_NEWS_ID)) {
        		newsId = bundle.getString(BUNDLE_ARG_NEWS_ID);
        	}
        	if (bundle.containsKey(BUNDLE_ARG_IGNORE_TWOPANE)) {
    			mIgnoreTwoPane = bundle.getBoolean(BUNDLE_ARG_IGNORE_TWOPANE);
        	}
        }
        
        if (!mIgnoreTwoPane && getResources().getBoolean(R.bool.has_two_panes)) {
            // This activity is obsolete since we reside on a two pane device.
        	finish();
        } else {
            // On a one pane device we give the ID to show to and we are done
            mDetailFragment = (NewsDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.newsDetails);
            if (newsId != null) {
                mDetailFragment.setNews(newsId);
            }
        }
    }

}
