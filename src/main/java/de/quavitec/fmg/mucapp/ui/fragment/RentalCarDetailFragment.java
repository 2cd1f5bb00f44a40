/*
 * Loads one rental car service by id in the background and keeps it so the inherited detail screen
 * can show it and change its my-muc membership. setCommercialObject restarts loader 1 with the id
 * in a Bundle and forces a load. onCreateLoader builds a RentalCarDetailLoader that reads the
 * service from the provider singleton. onLoadFinished stores the result when it is a
 * RentalCarService and then hands it to the superclass. The my-muc methods act on that stored
 * service through the provider fetched in onActivityCreated, and they return false or do nothing
 * while no service is stored.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.RentalCarService;
import de.quavitec.fmg.mucapp.provider.RentalCarProvider;
import de.quavitec.fmg.mucapp.provider.RentalCarProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

/**
 * This Fragment specializes CommercialDetailFragment to display rental car information.
 */
public class RentalCarDetailFragment extends CommercialDetailFragment {

	private RentalCarProvider mProvider;
	private RentalCarService mRentalCarService;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The provider is fetched here rather than at construction because it needs the activity
		// as its context.
		mProvider = RentalCarProviderImpl.getInstance(getActivity());
	}

	@Override
	public void setCommercialObject(String id) {
		Bundle args = new Bundle();
		args.putString(RentalCarDetailLoader.BUNDLE_RENTALCAR_ID, id);
		// restartLoader with the fixed id 1 drops any earlier load, so the new id in args is used;
		// forceLoad then starts the background work at once.
		Loader<CommercialObject> loader = getLoaderManager().restartLoader(1, args, this);
		loader.forceLoad();
	}

	@Override
	public Loader<CommercialObject> onCreateLoader(int id, Bundle args) {
		return new RentalCarDetailLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<CommercialObject> loader, CommercialObject commercialObject) {
		// A result that is not a RentalCarService, including null, leaves the previously stored
		// service in place but is still passed to the superclass.
		if (commercialObject instanceof RentalCarService) {
			mRentalCarService = (RentalCarService) commercialObject;
		}
		super.onLoadFinished(loader, commercialObject);
	}

	@Override
	protected boolean isAddedToMyMuc() {
		return mRentalCarService == null ?
			false :
			mProvider.isAddedMyMuc(mRentalCarService.getId());
	}
	@Override
	protected void addToMyMuc() {
		if (mRentalCarService != null) {
			// changeMyMuc reports failure with false, which shows a long error toast; success
			// shows a short one, and the state-change callback runs in both cases.
			if (!mProvider.changeMyMuc(mRentalCarService.getId(), true)) {
				Toast.makeText(getActivity(), R.string.my_muc_changeState_failed,
					Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), R.string.my_muc_changeState_added,
					Toast.LENGTH_SHORT).show();
			}
			myMucStateChanged();
		}
	}
	@Override
	protected void removeFromMyMuc() {
		if (mRentalCarService != null) {
			if (!mProvider.changeMyMuc(mRentalCarService.getId(), false)) {
				Toast.makeText(getActivity(), R.string.my_muc_changeState_failed,
					Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), R.string.my_muc_changeState_removed,
					Toast.LENGTH_SHORT).show();
			}
			myMucStateChanged();
		}
	}

	private static class RentalCarDetailLoader extends BetterAsyncTaskLoader<CommercialObject> {

		public static final String BUNDLE_RENTALCAR_ID = "bundleRentalCarId";

		private final String id;

		public RentalCarDetailLoader(	Context context, Bundle args) {
			super(context);
			// A missing bundle or key fails fast with IllegalArgumentException; a key that is
			// present with a null value is accepted.
			if (args == null || !args.containsKey(BUNDLE_RENTALCAR_ID)) {
				throw new IllegalArgumentException("Bundle must contain rental car id!");
			}
			this.id = args.getString(BUNDLE_RENTALCAR_ID);
		}

		@Override
		public CommercialObject loadInBackground() {
			// Runs on the loader's worker thread and uses the loader's own context, not the
			// fragment's.
			RentalCarProvider provider = RentalCarProviderImpl.getInstance(getContext());
			return provider.getRentalCarById(id);
		}

		@Override
		protected void releaseResources(CommercialObject data) {
			// EMPTY
		}

	}

}
