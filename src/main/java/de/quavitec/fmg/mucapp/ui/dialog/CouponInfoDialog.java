/*
 * Alert dialog with a fixed title and an OK button; its message joins the coupon provider's
 * information contents into one plain text.
 */
package de.quavitec.fmg.mucapp.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import java.util.List;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.provider.CouponProvider;
import de.quavitec.fmg.mucapp.provider.CouponProviderImpl;

/**
 * Dialog showing the help about coupons, the information contents of the {@link CouponProvider}.
 */
public class CouponInfoDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Join the headers and texts of the coupons help
		StringBuilder text = new StringBuilder();
		CouponProvider provider = CouponProviderImpl.getInstance(getActivity());
		List<InformationContent> informations = provider.getInformation();
		// A null list leaves the message empty.
		if (informations != null) {
			for (InformationContent info : informations) {
				// Adds a blank line only between entries; for example, two entries give
				// "H1\nT1\n\nH2\nT2", with nothing before the first one.
				if (text.length() > 0) {
					text.append("\n\n");
				}
				// Null or empty headers are left out, so an entry without a header starts directly
				// with its text.
				if (!TextUtils.isEmpty(info.getHeader())) {
					text.append(info.getHeader()).append("\n");
				}
				text.append(info.getText());
			}
		}

		// The OK button has no listener, so tapping it only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.coupon_info_title)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
