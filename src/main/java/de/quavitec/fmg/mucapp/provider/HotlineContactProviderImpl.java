package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.HotlineContact;
import de.quavitec.fmg.mucapp.model.HotlineContactHolder;
import de.quavitec.fmg.mucapp.model.HotlineContactImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hotline contact object provider/holder implementation.
 *
 */
public class HotlineContactProviderImpl implements HotlineContactProvider {
    /** Preferences datastore name */
    private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.hotlineProvider";

    /** Preferences key */
    private static final String PREF_PRIVACY_KEY = "hotlineHolder";

    private static WeakReference<HotlineContactProviderImpl> instance = null;

    private Context mContext;
    private SharedPreferences mPref;
    private HotlineContactHolder mDataHolder = null;

    /**
     * Get the implementation instance. If the instance does not exist, it will be constructed.
     *
     * @param context the caller context
     *
     * @return the instance
     */
    public synchronized static HotlineContactProviderImpl getInstance(final Context context) {
        if (HotlineContactProviderImpl.instance == null) {
            HotlineContactProviderImpl.instance = new WeakReference<HotlineContactProviderImpl>(
                    new HotlineContactProviderImpl(context));
        }
        HotlineContactProviderImpl retVal = HotlineContactProviderImpl.instance.get();
        if (retVal == null) {
            retVal = new HotlineContactProviderImpl(context);
            HotlineContactProviderImpl.instance = new WeakReference<HotlineContactProviderImpl>(
                    retVal);
        }
        return retVal;
    }

    /**
     * Private constructor, called by {@link #getInstance(Context)} only.
     *
     * @param context the caller context
     */
    private HotlineContactProviderImpl(final Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(HotlineContactProviderImpl.PREF_DATASTORE_NAME,
                Context.MODE_PRIVATE);
        loadHolder();
    }

    /**
     * Load the holder object from preferences. Must be called internal only.
     */
    private synchronized void loadHolder() {
        final String holderString = mPref.getString(HotlineContactProviderImpl.PREF_PRIVACY_KEY,
                null);
        if (holderString != null) {
            try {
                final byte[] holderBytes = Base64.decode(holderString, Base64.NO_WRAP);
                final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                        holderBytes));
                final Object holder = ois.readObject();
                ois.close();
                if (HotlineContactHolder.class.isAssignableFrom(holder.getClass())) {
                    mDataHolder = (HotlineContactHolder) holder;
                } else {
                    throw new RuntimeException("Unexpected class type!");
                }
            } catch (Exception ex) {
                Log.e(HotlineContactProviderImpl.class.getCanonicalName(),
                        "Exception during loading hotline contact data holder", ex);
            }
        }
    }

    /**
     * Save the holder object to preferences. Must be called internal only.
     *
     * @throws IOException if data could not be saved
     */
    private synchronized void saveHolder() throws IOException {
        final SharedPreferences.Editor editor = mPref.edit();
        if (mDataHolder != null) {
            // Serialize data holder object to a string
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(mDataHolder);
            oos.close();
            final String serializedHolder = Base64.encodeToString(bos.toByteArray(),
                    Base64.NO_WRAP);
            // Save string to shared preferences
            editor.putString(HotlineContactProviderImpl.PREF_PRIVACY_KEY, serializedHolder);
            editor.commit();
            Log.d(HotlineContactProviderImpl.class.getCanonicalName(),
                    "Commit: Saved hotline contact data holder");
        }
    }

    @Override
    public synchronized List<HotlineContact> getHotlineContacts() {
        List<HotlineContact> retVal = null;
        if (mDataHolder != null) {
            retVal = mDataHolder.getData();
        }
        return retVal;
    }

    /**
     * Parse given JSONObject containing informations about available hotline contacts and replace
     * the current data.
     *
     * @param hotlineContactsObject the hotline contacts JSONObject
     *
     * @return true if new data were set, false on error
     */
    public boolean parseAndReplace(final JSONObject hotlineContactsObject) {
        boolean retVal;
        try {
            final JSONArray contactsArray = hotlineContactsObject.getJSONArray("contacts");
            final List<HotlineContact> hotlineContacts = new ArrayList<HotlineContact>(
                    contactsArray.length());
            for (int i = 0; i < contactsArray.length(); i++) {
                final JSONObject curItem = contactsArray.getJSONObject(i);
                final String title = curItem.getString("name");
                final String description = curItem.getString("description");
                final String number = curItem.getString("number");
                final HotlineContactImpl curHotlineContact = new HotlineContactImpl(title, description,
                        number);
                hotlineContacts.add(curHotlineContact);
            }

            // Create new holder object and save it to preferences
            final HotlineContactHolder newDataHolder = new HotlineContactHolder(hotlineContacts);
            synchronized (this) {
                mDataHolder = newDataHolder;
                saveHolder();
            }

            Log.i(HotlineContactProviderImpl.class.getCanonicalName(),
                    "Hotline data has been successfully replaced.");
            retVal = true;
        } catch (Throwable t) {
            Log.e(HotlineContactProviderImpl.class.getCanonicalName(),
                    "Could not parse and save new data!", t);
            retVal = false;
        }
        return retVal;
    }
}
