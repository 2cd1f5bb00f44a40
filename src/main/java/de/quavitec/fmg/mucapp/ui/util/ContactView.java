/*
 * Binds a ContactInfo onto a fixed set of label and content TextView pairs found under a root
 * view, plus a title and a bottom divider. init must run first to look the views up by id.
 * setContactInfos then shows the title, the divider and each pair whose value is non-empty, and
 * turns that value into a tappable link. When the info is null or all five values are empty, it
 * hides every view. In every branch a label and its content view are shown or hidden together.
 */
package de.quavitec.fmg.mucapp.ui.util;

import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.ContactInfo;

public class ContactView {

	/**
	 * Contact
	 */
	private TextView mContactTitle;
	/**
	 * Each field without the Content suffix is the label for the matching Content view holding the
	 * value.
	 */
	private TextView mContactPhone;
	private TextView mContactPhoneContent;
	private TextView mContactFax;
	private TextView mContactFaxContent;
	private TextView mContactMobile;
	private TextView mContactMobileContent;
	private TextView mContactMail;
	private TextView mContactMailContent;
	private TextView mContactWebsite;
	private TextView mContactWebsiteContent;

	/**
	 * LineBottom Contact
	 */
	private View mBottomLine;

	/**
	 * Must be called before setContactInfos; until then every field is null and setContactInfos
	 * throws a NullPointerException.
	 */
	public void init(View viewRoot) {
		// Contact
		mContactTitle = (TextView) viewRoot.findViewById(R.id.contact);
		mContactPhone = (TextView) viewRoot.findViewById(R.id.phone);
		mContactPhoneContent = (TextView) viewRoot
				.findViewById(R.id.phoneContent);
		mContactFax = (TextView) viewRoot.findViewById(R.id.fax);
		mContactFaxContent = (TextView) viewRoot.findViewById(R.id.faxContent);
		mContactMobile = (TextView) viewRoot.findViewById(R.id.mobile);
		mContactMobileContent = (TextView) viewRoot
				.findViewById(R.id.mobileContent);
		mContactMail = (TextView) viewRoot.findViewById(R.id.mail);
		mContactMailContent = (TextView) viewRoot
				.findViewById(R.id.mailContent);
		mContactWebsite = (TextView) viewRoot.findViewById(R.id.online);
		mContactWebsiteContent = (TextView) viewRoot
				.findViewById(R.id.onlineContent);
		mBottomLine = viewRoot.findViewById(R.id.lineContact);

	}

