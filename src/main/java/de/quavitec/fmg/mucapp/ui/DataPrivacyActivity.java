/*
 * Turns the data privacy text from a singleton provider into nested views built at runtime.
 * onCreateBeforeActionBar inflates the layout, keeps the container, fetches the DataPrivacy once
 * and then calls displayData. displayData builds three levels: each content section gets a title
 * and teaser block, each information entry inside it gets a header and text block, and each list
 * item gets a text row.
 */
package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.DataPrivacy;
import de.quavitec.fmg.mucapp.model.DataPrivacyContent;
import de.quavitec.fmg.mucapp.model.InformationContentComplex;
import de.quavitec.fmg.mucapp.provider.DataPrivacyProvider;
import de.quavitec.fmg.mucapp.provider.DataPrivacyProviderImpl;

public class DataPrivacyActivity extends MainActivity {

	private DataPrivacyProvider mDataProvider;
	private DataPrivacy mDataPrivacy;

	private LinearLayout mIncludeView;

	@Override
	public void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.data_privacy);

		mIncludeView = (LinearLayout) findViewById(R.id.dataPrivacyInclude);

		// mIncludeView must be assigned before this point, because displayData writes into it
		// right after the provider is queried.
		mDataProvider = DataPrivacyProviderImpl.getInstance(this);
		mDataPrivacy = mDataProvider.getDataPrivacy();

		displayData();
	}

	public void displayData() {
		// If the provider returns null, the container keeps its XML contents. Otherwise it is
		// cleared first, so a second call to displayData does not duplicate the sections.
		if (mDataPrivacy != null) {
			mIncludeView.removeAllViews();
			if (mDataPrivacy.getContents() != null) {
				for (DataPrivacyContent privacyContent : mDataPrivacy.getContents()) {
					// The view is inflated with a null parent, so the root's layout attributes are
					// dropped and addView gives it default LinearLayout params.
					LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.general_data_privacy_content, null);
					mIncludeView.addView(layout);

					TextView privacyContentTitle = (TextView) layout.findViewById(R.id.dataPrivacyContentTitle);
					TextView privacyContentTeaser = (TextView) layout.findViewById(R.id.dataPrivacyContentTeaser);
					// A null title or teaser leaves that TextView with its default text from the
					// layout.
					if (privacyContent.getTitle() != null) {
						privacyContentTitle.setText(privacyContent.getTitle());
					}
					if (privacyContent.getTeaser() != null) {
						privacyContentTeaser.setText(privacyContent.getTeaser());
					}

					// A section's information entries go into that section's own
					// infoContentInclude container, not into the top-level one.
					LinearLayout inputLayout = (LinearLayout) layout.findViewById(R.id.infoContentInclude);
					if (privacyContent.getContents() != null) {
						for (InformationContentComplex infoContent : privacyContent.getContents()) {
							LinearLayout infoContentLayoutComplex = (LinearLayout) getLayoutInflater().inflate(R.layout.general_information_content_complex_no_line, null);
							inputLayout.addView(infoContentLayoutComplex);
							TextView header = (TextView) infoContentLayoutComplex.findViewById(R.id.infoTitle);
							if (infoContent.getHeader() != null) {
								header.setText(infoContent.getHeader());
							}
							TextView content = (TextView) infoContentLayoutComplex.findViewById(R.id.textContent);
							if (infoContent.getText() != null) {
								content.setText(infoContent.getText());
							}

							// List
							LinearLayout listLayout = (LinearLayout) infoContentLayoutComplex.findViewById(R.id.listInclude);
							// For example, an entry with three list items adds three
							// general_list_text rows below its header and text, in list order.
							if (infoContent.getListItems() != null) {
								for (String string : infoContent.getListItems()) {
									View view = getLayoutInflater().inflate(R.layout.general_list_text, null);
									TextView listTextView = (TextView) view.findViewById(R.id.listTextView);
									listTextView.setText(string);
									listLayout.addView(view);
								}
							}
						}
					}



				}
			}
		}
	}

}
