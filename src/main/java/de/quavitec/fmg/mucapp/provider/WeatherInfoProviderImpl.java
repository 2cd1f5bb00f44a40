/*
 * Fetches weather JSON over HTTP, parses it into WeatherInfo lists and caches them: one entry for
 * Munich and one per IATA code. URLs and cache intervals come from the app's private
 * SharedPreferences, so a missing URL yields null rather than a request. Each entry expires at the
 * server's Timestamp plus the configured interval in seconds, and a reload sends the entry's
 * Last-Modified value so the server can answer 304. On a 304 the old entry is kept unchanged, its
 * expiry stays in the past, and the next call asks the server again. Munich loads are serialized
 * by monitorMuc, while a second lock guards only the cache field, so the cache-only read never
 * waits on the network.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import de.quavitec.fmg.mucapp.GlobalSettings;
import de.quavitec.fmg.mucapp.model.WeatherInfo;
import de.quavitec.fmg.mucapp.model.WeatherInfoImpl;
import de.quavitec.fmg.mucapp.service.MucService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton implementation of WeatherInfoProvider.
 */
public class WeatherInfoProviderImpl implements WeatherInfoProvider {
	
	/**
	 * One shared provider per process, created lazily by getInstance.
	 */
	private static WeatherInfoProviderImpl instance = null;
		
	private Context mContext;
	private SharedPreferences mPref;

	private Object monitorMuc;
	private Object monitorMucCache;
	private WeatherCache cacheMuc;
	
	private Map<String, WeatherCache> cacheIata;
	
	/**
	 * Immutable snapshot of one load; lastModified is the server's Last-Modified time in
	 * milliseconds, 0 if unknown, and is reused for If-Modified-Since.
	 */
	private static class WeatherCache {
		public final List<WeatherInfo> weather;
		public final Date validUntil;
		public final long lastModified;
		
		private WeatherCache(List<WeatherInfo> weather, Date validUntil, long lastModified) {
			// Callers of getWeatherByIataCode get this list directly, so wrapping it keeps them
			// from changing the cached data.
			this.weather = Collections.unmodifiableList(weather);
			this.validUntil = validUntil;
			this.lastModified = lastModified;
		}
	}
	
    /**
     * Synchronized so concurrent first calls cannot build two instances; later calls ignore their
     * context argument.
     */
    public static synchronized WeatherInfoProviderImpl getInstance(Context context) {    	
    	if (instance == null) instance =  new WeatherInfoProviderImpl(context);
    	return instance;
    }
    
