/*
 * Displays one news item and lets the user add it to or remove it from the my-muc list through two
 * options-menu actions. setNews restarts loader 1 with the news ID, NewsLoader fetches the item
 * from the provider, and onLoadFinished stores it in mNews. It renders the item if the view
 * exists. The menu state is derived from mNews and the provider. showNewsDetails and every add or
 * remove call invalidate the options menu, so onPrepareOptionsMenu recomputes which action is
 * visible. mProvider is assigned in onActivityCreated, and the menu checks and the add/remove
 * actions use it.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.News;
import de.quavitec.fmg.mucapp.provider.NewsProvider;
import de.quavitec.fmg.mucapp.provider.NewsProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;
import de.quavitec.fmg.mucapp.ui.util.PictureLoaderAsyncTask;

/**
 * The fragment to show the news details.
 */
public class NewsDetailFragment extends Fragment implements
		LoaderCallbacks<News> {

	/**
	 * Assigned in onActivityCreated; used for my-muc membership checks and changes, while the
	 * loader fetches its own instance.
	 */
	private NewsProviderImpl mProvider;
	private TextView mNewsEmptyText;

	private News mNews = null;
	private TextView mNewsTitle;
	private TextView mNewsContent;
	private Button mNewsLinkButton;
	private ImageView mNewsImage;
	private View mContentView;
	private boolean mViewCreated = false;

	public NewsDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the menu callbacks below are not invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// loading the data
		mProvider = NewsProviderImpl.getInstance(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.mymuc_item, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem addItem = menu.findItem(R.id.action_myMucAdd);
		MenuItem removeItem = menu.findItem(R.id.action_myMucMinus);

		// Three cases: with no news both actions are hidden and disabled; with a news already
		// saved only remove is offered; with a news not yet saved only add is offered. For
		// example, a loaded news for which isAddedToMyMuc returns true hides add and shows remove.
		boolean show = showMyMuc();
		boolean enabled = isAddedToMyMuc();

		// Disable all options if nothing is selected.
		if (show && enabled) {
			// The news is already added to my muc by the user, disable the add
			// item.
			addItem.setVisible(false);
			addItem.setEnabled(false);
			removeItem.setVisible(true);
			removeItem.setEnabled(true);
		} else if (show && !enabled) {
			addItem.setVisible(true);
			addItem.setEnabled(true);
			removeItem.setVisible(false);
			removeItem.setEnabled(false);
		} else {
			addItem.setVisible(false);
			addItem.setEnabled(false);
			removeItem.setVisible(false);
			removeItem.setEnabled(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result;
		// Returning true marks the two my-muc actions as handled; other items go to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.action_myMucAdd:
			addToMyMuc();
			result = true;
			break;
		case R.id.action_myMucMinus:
			removeFromMyMuc();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Based on this method the menu should be shown.
	 */
	private boolean showMyMuc() {
		if (mNews != null) {
			return true;
		}

		return false;
	}

	/**
	 * Based on this method the show a enabled or disabled menu item. If the
	 * current news is already saved as favorite for the user it will return
	 * true.
	 */
	private boolean isAddedToMyMuc() {
		// With no loaded news there is no ID to ask the provider about, so the item counts as not
		// saved.
		if (mNews == null) {
			return false;
		}

		return mProvider.isAddedToMyMuc(mNews.getId());
	}

	private void addToMyMuc() {
		if (mNews != null) {
			// true asks the provider to add; a false return means the change failed and shows the
			// long failure toast.
			boolean result = mProvider.changeMyMuc(mNews.getId(), true);
			if (!result) {
				Toast.makeText(getActivity(),
						R.string.my_muc_changeState_failed, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(getActivity(),
						R.string.my_muc_changeState_added, Toast.LENGTH_SHORT)
						.show();
			}
		}
		// Runs even when mNews is null, so the menu is refreshed in every case.
		myMucStateChanged();
	}

	private void removeFromMyMuc() {
		if (mNews != null) {
			// false asks the provider to remove; success shows the short removed toast.
			boolean result = mProvider.changeMyMuc(mNews.getId(), false);
			if (!result) {
				Toast.makeText(getActivity(),
						R.string.my_muc_changeState_failed, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(getActivity(),
						R.string.my_muc_changeState_removed, Toast.LENGTH_SHORT)
						.show();
			}
		}

		myMucStateChanged();
	}

	/**
	 * Method is called if the state of this item in my my muc list is changed to warn the activity
	 * to refresh the menu icons.
	 */
	private void myMucStateChanged() {
		// getActivity returns null while the fragment is detached; then the menu is simply not
		// refreshed.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Makes the activity rebuild the menu, which calls onPrepareOptionsMenu again with the
			// current mNews.
			activity.supportInvalidateOptionsMenu();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();

		// create content view
		mContentView = inflater.inflate(R.layout.fragment_news_detail, container,
				false);
		
		// create empty text view
		mNewsEmptyText = new TextView(context);
		mNewsEmptyText.setGravity(Gravity.CENTER);
		mNewsEmptyText.setText(R.string.news_empty);

		// Combine and return both views
		FrameLayout root = new FrameLayout(context);
		root.addView(mNewsEmptyText, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(mContentView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		mNewsTitle = (TextView) mContentView.findViewById(R.id.infoTitle);
		mNewsContent = (TextView) mContentView.findViewById(R.id.textContent);
		mNewsLinkButton = (Button) mContentView.findViewById(R.id.linkerButton);
		if (mNewsLinkButton != null) {
			// Hidden until showNewsDetails finds a news item with a link.
			mNewsLinkButton.setVisibility(View.GONE);
		}
		mNewsImage = (ImageView) mContentView.findViewById(R.id.newsImage);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mViewCreated = true;
		showNewsDetails();
	}

	@Override
	public void onDestroyView() {
		mViewCreated = false;
		super.onDestroyView();
	}

	private void showNewsDetails() {
		// Refreshed first so the add/remove actions follow the news just stored, including the
		// null case that hides both.
		myMucStateChanged();
		if (mNews != null) {
			mNewsEmptyText.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);

			// Only a null URL hides the image; any non-null URL, even an empty one, starts a new
			// picture task that loads into mNewsImage.
			if (mNews.getImageUrl() != null) {
				mNewsImage.setVisibility(View.VISIBLE);
				PictureLoaderAsyncTask picLoader = new PictureLoaderAsyncTask(
						getActivity(), mNews.getImageUrl(), mNewsImage);
				picLoader.execute();
			} else {
				mNewsImage.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(mNews.getTitle())) {
				mNewsTitle.setVisibility(View.VISIBLE);
				mNewsTitle.setText(mNews.getTitle());
			} else {
				mNewsTitle.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(mNews.getContent())) {
				mNewsContent.setVisibility(View.VISIBLE);
				mNewsContent.setText(mNews.getContent());
			} else {
				mNewsContent.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(mNews.getLink())) {
				mNewsLinkButton.setVisibility(View.VISIBLE);
				// The listener reads mNews when clicked, so it opens the link of whichever news is
				// current at that moment.
				mNewsLinkButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// ACTION_VIEW with the parsed URI lets the system pick a handler such as a
						// browser.
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(mNews
										.getLink()));
						startActivity(browserIntent);
					}
				});
			} else {
				mNewsLinkButton.setVisibility(View.GONE);
			}

		} else {
			mNewsEmptyText.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}
	}

	public void setNews(String id) {
		Bundle args = new Bundle();
		// The ID travels in the bundle because onCreateLoader builds the loader only from these
		// args.
		args.putString(NewsLoader.BUNDLE_NEWS_ID, id);

		// restart the news detail loader
		Loader<News> loader = getLoaderManager().restartLoader(
				1, args, this);
		// TODO: check if is necessary
		loader.forceLoad();
	}

	@Override
	public Loader<News> onCreateLoader(int id, Bundle args) {
		return new NewsLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<News> loader, News news) {
		// Stored even when null, so a failed lookup shows the empty text and hides both menu
		// actions.
		mNews = news;
		// Without a view the news is only kept; onViewCreated draws it later.
		if (mViewCreated) {
			showNewsDetails();
		}

		if (news == null) {
			Toast.makeText(getActivity(), R.string.no_match,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<News> loader) {
		// do nothing
	}

	private static class NewsLoader extends BetterAsyncTaskLoader<News> {

		/**
		 * Key shared by setNews, which writes it, and the constructor, which reads it.
		 */
		public static final String BUNDLE_NEWS_ID = "bundleNewsId";

		private final String id;

		public NewsLoader(Context context, Bundle args) {
			super(context);

			// A null bundle or a missing key throws, so this loader can only be built from args
			// that carry the ID, as setNews supplies.
			if (args != null && args.containsKey(NewsLoader.BUNDLE_NEWS_ID)) {
				id = args.getString(NewsLoader.BUNDLE_NEWS_ID);
			} else {
				throw new IllegalArgumentException(
						"Bundle must contain news id!");
			}
		}

		@Override
		protected void releaseResources(News data) {
			// do nothing
		}

		@Override
		public News loadInBackground() {
			// Looks up the news by the ID captured at construction; null leads to the empty text
			// and the no-match toast.
			NewsProvider provider = NewsProviderImpl.getInstance(getContext());
			return provider.getNewsById(id);
		}

	}

}
