package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.NewsDetailFragment;
import de.quavitec.fmg.mucapp.ui.fragment.NewsFragment;
import de.quavitec.fmg.mucapp.ui.fragment.SimpleListFragment;

/**
 * Activity to show news fragment
 */
public class NewsActivity extends MainActivity implements SimpleListFragment.OnSimpleTypeSelectedListener {

    private NewsFragment mNewsFragment;
    private NewsDetailFragment mDetailFragment;
    
    /** If the screen is large enough to show two panes in minimum requirements? */
    private boolean mIsDualPane;
    
    /** The index of the latest selected item */
    private int mItemSelectedIndex = 0;

    /** Key to store the index of a selected item in a state bundle */
    private static final String ARG_SELECTED_NEWS = "argSelectedNews";

    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
        setContentView(R.layout.news);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        mNewsFragment = (NewsFragment) fragmentManager.findFragmentById(R.id.news);
        mDetailFragment = (NewsDetailFragment) fragmentManager.findFragmentById(R.id.newsDetails);
        
        // Check whether we have enough space for details
        View detailsView = findViewById(R.id.newsDetails);
        mIsDualPane = detailsView != null && detailsView.getVisibility() == View.VISIBLE;
        mNewsFragment.setSelectable(mIsDualPane);
        mNewsFragment.setOnSimpleTypeSelectedListener(this);
        
        if (mIsDualPane && savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_NEWS)) {
            // Restore previous items selections
            int position = savedInstanceState.getInt(ARG_SELECTED_NEWS);
            mNewsFragment.setSelectedPosition(position);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_SELECTED_NEWS, mItemSelectedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClickedSimpleType(int index, String simpleItemId) {
        mItemSelectedIndex = index;
        if (mIsDualPane) {
            // If we have a two-pane fragment, just inform it about new article
            mDetailFragment.setNews(simpleItemId);
        } else {
            // Otherwise give the job to other activity
            Intent intent = new Intent(this, NewsDetailActivity.class);
            intent.putExtra(NewsDetailActivity.BUNDLE_ARG_NEWS_ID, simpleItemId);
            startActivity(intent);
        }
    }
}
