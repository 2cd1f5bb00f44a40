package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.model.CouponImpl;
import de.quavitec.fmg.mucapp.model.CouponsHolder;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.InformationContentImpl;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of {@link CouponProvider}.
 */
public class CouponProviderImpl implements CouponProvider {

  /*
   * datastore.
   */
  private final static String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.couponsProvider";

  /*
   * preference key.
   */
  private final static String PREF_PRIVACY_KEY = "couponsHolder";

  /*
   * weak reference to avoid memory leaks (this is an instance of the "single pattern").
   */
  private static WeakReference<CouponProviderImpl> instance = null;

  /*
   * application's context.
   */
  private Context mContext;

  /*
   * preferences of this provider.
   */
  private SharedPreferences mPref;

  /*
   * the coupons data holder.
   */
  private CouponsHolder mDataHolder;

  /**
   * Get an instance.
   *
   * @param context The current application context (will not be saved).
   * @return the current instance.
   */
  public synchronized static CouponProviderImpl getInstance(Context context) {
    // check if the weak reference container object has not been created yet, or if it was set to
    // null
    if (instance == null) {
      // create the specific instance, and wrap it into a weak reference.
      instance = new WeakReference<CouponProviderImpl>(new CouponProviderImpl(context));
    }
    // get new impl instance.
    CouponProviderImpl provider = instance.get();
    // check if the weak reference object has a null reference to the requested inner instance
    if (provider == null) {
      // then create a new inner instance
      provider = new CouponProviderImpl(context);
      // set again the instance of the inner reference.
      instance = new WeakReference<CouponProviderImpl>(provider);
    }
    // return the weak referenced instance.
    return provider;
  }

  /**
   * Default constructor.
   *
   * @param context The application's context (will not be saved as member).
   */
  private CouponProviderImpl(Context context) {
    // save app's context.
    this.mContext = context.getApplicationContext();
    // load preferences.
    mPref = mContext.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
    // load holder.
    loadHolder();
  }

  /**
   * Load the holder object.
   */
  private synchronized void loadHolder() {
    // get coupons holder, if it has been set earlier.
    String privacyDataBase64 = mPref.getString(PREF_PRIVACY_KEY, null);
    // check if the holder is stored. If not the holder stays unset.
    if (privacyDataBase64 != null) {
      // read the holder object from storage.
      try {
        // Unlike the bitmap cache, missing or unreadable data leaves mDataHolder null; every
        // getter then answers empty, null or false, and MyMuc changes fail until one of the parse
        // methods creates a holder.
        byte[] bytes = Base64.decode(privacyDataBase64, Base64.NO_WRAP);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object obj = ois.readObject();
        ois.close();
        // check class type of storage object.
        if (CouponsHolder.class.isAssignableFrom(obj.getClass())) {
          mDataHolder = (CouponsHolder) obj;
        } else {
          throw new RuntimeException("Unexpected class type!");
        }
      } catch (Exception e) {
        // taking value from preference failed, so log it.
        Log.e(CouponProviderImpl.class.getCanonicalName(),
            "Exception during loading coupons data holder", e);
      }
    }
  }

  /**
   * Save the holder object.
   */
  private synchronized void saveHolder() throws IOException {
    SharedPreferences.Editor edit = mPref.edit();
    // With no holder yet, nothing is written and no exception is thrown.
    if (mDataHolder != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(mDataHolder);
      oos.close();
      String privacyDataBase64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
      edit.putString(PREF_PRIVACY_KEY, privacyDataBase64);
      edit.commit();
      Log.d(CouponProviderImpl.class.getCanonicalName(),
          "Commit: Saved coupons data holder");
    }
  }

