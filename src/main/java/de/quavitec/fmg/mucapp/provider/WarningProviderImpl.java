/*
 * Keeps the app's single current warning. It stores the warning in private SharedPreferences as a
 * Base64 string of a Java-serialized WarningHolder and restores it when a provider is built.
 * getInstance shares one provider through a weak reference, so once that provider is collected,
 * the next call builds a new one from the stored data. parseAndReplace turns a JSON payload into a
 * WarningImpl, swaps in a fresh holder, saves it and notifies Observable observers. getWarning and
 * displayAsFullScreen read that holder.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.Warning;
import de.quavitec.fmg.mucapp.model.WarningHolder;
import de.quavitec.fmg.mucapp.model.WarningImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the {@code WarningProvider} interface.
 */
public class WarningProviderImpl extends Observable implements WarningProvider {
	
	private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.warningProvider";
	private static final String PREF_PRIVACY_KEY = "warningHolder";
	
	/**
	 * Held weakly, so the provider can be garbage collected when no caller keeps it; a replacement
	 * starts with no registered observers.
	 */
	private static WeakReference<WarningProviderImpl> instance = null;
	
	private SharedPreferences mPref;
	private Context mContext;
	
	private WarningHolder mDataHolder;
	
	public static synchronized WarningProviderImpl getInstance(Context context) {
		// The new provider is only weakly held here, so if it is collected before the next line,
		// the null check below builds another one.
		if (instance == null) instance =  new WeakReference<WarningProviderImpl>(new WarningProviderImpl(context));
		WarningProviderImpl provider = instance.get();
		if (provider == null) {
			provider = new WarningProviderImpl(context);
			instance = new WeakReference<WarningProviderImpl>(provider);
		}
		return provider;
	}
	
	private WarningProviderImpl(Context context) {
		// The application context is kept rather than the caller's, since the provider can outlive
		// the caller.
		mContext = context.getApplicationContext();
		mPref = mContext.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
		
		loadHolder();
	}
	
	private synchronized void loadHolder() {
		// With nothing saved, or with any decode, deserialization or type failure below,
		// mDataHolder stays null and getWarning returns null.
		String saved = mPref.getString(PREF_PRIVACY_KEY, null);
		if (saved != null) {
			try {
				byte[] bytes = Base64.decode(saved, Base64.NO_WRAP);
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
				Object object = in.readObject();
				in.close();
				
				// Rejects any other deserialized type by throwing into the catch, which logs it
				// and leaves the holder unset.
				if (!WarningHolder.class.isAssignableFrom(object.getClass())) {
					throw new RuntimeException("Unexpected class type!");
				}
				
				mDataHolder = (WarningHolder) object;

			} catch (Exception e) {
				Log.e(WarningProviderImpl.class.getCanonicalName(), "Exception during loading warning data holder", e);
			}
		}
	}
	
	private synchronized void saveHolder() throws IOException {
		//save data
		SharedPreferences.Editor edit = mPref.edit();
		// A null holder writes nothing, so any earlier stored value stays in preferences;
		// serialization errors propagate to the caller.
		if (mDataHolder != null) {

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(byteOut);
			out.writeObject(mDataHolder);
			out.close();
			
			String toSave = Base64.encodeToString(byteOut.toByteArray(), Base64.NO_WRAP);
			edit.putString(PREF_PRIVACY_KEY, toSave);
			edit.commit();
			Log.d(WarningProviderImpl.class.getCanonicalName(), "Commit: Saved warning data holder");
		}

	}

	@Override
	public synchronized Warning getWarning() {
		if (mDataHolder != null)  return mDataHolder.getWarning();
		return null;
	}

