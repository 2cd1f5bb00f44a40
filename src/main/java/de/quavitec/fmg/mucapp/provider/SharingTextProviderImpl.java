/*
 * Turns flight, commercial-object and coupon model objects into share messages by filling a
 * per-type format pattern with their fields. Patterns arrive as a JSON object in parseAndReplace,
 * which builds a complete type-to-pattern map, swaps it in and saves it to private
 * SharedPreferences as a Base64 string of the Java-serialized map. The constructor reloads that
 * string, so patterns survive restarts. getFormatedString reads the map under the instance lock
 * and throws IllegalStateException until a pattern set has been loaded or parsed. getInstance
 * hands out a process-wide instance held only weakly, so it can be rebuilt from preferences after
 * garbage collection.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.ArrivalFlight;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.model.DepartureFlight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SharingTextProviderImpl implements SharingTextProvider {

    /**
     * Key of the Base64 string holding the serialized pattern map inside the preference file named
     * below.
     */
    private final static String PREF_PRIVACY_KEY = "sharingTextHolder";
    private final static String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.sharingTextProvider";

    /**
     * Held weakly so the cache does not keep the instance alive; getInstance builds a new one once
     * the referent has been collected.
     */
    private static WeakReference<SharingTextProviderImpl> instance = null;

    private final Context mContext;
    private SharedPreferences mPref;
    /**
     * Maps each Type to its format pattern and stays null until a stored map is loaded or
     * parseAndReplace succeeds. The shown code replaces it as a whole and never edits it in place,
     * and it is only read or swapped while holding this instance's monitor.
     */
    private Map<Type, String> patternsHolder;

    /**
     * The static lock makes check-and-create atomic across threads. The first branch covers the
     * very first call and the second covers a cleared reference. The Context is used only when a
     * new instance must be built, so later callers' contexts are ignored while the instance lives.
     */
    public static synchronized SharingTextProviderImpl getInstance(Context ctx) {
        if (instance == null) {
            instance = new WeakReference<SharingTextProviderImpl>(
                    new SharingTextProviderImpl(ctx));
        }
        SharingTextProviderImpl instObj = instance.get();
        if (instObj == null) {
            instObj = new SharingTextProviderImpl(ctx);
            instance =  new WeakReference<SharingTextProviderImpl>(instObj);
        }
        return instObj;
    }

    public SharingTextProviderImpl(Context ctx) {
        // Keeping the application context rather than the caller's means a passed-in activity is
        // not retained by a long-lived instance.
        mContext = ctx.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
        // Loading here lets a freshly built instance format at once if a pattern set was saved
        // earlier.
        loadHolder();
    }

    @SuppressWarnings("unchecked")
    private synchronized void loadHolder() {
        // A missing key leaves patternsHolder null, which getFormatedString reports as
        // IllegalStateException.
        String holderBase64 = mPref.getString(PREF_PRIVACY_KEY, null);
        if (holderBase64 != null) {
            try {
                byte[] data = Base64.decode(holderBase64, Base64.NO_WRAP);
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
                Object o = ois.readObject();
                ois.close();
                // Only the outer class is checked. The generic cast cannot verify keys or values,
                // which is why unchecked warnings are suppressed on this method.
                if (Map.class.isAssignableFrom(o.getClass())) {
                    patternsHolder = (Map<Type, String>) o;
                } else {
                    throw new RuntimeException("Unexpected class type!");
                }
            } catch (Exception e) {
                // Any decoding, deserialization or type failure is logged and swallowed, leaving
                // patternsHolder as it was (null when called from the constructor).
                Log.e(SharingTextProviderImpl.class.getCanonicalName(),
                        "Exception during loading sharing text holder", e);
            }
        }
    }

    /**
     * Writes nothing when patternsHolder is null. commit() writes synchronously, so the set is on
     * disk when parseAndReplace returns. An IOException from serialization propagates to the
     * caller.
     */
    private synchronized void saveHolder() throws IOException {
        SharedPreferences.Editor prefEdit = mPref.edit();
        if (patternsHolder != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(patternsHolder);
            oos.close();
            // NO_WRAP keeps the text on one line and matches the flag loadHolder decodes with.
            String holderBase64 = Base64.encodeToString(baos.toByteArray(),
                    Base64.NO_WRAP);
            prefEdit.putString(PREF_PRIVACY_KEY, holderBase64);
            prefEdit.commit();
            Log.d(SharingTextProviderImpl.class.getCanonicalName(), "Commit: Saved sharing text holder");
        }
    }

    @Override
    public String getFormatedString(Type type, Object paramObj) {
        String result;

        // check parameter
        if (type == null || paramObj == null) {
            // This check runs before any other work, so null input fails with
            // IllegalArgumentException even when no patterns are loaded.
            throw new IllegalArgumentException("type and paramObj must not be null!");
        }

        // setup date/time formatter
        final TimeZone tzMunich = TimeZone.getTimeZone("Europe/Berlin");
        // Date and time formats follow the device's locale and user settings through the Context.
        // They are pinned to the Europe/Berlin zone, so the shared date and time appear in that
        // zone whatever zone the device uses.
        final DateFormat dateFormat = android.text.format.DateFormat.
                getDateFormat(mContext);
        dateFormat.setTimeZone(tzMunich);
        final DateFormat timeFormat = android.text.format.DateFormat.
                getTimeFormat(mContext);
        timeFormat.setTimeZone(tzMunich);

        // get pattern from holder
        final String pattern;
        // The holder reference is read under the same lock that parseAndReplace swaps it with.
        // Formatting then runs outside the lock on the captured pattern.
        synchronized (this) {
            if (patternsHolder == null) {
                throw new IllegalStateException("No patterns available at all!");
            }
            pattern = patternsHolder.get(type);
        }
        // A map restored from preferences is not checked for completeness, so a missing entry for
        // one type is reported apart from a missing map.
        if (pattern == null) {
            throw new IllegalStateException("There is no pattern available for that type!");
        }

        // build thing dependent on type
        switch (type) {
            case FLIGHT_ARRIVAL:
                // isAssignableFrom also accepts subclasses. The arguments fill the pattern's
                // specifiers in order: flight number, origin, date, time. For example, "Flight %s
                // from %s on %s at %s" receives those four values in sequence. Date and time both
                // come from getStt.
                if (!ArrivalFlight.class.isAssignableFrom(paramObj.getClass())) {
                    throw new IllegalArgumentException("Type flight arrival awaits object of type ArrivalFlight!");
                }
                ArrivalFlight arrivalflight = (ArrivalFlight) paramObj;
                result = String.format(
                        pattern,
                        arrivalflight.getFnr(),
                        arrivalflight.getOrigin(),
                        dateFormat.format(arrivalflight.getStt()),
                        timeFormat.format(arrivalflight.getStt())
                );
                break;
            case FLIGHT_ARRIVAL_VIA:
                // Same as FLIGHT_ARRIVAL, but the route is inserted as the third argument, so the
                // order is number, origin, route, date, time.
                if (!ArrivalFlight.class.isAssignableFrom(paramObj.getClass())) {
                    throw new IllegalArgumentException("Type flight arrival awaits object of type ArrivalFlight!");
                }
                arrivalflight = (ArrivalFlight) paramObj;
                result = String.format(
                        pattern,
                        arrivalflight.getFnr(),
                        arrivalflight.getOrigin(),
                        arrivalflight.getRoute(),
                        dateFormat.format(arrivalflight.getStt()),
                        timeFormat.format(arrivalflight.getStt())
                );
                break;
            case FLIGHT_DEPARTURE:
                // Mirrors the arrival case with the destination in place of the origin: number,
                // destination, date, time.
                if (!DepartureFlight.class.isAssignableFrom(paramObj.getClass())) {
                    throw new IllegalArgumentException("Type flight departure awaits object of type DepartureFlight!");
                }
                DepartureFlight departureflight = (DepartureFlight) paramObj;
                result = String.format(
                        pattern,
                        departureflight.getFnr(),
                        departureflight.getDestination(),
                        dateFormat.format(departureflight.getStt()),
                        timeFormat.format(departureflight.getStt())
                );
                break;
            case FLIGHT_DEPARTURE_VIA:
                // Order here is number, destination, route, date, time.
                if (!DepartureFlight.class.isAssignableFrom(paramObj.getClass())) {
                    throw new IllegalArgumentException("Type flight departure awaits object of type DepartureFlight!");
                }
                departureflight = (DepartureFlight) paramObj;
                result = String.format(
                        pattern,
                        departureflight.getFnr(),
                        departureflight.getDestination(),
                        departureflight.getRoute(),
                        dateFormat.format(departureflight.getStt()),
                        timeFormat.format(departureflight.getStt())
                );
                break;
            case SHOP:
            case GASTRONOMIE:
            case SERVICE:
                // These three types share one argument layout, name then location; only the
                // pattern chosen by type differs.
                if (!CommercialObject.class.isAssignableFrom(paramObj.getClass())) {
                    throw new IllegalArgumentException("This Type awaits object of type CommercialObject!");
                }
                CommercialObject shop = (CommercialObject) paramObj;
                String location = shop.getLocation();
                // The detail is appended only when it is non-empty. For example, location
                // "Terminal 2" with detail "Level 04" gives "Terminal 2 / Level 04"; with an empty
                // detail the location stands alone.
                if (!TextUtils.isEmpty(shop.getLocationDetail())) {
                    location += " / " + shop.getLocationDetail();
                }
                result = String.format(pattern, shop.getName(), location);
                break;
            case COUPON:
                if (!Coupon.class.isAssignableFrom(paramObj.getClass())) {
                    throw new IllegalArgumentException("Type Coupon awaits object of type Coupon!");
                }
                Coupon coupon = (Coupon) paramObj;
                // The name and location come from the coupon's commercial object, looked up with
                // the Context, and are formatted exactly as in the SHOP case.
                CommercialObject cObj = coupon.getCommercialObject(mContext);
                if (cObj == null) {
                    throw new IllegalStateException("Commercial Object of coupon is not set!");
                }
                location = cObj.getLocation();
                if (!TextUtils.isEmpty(cObj.getLocationDetail())) {
                    location += " / " + cObj.getLocationDetail();
                }
                result = String.format(pattern, cObj.getName(), location);
                break;
            default:
                // Each of the eight enum constants has a case above, so this branch is never
                // reached today; it also makes result definitely assigned on every path.
                throw new IllegalArgumentException("Unsupported type=" + type);
        }
        return result;
    }

    /**
     * Returns true only when all eight keys were present, the new map was installed and the save
     * succeeded. A missing key leaves the previous map untouched. A save failure returns false
     * even though the new map is already in memory.
     */
    public boolean parseAndReplace(JSONObject jsondata) {
        boolean result = true;
        try {
            // The map is filled completely before it is swapped in, so readers never see a
            // half-built set.
            Map<Type, String> newPatterns = new HashMap<Type, String>();

            // replace %@ with %s (similar syntax for .string representation in apple)
            final String arrivalvia = jsondata.getString("FacebookText_arrivalWithVia").replaceAll("%@", "%s");
            // getString throws JSONException for any missing key and aborts before the map is
            // touched. For example, "Flight %@ from %@" becomes "Flight %s from %s". replaceAll
            // takes a regex, but "%@" has no metacharacters, so it matches literally.
            final String arrival = jsondata.getString("FacebookText_arrival").replaceAll("%@", "%s");
            final String departurevia = jsondata.getString("FacebookText_departureWithVia").replaceAll("%@", "%s");
            final String departure = jsondata.getString("FacebookText_departure").replaceAll("%@", "%s");
            final String shops = jsondata.getString("ShopsText_Facebook").replaceAll("%@", "%s");
            final String gastronomie = jsondata.getString("GastroText_Facebook").replaceAll("%@", "%s");
            final String service = jsondata.getString("ServiceText_Facebook").replaceAll("%@", "%s");
            final String coupon = jsondata.getString("CouponText_Facebook").replaceAll("%@", "%s");

            // create map
            newPatterns.put(Type.FLIGHT_ARRIVAL_VIA, arrivalvia);
            newPatterns.put(Type.FLIGHT_ARRIVAL, arrival);
            newPatterns.put(Type.FLIGHT_DEPARTURE_VIA, departurevia);
            newPatterns.put(Type.FLIGHT_DEPARTURE, departure);
            newPatterns.put(Type.SHOP, shops);
            newPatterns.put(Type.GASTRONOMIE, gastronomie);
            newPatterns.put(Type.SERVICE, service);
            newPatterns.put(Type.COUPON, coupon);

            // Swap and save run under one lock, so the map written to preferences is always the
            // one just installed.
            synchronized (this) {
                patternsHolder = newPatterns;
                saveHolder();
            }

            Log.i(SharingTextProviderImpl.class.getCanonicalName(),
                    "Sharing text data has been successfully replaced.");
        } catch (Throwable e) {
            // Catching Throwable turns every parse, serialization or runtime failure into a false
            // return instead of an exception.
            result = false;
            Log.e(SharingTextProviderImpl.class.getCanonicalName(),
                    "Could not parse and save new data!", e);
        }
        return result;
    }

}
