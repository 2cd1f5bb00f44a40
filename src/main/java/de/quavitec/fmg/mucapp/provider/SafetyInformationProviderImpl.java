/*
 * Keeps safety information in memory as one SafetyInformationHolder and persists it in private
 * SharedPreferences as a Java-serialized, Base64 string under a single key. The holder is restored
 * when the instance is built and written back after each favourite change, reorder and successful
 * parseAndReplace. parseAndReplace turns the nested informationen/kategorien/inhalt JSON into
 * entries keyed by id and builds a new holder that keeps the previous MyMuc id list. Until a
 * holder is loaded or parsed, the queries return an empty list, null or false.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.InformationContentImpl;
import de.quavitec.fmg.mucapp.model.SafetyInformation;
import de.quavitec.fmg.mucapp.model.SafetyInformationHolder;
import de.quavitec.fmg.mucapp.model.SafetyInformationImpl;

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
import org.json.JSONException;
import org.json.JSONObject;

public class SafetyInformationProviderImpl implements SafetyInformationProvider {

	/**
	 * Held weakly like the rental car provider; getInstance rebuilds it, reloading the stored
	 * holder, after collection.
	 */
	private static WeakReference<SafetyInformationProviderImpl> instance = null;
	
	private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.safetyInformationProvider";
	private static final String PREF_PRIVACY_KEY = "safetyInformationHolder";
	
	private Context mContext;
	private SharedPreferences mPref;
	/**
	 * Null until a stored holder is read or a feed is parsed; every accessor checks for that.
	 */
	private SafetyInformationHolder mDataHolder = null;
	
	public synchronized static SafetyInformationProviderImpl getInstance(Context context) {
		SafetyInformationProviderImpl impl;
		if (instance == null) {
			instance = new WeakReference<SafetyInformationProviderImpl>(
					new SafetyInformationProviderImpl(context));
		}
		impl = instance.get();
		if (impl == null) {
			impl = new SafetyInformationProviderImpl(context);
			instance = new WeakReference<SafetyInformationProviderImpl>(impl);
		}
		return impl;
	}

	private SafetyInformationProviderImpl(Context context) {
		// Keeps the application context rather than the passed one, whose lifetime may be shorter.
		mContext = context.getApplicationContext();
		mPref = mContext.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
		loadHolder();
	}
	
	/**
	 * Reads the saved holder, if any. On a decode, deserialization or type failure the error is
	 * logged and mDataHolder keeps its current value.
	 */
	private synchronized void loadHolder() {
		String saved = mPref.getString(PREF_PRIVACY_KEY, null);
		if (saved != null) {
			try {
		        // decode with base64 
		        byte[] bytes = Base64.decode(saved, Base64.NO_WRAP);
		        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		        Object object = in.readObject();
		        in.close();
		        // Rejects a stored object of any other type rather than letting the cast below
		        // throw.
		        if (!SafetyInformationHolder.class.isAssignableFrom(object.getClass())) {
		        	throw new RuntimeException("Unexpected class type!");
		        }
		        mDataHolder = (SafetyInformationHolder) object;
		        
		    } catch (Exception e) {
		        Log.e(SafetyInformationProviderImpl.class.getCanonicalName(), 
		        		"Exception during loading safety information data holder", e);
		    }
		}
	}
	
	/**
	 * Writes nothing when there is no holder, which leaves any earlier saved value in place;
	 * commit writes synchronously.
	 */
	private synchronized void saveHolder() throws IOException {
		SharedPreferences.Editor edit = mPref.edit();
		if (mDataHolder != null) {
	        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	        ObjectOutputStream out = new ObjectOutputStream(byteOut);
	        out.writeObject(mDataHolder);
	        out.close();
	        String toSave = Base64.encodeToString(byteOut.toByteArray(), Base64.NO_WRAP);
			edit.putString(PREF_PRIVACY_KEY, toSave);
			edit.commit();
			Log.d(SafetyInformationProviderImpl.class.getCanonicalName(), 
	        		"Commit: Saved safety information data holder");
		}
	}

	@Override
	public synchronized List<SafetyInformation> getSafetyInformations() {
		if (mDataHolder != null) {
			return mDataHolder.getAll();
		} else {
			return Collections.emptyList();
		}
	}
	
	@Override
	public synchronized SafetyInformation getSafetyInformationById(String id) {
		if (mDataHolder != null) {
			return mDataHolder.getById(id);
		} else {
			return null;
		}
	}

	@Override
	public synchronized boolean isAddedToMyMuc(String id) {
		if (mDataHolder == null) {
			return false;
		}
		return mDataHolder.isAddedToMyMuc(id);
	}

	/**
	 * The change made in memory stays even when saving fails, in which case false is returned.
	 */
	@Override
	public synchronized boolean changeMyMuc(String id, boolean add) {
		if (mDataHolder == null) {
			return false;
		}
		boolean result = mDataHolder.changeAddedToMyMuc(id, add);
		try {
			saveHolder();
		} catch (Exception e) {
			Log.e(SafetyInformationProviderImpl.class.getCanonicalName(), 
					"Exception during saving safety information holder after mymuc state change!", e);
			result = false;
		}
		return result;
	}

	/**
	 * Ids in the MyMuc list with no current entry are dropped, so the result can be shorter than
	 * the list.
	 */
	@Override
	public List<SafetyInformation> getMyMucSafetyInformation() {
		List<SafetyInformation> result;
		if (mDataHolder == null) {
			result = Collections.emptyList();
		} else {
			List<String> ids = mDataHolder.getMyMucSet();
			result = new ArrayList<SafetyInformation>(ids.size());
			for (String id : ids) {
				SafetyInformation si = getSafetyInformationById(id);
				if (si != null) {
					result.add(si);
				}
			}
		}
		return result;
	}

	/**
	 * Returns false without a holder or when saving fails; in the second case the new order is
	 * already applied in memory.
	 */
	@Override
	public boolean reorderMyMuc(List<String> ids) {
		boolean result = false;
		if (mDataHolder != null) {
			mDataHolder.reorderMyMuc(ids);
			try {
				saveHolder();
				result = true;
			} catch (IOException e) {
				result = false;
				Log
				.e(
						SafetyInformationProviderImpl.class
								.getCanonicalName(),
						"Exception during saving coupon holder after mymuc reordering!",
						e);
			}
		}
		return result;
	}
	

	/**
	 * Parsing runs outside the lock, so readers keep seeing the old holder meanwhile, and only the
	 * swap and save are synchronized. A parse error, including a missing id, leaves the current
	 * holder unchanged.
	 */
	public boolean parseAndReplace(JSONObject json) {
		boolean result = false;
		try {
			JSONArray informationen = json
					.getJSONArray("informationen");
			Map<String, SafetyInformation> safetyInformation = new HashMap<String, SafetyInformation>();
			for (int i = 0; i < informationen.length(); i++) {
				JSONObject curItem = informationen.getJSONObject(i);
				String parentId = null;
				if (curItem.has("id")) {
					parentId = curItem.getString("id");
				}
				JSONArray kategorien = curItem
						.getJSONArray("kategorien");
				for (int ii = 0; ii < kategorien.length(); ii++) {
					JSONObject curSubItem = kategorien.getJSONObject(ii);
					String title = curSubItem.getString("title");
					// A category without its own id inherits its parent item's id, so two such
					// categories under one item share an id and the later one wins.
					String id = parentId;
					if (curSubItem.has("id")) {
						id = curSubItem.getString("id");
					}
					// With neither id present, the whole parse aborts and nothing is replaced.
					if (id == null) {
						throw new JSONException("No id found!");
					}
					
					JSONArray inhalt = curSubItem
							.getJSONArray("inhalt");
					List<InformationContent> contents = new ArrayList<InformationContent>(
							inhalt.length());
					for (int iii = 0; iii < inhalt.length(); iii++) {
						JSONObject curSubSubItem = inhalt.getJSONObject(iii);
						String header = curSubSubItem
								.getString("ueberschrift");
						String content = curSubSubItem
								.getString("textfeld");
						// Content comes from textfeld, else liste, else tabelle; in a table '#'
						// separates lines, so "a#b" becomes "a\nb".
						if (content.length() == 0) {
							// try again with different key
							content = curSubSubItem.getString("liste");
						}
						if (content.length() == 0) {
							// try again with different key
							content = curSubSubItem.getString("tabelle");
							content = content.replaceAll("#", "\n");
						}
						InformationContent curContents = new InformationContentImpl(
								header, content);
						contents.add(curContents);
					}
					SafetyInformation curSafetyInformation = new SafetyInformationImpl(
							title, id, contents);
					// put returns the previous entry, so a non-null result means a duplicate id;
					// the newer entry replaces the older one.
					if (safetyInformation.put(id, curSafetyInformation) != null) {
						Log.w(SafetyInformationProviderImpl.class
								.getCanonicalName(),
								"There are multiple safety information with same ID="
										+ id);
					}
				}
			}
			
			// set new data into holder
			synchronized (this) {
				List<String> oldMyMuc = null;
				if (mDataHolder != null) {
					oldMyMuc = mDataHolder.getMyMucSet();
				}
				// Passing the old MyMuc ids keeps favourites across updates; oldMyMuc is null when
				// there was no holder yet.
				SafetyInformationHolder newHolder = new SafetyInformationHolder(safetyInformation, oldMyMuc);
				mDataHolder = newHolder;
				// If saving throws, the new holder is already in memory, but the method returns
				// false.
				saveHolder();
			}
			Log.i(
							SafetyInformationProviderImpl.class
									.getCanonicalName(),
							"Safety information data has been successfully replaced.");
			result = true;

		} catch (Throwable t) {
			Log
					.e(
							SafetyInformationProviderImpl.class
									.getCanonicalName(),
							"Could not parse and save new data!", t);
			result = false;
		}
		return result;
	}
	
}
