/*
 * Keeps one data privacy holder in memory and persists it in private shared preferences as a
 * Base64 string of a Java-serialized object. getInstance hands out a shared provider held only
 * through a weak reference, and constructing one loads any stored holder. parseAndReplace builds a
 * complete new holder from JSON before touching state, then swaps and saves it under the instance
 * lock, so a parse error leaves the previous holder in place. getDataPrivacy returns null until a
 * stored holder loads or a replace succeeds.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.DataPrivacy;
import de.quavitec.fmg.mucapp.model.DataPrivacyContent;
import de.quavitec.fmg.mucapp.model.DataPrivacyContentImpl;
import de.quavitec.fmg.mucapp.model.DataPrivacyImpl;
import de.quavitec.fmg.mucapp.model.InformationContentComplex;
import de.quavitec.fmg.mucapp.model.InformationContentComplexImpl;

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
 * Data privacy object provider/holder implementation.
 *
 */
public class DataPrivacyProviderImpl implements DataPrivacyProvider {
    /** Preferences datastore name */
    private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.dataPrivacyProvider";

    /** Preferences key */
    private static final String PREF_PRIVACY_KEY = "dataPrivacyHolder";

    /**
     * Held weakly, so the provider can be garbage collected once no caller keeps it; getInstance
     * then builds a fresh one, which reloads from preferences.
     */
    private static WeakReference<DataPrivacyProviderImpl> instance = null;

    /**
     * Always the application context, so the provider keeps no reference to the caller's own
     * context.
     */
    private Context mContext;
    private SharedPreferences mPref;
    /**
     * Stays null when nothing is stored, loading fails, or no replace has succeeded yet.
     */
    private DataPrivacyImpl mDataHolder = null;

    /**
     * Get the implementation instance. If the instance does not exist, it will be constructed.
     *
     * @param context the caller context
     *
     * @return the instance
     */
    public synchronized static DataPrivacyProviderImpl getInstance(final Context context) {
        if (DataPrivacyProviderImpl.instance == null) {
            DataPrivacyProviderImpl.instance = new WeakReference<DataPrivacyProviderImpl>(
                    new DataPrivacyProviderImpl(context));
        }
        // The referent may have been cleared since the reference was created, so a cleared one is
        // replaced by a new provider.
        DataPrivacyProviderImpl retVal = DataPrivacyProviderImpl.instance.get();
        if (retVal == null) {
            retVal = new DataPrivacyProviderImpl(context);
            DataPrivacyProviderImpl.instance = new WeakReference<DataPrivacyProviderImpl>(
                    retVal);
        }
        return retVal;
    }

    /**
     * Private constructor, called by {@link #getInstance(Context)} only.
     *
     * @param context the caller context
     */
    private DataPrivacyProviderImpl(final Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(DataPrivacyProviderImpl.PREF_DATASTORE_NAME,
                Context.MODE_PRIVATE);
        // Loading runs synchronously on the thread that first calls getInstance.
        loadHolder();
    }

    /**
     * Load the holder object from preferences. Must be called internal only.
     */
    private synchronized void loadHolder() {
        // A missing key yields null, which skips loading and leaves the holder null.
        final String holderString = mPref.getString(DataPrivacyProviderImpl.PREF_PRIVACY_KEY,
                null);
        if (holderString != null) {
            try {
                // NO_WRAP matches the flag saveHolder encodes with, so stored strings decode
                // without line breaks.
                final byte[] holderBytes = Base64.decode(holderString, Base64.NO_WRAP);
                final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                        holderBytes));
                final Object holder = ois.readObject();
                ois.close();
                // Accepts DataPrivacyImpl and any subclass; any other type is thrown and handled
                // by the catch below.
                if (DataPrivacyImpl.class.isAssignableFrom(holder.getClass())) {
                    mDataHolder = (DataPrivacyImpl) holder;
                } else {
                    throw new RuntimeException("Unexpected class type!");
                }
            } catch (Exception ex) {
                // Every failure here, whether bad Base64, a stream error or a wrong type, is only
                // logged, so the holder stays null.
                Log.e(DataPrivacyProviderImpl.class.getCanonicalName(),
                        "Exception during loading privacy data holder", ex);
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
        // With a null holder nothing is written and any previously stored value remains.
        if (mDataHolder != null) {
            // Serialize data holder object to a string
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(mDataHolder);
            oos.close();
            // Base64 turns the serialized bytes into text, since preferences store strings.
            final String serializedHolder = Base64.encodeToString(bos.toByteArray(),
                    Base64.NO_WRAP);
            // Save string to shared preferences
            editor.putString(DataPrivacyProviderImpl.PREF_PRIVACY_KEY, serializedHolder);
            // commit writes synchronously before saveHolder returns.
            editor.commit();
            Log.d(DataPrivacyProviderImpl.class.getCanonicalName(),
                    "Commit: Saved privacy data holder");
        }
    }

