/*
 * Shows the details of one means of travel, loaded asynchronously by its ID. setMeansOfTravel
 * restarts loader 1 with the ID in a Bundle, and the nested loader fetches the item from the
 * provider. onLoadFinished stores the result and renders it if the view exists; otherwise
 * onViewCreated renders it later. Rendering switches between a centered empty text and the content
 * layout, sets the title, and shows the rental-car button only when the title matches a string
 * resource. It then inflates one header-and-text block per content entry.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.MeansOfTravel;
import de.quavitec.fmg.mucapp.provider.MeansOfTravelProvider;
import de.quavitec.fmg.mucapp.provider.MeansOfTravelProviderImpl;
import de.quavitec.fmg.mucapp.ui.RentalCarActivity;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

/**
 * The fragment to show the means of travel details.
 */
public class MeansOfTravelDetailFragment extends Fragment implements
		LoaderCallbacks<MeansOfTravel> {
	
	/**
	 * Last loader result; null means the empty text is shown.
	 */
	private MeansOfTravel mMeansOfTravel = null;
	private TextView mMOTemptyText;

	private TextView mMeansOfTravelTitle;
	private LinearLayout mIncludeView;
	private Button mMeansOfTravelButton;
	private View mContentView;
	
	/**
	 * True only between onViewCreated and onDestroyView; onLoadFinished renders only while it is
	 * set.
	 */
	private boolean mViewCreated = false;

	public MeansOfTravelDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Final because the button's click listener captures it to build the rental-car intent.
		final Context context = getActivity();

		// create content view
		mContentView = inflater.inflate(R.layout.fragment_meansoftravel_detail, container,
				false);
		// create empty text view
		mMOTemptyText = new TextView(context);
		mMOTemptyText.setGravity(Gravity.CENTER);
		mMOTemptyText.setText(R.string.commercial_empty);

		// combine and return both views
		FrameLayout root = new FrameLayout(context);
		root.addView(mMOTemptyText, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(mContentView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mMeansOfTravelTitle = (TextView) mContentView.findViewById(R.id.title);
		mIncludeView = (LinearLayout) mContentView.findViewById(R.id.generalInfoContentInclude);
		
		mMeansOfTravelButton = (Button)mContentView.findViewById(R.id.linkerButton);
		if (mMeansOfTravelButton != null) {
			// Hidden until showMeansOfTravelDetails finds the rental-car entry.
			mMeansOfTravelButton.setVisibility(View.GONE);
			mMeansOfTravelButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, RentalCarActivity.class);
					startActivity(intent);
				}
			});
		}

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mViewCreated = true;
		showMeansOfTravelDetails();
	}

	@Override
	public void onDestroyView() {
		mViewCreated = false;
		super.onDestroyView();
	}

	private void showMeansOfTravelDetails() {
		if (mMeansOfTravel != null) {
			mMOTemptyText.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(mMeansOfTravel.getTitle())) {
				mMeansOfTravelTitle.setText(mMeansOfTravel.getTitle());
				// The button is chosen by comparing the title with the text of the rental-car
				// string resource, so it appears only if the provider returns exactly that text.
				if (mMeansOfTravel.getTitle().equals(getResources().getString(R.string.meansoftravel_rental_car))) {
					mMeansOfTravelButton.setVisibility(View.VISIBLE);
				} else {
					mMeansOfTravelButton.setVisibility(View.GONE);
				}
			} else {
				// Cleared so an entry without a title does not keep the previous entry's title.
				mMeansOfTravelTitle.setText("");
				mMeansOfTravelButton.setVisibility(View.GONE);
			}
			
			if (mIncludeView != null && mMeansOfTravel.getContent() != null) {
				mIncludeView.setVisibility(View.VISIBLE);

	        	// Cleared first so loading another entry replaces the blocks instead of appending
	        	// to them.
	        	mIncludeView.removeAllViews();
				for (InformationContent content : mMeansOfTravel.getContent()) {
					LinearLayout infoContentView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.general_information_content, null);
					mIncludeView.addView(infoContentView);
					
					TextView infoTitle = (TextView)infoContentView.findViewById(R.id.infoTitle);
					TextView infoText = (TextView)infoContentView.findViewById(R.id.textContent);

					// An empty header or text keeps whatever the inflated block layout defines.
					if (!TextUtils.isEmpty(content.getHeader())) {
						infoTitle.setText(content.getHeader());
					}
					if (!TextUtils.isEmpty(content.getText())) {
						infoText.setText(content.getText());
					}
				}
			} else {
	        	// An entry without content leaves no stale blocks from the previous one and hides
	        	// the area.
	        	mIncludeView.removeAllViews();
				mIncludeView.setVisibility(View.GONE);
			}
		} else {
			mMOTemptyText.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}
	}

	public void setMeansOfTravel(String id) {
		Bundle args = new Bundle();
		// The ID travels in the bundle because onCreateLoader builds the loader only from these
		// args.
		args.putString(MeansOfTravelDetailLoader.BUNDLE_MEANSOFTRAVEL_ID, id);

		// restart the means of travel detail loader
		Loader<MeansOfTravel> loader = getLoaderManager().restartLoader(
				1, args, this);
		// TODO: check if is necessary
		loader.forceLoad();
	}

	@Override
	public Loader<MeansOfTravel> onCreateLoader(int id, Bundle args) {
		return new MeansOfTravelDetailLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<MeansOfTravel> loader,
			MeansOfTravel meansOfTravel) {
		// Stored even when null, so a failed lookup switches the screen to the empty text.
		mMeansOfTravel = meansOfTravel;
		// Without a view the result is only kept; onViewCreated draws it later.
		if (mViewCreated) {
			showMeansOfTravelDetails();
		}

		// The toast is shown whether or not the view exists.
		if (meansOfTravel == null) {
			Toast.makeText(getActivity(), R.string.no_match,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<MeansOfTravel> loader) {
		// do nothing
	}

	private static class MeansOfTravelDetailLoader extends
			BetterAsyncTaskLoader<MeansOfTravel> {

		/**
		 * Key shared by setMeansOfTravel, which writes it, and the constructor, which reads it.
		 */
		public static final String BUNDLE_MEANSOFTRAVEL_ID = "bundleMeansOfTravelId";

		private final String id;

		public MeansOfTravelDetailLoader(Context context, Bundle args) {
			super(context);

			// A null bundle or a missing key throws, so this loader can only be built from args
			// that carry the ID, as setMeansOfTravel supplies.
			if (args != null
					&& args.containsKey(MeansOfTravelDetailLoader.BUNDLE_MEANSOFTRAVEL_ID)) {
				id = args
						.getString(MeansOfTravelDetailLoader.BUNDLE_MEANSOFTRAVEL_ID);
			} else {
				throw new IllegalArgumentException(
						"Bundle must contain means of travel id!");
			}
		}

		@Override
		protected void releaseResources(MeansOfTravel data) {
			// do nothing
		}

		@Override
		public MeansOfTravel loadInBackground() {
			// Looks up the item by the ID captured at construction; a null result ends in the
			// empty text and the no-match toast.
			MeansOfTravelProvider provider = MeansOfTravelProviderImpl
					.getInstance(getContext());
			return provider.getMeanOfTravelById(id);
		}

	}

}
