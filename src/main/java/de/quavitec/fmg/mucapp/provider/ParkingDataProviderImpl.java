package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.ContactInfo;
import de.quavitec.fmg.mucapp.model.ContactInfoImpl;
import de.quavitec.fmg.mucapp.model.OpeningHours;
import de.quavitec.fmg.mucapp.model.OpeningHoursImpl;
import de.quavitec.fmg.mucapp.model.ParkingOffice;
import de.quavitec.fmg.mucapp.model.ParkingOfficeImpl;
import de.quavitec.fmg.mucapp.model.ParkingSpot;
import de.quavitec.fmg.mucapp.model.ParkingSpotImpl;
import de.quavitec.fmg.mucapp.model.ParkingZoneLevelHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingDataProviderImpl implements ParkingDataProvider {

	private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.parkingDataProvider";
	private static final String PREF_PARKING_KEY = "parkingHolder";
	private static final String PREF_PARKINGSPOT_KEY = "parkingspotHolder";

	private static WeakReference<ParkingDataProviderImpl> instance;

	private final Context context;
	private final SharedPreferences pref;
	private ParkingZoneLevelHolder parkingHolder = null;
	private ParkingSpot parkingSpot = null;

	private ParkingDataProviderImpl(Context context) {
		this.context = context.getApplicationContext();
		this.pref = this.context.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
		loadHolder();
	}

	public static synchronized ParkingDataProviderImpl getInstance(Context context) {
		if (instance == null) {
			instance = new WeakReference<ParkingDataProviderImpl>(new ParkingDataProviderImpl(context));
		}
		ParkingDataProviderImpl provider = instance.get();
		if (provider == null) {
			provider = new ParkingDataProviderImpl(context);
			instance = new WeakReference<ParkingDataProviderImpl>(provider);
		}
		return provider;
	}

	/**
	 * Returns list of parking zones.
	 * @return List of parking zones
	 */
	@Override
	public synchronized String[] getParkingZones() {
		return (parkingHolder == null) ? new String[] {""} : parkingHolder.getZones();
	}

	/**
	 * Returns list of levels of given parking zone. If no parking data
	 * is loaded, an array with a single empty string is returned.
	 * @param zone Parking zone to search for all participating levels
	 * @return List of levels for given parking zone
	 */
	@Override
	public synchronized String[] getLevelsForParkingZone(String zone) {
		return (parkingHolder == null) ? new String[] {""} : parkingHolder.getLevelsForZone(zone);
	}

	/**
	 * Returns currently saved parking spot or an empty one.
	 * @return Saved parking spot or an empty one
	 */
	@Override
	public synchronized ParkingSpot getParkingSpot() {
		if (parkingSpot == null) {
			// Load parking spot object from persistent store
			loadParkingSpot();
		}
		if (parkingSpot == null) {
			// No chance to load parking spot, object is still null
			parkingSpot = new ParkingSpotImpl();
		}
		return parkingSpot;
	}

	private synchronized void loadParkingSpot() {
		// Try to load serialized base64 string, encoding parking spot object
		String encoded = pref.getString(PREF_PARKINGSPOT_KEY, null);
		if (encoded != null) {
			try {
				// So string was found
				byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
				// Now try to deserialize to parking spot object
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
				Object o = ois.readObject();
				ois.close();
				Class<?> c = o.getClass();
				if (ParkingSpot.class.isAssignableFrom(c)) {
					// Objects is from parking spot class, looks good
					parkingSpot = (ParkingSpot) o;
				} else {
					// Unexpected class type
					throw new RuntimeException("Unexpected class type!");
				}
			} catch (Exception e) {
				Log.e(ParkingDataProviderImpl.class.getCanonicalName(), "Excpetion during loading parking slot holder", e);
			}
		}
	}

	/**
	 * Loads parking data holder object from persistent data storage and
	 * restores the object. If impossible, no parking data will be restored.
	 */
	private synchronized void loadHolder() {
		// Try to load serialized base64 string, encoding parking data objects
		String encoded = pref.getString(PREF_PARKING_KEY, null);
		if (encoded != null) {
			try {
				// So string was found
				byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
				// Now try to deserialize to parking data holder object
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
				Object o = ois.readObject();
				ois.close();
				Class<?> c = o.getClass();
				if (ParkingZoneLevelHolder.class.isAssignableFrom(c)) {
					// Objects is from parking data holder class, looks good
					parkingHolder = (ParkingZoneLevelHolder) o;
				} else {
					// Unexpected class type
					throw new RuntimeException("Unexpected class type!");
				}
			} catch (Exception e) {
				Log.e(ParkingDataProviderImpl.class.getCanonicalName(), "Exception during loading parking data holder", e);
			}
		}
	}

	/**
	 * Saves parking data holder object to persistent data storage. In case of
	 * an unset holder nothing will happen.
	 * @throws IOException
	 */
	private synchronized void saveHolder() throws IOException {
		// Start update process of preferences
		SharedPreferences.Editor edit = pref.edit();
		if (parkingHolder != null) {
			// Write serialized data as base64 string to persistent data storage
			ByteArrayOutputStream baOut = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baOut);
			oos.writeObject(parkingHolder);
			oos.close();
			String newValue = Base64.encodeToString(baOut.toByteArray(), Base64.NO_WRAP);
			edit.putString(PREF_PARKING_KEY, newValue);
			edit.commit();
			Log.d(ParkingDataProviderImpl.class.getCanonicalName(), "Commit: Saved parking data holder");
		}
	}

	/**
	 * Saves parking spot to persistent store.
	 */
	@Override
	public synchronized void saveParkingSpot() {
		try {
			// Start update process of parking spot
			SharedPreferences.Editor edit = pref.edit();
			if (parkingSpot != null) {
				// Write serialized data as base64 string to persistent data storage
				ByteArrayOutputStream baOut = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baOut);
				oos.writeObject(parkingSpot);
				oos.close();
				String newValue = Base64.encodeToString(baOut.toByteArray(), Base64.NO_WRAP);
				edit.putString(PREF_PARKINGSPOT_KEY, newValue);
				edit.commit();
				Log.d(ParkingDataProviderImpl.class.getCanonicalName(), "Commit: Saved parking slot holder");
			} else {
				edit.remove(PREF_PARKINGSPOT_KEY);
				edit.commit();
				Log.d(ParkingDataProviderImpl.class.getCanonicalName(), "Commit: Removed parking slot holder");
			}
		} catch (Exception e) {
			Log.e(ParkingDataProviderImpl.class.getCanonicalName(), "Exception during parking slot commit", e);
		}
	}

	@Override
	public synchronized void deleteParkingSpot() {
		parkingSpot = null;
		saveParkingSpot();
	}

	/**
	 * Returns informations about airports parking office.
	 * @return Informations about airports parking office
	 */
	@Override
	public synchronized ParkingOffice getParkingOffice() {
		return (parkingHolder == null) ? null : parkingHolder.getParkingOffice();
	}

	/**
	 * Takes json object with parking informations and replaces current data with
	 * given ones.
	 * <p/>
	 * If any exception occurs during parsing, old live data isn't touched at all.
	 * @param jsonObject Json object with parking informations
	 * @return True, if data was parsed and saved, otherwise false
	 */
	public boolean parseAndReplace(JSONObject jsonObject) {
		boolean success = true;
		try {
			// Reading parking office information
            JSONObject parkingOfficeJson = jsonObject.getJSONObject("parkleitzentrale");
            JSONObject kontaktdaten = parkingOfficeJson.getJSONObject("kontaktdaten");
			JSONObject adressdaten = parkingOfficeJson.getJSONObject("adressdaten");
			JSONObject oeffnungszeiten = parkingOfficeJson.getJSONObject("oeffnungszeiten");
			String name = parkingOfficeJson.getString("titel");
			String description = parkingOfficeJson.getString("zusammenfassung");
			ContactInfo contactInfo = ContactInfoImpl.parse(kontaktdaten);
			String address1 = adressdaten.getString("zusatzzeile_1");
			String address2 = adressdaten.getString("zusatzzeile_2");
			StringBuffer buffer = new StringBuffer(address1);
			if (!TextUtils.isEmpty(address2)) {
				buffer.append(" / ").append(address2);
			}
			String address = buffer.toString();
			OpeningHours openingHours = OpeningHoursImpl.parse(oeffnungszeiten);
			List<OpeningHours> openingHoursList = new ArrayList<OpeningHours>();
			openingHoursList.add(openingHours);
			ParkingOffice office = new ParkingOfficeImpl(name, description, address, openingHoursList, contactInfo);
			Map<String, String[]> zoneToLevelsMap = new HashMap<String, String[]>();
			JSONArray zonesJson = jsonObject.getJSONArray("parkzonen");
			for (int i=0; i< zonesJson.length(); i++) {
				JSONObject obj = zonesJson.getJSONObject(i);
				String zone = obj.getString("name");
				JSONArray jsonLevels = obj.getJSONArray("ebenen");
				String[] levels = new String[jsonLevels.length()];
				for (int ii=0; ii<jsonLevels.length(); ii++) {
					levels[ii] = jsonLevels.getString(ii);
				}
				zoneToLevelsMap.put(zone, levels);
			}
			ParkingZoneLevelHolder holder = new ParkingZoneLevelHolder(zoneToLevelsMap, office);
			// Retrieve current instance lock and start exchange
			synchronized (this) {
				// Copy objects to live instance
				parkingHolder = holder;
				// Try to save data in persistent data storage
				saveHolder();
			}
			Log.i(ParkingDataProviderImpl.class.getCanonicalName(), "Parking data has been successfully replaced.");
		} catch (Throwable t) {
			// Some exception occured
			Log.e(ParkingDataProviderImpl.class.getCanonicalName(), "Could not parse and save new data!", t);
			success = false;
		}
		return success;
	}

}
