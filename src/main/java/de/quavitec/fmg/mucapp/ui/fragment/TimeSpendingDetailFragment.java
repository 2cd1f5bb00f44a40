/*
 * Shows the details of one time-spending object that is loaded in the background by its id, inside
 * a frame that switches between an empty text and the inflated detail layout.
 * setTimeSpendingObject restarts loader 1 with the id in a bundle, and the loader asks the
 * provider on a worker thread. onLoadFinished then either opens the object's link target or stores
 * the object and renders it. Rendering only happens while mViewCreated is true, and onViewCreated
 * renders whatever object is already stored, so a result that arrives before the view exists is
 * shown once the view is created.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.TimeSpendingObject;
import de.quavitec.fmg.mucapp.provider.TimeSpendingObjectProvider;
import de.quavitec.fmg.mucapp.provider.TimeSpendingObjectProviderImpl;
import de.quavitec.fmg.mucapp.ui.TimeSpendingDetailActivity;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;
import de.quavitec.fmg.mucapp.ui.util.ContactView;
import de.quavitec.fmg.mucapp.ui.util.OpeningHoursView;

public class TimeSpendingDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<TimeSpendingObject> {
	
	/**
	 * Android loader class helps to load data in background.
	 * 
	 */
	private static class TimeSpendingDetailLoader extends BetterAsyncTaskLoader<TimeSpendingObject> {

		/**
		 * Key that setTimeSpendingObject writes and the constructor requires; containsKey is also
		 * true for an entry stored with a null value, so the id itself may still be null.
		 */
		public final static String BUNDLE_TIMESPENDING_ID = "bundleTimeSpendingId";
		private final String id;
		
		public TimeSpendingDetailLoader(Context context, Bundle args) {
			super(context);
			// Fails at loader creation when no id was given, rather than querying the provider
			// with nothing.
			if( args == null || ! args.containsKey(BUNDLE_TIMESPENDING_ID)){
				throw new IllegalArgumentException("Bundle must contain means of time spending id!");
			}
			
			id = args.getString(BUNDLE_TIMESPENDING_ID);
		}
		
		@Override
		protected void releaseResources(TimeSpendingObject data) {
			// nothing to do
		}
		
		@Override
		public TimeSpendingObject loadInBackground() {
			// Runs on a worker thread; whatever the provider returns, including null, is passed to
			// onLoadFinished, which shows a toast for null.
			TimeSpendingObjectProvider provider = TimeSpendingObjectProviderImpl.getInstance(getContext());
			return provider.getTimeSpendingObjectById(id);
		}
	}   	
	/**
	 * Inflated detail layout; it is always made visible or gone opposite to mTSemptyText.
	 */
	private View mContentView;
	private TextView mTSemptyText;
	private TextView mTSname;
	private TextView mTSdescription;
	private LinearLayout mTSInformationContentView;
	private TextView mTSLoactionContent;
	private TextView mTSServicesContent;
	private TextView mTSLoaction;
	private TextView mTSServices;
	
	/**
	 * Last loaded object without a link target; while it is null the empty text is shown.
	 */
	private TimeSpendingObject mTSObject = null;

	private OpeningHoursView mOpeningHoursView;
	private ContactView mContactView;
	/**
	 * True between onViewCreated and onDestroyView; keeps loader results from touching view fields
	 * when no view exists.
	 */
	private boolean mViewCreated = false;

	public TimeSpendingDetailFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * Create all layouts and returns root view.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Context context = getActivity();

		// Content view with the details
		mContentView = inflater.inflate(R.layout.fragment_timespending_details, container, false);
		
		// The frame stacks the empty text and the content at full size;
		// showTimeSpendingObjectDetails makes exactly one of them visible.
		FrameLayout root = new FrameLayout(context);
		
		// View to show if commercial is not available
		mTSemptyText = new TextView(context);
		mTSemptyText.setGravity(Gravity.CENTER);
		mTSemptyText.setText(R.string.commercial_empty);
		
		root.addView(mTSemptyText,
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, 
						FrameLayout.LayoutParams.MATCH_PARENT));
		root.addView(mContentView,
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, 
						FrameLayout.LayoutParams.MATCH_PARENT));
		
		
		// All detail views are looked up under this layout, so the ids must exist inside it or the
		// casts below get null.
		View linearLayout = mContentView.findViewById(R.id.linearLayout);
		
		mTSname = (TextView) linearLayout.findViewById(R.id.name);
		// getTextSize returns pixels, so the size is set in pixels too; a 42 px title becomes 44
		// px.
		mTSname.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTSname.getTextSize() + 2);
		mTSdescription = (TextView) linearLayout.findViewById(R.id.description);
		
		mTSLoaction = (TextView) linearLayout.findViewById(R.id.location);
		mTSLoactionContent = (TextView) linearLayout.findViewById(R.id.locationContent);
		
		mTSServices = (TextView) linearLayout.findViewById(R.id.services);
		mTSServicesContent = (TextView) linearLayout.findViewById(R.id.servicesContent);
		

		View contactRoot = linearLayout.findViewById(R.id.contactInclude);
		// Both helpers are bound once to their included sub-layouts and later receive either data
		// or null.
		mContactView = new ContactView();
		mContactView.init(contactRoot);
		
		View openingHoursRoot = linearLayout.findViewById(R.id.openingHoursInclude);
		mOpeningHoursView = new OpeningHoursView();
		mOpeningHoursView.init(openingHoursRoot);
		
		
		mTSInformationContentView = (LinearLayout) linearLayout.findViewById(R.id.informationInclude);

		
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Set before rendering so that later loader results are also drawn immediately.
		mViewCreated  = true;
		showTimeSpendingObjectDetails();
	}
	
	@Override
	public void onDestroyView() {
		// Cleared before the view is torn down, so a load finishing afterwards only stores the
		// object.
		mViewCreated  = false;
		super.onDestroyView();
	}

	/**
	 * Shows the details of the current means of time spending object,
	 * or the empty text if there is none.
	 */
	private void showTimeSpendingObjectDetails() {
		
		if (mTSObject != null) {
			
			// Commercial object available 
			mTSemptyText.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			
			// Name of commercial
			if (!TextUtils.isEmpty(mTSObject.getTitle())) {
				mTSname.setVisibility(View.VISIBLE);
				mTSname.setText(mTSObject.getTitle());

			} else {
				mTSname.setVisibility(View.GONE);
			}

			// Description
			if (!TextUtils.isEmpty(mTSObject.getDescription())) {
				mTSdescription.setVisibility(View.VISIBLE);
				mTSdescription.setText(mTSObject.getDescription());

			} else {
				mTSdescription.setVisibility(View.GONE);
			}

			// General information of institution
			if (mTSObject.getInformationContents() != null) {

				mTSInformationContentView.setVisibility(View.VISIBLE);
				// Clearing first keeps information blocks from piling up when the same or a new
				// object is rendered again.
				mTSInformationContentView.removeAllViews();

				final LayoutInflater vi = getActivity().getLayoutInflater();

				// Process commercial information
				for (InformationContent content : mTSObject.getInformationContents()) {
					
					LinearLayout informationContentView = (LinearLayout) vi.inflate(
							R.layout.general_information_content, null);
					
					mTSInformationContentView.addView(informationContentView);

					TextView infoTitle = (TextView) informationContentView.findViewById(R.id.infoTitle);
					TextView infoText = (TextView) informationContentView.findViewById(R.id.textContent);

					// An empty header or text leaves whatever default text the inflated layout
					// has.
					if (!TextUtils.isEmpty(content.getHeader())) {
						infoTitle.setText(content.getHeader());

					}

					if (!TextUtils.isEmpty(content.getText())) {
						infoText.setText(content.getText());
						Linkify.addLinks(infoText, Linkify.WEB_URLS);
					}
				}
			} else {
				mTSInformationContentView.setVisibility(View.GONE);
			}
			
			// Without a commercial object, location and services are hidden and both helper views
			// receive null.
			if (mTSObject.getCommercialObject() != null) {
				
				// display location
				if (!TextUtils.isEmpty(mTSObject.getCommercialObject().getLocation())) {
					mTSLoaction.setVisibility(View.VISIBLE);
					mTSLoactionContent.setVisibility(View.VISIBLE);
					
					if (!TextUtils.isEmpty(mTSObject.getCommercialObject().getLocationDetail())) {
						// For example, location "Terminal 2" and detail "Level 3" are shown as
						// "Terminal 2 / Level 3".
						mTSLoactionContent.setText(mTSObject.getCommercialObject().getLocation() + " / " + mTSObject.getCommercialObject().getLocationDetail());
					}else {
						mTSLoactionContent.setText(mTSObject.getCommercialObject().getLocation());
					}
				}else {
					mTSLoaction.setVisibility(View.GONE);
					mTSLoactionContent.setVisibility(View.GONE);
				}

				// display opening hours 
				mOpeningHoursView.setOpeningHours(mTSObject.getCommercialObject().getOpeningHours());

				// display contact details
				mContactView.setContactInfos(mTSObject.getCommercialObject().getContactInfo());

				// display means of time spending services
				if (!TextUtils.isEmpty(mTSObject.getCommercialObject().getServices())) {
					mTSServices.setVisibility(View.VISIBLE);
					mTSServicesContent.setVisibility(View.VISIBLE);
					mTSServicesContent.setText(mTSObject.getCommercialObject().getServices());
				}else {
					mTSServices.setVisibility(View.GONE);
					mTSServicesContent.setVisibility(View.GONE);
				}

			} else {
				mTSLoaction.setVisibility(View.GONE);
				mTSLoactionContent.setVisibility(View.GONE);
				mOpeningHoursView.setOpeningHours(null);
				mContactView.setContactInfos(null);
				mTSServices.setVisibility(View.GONE);
				mTSServicesContent.setVisibility(View.GONE);
			}
		} else {
			// Commercial object NOT available
			mTSemptyText.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}
	}


	/**
	 * Uses loader id 1; restartLoader drops any earlier load under that id, so only the result for
	 * the newest id is delivered. forceLoad starts loadInBackground right away instead of relying
	 * on the loader's own start handling.
	 */
	public void setTimeSpendingObject(String tsObjectId) {
		
    	Bundle args = new Bundle();
    	args.putString(TimeSpendingDetailLoader.BUNDLE_TIMESPENDING_ID, tsObjectId);
    	
		Loader<TimeSpendingObject> loader = getLoaderManager().restartLoader(1, args, this);			
		loader.forceLoad();
	}

	@Override
	public Loader<TimeSpendingObject> onCreateLoader(int id, Bundle args) {
		// args is the bundle built in setTimeSpendingObject; its missing id makes the loader
		// constructor throw.
		return new TimeSpendingDetailLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<TimeSpendingObject> loader, TimeSpendingObject ts) {
		// A null result means no object matched the id; only a toast is shown and the previously
		// displayed object stays.
		if( ts != null ) {
			Activity activity = getActivity();
			// When the provider yields a target intent, the fragment opens it instead of showing
			// details, and finishes the host only if it is a TimeSpendingDetailActivity or a
			// subclass of it.
			Intent targetIntent = TimeSpendingObjectProviderImpl.getLinkTargetIntent(activity, ts);
			if( targetIntent != null ) {
				startActivity(targetIntent);
				// Finish parent activity
				if( TimeSpendingDetailActivity.class.isAssignableFrom(activity.getClass())) {
					activity.finish();
				}
			}
			else {
				// Stored even without a view, so onViewCreated can render it later.
				mTSObject = ts;
				if( mViewCreated ) {
					showTimeSpendingObjectDetails();
				}
			}
		}
		else {
			// No matching object found
			Toast.makeText(getActivity(), R.string.no_match, Toast.LENGTH_LONG).show();		
		}
	}

	/**
	 * The stored mTSObject is kept when the loader is reset, so the displayed details stay as they
	 * are.
	 */
	@Override
	public void onLoaderReset(Loader<TimeSpendingObject> loader) {
		
	}
}
