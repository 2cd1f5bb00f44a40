/*
 * Lists safety information entries, leaving display and loader callbacks to SimpleListFragment and
 * supplying a fixed image resource. Its loader reads the entries from the provider in the
 * background and copies each id and title into an in-memory two-column cursor. onLoadData reuses
 * loader 1 if it exists, while onReloadData discards and recreates it; both then force a load.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.SafetyInformation;
import de.quavitec.fmg.mucapp.provider.SafetyInformationProvider;
import de.quavitec.fmg.mucapp.provider.SafetyInformationProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

import java.util.List;

/**
 * Fragment to show a list of safety information data, gained from provider. Uses a
 * BetterAsyncTaskLoader to load provider data asynchronously with Cursors.
 *
 */
public class SafetyInformationFragment extends SimpleListFragment {

	/**
	 * These names label both the cursor columns built in the loader and the names returned to the
	 * base class, so both sides must use the same strings.
	 */
	private static final String columNameId = "id";
	private static final String columNameTitle = "title";

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SafetyInformationLoader(getActivity(), args);
	}

	@Override
	protected int getImageResource() {
		return R.drawable.sicherheit;
	}

	@Override
	protected void onLoadData() {
		Loader<Cursor> loader = getLoaderManager().initLoader(1, null, this);
		loader.forceLoad();
	}

	@Override
	protected void onReloadData() {
		// restartLoader drops the old loader and its cursor, so the list is rebuilt from current
		// provider data.
		Loader<Cursor> loader = getLoaderManager().restartLoader(1, null, this);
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

	/**
	 * Specific loader to gather safety information data from provider. Returns a Cursor with results.
	 *
	 */
	private static class SafetyInformationLoader extends BetterAsyncTaskLoader<Cursor> {

		public SafetyInformationLoader(Context context, Bundle args) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			SafetyInformationProvider provider = SafetyInformationProviderImpl.getInstance(getContext());
			List<SafetyInformation> list = provider.getSafetyInformations();
			// An empty provider list yields a cursor that has both columns but no rows.
			MatrixCursor result = new MatrixCursor(new String[]{columNameId, columNameTitle});
			for (SafetyInformation info : list) {
				result.addRow(new String[]{info.getId(), info.getTitle() });
			}
			return result;
		}
		@Override
		protected void releaseResources(Cursor data) {
			// Closes a cursor the loader no longer delivers; data is null when nothing was loaded.
			if (data != null) {
				data.close();
			}
		}
	}

}
