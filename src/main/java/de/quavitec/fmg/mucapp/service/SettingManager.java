/*
 * Stores server-supplied configuration in a private SharedPreferences file. parseAndReplace takes
 * a key/value map, checks each known key as a URL, int, long or plain string, and writes all
 * accepted values with one editor commit. getInstance keeps only a weak reference, so a new
 * manager over the same preferences file is built once the previous one has been
 * garbage-collected. getUsedLanguage reports the language code of the device configuration, with
 * "en" as fallback.
 */
package de.quavitec.fmg.mucapp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import de.quavitec.fmg.mucapp.provider.NewsProviderImpl;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Map;

public class SettingManager {
	/**
	 * Holds the application context, so the manager does not keep an Activity alive.
	 */
	private Context mContext;
	private SharedPreferences mPref;

	/**
	 * The reference is weak, so the singleton can be collected when no caller holds it. Its data
	 * lives in SharedPreferences rather than in the instance, so a replacement sees the same
	 * values.
	 */
	private static WeakReference<SettingManager> instance = null;
	/**
	 * Synchronized on the class, so two threads cannot both build an instance. The second check
	 * covers a reference that was set earlier but whose target has since been collected.
	 */
	public synchronized static SettingManager getInstance(Context context) {
		if(instance == null) {
			instance = new WeakReference<SettingManager>(new SettingManager(context));
		}
		SettingManager provider = instance.get();
		if(provider == null) {
			provider = new SettingManager(context);
			instance = new WeakReference<SettingManager>(provider);
		}
		return provider;
	}