  /*
   * (non-Javadoc)
   * @see de.quavitec.fmg.mucapp.provider.CouponProvider#getCoupons()
   */
  @Override
  public synchronized List<Coupon> getCoupons() {
    // With no holder the returned list is empty and immutable.
    List<Coupon> result;
    if (mDataHolder != null) {
      // first create a copy for editing, so we do not influence the original list.
      result = new ArrayList<Coupon>(mDataHolder.getAll());
      Iterator<Coupon> it = result.iterator();
      Date currentDate = new Date();
      while (it.hasNext()) {
        // A null bound is open. The && pairs bind before ||, so a coupon is dropped when its end
        // lies in the past or its start in the future; one with only validFrom set to an earlier
        // time stays.
        Coupon c = it.next();
        // is this coupon still valid? e.g. we have reached its valid until date.
        // or either it is not yet valid.
        if (c.getValidUntil() != null && currentDate.after(c.getValidUntil())
            || c.getValidFrom() != null && currentDate.before(c.getValidFrom())) {
          // then remove this coupon from list.
          it.remove();
        }
      }
    } else {
      // return empty result.
      result = Collections.emptyList();
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * @see de.quavitec.fmg.mucapp.provider.CouponProvider#getCouponById(java.lang.String)
   */
  @Override
  public synchronized Coupon getCouponById(String id) {
    Coupon result;
    if (mDataHolder != null) {
      // get specified object.
      result = mDataHolder.getById(id);
    } else {
      // nothing found.
      result = null;
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * @see
   * de.quavitec.fmg.mucapp.provider.CouponProvider#getInformation()
   */
  @Override
  public synchronized List<InformationContent> getInformation() {
    List<InformationContent> result = Collections.emptyList();
    if (mDataHolder != null) {
      // get list of information.
      result = mDataHolder.getInformations();
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * @see
   * de.quavitec.fmg.mucapp.provider.CouponProvider#changeMyMuc(java.lang.String , boolean)
   */
  @Override
  public synchronized boolean changeMyMuc(String id, boolean shouldAdd) {
    boolean success = false;
    if (mDataHolder != null) {
      // set new state it to the holder.
      success = mDataHolder.changeAddedToMyMuc(id, shouldAdd);
      // okay, now persist holder.
      try {
        // The holder is saved even when changeAddedToMyMuc reported no change; a failed save turns
        // the result to false, but the in-memory change stays.
        saveHolder();
      } catch (IOException ignore) {
        // hopefully impossible with the defined object type.
        Log.e(CouponProviderImpl.class.getCanonicalName(),
            "Exception during saving coupon holder after mymuc state change!", ignore);
        // saving failed, so report failure.
        success = false;
      }
    }
    return success;
  }

  /*
   * (non-Javadoc)
   * @see de.quavitec.fmg.mucapp.provider.CouponProvider# isAddedToMyMuc(java.lang.String)
   */
  @Override
  public synchronized boolean isAddedToMyMuc(String id) {
    return mDataHolder == null ? false : mDataHolder.isAddedToMyMuc(id);
  }

  /*
   * (non-Javadoc)
   * @see
   * de.quavitec.fmg.mucapp.provider.CouponProvider#getMyMucCoupons()
   */
  @Override
  public synchronized List<Coupon> getMyMucCoupons() {
    List<Coupon> result;
    if (mDataHolder == null) {
      result = Collections.emptyList();
    } else {
      // get my muc set from holder.
      List<String> myMucSet = mDataHolder.getMyMucSet();
      // Order follows the MyMuc list. Ids with no current coupon are skipped but stay in the list,
      // and coupons are not filtered by validity here, unlike getCoupons.
      result = new ArrayList<Coupon>(myMucSet.size());
      // add all coupon objects to result list.
      for (String k : myMucSet) {
        // getCouponById locks this again; that is allowed because the monitor is reentrant.
        Coupon c = getCouponById(k);
        if (c != null) {
          result.add(c);
        }
      }
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * @see
   * de.quavitec.fmg.mucapp.provider.CouponProvider#reorderMyMuc(java.util.List)
   */
  @Override
  public synchronized boolean reorderMyMuc(List<String> reorderedIds) {
    boolean success = false;
    if (mDataHolder != null) {
      // set new state it to the holder.
      mDataHolder.reorderMyMuc(reorderedIds);
      // okay, now persist holder.
      try {
        saveHolder();
        // Success depends only on the save completing.
        success = true;
      } catch (IOException ignore) {
        // hopefully impossible with the defined object type.
        Log.e(CouponProviderImpl.class.getCanonicalName(),
            "Exception during saving coupon holder after mymuc reordering!", ignore);
      }
    }
    return success;
  }

  /**
   * Parse the json object of new coupons, and replace data.
   *
   * @param json The json object to parse.
   * @return true if successful otherwise false.
   */
  public boolean parseAndReplace(JSONObject json) {
    boolean success;
    try {
      // Every required key is read with getString or getJSONArray, which throw when it is missing;
      // one bad item aborts the whole update and the old holder is kept.
      JSONArray aktionen = json.getJSONArray("aktionen");
      Map<String, Coupon> couponsMap = new HashMap<String, Coupon>();
      TimeZone munichTz = TimeZone.getTimeZone("Europe/Berlin");
      // Timestamps are 14 digits, year to second, read as Europe/Berlin local time whatever the
      // device zone is.
      SimpleDateFormat validFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.GERMANY);
      validFormat.setTimeZone(munichTz);
      for (int i = 0; i < aktionen.length(); i++) {
        JSONObject curItem = aktionen.getJSONObject(i);
        String title = curItem.getString("titel");
        String id = curItem.getString("id");
        String content = curItem.getString("hauptinhalt");
        String validUntilTmp = curItem.getString("gueltig_bis");
        Date validUntil = null;
        // An empty or unparseable date stays null, which getCoupons treats as an open bound.
        if (!TextUtils.isEmpty(validUntilTmp)) {
          try {
            // parse valid until date.
            validUntil = validFormat.parse(validUntilTmp);
          } catch (Exception e) {
            Log.e(CouponProviderImpl.class.getCanonicalName(), "Could not parse validUntil="
                + validUntilTmp, e);
          }
        }
        String validFromTmp = curItem.getString("gueltig_ab");
        Date validFrom = null;
        if (!TextUtils.isEmpty(validFromTmp)) {
          try {
            // parse valid from date.
            validFrom = validFormat.parse(validFromTmp);
          } catch (Exception e) {
            Log.e(CouponProviderImpl.class.getCanonicalName(), "Could not parse validFrom="
                + validFromTmp, e);
          }
        }
        String barcodeID = curItem.getString("barcode");
        // parse provider information.
        String anbieterID = null;
        // A missing provider object only leaves anbieterID null; the coupon is still kept.
        try {
          JSONObject anbieterObject = curItem.getJSONObject("anbieter");
          anbieterID = anbieterObject.getString("anbieter_id");
        } catch (Exception e) {
          Log.e(CouponProviderImpl.class.getCanonicalName(),
              "Could not parse anbierterID for coupon id=" + id, e);
        }
        // parse link information.
        String linkTmp = curItem.getString("link");
        URL link = null;
        // Empty or malformed link and image URLs become null instead of failing the coupon.
        if (!TextUtils.isEmpty(linkTmp)) {
          try {
            link = new URL(linkTmp);
          } catch (MalformedURLException e) {
            Log.e(CouponProviderImpl.class.getCanonicalName(),
                "Invalid URL for link=" + linkTmp, e);
          }
        }
        String imageTmp = curItem.getString("bild");
        URL image = null;
        if (!TextUtils.isEmpty(imageTmp)) {
          try {
            image = new URL(imageTmp);
          } catch (MalformedURLException e) {
            Log.e(CouponProviderImpl.class.getCanonicalName(),
                "Invalid URL for image=" + imageTmp, e);
          }
        }
        Coupon c = new CouponImpl(title, id, content, barcodeID, validFrom, validUntil, anbieterID,
            link, image);
        // With duplicate ids the later item replaces the earlier one.
        if (couponsMap.put(id, c) != null) {
          Log.w(CouponProviderImpl.class.getCanonicalName(),
              "There are multiple coupons with same ID=" + id);
        }
      }
      // save new objects.
      synchronized (CouponProviderImpl.this) {
        // Parsing runs without the lock; only the swap is locked. The MyMuc list and information
        // from the old holder are carried over, so stored MyMuc ids survive even if their coupon
        // is gone.
        List<String> myMucSet = null;
        if (mDataHolder != null) {
          // use old mymuc set.
          myMucSet = mDataHolder.getMyMucSet();
        }
        // getInformation is synchronized too and returns an empty list when there is no holder
        // yet.
        List<InformationContent> informations = getInformation();
        mDataHolder = new CouponsHolder(couponsMap, informations, myMucSet);
        // If saving throws, the new holder is already in memory but the method returns false.
        saveHolder();
      }
      Log.i(CouponProviderImpl.class.getCanonicalName(),
          "Coupons data has been successfully replaced.");
      success = true;
    } catch (Throwable t) {
      Log.e(CouponProviderImpl.class.getCanonicalName(),
          "Could not parse and save new data!", t);
      success = false;
    }
    return success;
  }

  /**
   * Parse the json object of new coupons information, and replace data.
   *
   * @param json The json object to parse.
   * @return true if successful otherwise false.
   */
  public boolean parseAndReplaceInformation(JSONObject json) {
    boolean success;
    try {
      // Same all-or-nothing rule as parseAndReplace: a missing key in any item fails the whole
      // update before the holder changes.
      JSONArray coupons_help = json.getJSONArray("coupons_help");
      List<InformationContent> informationsList = new ArrayList<InformationContent>(
          coupons_help.length());
      for (int i = 0; i < coupons_help.length(); i++) {
        JSONObject curItem = coupons_help.getJSONObject(i);
        String caption = curItem.getString("ueberschrift");
        String content = curItem.getString("text");
        InformationContent c = new InformationContentImpl(caption, content);
        informationsList.add(c);
      }
      // save new objects.
      synchronized (CouponProviderImpl.this) {
        List<String> myMucSet = null;
        Map<String, Coupon> couponsMap = new HashMap<String, Coupon>();
        if (mDataHolder != null) {
          // use old mymuc set.
          myMucSet = mDataHolder.getMyMucSet();
          // Coupons come from the old holder; with no holder, an empty map is used.
          couponsMap = mDataHolder.getMap();
        }
        // create new holder.
        mDataHolder = new CouponsHolder(couponsMap, informationsList, myMucSet);
        // As with coupons, a failed save leaves the new holder in memory and returns false.
        saveHolder();
      }
      Log.i(CouponProviderImpl.class.getCanonicalName(),
          "Coupons information data has been successfully replaced.");
      success = true;
    } catch (Throwable t) {
      Log.e(CouponProviderImpl.class.getCanonicalName(),
          "Could not parse and save new data!", t);
      success = false;
    }
    return success;
  }

}