	/**
	 * Sets the visibility of every view on each call, so a view reused for a different contact
	 * never keeps rows from the previous one.
	 */
	public void setContactInfos(ContactInfo contactInfo) {

		// A null info takes the same all-hidden path as an info whose five values are all empty.
		if (contactInfo != null) {

			// Add contact information for object detail view
			if (!TextUtils.isEmpty(contactInfo.getContactPhone())
					|| !TextUtils.isEmpty(contactInfo.getContactMobile())
					|| !TextUtils.isEmpty(contactInfo.getContactFax())
					|| !TextUtils.isEmpty(contactInfo.getContactMail())
					|| !TextUtils.isEmpty(contactInfo.getContactWebsite())) {

				// The title and divider appear once at least one of the five values is non-empty.
				// Example: phone set and the rest empty shows the title, the divider and only the
				// phone pair.
				mContactTitle.setVisibility(View.VISIBLE);
				mBottomLine.setVisibility(View.VISIBLE);

				// CONTACT PHONE
				if (!TextUtils.isEmpty(contactInfo.getContactPhone())) {
					mContactPhone.setVisibility(View.VISIBLE);
					mContactPhoneContent.setVisibility(View.VISIBLE);
					mContactPhoneContent.setText(contactInfo.getContactPhone());
					// Linkify scans the text already set, so it has to follow setText; setting the
					// text afterwards would drop the links.
					Linkify.addLinks(mContactPhoneContent,
							Linkify.PHONE_NUMBERS);

				} else {
					// GONE rather than INVISIBLE removes the row from layout, so an empty value
					// leaves no blank gap.
					mContactPhone.setVisibility(View.GONE);
					mContactPhoneContent.setVisibility(View.GONE);
				}

				// CONTACT MOBILE
				if (!TextUtils.isEmpty(contactInfo.getContactMobile())) {
					mContactMobile.setVisibility(View.VISIBLE);
					mContactMobileContent.setVisibility(View.VISIBLE);
					mContactMobileContent.setText(contactInfo
							.getContactMobile());
					Linkify.addLinks(mContactMobileContent,
							Linkify.PHONE_NUMBERS);
				} else {
					mContactMobile.setVisibility(View.GONE);
					mContactMobileContent.setVisibility(View.GONE);
				}

				// CONTACT FAX
				if (!TextUtils.isEmpty(contactInfo.getContactFax())) {
					mContactFax.setVisibility(View.VISIBLE);
					mContactFaxContent.setVisibility(View.VISIBLE);
					mContactFaxContent.setText(contactInfo.getContactFax());
					// The fax number is linked as a phone number too, since Linkify has no
					// separate fax mode.
					Linkify.addLinks(mContactFaxContent, Linkify.PHONE_NUMBERS);
				} else {
					mContactFax.setVisibility(View.GONE);
					mContactFaxContent.setVisibility(View.GONE);
				}

				// CONTACT MAIL
				if (!TextUtils.isEmpty(contactInfo.getContactMail())) {
					mContactMail.setVisibility(View.VISIBLE);
					mContactMailContent.setVisibility(View.VISIBLE);
					mContactMailContent.setText(contactInfo.getContactMail());
					// Only email addresses found in the text become mail links.
					Linkify.addLinks(mContactMailContent,
							Linkify.EMAIL_ADDRESSES);
				} else {
					mContactMail.setVisibility(View.GONE);
					mContactMailContent.setVisibility(View.GONE);
				}

				// CONTACT WEBSITE
				if (!TextUtils.isEmpty(contactInfo.getContactWebsite())) {
					mContactWebsite.setVisibility(View.VISIBLE);
					mContactWebsiteContent.setVisibility(View.VISIBLE);
					mContactWebsiteContent.setText(contactInfo
							.getContactWebsite());
					// Only text Linkify recognizes as a web URL becomes a link.
					Linkify.addLinks(mContactWebsiteContent, Linkify.WEB_URLS);
				} else {
					mContactWebsite.setVisibility(View.GONE);
					mContactWebsiteContent.setVisibility(View.GONE);
				}
			} else {
				// Every value is empty, so the whole section, title and divider included, is
				// hidden.
				mContactTitle.setVisibility(View.GONE);
				mBottomLine.setVisibility(View.GONE);
				mContactPhone.setVisibility(View.GONE);
				mContactPhoneContent.setVisibility(View.GONE);
				mContactMobile.setVisibility(View.GONE);
				mContactMobileContent.setVisibility(View.GONE);
				mContactFax.setVisibility(View.GONE);
				mContactFaxContent.setVisibility(View.GONE);
				mContactMail.setVisibility(View.GONE);
				mContactMailContent.setVisibility(View.GONE);
				mContactWebsite.setVisibility(View.GONE);
				mContactWebsiteContent.setVisibility(View.GONE);
			}
		} else {
			mContactTitle.setVisibility(View.GONE);
			mBottomLine.setVisibility(View.GONE);
			mContactPhone.setVisibility(View.GONE);
			mContactPhoneContent.setVisibility(View.GONE);
			mContactMobile.setVisibility(View.GONE);
			mContactMobileContent.setVisibility(View.GONE);
			mContactFax.setVisibility(View.GONE);
			mContactFaxContent.setVisibility(View.GONE);
			mContactMail.setVisibility(View.GONE);
			mContactMailContent.setVisibility(View.GONE);
			mContactWebsite.setVisibility(View.GONE);
			mContactWebsiteContent.setVisibility(View.GONE);
		}

	}
}
