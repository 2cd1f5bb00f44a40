package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.News;
import de.quavitec.fmg.mucapp.model.NewsHolder;
import de.quavitec.fmg.mucapp.model.NewsImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsProviderImpl implements NewsProvider {

	private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.newsProvider";
	private static final String PREF_PRIVACY_KEY = "newsHolder";

	private static WeakReference<NewsProviderImpl> instance = null;

	private Context mContext;
	private SharedPreferences mPref;
	private NewsHolder mDataHolder;

	public static synchronized NewsProviderImpl getInstance(Context context) {
		if (instance == null) {
			instance = new WeakReference<NewsProviderImpl>(new NewsProviderImpl(context) );
		}
		NewsProviderImpl provider = instance.get();
		if (provider == null) {
			provider = new NewsProviderImpl(context);
			instance = new WeakReference<NewsProviderImpl>(provider);
		}
		return provider;
	}

	private NewsProviderImpl(Context context) {
		mContext = context.getApplicationContext();
		mPref = mContext.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
		// Previously saved holder data is loaded as first step
		loadHolder();
	}

	@Override
	public synchronized List<News> getNews() {
		List<News> news;
		// If data was loaded...
		if (mDataHolder != null) {
			// Create a copy
			news = new ArrayList<News>(mDataHolder.getAll());
		    Iterator<News> iterator = news.iterator();
			// Current date, used for valid state check
			Date now = new Date();
			News cur;
			// Now iterate over all news
			while(iterator.hasNext()) {
				cur = iterator.next();
				// Check if this news item is already valid or is expired
				if (cur.getValidSince() != null && now.before(cur.getValidSince()) ) {
					// Valid since is set and not reached yet
					iterator.remove();
				} else if (cur.getValidUntil() != null && now.after(cur.getValidUntil()) ) {
					// Valid until is set and already expired
					iterator.remove();
				}
			}
		} else {
			// No data was loaded, nothing to return
			news = Collections.emptyList();
		}
		return news;
	}

	@Override
	public synchronized News getNewsById(String id) {
		// If data was loaded...
		if (mDataHolder != null) {
			// Return asked news object or null
			return mDataHolder.getById(id);
		}
		return null;
	}

	@Override
	public synchronized boolean isAddedToMyMuc(String newsId) {
		// If data was loaded...
		if (mDataHolder != null) {
			// Check if asked news id belongs to my muc set or not
			return mDataHolder.isAddedToMyMuc(newsId);
		}
		return false;
	}

	@Override
	public synchronized boolean changeMyMuc(String newsId, boolean newState) {
		boolean result = false;
		// If data was loaded...
		if (mDataHolder != null) {
			// Change appropriate news id to new state
			result = mDataHolder.changeAddedToMyMuc(newsId, newState);
			try {
				// Now try to save holder in persistent data storage
				saveHolder();
			} catch (Exception e) {
				Log.e(NewsProviderImpl.class.getCanonicalName(), "Exception during saving news holder after mymuc state change!", e);
				result = false;
			}
		}
		return result;
	}

	@Override
	public List<News> getMyMucNews() {
		List<News> result;
		// If data was loaded...
		if (mDataHolder != null) {
			// Create a list of all news, which are marked as "MyMuc"
			List<String> myMucSet = mDataHolder.getMyMucSet();
			result = new ArrayList<News>(myMucSet.size());
			// Iterate over all news ids
			for (String curId : myMucSet) {
				// Lookup (valid and expired) news
				News curNews = getNewsById(curId);
				if (curNews != null) {
					// Found!? Add to result list
					result.add(curNews);
				}
			}
		} else {
			// No data loaded, nothing to return
			result = Collections.emptyList();
		}
		return result;
	}

	@Override
	public boolean reorderMyMuc(List<String> orderedIds) {
		boolean result = false;
		// If data was loaded...
		if (mDataHolder != null) {
			// Send new id order to holder object
			mDataHolder.reorderMyMuc(orderedIds);
			// And try to save holder object in persistent data storage
			try {
				saveHolder();
				// No exception catched, everything is all right
				result = true;
			} catch (IOException e) {
				Log.e(NewsProviderImpl.class.getCanonicalName(), "Exception during saving coupon holder after mymuc reordering!", e);
			}
		}
		return result;
	}

	/**
	 * Loads news holder object from persistent data storage and
	 * restores the object. If impossible, no news will be restored.
	 */
	private synchronized void loadHolder() {
		// Try to load serialized base64 string, encoding news objects
		String encoded = mPref.getString(PREF_PRIVACY_KEY, null);
		if (encoded != null) {
			try {
				// So string was found
				byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
				// Now try to deserialize to news holder object
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
				Object o = ois.readObject();
				ois.close();
				Class<?> holderClass = o.getClass();
				if (NewsHolder.class.isAssignableFrom(holderClass)) {
					// Objects is from news holder class, looks good
					mDataHolder = (NewsHolder) o;
				} else {
					// Unexpected class type
					throw new RuntimeException("Unexpected class type!");
				}
			} catch (Exception e) {
				Log.e(NewsProviderImpl.class.getCanonicalName(), "Exception during loading news data holder", e);
			}
		}
	}

	/**
	 * Saves news holder object to persistent data storage. In case of
	 * an unset news holder nothing will happen.
	 * @throws IOException
	 */
	private synchronized void saveHolder() throws IOException {
		// Start update process of preferences
		SharedPreferences.Editor edit = mPref.edit();
		if (mDataHolder != null) {
			// Write serialized data as base64 string to persistent data storage
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baOut);
			oos.writeObject(mDataHolder);
			oos.close();
			String newValue = Base64.encodeToString(baOut.toByteArray(), Base64.NO_WRAP);
			edit.putString(PREF_PRIVACY_KEY, newValue);
			edit.commit();
			Log.d(NewsProviderImpl.class.getCanonicalName(), "Commit: Saved news data holder");
		}
	}


	/**
	 * Takes json object with news information and replaces current data with
	 * given ones.
	 * <p/>
	 * If any exception occurs during parsing, old live data isn't touched.
	 * @param jsonObject Json object with news information
	 * @return True, if data was parsed and saved, otherwise false
	 */
	public boolean parseAndReplace(JSONObject jsonObject) {
		boolean success = true;
		try {
			// Try to read json object with expected root tag
			JSONArray jsonNews = jsonObject.getJSONArray("aktionen");
			// Create a temporary map for holding all found news
			Map<String, News> dataMap = new HashMap<String, News>();
			// A valid since or valid until date is set in timezone berlin
			TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.GERMANY);
			sdf.setTimeZone(berlin);
			// Reading json object and creating news for every element
			for (int i=0; i<jsonNews.length(); i++) {
				// Reading current page item
				JSONObject newsJson = jsonNews.getJSONObject(i);
				// Create a new news instance from json information
				String id = newsJson.getString("id");
				String title = newsJson.getString("titel");
				String description = newsJson.getString("hauptinhalt");
				// Reading date information for valid since and until, in case of empty field use null
				Date validSince;
				String validSinceStr = newsJson.getString("gueltig_ab");
				if (!TextUtils.isEmpty(validSinceStr)) {
					validSince = sdf.parse(validSinceStr);
				} else {
					validSince = null;
				}
				Date validUntil;
				String validUntilStr = newsJson.getString("gueltig_bis");
				if (!TextUtils.isEmpty(validUntilStr)) {
					validUntil = sdf.parse(validUntilStr);
				} else {
					validUntil = null;
				}
				// Try to parse url for image
				String imageStr = newsJson.getString("bild");
				URL imageUrl = null;
				if (!TextUtils.isEmpty(imageStr)) {
					try {
						imageUrl = new URL(imageStr);
					} catch (MalformedURLException e) {
						Log.w(NewsProviderImpl.class.getCanonicalName(), "Invalid picture URL for id=" + id, e);
					}
				}
				String link = newsJson.getString("link");
				News news = new NewsImpl(id, title, description, validSince, validUntil, imageUrl, link);
				// Add to temporary map
				News oldMappedValue = dataMap.put(id, news);
				if (oldMappedValue != null) {
					Log.w(NewsProviderImpl.class.getCanonicalName(), "There are multiple news with same ID=" + id);
				}
			}
			// Retrieve current instance lock, remove old image caches
			// and save the new data
			synchronized (this) {
				Set<URL> oldPictures = new HashSet<URL>();
				// If we are going to replace data, clean up old picture cache
				if (mDataHolder != null) {
					for (News oldNews : mDataHolder.getAll()) {
						// Not all news have an image
						if (oldNews.getImageUrl() != null) {
							oldPictures.add(oldNews.getImageUrl());
						}
					}
				}
				// Retrieve existing set of favorite news
				List<String> oldMyMuc = null;
				if (mDataHolder != null) {
					oldMyMuc = mDataHolder.getMyMucSet();
				}
				NewsHolder holder = new NewsHolder(dataMap, oldMyMuc);
				// Clean old picture caches
				BitmapPictureProviderImpl.getInstance(mContext).removeFromCache(oldPictures);
				// Copy objects to live instance
				mDataHolder = holder;
				// Try to save data in persistent data storage
				saveHolder();
			}
			Log.i(NewsProviderImpl.class.getCanonicalName(), "News data has been successfully replaced.");
		} catch (Throwable t) {
			// Some exception occured
			Log.e(NewsProviderImpl.class.getCanonicalName(), "Could not parse and save new data!", t);
			success = false;
		}
		return success;
	}

}