	private SettingManager(Context context) {
		mContext = context.getApplicationContext();
		mPref = mContext.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * Synchronized on the instance, so concurrent calls on the same manager apply their edits one
	 * after another. Each parse helper catches its own errors, so a missing or malformed value
	 * skips only that key and keeps its stored value. For example, {"couponDelay":"abc"} logs an
	 * error, leaves couponDelay unchanged and still returns true. The commit result is not
	 * checked, so true only means no exception occurred.
	 */
	public synchronized boolean parseAndReplace(Map<String, Object> map) {
		boolean result = false;
		try {
			SharedPreferences.Editor edit = mPref.edit();
			parseURL(map, "weatherDestinationURL", edit);
			parseURL(map, "weatherIconURL", edit);
			parseURL(map, "weatherURL", edit);
			parseInt(map, "updateWeatherIntervall", edit);
			parseInt(map, "weatherTimestampIntervall", edit);
			parseURL(map, "checkTimeURL", edit);
			parseInt(map, "updateTimeIntervall", edit);
			parseString(map, "feedbackMail", edit);
			parseURL(map, "emergencyURL", edit);
			parseInt(map, "updateEmergencyIntervall", edit);
			parseURL(map, "hotlineURL", edit);
			parseString(map, "hotlineURL_ts", edit);
			parseURL(map, "couponAndroidURL", edit);
			parseString(map, "updateCategoriesURL_ts", edit);
			parseURL(map, "updateAirlinesURL",edit);
			parseString(map, "updateAirlinesURL_ts", edit);
			parseURL(map, "updateShoppingURL", edit);
			parseString(map, "updateShoppingURL_ts", edit);
			parseURL(map, "updateGastroURL", edit);
			parseString(map, "updateGastroURL_ts", edit);
			parseURL(map, "updateServiceURL", edit);
			parseString(map, "updateServiceURL_ts", edit);
			parseURL(map, "couponStartAndroidURL", edit);
			parseString(map, "couponStartAndroidURL_ts", edit);
			parseURL(map, "newsAndroidURL", edit);
			parseString(map, "newsAndroidURL_ts", edit);
			parseURL(map, "updateCategoriesURL", edit);
			parseString(map, "couponAndroidURL_ts", edit);
			parseURL(map, "updateParkzonesURL", edit);
			parseString(map, "updateParkzonesURL_ts", edit);
			parseURL(map, "updateInformationenURL", edit);
			parseString(map, "updateInformationenURL_ts", edit);
			parseURL(map, "updateAndroidImpressumURL", edit);
			parseString(map, "updateAndroidImpressumURL_ts", edit);
			parseURL(map, "updateDatenschutzURL", edit);
			parseString(map, "updateDatenschutzURL_ts", edit);
			parseURL(map, "sharingURL", edit);
			parseString(map, "sharingURL_ts", edit);
			parseURL(map, "updateAnAbfahrtURL", edit);
			parseString(map, "updateAnAbfahrtURL_ts", edit);
			parseURL(map, "updateCouponsHelpURL", edit);
			parseString(map, "updateCouponsHelpURL_ts", edit);
			parseURL(map, "updateZeitvertreibURL", edit);
			parseString(map, "updateZeitvertreibURL_ts", edit);
			parseURL(map, "updateMietwagenURL", edit);
			parseString(map, "updateMietwagenURL_ts", edit);
			
			// Keys are handled independently, so their order in this list has no effect; nothing
			// is written until the single commit below.
			parseURL(map, "flightsSearchURL", edit);
			parseInt(map, "updateFlightsIntervall", edit);
			parseInt(map, "numberOfFlightsHome", edit);
			parseInt(map, "numberOfFlightsHomeAddLater", edit);
			parseInt(map, "numberOfFlightsAddEarlier", edit);
			parseInt(map, "numberOfFlightsAddLater", edit);
			parseInt(map, "numberOfFlightsArrival", edit);
			parseInt(map, "numberOfFlightsDeparture", edit);
			parseInt(map, "numberOfFlightsSearch", edit);
			
			parseURL(map, "searchMaxMinTimestampURL", edit);
			parseString(map, "searchMaxMinTimestampURL_ts", edit);

			parseInt(map, "couponDelay", edit);
			// This is the only key stored as a long, and SharedPreferences throws
			// ClassCastException if it is read back with getInt.
			parseLong(map, "startScreenDelayMs", edit);
			
			parseInt(map, "androidPushRegisterTimeout", edit);
			
			// commit writes synchronously and returns a success flag, which is ignored here.
			edit.commit();
			Log.i(NewsProviderImpl.class.getCanonicalName(), "Settings data successfully replaced.");
			result = true;
		} catch (Throwable t) {
			Log.e(SettingManager.class.getCanonicalName(), "Could not parse and save new data!", t);
			result = false;
		}
		return result;
	}

	private void parseURL(Map<String, Object> map, String key, SharedPreferences.Editor edit) {
		try {
			Object urlObject = map.get(key);
			// Only String values are accepted; an Integer or other non-String object falls to the
			// else branch and is logged instead of stored.
			if(urlObject != null && (String.class.isAssignableFrom(urlObject.getClass()))) {
				// new URL throws MalformedURLException for a string without a known protocol
				// prefix such as http:, so such a value is rejected; otherwise the URL's toString
				// form is stored.
				URL url = new URL((String)urlObject);
				edit.putString(key, url.toString());
			} else {
				Log.e(SettingManager.class.getCanonicalName(), "Invalid or not any URL for setting key="+key);
			}
		} catch (Exception e) {
			Log.e(SettingManager.class.getCanonicalName(), "Invalid URL for setting key="+key, e);
		}
	}

	private void parseInt(Map<String, Object> map, String key, SharedPreferences.Editor edit) {
		try {
			Object intObject = map.get(key);
			if(intObject != null && (String.class.isAssignableFrom(intObject.getClass()))) {
				// parseInt throws NumberFormatException for "12.5", " 12" or values beyond the int
				// range; the catch below logs it and the key is skipped.
				Integer integer = Integer.parseInt((String)intObject);
				edit.putInt(key, integer);
			} else {
				Log.e(SettingManager.class.getCanonicalName(), "Invalid or not any Integer for setting key="+key);
			}
		} catch (Exception e) {
			Log.e(SettingManager.class.getCanonicalName(), "Invalid Integer for setting key="+key, e);
		}
	}

	private void parseLong(Map<String, Object> map, String key, SharedPreferences.Editor edit) {
		try {
			Object intObject = map.get(key);
			if(intObject != null && (String.class.isAssignableFrom(intObject.getClass()))) {
				// Follows the same rules as parseInt but with the long range, so "3000000000" is
				// accepted here.
				Long integer = Long.parseLong((String)intObject);
				edit.putLong(key, integer);
			} else {
				Log.e(SettingManager.class.getCanonicalName(), "Invalid or not any Long for setting key="+key);
			}
		} catch (Exception e) {
			Log.e(SettingManager.class.getCanonicalName(), "Invalid Long for setting key="+key, e);
		}
	}

	private void parseString(Map<String, Object> map, String key, SharedPreferences.Editor edit) {
		try {
			Object intObject = map.get(key);
			if(intObject != null && (String.class.isAssignableFrom(intObject.getClass()))) {
				// Stored exactly as received, including an empty string.
				edit.putString(key, (String)intObject);
			} else {
				Log.e(SettingManager.class.getCanonicalName(), "Invalid or not any String for setting key="+key);
			}
		} catch (Exception e) {
			Log.e(SettingManager.class.getCanonicalName(), "Invalid String for setting key="+key, e);
		}
	}

	/**
	 * Reads the language of the app's current resource configuration, not a stored setting. A
	 * German locale yields "de", and "en" is returned when the locale is missing or gives an empty
	 * code.
	 */
	public String getUsedLanguage() {
		// get language from resource
		String lang = "en";
		Configuration conf = mContext.getResources().getConfiguration();
		if(conf != null && conf.locale != null) {
			lang = conf.locale.getLanguage();
			if(TextUtils.isEmpty(lang)) {
				lang = "en";
			}
		}
		return lang;
	}
}
