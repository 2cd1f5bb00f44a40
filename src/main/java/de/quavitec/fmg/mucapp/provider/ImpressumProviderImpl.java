package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.Impressum;
import de.quavitec.fmg.mucapp.model.ImpressumContent;
import de.quavitec.fmg.mucapp.model.ImpressumContentImpl;
import de.quavitec.fmg.mucapp.model.ImpressumImpl;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.InformationContentImpl;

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
 * Impressum object provider/holder implementation.
 *
 */
public class ImpressumProviderImpl implements ImpressumProvider {
    /** Preferences datastore name */
    private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.impressumProvider";

    /** Preferences key */
    private static final String PREF_PRIVACY_KEY = "impressumHolder";

    private static WeakReference<ImpressumProviderImpl> instance = null;

    private Context mContext;
    private SharedPreferences mPref;
    private ImpressumImpl mDataHolder = null;

    /**
     * Get the implementation instance. If the instance does not exist, it will be constructed.
     *
     * @param context the caller context
     *
     * @return the instance
     */
    public synchronized static ImpressumProviderImpl getInstance(final Context context) {
        if (ImpressumProviderImpl.instance == null) {
            ImpressumProviderImpl.instance = new WeakReference<ImpressumProviderImpl>(
                    new ImpressumProviderImpl(context));
        }
        ImpressumProviderImpl retVal = ImpressumProviderImpl.instance.get();
        if (retVal == null) {
            retVal = new ImpressumProviderImpl(context);
            ImpressumProviderImpl.instance = new WeakReference<ImpressumProviderImpl>(
                    retVal);
        }
        return retVal;
    }

    /**
     * Private constructor, called by {@link #getInstance(Context)} only.
     *
     * @param context the caller context
     */
    private ImpressumProviderImpl(final Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(ImpressumProviderImpl.PREF_DATASTORE_NAME,
                Context.MODE_PRIVATE);
        loadHolder();
    }

    /**
     * Load the holder object from preferences. Must be called internal only.
     */
    private synchronized void loadHolder() {
        final String holderString = mPref.getString(ImpressumProviderImpl.PREF_PRIVACY_KEY, null);
        if (holderString != null) {
            try {
                final byte[] holderBytes = Base64.decode(holderString, Base64.NO_WRAP);
                final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                        holderBytes));
                final Object holder = ois.readObject();
                ois.close();
                if (ImpressumImpl.class.isAssignableFrom(holder.getClass())) {
                    mDataHolder = (ImpressumImpl) holder;
                } else {
                    throw new RuntimeException("Unexpected class type!");
                }
            } catch (Exception ex) {
                Log.e(ImpressumProviderImpl.class.getCanonicalName(),
                        "Exception during loading impressum data holder", ex);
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
            editor.putString(ImpressumProviderImpl.PREF_PRIVACY_KEY, serializedHolder);
            editor.commit();
            Log.d(ImpressumProviderImpl.class.getCanonicalName(),
                    "Commit: Saved impressum data holder");
        }
    }

    @Override
    public synchronized Impressum getImpressum() {
        return mDataHolder;
    }

    /**
     * Parse given JSONObject containing informations about the impressum and replace the
     * current data.
     *
     * @param impressumObject the impressum JSONObject
     *
     * @return true if new data were set, false on error
     */
    public boolean parseAndReplace(final JSONObject impressumObject) {
        boolean retVal;
        try {
            // Parse
            final JSONArray impressumArray = impressumObject.getJSONArray("impressum");
            final List<ImpressumContent> content = new ArrayList<ImpressumContent>(
                    impressumArray.length());
            for (int i = 0; i < impressumArray.length(); i++) {
                final JSONObject curItem = impressumArray.getJSONObject(i);
                // Basic attributes
                final String contentTitle = curItem.getString("ueberschrift");
                final JSONArray curContentArray = curItem.getJSONArray("tabelle");
                // Content
                final List<InformationContent> contents = new ArrayList<InformationContent>(
                        curContentArray.length());
                for (int ii = 0; ii < curContentArray.length(); ii++) {
                    final JSONObject curContentObject = curContentArray.getJSONObject(ii);
                    final String header = curContentObject.getString("label");
                    final String text = curContentObject.getString("inhalt");
                    // Add new current content
                    final InformationContent curContents = new InformationContentImpl(header,
                            text);
                    contents.add(curContents);
                }
                // Add new current impressum content
                final ImpressumContent curContent = new ImpressumContentImpl(contentTitle,
                        contents);
                content.add(curContent);
            }

            // Create new holder object and save it to preferences
            final ImpressumImpl newDataHolder = new ImpressumImpl(content);
            synchronized (this) {
                mDataHolder = newDataHolder;
                saveHolder();
            }

            Log.i(ImpressumProviderImpl.class.getCanonicalName(),
                    "Impressum data has been successfully replaced.");
            retVal = true;
        } catch (Throwable t) {
            Log.e(ImpressumProviderImpl.class.getCanonicalName(),
                    "Could not parse and save new data!", t);
            retVal = false;
        }
        return retVal;
    }
}
