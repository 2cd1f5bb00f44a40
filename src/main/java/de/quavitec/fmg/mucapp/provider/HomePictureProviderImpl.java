package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.HomeImageItem;
import de.quavitec.fmg.mucapp.model.HomeImageItemImpl;
import de.quavitec.fmg.mucapp.model.HomePictureHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home picture items provider/holder implementation.
 *
 */
public class HomePictureProviderImpl extends Observable implements HomePictureProvider {
    /** Preferences datastore name */
    private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.homePictureProvider";

    /** Preferences key */
    private static final String PREF_PRIVACY_KEY = "picutreHolder";

    private static WeakReference<HomePictureProviderImpl> instance = null;

    private Context mContext;
    private SharedPreferences mPref;
    private HomePictureHolder mDataHolder;

    /**
     * Get the implementation instance. If the instance does not exist, it will be constructed.
     *
     * @param context the caller context
     *
     * @return the instance
     */
    public synchronized static HomePictureProviderImpl getInstance(final Context context) {
        if (HomePictureProviderImpl.instance == null) {
            HomePictureProviderImpl.instance = new WeakReference<HomePictureProviderImpl>(
                    new HomePictureProviderImpl(context));
        }
        HomePictureProviderImpl retVal = HomePictureProviderImpl.instance.get();
        if (retVal == null) {
            retVal = new HomePictureProviderImpl(context);
            HomePictureProviderImpl.instance = new WeakReference<HomePictureProviderImpl>(
                    retVal);
        }
        return retVal;
    }

    /**
     * Private constructor, called by {@link #getInstance(Context)} only.
     *
     * @param context the caller context
     */
    private HomePictureProviderImpl(final Context context) {
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(HomePictureProviderImpl.PREF_DATASTORE_NAME,
                Context.MODE_PRIVATE);
        loadHolder();
    }

    /**
     * Load the holder object from preferences. Must be called internal only.
     */
    private synchronized void loadHolder() {
        final String holderString = mPref.getString(HomePictureProviderImpl.PREF_PRIVACY_KEY, null);
        if (holderString != null) {
            try {
                final byte[] holderBytes = Base64.decode(holderString, Base64.NO_WRAP);
                final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                        holderBytes));
                final Object holder = ois.readObject();
                ois.close();
                if (HomePictureHolder.class.isAssignableFrom(holder.getClass())) {
                    mDataHolder = (HomePictureHolder) holder;
                } else {
                    throw new RuntimeException("Unexpected class type!");
                }
            } catch (Exception ex) {
                Log.e(HomePictureProviderImpl.class.getCanonicalName(),
                        "Exception during loading home picture items holder", ex);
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
            editor.putString(HomePictureProviderImpl.PREF_PRIVACY_KEY, serializedHolder);
            editor.commit();
            Log.d(HomePictureProviderImpl.class.getCanonicalName(),
                    "Commit: Saved home picture items holder");
        }
    }

    @Override
    public synchronized List<HomeImageItem> getHomeImageItems(final Context context) {
        return mDataHolder != null ? mDataHolder.getAll() : Collections.<HomeImageItem> emptyList();
    }

    /**
     * Parse given JSONObject containing informations about the home picture items and replace the
     * current data.
     *
     * @param homePictureObject the home picture items JSONObject
     *
     * @return true if new data were set, false on error
     */
    public boolean parseAndReplace(final JSONObject homePictureObject) {
        boolean retVal;
        try {
            // Parse
            final JSONArray homePictureArray = homePictureObject
                    .getJSONArray("aktionen_startseite");
            final List<HomeImageItem> homeItems = new ArrayList<HomeImageItem>(
                    homePictureArray.length());
            for (int i = 0; i < homePictureArray.length(); i++) {
                // Basic attributes
                final JSONObject curItem = homePictureArray.getJSONObject(i);
                final String id = curItem.getString("id");
                final String category = curItem.getString("kategorie");
                // Category: 0 = default, 1 = news, 2 = coupon
                int categoryConstant = 0;
                if (category.equalsIgnoreCase("news")) {
                    categoryConstant = 1;
                } else if (category.contains("coupon") || category.contains("Coupon")) {
                    categoryConstant = 2;
                }
                final String pictureUrl = curItem.getString("bild");
                // Picture URL
                URL url = null;
                if (!TextUtils.isEmpty(pictureUrl)) {
                    try {
                        url = new URL(pictureUrl);
                    } catch (MalformedURLException e) {
                        Log.w(HomePictureProviderImpl.class.getCanonicalName(),
                                "Invalid picture URL for id=" + id, e);
                    }
                }
                if (url == null) {
                    // Picture url is not optional, skip this item
                    Log.e(HomePictureProviderImpl.class.getCanonicalName(),
                            "Picture URL must be a valid URL!");
                } else {
                    final HomeImageItem cur = new HomeImageItemImpl(url, "", categoryConstant, id);
                    homeItems.add(cur);
                }
            }

            // Create new holder object and save it to preferences
            synchronized (this) {
                // Keep former URLs in mind
                final Set<URL> deleteFromCache = new HashSet<URL>();
                if (mDataHolder != null) {
                    for (final HomeImageItem curItem : mDataHolder.getAll()) {
                        if (curItem.getURL() != null) {
                            deleteFromCache.add(curItem.getURL());
                        }
                    }
                }
                // Finally create new holder instance and save it
                final HomePictureHolder newDataHolder = new HomePictureHolder(homeItems);
                // Purge all old picture URLs in bitmap cache
                BitmapPictureProviderImpl.getInstance(mContext).removeFromCache(deleteFromCache);
                // Make this new holder available
                mDataHolder = newDataHolder;
                saveHolder();
                // Notify listeners
                setChanged();
                notifyObservers();
            }
            Log.i(HomePictureProviderImpl.class.getCanonicalName(),
                    "Home picture data has been successfully replaced.");
            retVal = true;
        } catch (Throwable t) {
            Log.e(HomePictureProviderImpl.class.getCanonicalName(),
                    "Could not parse and save new data!", t);
            retVal = false;
        }
        return retVal;
    }
}