	@Override
	public synchronized boolean displayAsFullScreen(Warning warning) {
		boolean displayed = false;
		// Returns true only for a FULLSCREEN warning whose holder is not yet marked, so each
		// holder yields true at most once.
		if (mDataHolder != null && warning != null && Warning.WarningType.FULLSCREEN.equals(warning.getType()) && !mDataHolder.isDisplayedFull()) {
			mDataHolder.setDisplayedFull();
			displayed = true;
			
			try {
				// If saving fails, the flag is set only in memory and is lost on the next reload.
				saveHolder();
			} catch (Exception e) {
				Log.e(WarningProviderImpl.class.getCanonicalName(), "Could not save warning data holder after displayed full state change", e);
			}
		}
		return displayed;
	}

	public boolean parseAndReplace(JSONObject json) {
		boolean result = false;
		try {
		    JSONObject workOn = null;
			// opt gives null for a missing key; the getClass call then throws, the catch returns
			// false, and the stored holder is unchanged.
			Object aktuellemeldung = json.opt("aktuellemeldung");

            if ( JSONObject.class.isAssignableFrom(aktuellemeldung.getClass())){ // JSONObject: use it directly
                workOn = (JSONObject) aktuellemeldung;

            } else if( JSONArray.class.isAssignableFrom(aktuellemeldung.getClass())) { // JSONArray: use the first entry
                JSONArray array = (JSONArray) aktuellemeldung;

                // An empty array, like an empty object, leaves warning null, so a holder with no
                // warning replaces the current one.
                if (array.length() > 0 ) {
                    workOn = array.getJSONObject(0);
                }


            } else { // Unknown type
                throw new JSONException("Unexpected type for \"aktuellemeldung\"!");
            }
			
			Warning warning = null;
			if (workOn != null && workOn.length() != 0) {
				JSONObject curItem = workOn;
                String auswirkungsgrad = curItem.getString("auswirkungsgrad");

                Warning.WarningType type = Warning.WarningType.RUNNINGTEXT;
                // Only the exact value "Global/Darksite" gives FULLSCREEN; any other value gives
                // RUNNINGTEXT.
                if (auswirkungsgrad.equals("Global/Darksite")){
                    type = Warning.WarningType.FULLSCREEN;
                }

                String header = curItem.getString("ueberschrift");
                String title = curItem.getString("title");
                String text = curItem.getString("textfeld");
	
				//links
				JSONArray links = curItem.getJSONArray("links");
				// A missing links array or link url throws and aborts the whole replacement.
				List<String []> linksParsed = new ArrayList<String[]>(links.length());
				for (int i = 0; i < links.length(); i++) {
					JSONObject curSubItem = links.getJSONObject(i);
					String link = curSubItem.getString("url");
					// Each pair is {title, url}; for example {"url":"u"} becomes {"u","u"} because
					// the title falls back to the URL.
					String linkTitle = link;
					if (curSubItem.has("link_title")) {
						String linkTitleTemp = curSubItem.getString("link_title");
						if (!TextUtils.isEmpty(linkTitleTemp)) linkTitle = linkTitleTemp;
					}
					
					String [] cur = new String[] {linkTitle, link};
					linksParsed.add(cur);
				}
				
				
				warning = new WarningImpl(title, header, text, type, linksParsed);
			}

			// Parsing runs unlocked; only the swap, save and notify share the lock with the other
			// methods. If saving throws, the new holder is already in memory, but observers are
			// not notified and false is returned.
			synchronized (this) {
                // Replace the stored WarningHolder with a new one
				WarningHolder newHolder = new WarningHolder(warning);
				mDataHolder = newHolder;
				saveHolder();

                // Notify observers that a new WarningHolder was pushed
				setChanged();
				// No argument is passed, so observers must call getWarning to read the new
				// warning.
				notifyObservers();
			}
			
			Log.i(WarningProviderImpl.class.getCanonicalName(), "Warning data has been successfully replaced.");
			result = true;
		} catch (Throwable t) {
			Log.e(WarningProviderImpl.class.getCanonicalName(), "Could not parse and save new data!", t);
		}
		
		return result;
	}

}