    private WeatherInfoProviderImpl(Context context) {
		monitorMuc = new Object();
		monitorMucCache = new Object();
		cacheMuc = null;
		
		cacheIata = new HashMap<String, WeatherCache>();
    	
    	// Keeping the application context avoids holding a short-lived context for the lifetime of
    	// the singleton.
    	mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);

    }
	
	@Override
	public WeatherInfo getMunichWeather() {
		try {
	
			synchronized (monitorMuc) {
				WeatherCache cacheMuc;
				synchronized (monitorMucCache) {
					cacheMuc = this.cacheMuc;
				}
				
				// Reload only when nothing is cached yet or the expiry time has passed; otherwise
				// the cached entry is served without network access.
				if (cacheMuc == null || cacheMuc.validUntil.before(new Date())) {
					String urlString = mPref.getString("weatherURL", null);					
					//get cache time
					long cacheTime = mPref.getInt("updateWeatherIntervall", 1) * 1000L;
					
					if (TextUtils.isEmpty(urlString)) {
						Log.w(WeatherInfoProviderImpl.class.getCanonicalName(), "Munich weather URL is empty or unknwon!");
						return null;
					}

					URL url = new URL(urlString);
					
					long lastModified = 0L;
					// A lastModified of 0 makes loadAndParse send an unconditional request.
					if (cacheMuc != null) lastModified = cacheMuc.lastModified; 
					
					WeatherCache cache = loadAndParse(url, lastModified, cacheTime);
					// A null result means the server answered 304, so the previous entry stays in
					// place.
					if (cache != null) {
						synchronized (monitorMucCache) {
							this.cacheMuc = cache;
							// Updating the local copy as well makes the code below return the
							// freshly loaded data.
							cacheMuc = cache;
						}
					}
					
				}
				
				if (cacheMuc == null || cacheMuc.weather.size() == 0) {
					return null;
				} else {
					// The first list item is treated as the current weather.
					return cacheMuc.weather.get(0);
				}
				
			}

		} catch (Throwable t) {
			// Any failure, such as a malformed URL, an I/O error, an unexpected status or invalid
			// JSON, ends in null here.
			Log.e(WeatherInfoProviderImpl.class.getCanonicalName(), "Could not get munich weather!", t);
			return null;
		}		
	}
	
	@Override
	public WeatherInfo getCachedMunichWeather() {
		try {
			WeatherCache cacheMuc;
			synchronized (monitorMucCache) {
				cacheMuc = this.cacheMuc;
			}
			
			if (cacheMuc == null || cacheMuc.weather.size() == 0) {
				return null;
			} else {
				return cacheMuc.weather.get(0);
			}
		} catch (Exception e) {
			Log.e(WeatherInfoProviderImpl.class.getCanonicalName(), "Could not get fast cache result for munich weather!", e);
			return null;
		}
		
	}

	@Override
	public List<WeatherInfo> getWeatherByIataCode(String iata) {
		try {
			
			// The map itself is the lock, so all IATA lookups and their network loads run one at a
			// time.
			synchronized (cacheIata) {
				WeatherCache cache = cacheIata.get(iata);
				
				if (cache == null || cache.validUntil.before(new Date())) {
					String urlString = mPref.getString("weatherDestinationURL", null);					
					long cacheTime = mPref.getInt("weatherTimestampIntervall", 1) * 1000L;
					
					if (TextUtils.isEmpty(urlString)) {
						Log.w(WeatherInfoProviderImpl.class.getCanonicalName(), "Weather URL is empty or unknwon!");
						return null;
					}
					
					StringBuilder urlBuilder = new StringBuilder(urlString);
					
					// A base URL ending in "weather" and the code "MUC" give "weather/MUC.json";
					// the slash is only added when missing.
					if (!urlString.endsWith("/")) urlBuilder.append("/");
					urlBuilder.append(iata).append(".json");
					
					URL url = new URL(urlBuilder.toString());
					
					long lastModified = 0L;
					if (cache != null) lastModified = cache.lastModified; 
					
					WeatherCache newCache = loadAndParse(url, lastModified, cacheTime);
					if (newCache != null) {
						cacheIata.put(iata, newCache);
						cache = newCache;
					}
					
				}
				
				// Null only when no entry existed and the load returned nothing.
				if (cache == null) return null;
				return cache.weather;
			}
			

		} catch (Throwable t) {
			Log.e(WeatherInfoProviderImpl.class.getCanonicalName(), "Could not get weather for iata=" + iata, t);
			return null;
		}	
	}

	@Override
	public URL getWeatherIconByName(String name) {
		String prefix = mPref.getString("weatherIconURL", null);
		if (TextUtils.isEmpty(prefix)) {
			Log.w(WeatherInfoProviderImpl.class.getCanonicalName(), "Icon URL prefix is empty or unknwon!");
			return null;
		}
		
		StringBuilder builder = new StringBuilder(prefix);
		if (!prefix.endsWith("/")) builder.append("/");
		// The icon name is used as given, so "sun" becomes prefix + "/sun.png".
		builder.append(name).append(".png");

		try {
			return new URL(builder.toString());
		} catch (MalformedURLException e) {
			Log.w(WeatherInfoProviderImpl.class.getCanonicalName(), "Icon URL could not be build!", e);
			return null;
		}

	}

	/**
	 * Returns a new cache entry, or null on 304; every other failure is thrown to the caller.
	 */
	private WeatherCache loadAndParse(URL url, long lastModified, long cacheTime) throws IOException, JSONException, ParseException {
		HttpURLConnection con = null;
		BufferedReader in = null;

		try {
	       
			con = (HttpURLConnection) url.openConnection();

			con.setReadTimeout(GlobalSettings.NET_TIMEOUT_READ);
			con.setConnectTimeout(GlobalSettings.NET_TIMEOUT_CONNECT);
			
			// Lets the server reply 304 without a body when the data has not changed since the
			// last load.
			if (lastModified != 0) con.setIfModifiedSince(lastModified);
			//perform actual connection
			con.connect();
			
			// The response code is read before the host check, so redirects have already been
			// followed; a final URL on another host, such as a network sign-in page, is rejected
			// as an IOException.
			int responseCode = con.getResponseCode();
			
			//check for network sign on site -> here I only check that we still got a site from our domain as host (better could be for example to also check the url path) 
			if (!con.getURL().getHost().equals(url.getHost())) throw new IOException("Network Sign-On or other strange redirect");
			
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) return null;
			if (responseCode != HttpURLConnection.HTTP_OK) throw new IOException("Unexpected status code=" + responseCode);
					
			//get modified date
			lastModified = con.getLastModified();				
			
			in = new BufferedReader(new InputStreamReader(con.getInputStream(), "ISO-8859-1"));
			// The body is decoded as ISO-8859-1 before being parsed as JSON.
			JSONObject json = MucService.stream2Json(in);
			
			// parse weather information			
			TimeZone munichTz = TimeZone.getTimeZone("Europe/Berlin");
			// The Timestamp is read as Berlin local time; with a 600 second interval, a Timestamp
			// of 12:00:00 gives an expiry of 12:10:00.
			String timestampString = json.getString("Timestamp");
			SimpleDateFormat validFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
			validFormat.setTimeZone(munichTz);
			Date validUntil;

			try {
				// If the timestamp cannot be parsed, the expiry is counted from the current time
				// instead, so the data is still cached for one interval.
				validUntil = validFormat.parse(timestampString);
			} catch (Exception e) {
				Log.w(WeatherInfoProviderImpl.class.getCanonicalName(), "Could not parse Timestamp in weather JSON! Using current time instead!", e);
				validUntil = new Date();
			}
			
			validUntil = new Date(validUntil.getTime() + cacheTime);
			
			JSONArray weather = json.getJSONArray("weather");
			
			List<WeatherInfo> weatherInfo = new ArrayList<WeatherInfo>(weather.length());
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
			dateFormat.setTimeZone(munichTz);
			
			// A missing key, a non-integer temperature or a bad date in any item throws, so the
			// whole load fails and the old cache is kept.
			for (int i = 0; i < weather.length(); i++) {
				JSONObject curItem = weather.getJSONObject(i);
				String dateString = curItem.getString("date");
				Date date = dateFormat.parse(dateString);
				int degreeMin = curItem.getInt("Min");
				int degreeMax = curItem.getInt("Max");
				String iconName = curItem.getString("Symbol");
				String descDE = curItem.getString("TextDE");
				String descEN = curItem.getString("TextEN");
				
				WeatherInfo cur = new WeatherInfoImpl(date, degreeMin, degreeMax, iconName, descDE, descEN);
				weatherInfo.add(cur);
			}
			
			return new WeatherCache(weatherInfo, validUntil, lastModified);
		} finally {
			// Errors while closing are ignored, including a reader that is still null because the
			// request failed before the body was read.
			try {in.close();} catch (Exception e) {};
			try {con.disconnect();} catch (Exception e) {};
		}
		
	}

}
