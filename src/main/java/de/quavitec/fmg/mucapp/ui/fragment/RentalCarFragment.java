package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import de.quavitec.fmg.mucapp.provider.RentalCarProvider;
import de.quavitec.fmg.mucapp.provider.RentalCarProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

/**
 * Fragment to show a list of rental cars. Uses a BetterAsyncTaskLoader to load provider data
 * asynchronously with Cursors.
 *
 */
public class RentalCarFragment extends SimpleListFragment {

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new RentalCarServiceLoader(getActivity(), args);
	}

	@Override
	protected int getImageResource() {
		return 0; // switching off header image
	}

	@Override
	protected void onLoadData() {
		Loader<Cursor> loader = getLoaderManager().initLoader(1, null, this);
		loader.forceLoad();
	}

	@Override
	protected void onReloadData() {
		Loader<Cursor> loader = getLoaderManager().restartLoader(1, null, this);
		loader.forceLoad();
	}

	@Override
	protected String getColumnNameTitle() {
		return "name";
	}

	@Override
	protected String getColumnNameId() {
		return "id";
	}

	/**
	 * Specific loader to gather rental car information from provider. Returns a Cursor with
	 * results.
	 *
	 */
	private static class RentalCarServiceLoader extends BetterAsyncTaskLoader<Cursor> {

		public RentalCarServiceLoader(Context context, Bundle args) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			RentalCarProvider provider = RentalCarProviderImpl.getInstance(getContext());
			return provider.getRentalCarServices(new String[]{
				"id", "name" });
		}
		@Override
		protected void releaseResources(Cursor data) {
			if (data != null) {
				data.close();
			}
		}
	}

}
