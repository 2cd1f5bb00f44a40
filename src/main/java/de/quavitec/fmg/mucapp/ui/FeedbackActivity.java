/*
 * Collects a feedback form (address choice, forename, surname, subject, message) and hands it to a
 * mail app as a mailto intent. onCreateBeforeActionBar inflates the layout, fills both spinners
 * from string array resources, wires the send button and then restores the fields from the saved
 * bundle. onSaveInstanceState writes the same five keys that the restore step reads. On send, the
 * mail URI is built from the current field values before all five inputs are reset.
 */
package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.quavitec.fmg.mucapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This activity enables the user to send feedback by mail. The mail recipient is defined in the
 * shared preferences.
 */
public class FeedbackActivity extends MainActivity {

	/*
	 * Arguments for restoring state (rotation, etc.).
	 */
	private static final String ARG_SUBJECT_SELECTED = "argSubjectSelected";
	private static final String ARG_ADRESS_SELECTED = "argAdressSelected";
	private static final String ARG_FORNAME = "argForname";
	private static final String ARG_SURNAME = "argSurname";
	private static final String ARG_MESSAGE = "argMessage";
	
	private ArrayAdapter<String> mSubjectAdapter;
	private ArrayAdapter<String> mAdressAdapter;
	private Button mSendFeedback;
	private EditText mForenameEditText;
	private EditText mSurnameEditText;
	private EditText mMessageEditText;

	/**
	 * Kept alongside the adapter so sendMail can map the spinner position back to its text without
	 * going through the adapter.
	 */
	private String[] mAdressItems;
	private Spinner mAdressSpinner;
	private String[] mSubjectItems;
	private Spinner mSubjectSpinner;

