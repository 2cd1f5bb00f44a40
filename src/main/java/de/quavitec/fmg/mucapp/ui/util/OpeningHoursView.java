/*
 * Shows up to three OpeningHours entries in three fixed title and content TextView slots, plus a
 * section title and a bottom divider. init must run first to look the views up. setOpeningHours
 * hides everything for a null or empty list. Otherwise it shows the title and divider and fills
 * slot n from list entry n, hiding slots with no entry. Entries after the third are not displayed;
 * a warning is only logged.
 */
package de.quavitec.fmg.mucapp.ui.util;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.OpeningHours;

import java.util.List;

public class OpeningHoursView {

	/**
	 * OpeningHours
	 */
	private TextView mTitle;
	private TextView mOpeningHoursTitle1;
	private TextView mOpeningHoursContent1;
	private TextView mOpeningHoursTitle2;
	private TextView mOpeningHoursContent2;
	private TextView mOpeningHoursTitle3;
	private TextView mOpeningHoursContent3;

	/**
	 * LineBottom OpeningHours
	 */
	private View mBottomLine;

	/**
	 * Must be called before setOpeningHours; until then every field is null.
	 */
	public void init(View viewRoot) {
		// OpeningHours
		mTitle = (TextView) viewRoot.findViewById(R.id.openingHoursTitle);
		mOpeningHoursTitle1 = (TextView) viewRoot
				.findViewById(R.id.openingHoursTitle1);
		mOpeningHoursContent1 = (TextView) viewRoot
				.findViewById(R.id.openingHoursContent1);
		mOpeningHoursTitle2 = (TextView) viewRoot
				.findViewById(R.id.openingHoursTitle2);
		mOpeningHoursContent2 = (TextView) viewRoot
				.findViewById(R.id.openingHoursContent2);
		mOpeningHoursTitle3 = (TextView) viewRoot
				.findViewById(R.id.openingHoursTitle3);
		mOpeningHoursContent3 = (TextView) viewRoot
				.findViewById(R.id.openingHoursContent3);
		mBottomLine = viewRoot.findViewById(R.id.lineOH);
	}

	public void setOpeningHours(List<OpeningHours> openingHoursList) {
		// Returns early so the per-slot code below can assume at least one entry.
		if (openingHoursList == null || openingHoursList.size() == 0) {
			mTitle.setVisibility(View.GONE);
			mBottomLine.setVisibility(View.GONE);
			mOpeningHoursTitle1.setVisibility(View.GONE);
			mOpeningHoursContent1.setVisibility(View.GONE);
			mOpeningHoursTitle2.setVisibility(View.GONE);
			mOpeningHoursContent2.setVisibility(View.GONE);
			mOpeningHoursTitle3.setVisibility(View.GONE);
			mOpeningHoursContent3.setVisibility(View.GONE);
			return;
		} else {
			mTitle.setVisibility(View.VISIBLE);
			mBottomLine.setVisibility(View.VISIBLE);
		}

		// Only logs; the fourth and later entries are ignored.
		if (openingHoursList.size() > 3)
			Log.w(OpeningHoursView.class.getCanonicalName(),
					"OpeningHours has more then 3 entries. Thats more then this class supports displaying");

		// Example: a list of size 2 fills slots 1 and 2, and slot 3 is set to GONE below.
		if (openingHoursList.size() >= 1) {
			OpeningHours oh = openingHoursList.get(0);
			// Date and hours are toggled independently: an entry with an empty date but set hours
			// shows only its hours line. Entries must be non-null, since their getters are called
			// directly.
			if (!TextUtils.isEmpty(oh.getDateString())) {
				mOpeningHoursTitle1.setText(oh.getDateString());
				mOpeningHoursTitle1.setVisibility(View.VISIBLE);
			} else {
				mOpeningHoursTitle1.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(oh.getHoursString())) {
				mOpeningHoursContent1.setText(oh.getHoursString());
				mOpeningHoursContent1.setVisibility(View.VISIBLE);
			} else {
				mOpeningHoursContent1.setVisibility(View.GONE);
			}

		} else {
			mOpeningHoursTitle1.setVisibility(View.GONE);
			mOpeningHoursContent1.setVisibility(View.GONE);
		}
		if (openingHoursList.size() >= 2) {
			OpeningHours oh = openingHoursList.get(1);
			// Same per-view rule as the first slot.
			if (!TextUtils.isEmpty(oh.getDateString())) {
				mOpeningHoursTitle2.setText(oh.getDateString());
				mOpeningHoursTitle2.setVisibility(View.VISIBLE);
			} else {
				mOpeningHoursTitle2.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(oh.getHoursString())) {
				mOpeningHoursContent2.setText(oh.getHoursString());
				mOpeningHoursContent2.setVisibility(View.VISIBLE);
			} else {
				mOpeningHoursContent2.setVisibility(View.GONE);
			}
		} else {
			// Hiding unused slots matters when the view is reused after a longer list.
			mOpeningHoursTitle2.setVisibility(View.GONE);
			mOpeningHoursContent2.setVisibility(View.GONE);
		}
		if (openingHoursList.size() >= 3) {
			OpeningHours oh = openingHoursList.get(2);
			// Same per-view rule as the first slot.
			if (!TextUtils.isEmpty(oh.getDateString())) {
				mOpeningHoursTitle3.setText(oh.getDateString());
				mOpeningHoursTitle3.setVisibility(View.VISIBLE);
			} else {
				mOpeningHoursTitle3.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(oh.getHoursString())) {
				mOpeningHoursContent3.setText(oh.getHoursString());
				mOpeningHoursContent3.setVisibility(View.VISIBLE);
			} else {
				mOpeningHoursContent3.setVisibility(View.GONE);
			}
		} else {
			// Clears slot 3 for lists of one or two entries.
			mOpeningHoursTitle3.setVisibility(View.GONE);
			mOpeningHoursContent3.setVisibility(View.GONE);
		}
	}

}
