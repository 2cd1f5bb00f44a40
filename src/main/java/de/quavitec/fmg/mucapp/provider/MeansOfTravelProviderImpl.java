/*
 * Keeps means-of-travel data in memory and persists it in SharedPreferences as a Base64 string of
 * the Java-serialized holder. getInstance hands out one provider at a time through a weak
 * reference, and building a provider reloads the stored holder. parseAndReplace builds a new
 * holder from JSON outside the lock, then swaps it in and saves it under the instance lock. The
 * getters read the current holder under that same lock and return an empty list or null while none
 * is loaded.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.InformationContentImpl;
import de.quavitec.fmg.mucapp.model.MeansOfTravel;
import de.quavitec.fmg.mucapp.model.MeansOfTravelHolder;
import de.quavitec.fmg.mucapp.model.MeansOfTravelImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of MeansOfTravelProvider.
 *
 */
public class MeansOfTravelProviderImpl implements MeansOfTravelProvider {

    /** Name of data store. */
    private static final String PREF_DATASTORE_NAME =
            "de.quavitec.fmg.mucapp.preferences.meansOfTravelProvider";
    /** Key for object in data store. */
    private static final String PREF_PRIVACY_KEY = "meansOfTravelHolder";

    /** To store weak self reference. */
    private static WeakReference<MeansOfTravelProviderImpl> instance = null;

    /** The data holder. */
    private MeansOfTravelHolder mDataHolder = null;
    /** To store and retrieve preferences. */
    private SharedPreferences mPref;
    /** To store application context. */
    private Context mContext;

    /**
     * Get instance of content provider.
     *
     * @param context Any context of this application.
     * @return Content provider.
     */
    public synchronized static MeansOfTravelProviderImpl getInstance(Context context) {
        // The first call wraps a new provider in a weak reference, so the provider can be
        // garbage-collected once no caller holds it.
        if (instance == null) {
            instance = new WeakReference<MeansOfTravelProviderImpl>(
                    new MeansOfTravelProviderImpl(context));
        }
        MeansOfTravelProviderImpl providerInstance = instance.get();
        // The referent was collected, so a fresh provider is built and reloads its data from
        // preferences.
        if (providerInstance == null) {
            providerInstance = new MeansOfTravelProviderImpl(context);
            instance = new WeakReference<MeansOfTravelProviderImpl>(providerInstance);
        }
        return providerInstance;
    }

    /**
     * Constructor.
     *
     * @param context Any context of this application.
     */
    private MeansOfTravelProviderImpl(Context context) {
        // The provider keeps the application context rather than the caller's context, because it
        // can outlive any one screen.
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
        // Loading here means the getters see previously saved data before any parseAndReplace
        // call.
        loadHolder();
    }

    /**
     * Load the holder object from shared preferences.
     */
    private synchronized void loadHolder() {
        // The value is null until a holder has been saved. In that case mDataHolder stays null.
        String base64MeansOfTravelHolder = mPref.getString(PREF_PRIVACY_KEY, null);
        if (base64MeansOfTravelHolder != null) {
            try {
                // Deserialize object
                byte[] serializedHolder = Base64.decode(base64MeansOfTravelHolder, Base64.NO_WRAP);
                ObjectInputStream objectInputStream =
                        new ObjectInputStream(new ByteArrayInputStream(serializedHolder));
                Object obj = objectInputStream.readObject();
                objectInputStream.close();
                // Any other deserialized type throws, and the catch below turns that into a logged
                // error.
                if (MeansOfTravelHolder.class.isAssignableFrom(obj.getClass())) {
                    mDataHolder = (MeansOfTravelHolder)obj;
                } else {
                    throw new RuntimeException("Unexpected class type!");
                }
            } catch (Exception e) {
                // Failures are only logged. mDataHolder keeps its prior value, which is null when
                // this runs from the constructor.
                Log.e(MeansOfTravelProviderImpl.class.getCanonicalName(),
                        "Exception during loading means of travel data holder", e);
            }
        }
    }

