/*
 * Shows one safety information entry, loaded in the background by id, as a column of header/text
 * blocks, and lets the user add it to or remove it from the my-muc list through the options menu.
 * setSafetyInformation restarts loader 1 with the id. onLoadFinished stores the result in mSInfo
 * and redraws only if the view exists, while onViewCreated draws whatever mSInfo already holds, so
 * the load and the view creation may finish in either order. The view is a FrameLayout that stacks
 * an empty-state text under the inflated content, and showSafetyInformationDetails makes exactly
 * one of them visible. Each my-muc action goes through the provider set in onActivityCreated and
 * then invalidates the options menu, so onPrepareOptionsMenu recomputes which item is shown.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.SafetyInformation;
import de.quavitec.fmg.mucapp.provider.SafetyInformationProvider;
import de.quavitec.fmg.mucapp.provider.SafetyInformationProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

/**
 * This Fragment displays the details of a safety information.
 *
 */
public class SafetyInformationDetailFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<SafetyInformation> {

	private SafetyInformationProvider mProvider;
	/**
	 * Stays null until a load finishes. Null shows the empty text and hides both my-muc menu
	 * items.
	 */
	private SafetyInformation mSInfo = null;
	private TextView mSInfoEmptyText;
	private LinearLayout mIncludeView;
	private View mContentView;
	/**
	 * True only between onViewCreated and onDestroyView; keeps onLoadFinished from touching view
	 * fields that are not built yet or are gone.
	 */
	private boolean mViewCreated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag the menu callbacks below are never called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mProvider = SafetyInformationProviderImpl.getInstance(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mymuc_item, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem add = menu.findItem(R.id.action_myMucAdd);
		MenuItem remove = menu.findItem(R.id.action_myMucMinus);
		// There are three cases: loaded and already added shows only the remove item; loaded and
		// not added shows only the add item; nothing loaded shows neither. Every hidden item is
		// also disabled.
		boolean show = showMyMuc();
		boolean added = isAddedToMyMuc();
		if (show && added) {
			add.setVisible(false);
			add.setEnabled(false);
			remove.setVisible(true);
			remove.setEnabled(true);
		} else if (show && !added) {
			add.setVisible(true);
			add.setEnabled(true);
			remove.setVisible(false);
			remove.setEnabled(false);
		} else {
			add.setVisible(false);
			add.setEnabled(false);
			remove.setVisible(false);
			remove.setEnabled(false);
		}
		super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two my-muc items; any other id takes the superclass's answer.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.action_myMucAdd:
				addToMyMuc();
				break;
			case R.id.action_myMucMinus:
				removeFromMyMuc();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/** If my-muc menu should be displayed. */
	private boolean showMyMuc() {
		return mSInfo != null;
	}
	/** If the current safety information is added to my-muc list. */
	private boolean isAddedToMyMuc() {
		// Returns false while nothing is loaded, so the provider is only asked about a real id.
		return mSInfo == null ?
			false :
			mProvider.isAddedToMyMuc(mSInfo.getId());
	}
	/** Add current safety information to the my-muc list. */
	private void addToMyMuc() {
		if (mSInfo != null) {
			// A false result from changeMyMuc means the change failed, which gives a long error
			// toast.
			if (!mProvider.changeMyMuc(mSInfo.getId(), true)) {
				Toast.makeText(getActivity(), R.string.my_muc_changeState_failed,
					Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), R.string.my_muc_changeState_added,
					Toast.LENGTH_SHORT).show();
			}
			// The menu is refreshed even after a failure, so its items again follow the provider's
			// stored state.
			myMucStateChanged();
		}
	}
	/** Remove current safety information from my-muc list. */
	private void removeFromMyMuc() {
		if (mSInfo != null) {
			if (!mProvider.changeMyMuc(mSInfo.getId(), false)) {
				Toast.makeText(getActivity(), R.string.my_muc_changeState_failed,
					Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), R.string.my_muc_changeState_removed,
					Toast.LENGTH_SHORT).show();
			}
			myMucStateChanged();
		}
	}
	/** Callback, if states of my-muc list changed -> renew options menu */
	private void myMucStateChanged() {
		FragmentActivity activity = getActivity();
		// When the fragment is not attached there is no activity, and the menu refresh is skipped.
		if (activity != null) {
			activity.supportInvalidateOptionsMenu();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		// attachToRoot is false because the view is added to the FrameLayout by hand below.
		mContentView = inflater.inflate(R.layout.fragment_safety_information_detail, container, false);
		FrameLayout root = new FrameLayout(context);
		mSInfoEmptyText = new TextView(context);
		mSInfoEmptyText.setGravity(Gravity.CENTER);
		mSInfoEmptyText.setText(R.string.safety_information_empty);
		root.addView(mSInfoEmptyText, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Added after the empty text, so it is drawn above it; the visibility set later decides
		// which one the user sees.
		root.addView(mContentView, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mIncludeView = (LinearLayout) mContentView.findViewById(R.id.infoContentInput);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mViewCreated = true;
		showSafetyInformationDetails();
	}

	@Override
	public void onDestroyView() {
		mViewCreated = false;
		super.onDestroyView();
	}

	private void showSafetyInformationDetails() {
		// The menu is refreshed first because whether an entry is loaded decides which of its
		// items are shown.
		myMucStateChanged();
		if (mSInfo != null) {
			mSInfoEmptyText.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			if (mIncludeView != null && mSInfo.getContent() != null) {
				mIncludeView.setVisibility(View.VISIBLE);
				// Cleared before refilling, so repeated loads replace the blocks instead of
				// stacking them.
				mIncludeView.removeAllViews();
				for (InformationContent content : mSInfo.getContent()) {
					LinearLayout infoContentView = (LinearLayout) getActivity().getLayoutInflater()
						.inflate(R.layout.general_information_content, null);
					mIncludeView.addView(infoContentView);
					TextView infoTitle = (TextView) infoContentView.findViewById(R.id.infoTitle);
					TextView infoText = (TextView) infoContentView.findViewById(R.id.textContent);
					// An empty header or text leaves that TextView with whatever the layout sets.
					if (!TextUtils.isEmpty(content.getHeader())) {
						infoTitle.setText(content.getHeader());
					}
					if (!TextUtils.isEmpty(content.getText())) {
						infoText.setText(content.getText());
					}
				}
			} else {
				// An entry with no content list hides the block container completely.
				mIncludeView.removeAllViews();
				mIncludeView.setVisibility(View.GONE);
			}
		} else {
			mSInfoEmptyText.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}
	}

	public void setSafetyInformation(String id) {
		Bundle args = new Bundle();
		args.putString(SafetyInformationLoader.BUNDLE_SAFETYINFORMATION_ID, id);
		// Reusing loader id 1 replaces any pending request for an earlier id.
		Loader<SafetyInformation> loader = getLoaderManager().restartLoader(1, args, this);
		loader.forceLoad();
	}

	@Override
	public Loader<SafetyInformation> onCreateLoader(int id, Bundle args) {
		return new SafetyInformationLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<SafetyInformation> loader, SafetyInformation info) {
		mSInfo = info;
		// If the view does not exist yet, onViewCreated draws the stored mSInfo later.
		if (mViewCreated) {
			showSafetyInformationDetails();
		}
		// A null result means nothing matched the id. Because mSInfo is cleared too, the empty
		// text shows and the menu is hidden, and the toast appears even without a view.
		if (info == null) {
			Toast.makeText(getActivity(), R.string.no_match, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<SafetyInformation> loader) {
		// EMPTY
	}

	private static class SafetyInformationLoader extends BetterAsyncTaskLoader<SafetyInformation> {

		public static final String BUNDLE_SAFETYINFORMATION_ID = "bundleSafetyInformationId";

		private final String id;

		public SafetyInformationLoader(Context context, Bundle args) {
			super(context);
			// A missing bundle or key fails fast; the loader cannot run without an id.
			if (args == null || !args.containsKey(BUNDLE_SAFETYINFORMATION_ID)) {
				throw new IllegalArgumentException("Bundle must contain safetyInformation id!");
			}
			this.id = args.getString(BUNDLE_SAFETYINFORMATION_ID);
		}

		@Override
		protected void releaseResources(SafetyInformation data) {}

		@Override
		public SafetyInformation loadInBackground() {
			// Runs on the loader's worker thread, so the provider lookup does not block the UI.
			SafetyInformationProvider provider = SafetyInformationProviderImpl.getInstance(getContext());
			return provider.getSafetyInformationById(id);
		}
	}
}
