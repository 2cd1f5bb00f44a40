/*
 * Lists means of travel by loading them off the UI thread into a two-column cursor. onLoadData and
 * onReloadData drive loader 1 through the loader manager, onCreateLoader supplies
 * MeansOfTravelLoader, and the loader turns the provider's list into rows that SimpleListFragment
 * reads by the column names returned here.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.MeansOfTravel;
import de.quavitec.fmg.mucapp.provider.MeansOfTravelProvider;
import de.quavitec.fmg.mucapp.provider.MeansOfTravelProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

import java.util.List;

public class MeansOfTravelFragment extends SimpleListFragment {
	// The cursor columns used to display the list.
	private static final String columNameId = "id";
	private static final String columNameTitle = "title";

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new MeansOfTravelLoader(getActivity(), args);
	}

	@Override
	protected int getImageResource() {
		return R.drawable.an_abfahrt;
	}

	/**
	 * initLoader reuses an existing loader with id 1, whereas onReloadData's restartLoader
	 * replaces it with a fresh one.
	 */
	@Override
	protected void onLoadData() {
		// load meansOfTravel, reusing of loader
		Loader<Cursor> loader = getLoaderManager().initLoader(1,
				null, this);
		// TODO: check if is necessary
		loader.forceLoad();
	}

	@Override
	protected void onReloadData() {
		// reload meansOfTravel asynchronously
		Loader<Cursor> loader = getLoaderManager().restartLoader(
				1, null, this);
		// TODO: check if is necessary
		loader.forceLoad();
	}

	@Override
	protected String getColumnNameTitle() {
		return columNameTitle;
	}

	@Override
	protected String getColumnNameId() {
		return columNameId;
	}

	private static class MeansOfTravelLoader extends BetterAsyncTaskLoader<Cursor> {

		public MeansOfTravelLoader(Context context, Bundle args) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			MeansOfTravelProvider provider = MeansOfTravelProviderImpl.getInstance(getContext());

			// get meansOfTravel list
			List<MeansOfTravel> list = provider.getMeansOfTravel();

			// Each provider entry becomes one row; an empty list yields a cursor with columns but
			// no rows.
			MatrixCursor result = new MatrixCursor(new String[] {
					columNameId, columNameTitle });
			for (MeansOfTravel info : list) {
				result.addRow(new String[] { info.getId(), info.getTitle() });
			}
			return result;
		}

		@Override
		protected void releaseResources(Cursor data) {
			// Null-guarded because no cursor may have been delivered.
			if (data != null) {
				data.close();
			}
		}
	}

}
