/*
 * Shows a list of hotline contacts, or a centered empty-state text when there are none.
 * onCreateView stacks the empty text and the inflated content layout in one FrameLayout, and
 * onActivityCreated pulls the contacts from the provider and hands them to setHotlines.
 * showHotlineContacts makes exactly one of the two views visible and fills the content's container
 * with one inflated row per contact. The mViewCreated flag is set in onViewCreated and cleared in
 * onDestroyView. It keeps setHotlines from touching views that do not exist; a list stored while
 * there is no view is rendered by the next onViewCreated.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.HotlineContact;
import de.quavitec.fmg.mucapp.provider.HotlineContactProvider;
import de.quavitec.fmg.mucapp.provider.HotlineContactProviderImpl;

import java.util.List;

/**
 * The fragment to show the hot line contact infos.
 */
public class HotlineFragment extends Fragment {

	private HotlineContactProvider mProvider;
	private TextView mHotlineEmptyText;
	private View mContentView;
	private TextView mHotlineHeader;
	private LinearLayout mIncludeView;

	/**
	 * Stays null until setHotlines runs; null and an empty list both lead to the empty text.
	 */
	private List<HotlineContact> mHotlineContacts = null;
	/**
	 * True only between onViewCreated and onDestroyView, so setHotlines renders only while the
	 * views built in onCreateView are alive.
	 */
	private boolean mViewCreated = false;

	public HotlineFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// loading the data
		mProvider = HotlineContactProviderImpl.getInstance(getActivity());
		// Routed through setHotlines so the list is drawn at once if the view exists, or kept for
		// onViewCreated otherwise.
		List<HotlineContact> hotlines = mProvider.getHotlineContacts();
		setHotlines(hotlines);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();

		// create content view
		mContentView = inflater.inflate(R.layout.fragment_hotline_layout, container,
				false);

		// create empty text view
		mHotlineEmptyText = new TextView(context);
		mHotlineEmptyText.setGravity(Gravity.CENTER);
		mHotlineEmptyText.setText(R.string.hotline_empty);

		// Combine and return both views
		FrameLayout root = new FrameLayout(context);
		// Both children fill the frame, and showHotlineContacts always hides one of them, so the
		// empty text and the content never show together.
		root.addView(mHotlineEmptyText, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(mContentView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		mHotlineHeader = (TextView)mContentView.findViewById(R.id.hotlineTitle);
		if (mHotlineHeader != null) {
			// getTextSize returns pixels, so re-applying it with COMPLEX_UNIT_PX keeps the unit;
			// for example 30px becomes 32px. The size is read from the freshly inflated layout
			// each time, so recreating the view does not add up the increase.
			mHotlineHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHotlineHeader.getTextSize() + 2.0f);
		}
		
		// May be null; then showHotlineContacts still shows the content view but adds no contact
		// rows.
		mIncludeView = (LinearLayout)mContentView.findViewById(R.id.hotlineContactsInput);
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mViewCreated = true;
		// Renders whatever list is already stored; before any data arrives this shows the empty
		// text.
		showHotlineContacts();
	}

	@Override
	public void onDestroyView() {
		// Cleared before the views go away so later setHotlines calls only store the list.
		mViewCreated = false;
		super.onDestroyView();
	}

	private void showHotlineContacts() {
		if (mHotlineContacts != null && !mHotlineContacts.isEmpty()) {
			mHotlineEmptyText.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);

	        if (mIncludeView != null && mHotlineContacts.size() > 0) {
	        	// Cleared first so a repeated call replaces the rows instead of appending
	        	// duplicates.
	        	mIncludeView.removeAllViews();
	        	for (HotlineContact contact : mHotlineContacts) {
					LinearLayout hotlineContactLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.hotline_contact, null);
					mIncludeView.addView(hotlineContactLayout);
					
					TextView contactTitle = (TextView)hotlineContactLayout.findViewById(R.id.contactTitle);
					TextView contactDescription = (TextView)hotlineContactLayout.findViewById(R.id.contactDescription);
					TextView contactNumber = (TextView)hotlineContactLayout.findViewById(R.id.contactNumber);

					// An empty name leaves the title as the layout defines it, an empty
					// description hides its view, and an empty number leaves the number view
					// unlinked.
					if (!TextUtils.isEmpty(contact.getName())) {
						contactTitle.setText(contact.getName());
					}
					if (!TextUtils.isEmpty(contact.getDescription())) {
						contactDescription.setText(contact.getDescription());
					} else {
						contactDescription.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(contact.getNumber())) {
						contactNumber.setText(contact.getNumber());
						// Turns text that looks like a phone number into a tappable link.
						Linkify.addLinks(contactNumber, Linkify.PHONE_NUMBERS);
					}
				}
			}

		} else {
			mHotlineEmptyText.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}
	}

	public void setHotlines(List<HotlineContact> contacts) {
		mHotlineContacts = contacts;
		if (mViewCreated) {
			showHotlineContacts();
		}
	}
}
