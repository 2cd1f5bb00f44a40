/*
 * Shows a slideshow of home pictures. A progress view is displayed while a background loader
 * fetches the items from HomePictureProviderImpl, and then the pager and its circle indicator
 * replace it. onCreateView builds the adapter and views. onActivityCreated, which runs after it,
 * reads the slide delay from shared preferences and starts loading; setPagerShown needs those
 * views to exist. A handler-posted runnable advances one page per delay while the fragment is
 * resumed, wraps to the first page and skips advancing while the user drags. The loader observes
 * the provider and reloads when the provider reports a change.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.viewpagerindicator.CirclePageIndicator;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.HomeImageItem;
import de.quavitec.fmg.mucapp.provider.HomePictureProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;
import de.quavitec.fmg.mucapp.ui.util.ImagePagerAdapter;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Provides a Viewpager presenting pictures with a CirclePageIndicator and
 * animation of slides.
 */
public class PicturePagerFragment extends Fragment implements
	LoaderManager.LoaderCallbacks<List<HomeImageItem>> {

	private ViewPager mPager;
	private CirclePageIndicator mIndicator;

	private View mProgressLayout;

	private ImagePagerAdapter<HomeImageItem> mAdapter;

	private Handler mHandler;
	private Runnable mAnimator;

	/**
	 * Delay in seconds, used when the preferences hold no "couponDelay" value.
	 */
	private static final int DEFAULT_ANIMATION_DELAY = 5;
	/**
	 * Milliseconds between slides; zero or less disables auto-advance, because neither onResume
	 * nor the runnable then posts it.
	 */
	private long mAnimationDelay;
	/**
	 * Lets setPagerShown act only on a real change; it starts false, so a first call with false
	 * changes nothing.
	 */
	private boolean mPagerShown;

	/**
	 * Cleared by the page listener while a scroll is in progress; the runnable then skips the page
	 * change but keeps rescheduling.
	 */
	private boolean mShouldAnimate = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int animationDelay = getActivity().getSharedPreferences("de.quavitec.fmg.mucapp.preferences",
			Context.MODE_PRIVATE).getInt("couponDelay", DEFAULT_ANIMATION_DELAY);
		// The setting is in seconds, e.g. 5 becomes 5000 ms; the long literal keeps the product in
		// long arithmetic.
		mAnimationDelay = animationDelay * 1000L;

		mHandler = new Handler();
		mAnimator = new Runnable() {
			@Override
			public void run() {
				if (mPager != null && mAdapter != null && mShouldAnimate) {
					int count = mAdapter.getCount();
					if (count > 0) {
						int cur = mPager.getCurrentItem();
						// Wraps past the last page, e.g. with 3 items page 2 goes to (2 + 1) % 3 =
						// 0.
						int newItem = (cur + 1) % count;
						mPager.setCurrentItem(newItem);
					}
				}
				// Reposts itself so the slideshow continues until onPause removes the pending
				// callback.
				if (mAnimationDelay > 0)
					mHandler.postAtTime(this, SystemClock.uptimeMillis() + mAnimationDelay);
			}
		};
		loadPictures();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler and delay were set in onActivityCreated, which precedes onResume; onPause
		// removes pending posts, so repeated resumes do not stack loops.
		if (mAnimationDelay > 0)
			mHandler.postAtTime(mAnimator, SystemClock.uptimeMillis() + mAnimationDelay);
	}

	@Override
	public void onPause() {
		// Stops the self-reposting loop while the fragment is not in the foreground.
		mHandler.removeCallbacks(mAnimator);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		Context context = getActivity();
		View view = inflater.inflate(R.layout.homepictures_container, container, false);

		mProgressLayout = view.findViewById(R.id.progressLayout);

		mAdapter = new ImagePagerAdapter<>(context);
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// force stop animation when user scrolls manually
				mShouldAnimate = state == ViewPager.SCROLL_STATE_IDLE;
			}
			@Override public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) { /* EMPTY */ }
			@Override
			public void onPageSelected(int position) { /* EMPTY */ }
		});

		return view;
	}

	/**
	 * Valid only after onCreateView, because the adapter is created there.
	 */
	public void setOnImageClickListener(ImagePagerAdapter.OnImageClickListener<HomeImageItem> listener) {
		mAdapter.setOnImageClickListener(listener);
	}

	public void setPagerShown(boolean shown) {
		setPagerShown(shown, true);
	}

	public void setPagerShownNoAnimation(boolean shown) {
		setPagerShown(shown, false);
	}
	/**
	 * Throws if the views do not exist yet. With animate, the progress view and pager cross-fade;
	 * without it, running animations are cleared so both switch visibility at once.
	 */
	private void setPagerShown(boolean shown, boolean animate) {
		if (mPager == null) {
			throw new IllegalStateException("View has not been created yet!");
		}
		if (mPagerShown != shown) {
			mPagerShown = shown;
			if (shown) {
				if (animate) {
					mProgressLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_out));
					mPager.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
				} else {
					mProgressLayout.clearAnimation();
					mPager.clearAnimation();
				}
				mProgressLayout.setVisibility(View.GONE);
				mPager.setVisibility(View.VISIBLE);
				mIndicator.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					mProgressLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
					mPager.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_out));
				} else {
					mProgressLayout.clearAnimation();
					mPager.clearAnimation();
				}
				mProgressLayout.setVisibility(View.VISIBLE);
				mPager.setVisibility(View.GONE);
				mIndicator.setVisibility(View.GONE);
			}
		}
    }

	private void loadPictures() {
		setPagerShown(false);
		// initLoader reuses an existing loader with id 1, and forceLoad then starts a fresh load
		// regardless of any cached result.
		Loader<List<HomeImageItem>> loader = getLoaderManager().initLoader(1, null, this);
		loader.forceLoad();
	}

	@Override
	public Loader<List<HomeImageItem>> onCreateLoader(int id, Bundle args) {
		return new HomePictureLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<HomeImageItem>> loader, List<HomeImageItem> result) {
		// Hands the list to the adapter first, so the pager already holds its pages when it
		// becomes visible.
		mAdapter.setData(result);
		setPagerShown(true);
	}

	@Override public void onLoaderReset(Loader<List<HomeImageItem>> loader) { /* EMPTY */ }

	/**
	 * Loads the items on a background thread. It registers as an Observer of the provider while
	 * started, so a provider change calls onContentChanged and triggers a reload.
	 */
	private static class HomePictureLoader extends BetterAsyncTaskLoader<List<HomeImageItem>>
		implements Observer {

		private final HomePictureProviderImpl mProvider;

		public HomePictureLoader(Context context, Bundle args) {
			super(context);
			mProvider = HomePictureProviderImpl.getInstance(context);
		}

		@Override
		public List<HomeImageItem> loadInBackground() {
			return mProvider.getHomeImageItems(getContext());
		}

		@Override
		protected void releaseResources(List<HomeImageItem> data) { /* EMPTY */ }

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Paired with deleteObserver in onReset so the provider stops notifying a loader that
			// is no longer used.
			mProvider.addObserver(this);
		}

		@Override
		protected void onReset() {
			mProvider.deleteObserver(this);
			super.onReset();
		}

		@Override
		public void update(Observable observable, Object data) {
			// reload data on content changes
			onContentChanged();
		}
	}

}