    @Override
    public synchronized DataPrivacy getDataPrivacy() {
        // Returns the held object itself, possibly null.
        return mDataHolder;
    }

    /**
     * Parse given JSONObject containing informations about the data privacy and replace the
     * current data.
     *
     * @param dataPrivacyObject the data privacy JSONObject
     *
     * @return true if new data were set, false on error
     */
    public boolean parseAndReplace(final JSONObject dataPrivacyObject) {
        boolean retVal;
        try {
            // Parse
            final JSONArray dataPrivacyArray = dataPrivacyObject.getJSONArray("datenschutz");
            final List<DataPrivacyContent> content = new ArrayList<DataPrivacyContent>();
            // Each element becomes one DataPrivacyContent; for example two elements with three
            // "inhalt" entries each give two contents holding three InformationContentComplex
            // objects apiece.
            for (int i = 0; i < dataPrivacyArray.length(); i++) {
                final JSONObject curItem = dataPrivacyArray.getJSONObject(i);
                // Basic attributes
                final String caption = curItem.getString("ueberschrift");
                final String teaser = curItem.getString("teaser");
                final JSONArray curContentArray = curItem.getJSONArray("inhalt");
                // Content
                final List<InformationContentComplex> contentList = new ArrayList<InformationContentComplex>();
                for (int ii = 0; ii < curContentArray.length(); ii++) {
                    final JSONObject curContentObject = curContentArray.getJSONObject(ii);
                    final String contentLabel = curContentObject.getString("label");
                    final String contentContent = curContentObject.getString("inhalt");
                    // List items
                    List<String> listItems = null;
                    // "aufzaehlung" is optional; when absent listItems stays null rather than an
                    // empty list, and that null reaches InformationContentComplexImpl.
                    if (curContentObject.has("aufzaehlung")) {
                        listItems = new ArrayList<String>();
                        final JSONArray listItemsArray = curContentObject
                                .getJSONArray("aufzaehlung");
                        for (int iii = 0; iii < listItemsArray.length(); iii++) {
                            final JSONObject curListItem = listItemsArray.getJSONObject(iii);
                            final String item = curListItem.getString("item");
                            listItems.add(item);
                        }
                    }
                    // Add new current content
                    final InformationContentComplexImpl contentComplex = new InformationContentComplexImpl(
                            contentLabel, contentContent, listItems);
                    contentList.add(contentComplex);
                }
                // Add new current data privacy content
                final DataPrivacyContentImpl curContent = new DataPrivacyContentImpl(caption,
                        teaser, contentList);
                content.add(curContent);
            }

            // Create new holder object and save it to preferences
            final DataPrivacyImpl newDataHolder = new DataPrivacyImpl(content);
            // Locks the same monitor as the synchronized methods, so getDataPrivacy never runs
            // between the swap and the save.
            synchronized (this) {
                mDataHolder = newDataHolder;
                // If saving throws, the new holder is already set in memory while the method still
                // returns false.
                saveHolder();
            }

            Log.i(DataPrivacyProviderImpl.class.getCanonicalName(),
                    "Data privacy data has been successfully replaced.");
            retVal = true;
        } catch (Throwable t) {
            Log.e(DataPrivacyProviderImpl.class.getCanonicalName(),
                    "Could not parse and save new data!", t);
            retVal = false;
        }
        return retVal;
    }
}