    /**
     * Save holder object to shared preferences.
     *
     * @throws IOException
     */
    private synchronized void saveHolder() throws IOException {
        SharedPreferences.Editor edit = mPref.edit();
        // With a null holder nothing is written, so any previously stored string is left in place.
        if (mDataHolder != null) {
            // Serialize object
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(mDataHolder);
            objectOutputStream.close();
            String base64MeansOfTravelHolder =
                    Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
            // Save it
            edit.putString(PREF_PRIVACY_KEY, base64MeansOfTravelHolder);
            // commit writes synchronously, so the data is stored before the lock taken by the
            // caller is released.
            edit.commit();
            Log.d(MeansOfTravelProviderImpl.class.getCanonicalName(), 
                    "Commit: Saved means of travel data holder");
        }
    }

    /* (non-Javadoc)
     * @see de.quavitec.fmg.mucapp.provider.MeansOfTravelProvider#getMeansOfTravel()
     */
    @Override
    public synchronized List<MeansOfTravel> getMeansOfTravel() {
        // Returns an empty list while no holder is loaded, otherwise the holder's list.
        return (mDataHolder == null) ? Collections.<MeansOfTravel>emptyList() : mDataHolder.getAll();
    }

    /* (non-Javadoc)
     * @see de.quavitec.fmg.mucapp.provider.MeansOfTravelProvider#getMeanOfTravelById(java.lang.String)
     */
    @Override
    public synchronized MeansOfTravel getMeanOfTravelById(String id) {
        // Returns null while no holder is loaded, otherwise the result of the holder's lookup.
        return (mDataHolder == null) ? null : mDataHolder.getById(id);
    }

    /**
     * Parse the given JSON and replace the stored means of travel data.
     *
     * @param meansOfTravelJson The JSON object to parse.
     * @return True if successful, false otherwise.
     */
    public boolean parseAndReplace(JSONObject meansOfTravelJson) {
        try {
            // A missing key or a wrong type throws JSONException. The catch then returns false,
            // and the stored data is unchanged.
            JSONArray anfahrabfahrt = meansOfTravelJson.getJSONArray("anfahrtabfahrt");
            Map<String, MeansOfTravel> meansOfTravel = new HashMap<String, MeansOfTravel>();
            for (int i = 0; i < anfahrabfahrt.length(); i++) {
                JSONObject curItem = anfahrabfahrt.getJSONObject(i);
                String title = curItem.getString("name");
                String id    = curItem.getString("id");
                JSONArray informationen = curItem.getJSONArray("informationen");
                List<InformationContent> content = new ArrayList<InformationContent>(informationen.length());
                for (int ii = 0; ii < informationen.length(); ii++) {
                    JSONObject curSubItem = informationen.getJSONObject(ii);
                    String header = curSubItem.getString("ueberschrift");
                    String text = curSubItem.getString("liste");
                    // The text comes from "liste", else "textfeld", else "tabelle". For example,
                    // an empty liste, an empty textfeld and a tabelle of "a#b" give "a\nb".
                    if (text.length() == 0) {
                        text = curSubItem.getString("textfeld");
                    }
                    if (text.length() == 0) {
                        text = curSubItem.getString("tabelle");
                        text = text.replaceAll("#", "\n");
                    }
                    InformationContent curContent = new InformationContentImpl(header, text);
                    content.add(curContent);
                }
                MeansOfTravel curMeansOfTravel = new MeansOfTravelImpl(title, id, content);
                // For duplicate ids the later item replaces the earlier one in the map. For
                // example, two items with id "x" leave only the second, and a warning is logged.
                if (meansOfTravel.put(id, curMeansOfTravel) != null) {
                    Log.w(MeansOfTravelProviderImpl.class.getCanonicalName(),
                            "There are multiple means of travel with same ID=" + id);
                }
            }
            MeansOfTravelHolder newHolder = new MeansOfTravelHolder(meansOfTravel);
            // Readers lock on the same instance, so they see either the old holder or the new one,
            // never a partial state. If saveHolder throws, the new holder is already in memory but
            // the method returns false.
            synchronized (this) {
                mDataHolder = newHolder;
                saveHolder();
            }
            Log.i(MeansOfTravelProviderImpl.class.getCanonicalName(),
                    "Means of travel data has been successfully replaced.");
            return true;
        } catch (Throwable t) {
            Log.e(MeansOfTravelProviderImpl.class.getCanonicalName(),
                  "Could not parse and save new data!", t);
            return false;
        }
    }

}