	@Override
	public void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.feedback);
		
        // Fill the address drop down list
        mAdressItems = getResources().getStringArray(R.array.feedback_adresses);
        mAdressSpinner = (Spinner)findViewById(R.id.spinnerAdress);
		mAdressAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mAdressItems);
        mAdressAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mAdressSpinner.setAdapter(mAdressAdapter);

		// Connect the name inputs
		mForenameEditText = (EditText) findViewById(R.id.forenameInput);
		mSurnameEditText = (EditText) findViewById(R.id.surnameInput);
		
        // Fill the subject drop down list
        mSubjectSpinner = (Spinner)findViewById(R.id.spinnerSubject);
        mSubjectItems = getResources().getStringArray(R.array.feedback_subjects);
		mSubjectAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mSubjectItems);
        mSubjectAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mSubjectSpinner.setAdapter(mSubjectAdapter);

        mMessageEditText = (EditText) findViewById(R.id.message);
        
		// Connect behavior to the send button
		mSendFeedback = (Button) findViewById(R.id.sendFeedbackButton);
		// sendMail reads every field while building the URI, so it must run before the reset lines
		// below; reversing the order would send an empty form.
		mSendFeedback.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendMail();

						// clean form input fields
						mForenameEditText.setText("");
						mSurnameEditText.setText("");
						mSubjectSpinner.setSelection(0);
						mAdressSpinner.setSelection(0);
						mMessageEditText.setText("");
					}

				});
		
		// This runs after both adapters are attached, so the restored positions select entries in
		// already filled lists. Each key is checked separately, so a bundle missing some keys
		// leaves those fields at their defaults.
		if(savedInstanceState != null) {
			// Restore state on rotation
			if(savedInstanceState.containsKey(ARG_SUBJECT_SELECTED)) {
				int subSelected = savedInstanceState.getInt(ARG_SUBJECT_SELECTED);
				mSubjectSpinner.setSelection(subSelected);
			}

			if(savedInstanceState.containsKey(ARG_ADRESS_SELECTED)) {
				int addressSelected = savedInstanceState.getInt(ARG_ADRESS_SELECTED);
				mAdressSpinner.setSelection(addressSelected);
			}

			if(savedInstanceState.containsKey(ARG_FORNAME)) {
				mForenameEditText.setText(savedInstanceState.getString(ARG_FORNAME));
			}

			if(savedInstanceState.containsKey(ARG_SURNAME)) {
				mSurnameEditText.setText(savedInstanceState.getString(ARG_SURNAME));
			}

			if(savedInstanceState.containsKey(ARG_MESSAGE)) {
				mMessageEditText.setText(savedInstanceState.getString(ARG_MESSAGE));
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save state for rotation
		super.onSaveInstanceState(outState);
		// A spinner with no selection reports -1 here; sendMail's bounds checks turn that into an
		// empty string when the form is sent.
		outState.putInt(ARG_SUBJECT_SELECTED, mSubjectSpinner.getSelectedItemPosition());
		outState.putInt(ARG_ADRESS_SELECTED, mAdressSpinner.getSelectedItemPosition());
		outState.putString(ARG_FORNAME, mForenameEditText.getText().toString());
		outState.putString(ARG_SURNAME, mSurnameEditText.getText().toString());
		outState.putString(ARG_MESSAGE, mMessageEditText.getText().toString());
	}
	
	private void sendMail() {
		// Only the encoding step can throw the checked exception caught below; in that case it is
		// logged and no intent is started.
		try {
			// Get mail recipient from shared preferences
			String mailRcpt = getSharedPreferences("de.quavitec.fmg.mucapp.preferences",
					MODE_PRIVATE).getString("feedbackMail", "");
			
			// Get selected feedback subject
			int subjectPos = mSubjectSpinner.getSelectedItemPosition();
			// If the spinner position is -1 or past the array end, the subject stays empty instead
			// of causing an index exception.
			String subject = "";
			if(subjectPos >= 0 && subjectPos < mSubjectItems.length) {
				subject = mSubjectItems[subjectPos];
			}
			
			// Get address choice
			int adressPos = mAdressSpinner.getSelectedItemPosition();
			String adress = "";
			if(adressPos >= 0 && adressPos < mAdressItems.length) {
				adress = mAdressItems[adressPos];
			}
			
			// Assemble message
			StringBuffer message = new StringBuffer();
			// The body is laid out as "<address>: <forename> <surname>", a blank line, the
			// message, a blank line, then the feedback_origin string.
			message.append(adress).append(": ").append(mForenameEditText.getText())
			       .append(" ").append(mSurnameEditText.getText())
			       .append("\n\n");
			message.append(mMessageEditText.getText()).append("\n");
			message.append("\n");
			message.append(getResources().getString(R.string.feedback_origin));
			
			// Create send intent with data
			StringBuffer uriBuffer = new StringBuffer("mailto:");
			// URLEncoder encodes spaces as '+', which a mailto URI does not decode back to spaces,
			// so each '+' is swapped for %20. For example, "Bug report" becomes "Bug+report" and
			// then "Bug%20report". Literal plus signs in the input are already encoded as %2B, so
			// the swap leaves them intact. The recipient is appended unencoded, and with no stored
			// preference the URI starts "mailto:?subject=".
			uriBuffer.append(mailRcpt).append("?subject=")
					 .append(URLEncoder.encode(subject, "UTF-8").replaceAll("\\+", "%20"))
					 .append("&body=")
					 .append(URLEncoder.encode(message.toString(), "UTF-8")
							 						  .replaceAll("\\+", "%20"));
			
			Uri uri = Uri.parse(uriBuffer.toString());
			// ACTION_SENDTO with mailto data is offered to mail-handling apps; the chooser asks
			// the user to pick one even when a default is set.
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.setData(uri);
			
			// Let the user decide which mail client to use
			startActivity(Intent.createChooser(sendIntent,
					getResources().getText(R.string.feedback_send_button)));
		} catch (UnsupportedEncodingException e) {
			Log.wtf(FeedbackActivity.class.getCanonicalName(),
					"Feedback sending failed!", e);
		}

	}
	
}
