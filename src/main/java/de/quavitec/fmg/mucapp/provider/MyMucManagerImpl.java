/*
 * Caches, per content kind, the items that each provider reports as part of the user's MyMuc
 * selection, and sends removals and reorderings back to those providers. The constructor starts
 * every cached list empty, and the lists stay empty until loadData pulls them from the providers.
 * Reorder methods build a fresh id list from the cached list, move one id with the shared reorder
 * helper, and pass the whole new order to the provider. The coupon and news push switches live in
 * shared preferences, and each change is passed on to MucService.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.quavitec.fmg.mucapp.model.Airline;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.FlightSearchParams;
import de.quavitec.fmg.mucapp.model.News;
import de.quavitec.fmg.mucapp.model.ParkingSpot;
import de.quavitec.fmg.mucapp.model.RentalCarService;
import de.quavitec.fmg.mucapp.model.SafetyInformation;
import de.quavitec.fmg.mucapp.service.MucService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyMucManagerImpl implements MyMucManager {

	/**
	 * Held weakly, so the manager and its cached lists can be garbage-collected once no caller
	 * keeps a strong reference.
	 */
	private static WeakReference<MyMucManagerImpl> instance = null;
	private final Context mContext;
	
	private FlightProvider mFlightProvider;
	private AirlineProvider mAirlineProvider;
	private CommercialProvider mCommercialProvider;
	private CouponProvider mCouponProvider;
	private NewsProvider mNewsProvider;
	private ParkingDataProvider mParkingDataProvider;
	private SafetyInformationProvider mSafetyInformationProvider;
	private RentalCarProvider mRentalCarProvider;
	
	/**
	 * These lists are replaced, not edited, by loadData, and the getters return them directly
	 * without copying.
	 */
	private List<Flight> mFlights;
	private List<FlightSearchParams> mFlightSearches;
	private List<Airline> mAirlines;
	
	private List<CommercialObject> mCObjectsShopping;
	private List<CommercialObject> mCObjectsServices;
	private List<CommercialObject> mCObjectsGastro;
	
	private List<Coupon> mCoupons;
	
	private List<News> mNews;
	
	private List<ParkingSpot> mSpots;
	
	private List<SafetyInformation> mSafetyInfos;
	
	private List<RentalCarService> mRentalCars;
	
	private SharedPreferences mPref;
	
	/**
	 * Both checks are needed: the first handles the first call, and the second handles a referent
	 * that was collected. A new instance starts with empty lists, so callers need to run loadData
	 * again after it is recreated.
	 */
	public synchronized static MyMucManagerImpl getInstance(Context context) {
		if (instance == null) {
			instance = new WeakReference<MyMucManagerImpl>(new MyMucManagerImpl(context));
		}
		MyMucManagerImpl providerInstance = instance.get();
		if (providerInstance == null) {
			providerInstance = new MyMucManagerImpl(context);
			instance = new WeakReference<MyMucManagerImpl>(providerInstance);
		}
		return providerInstance;
	}
	
	private MyMucManagerImpl(Context context) {
		// Only the application context is kept, so the singleton does not hold on to an Activity.
		mContext = context.getApplicationContext();

		mFlightProvider = FlightProviderImpl.getInstance(context);
		mFlights = Collections.emptyList();
		mFlightSearches = Collections.emptyList();
		
		mAirlineProvider = AirlineProviderImpl.getInstance(context);
		mAirlines = Collections.emptyList();
		
		mCommercialProvider = CommercialProviderImpl.getInstance(context);
		mCObjectsGastro = Collections.emptyList();
		mCObjectsServices = Collections.emptyList();
		mCObjectsShopping = Collections.emptyList();
		
		mCouponProvider = CouponProviderImpl.getInstance(context);
		mCoupons = Collections.emptyList();
		
		mNewsProvider = NewsProviderImpl.getInstance(context);
		mNews = Collections.emptyList();
		
		mParkingDataProvider = ParkingDataProviderImpl.getInstance(context);
		mSpots = Collections.emptyList();
	
		mSafetyInformationProvider = SafetyInformationProviderImpl.getInstance(context);
		mSafetyInfos = Collections.emptyList();
		
		mRentalCarProvider = RentalCarProviderImpl.getInstance(context);
		mRentalCars = Collections.emptyList();
		
		// Shared by both push switches. The coupon and news flags are read from here on every call
		// and are never cached in fields.
		mPref = context.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);
	}
	
	public boolean isPushingCoupons() {
		return mPref.getBoolean("pushCoupons", false);
	}
	
	public void setPushingCoupons(boolean push) {
		// The service is only told when the stored value actually changes, so setting the same
		// value twice sends one intent, not two.
		if (push != mPref.getBoolean("pushCoupons", false)) {
			// commit() writes synchronously, so the new value is already stored before MucService
			// is started to handle the setting change.
			mPref.edit().putBoolean("pushCoupons", push).commit();
			Intent intent = new Intent(mContext, MucService.class);
			intent.setAction("de.quavitec.fmg.mucapp.intent.action.gcm.up.chgsetting");
			// startWakefulService keeps the device awake until the service handles the intent.
			WakefulBroadcastReceiver.startWakefulService(mContext, intent);
		}
	}

    @Override
    public boolean isPushingNews() {
        return mPref.getBoolean("pushNews", false);
    }

    @Override
    public void setPushingNews(boolean push) {
        // Works the same way as setPushingCoupons, but for the pushNews key. Both switches send
        // the same change-setting action.
        if (push != mPref.getBoolean("pushNews", false)) {
            mPref.edit().putBoolean("pushNews", push).commit();
            Intent intent = new Intent(mContext, MucService.class);
            intent.setAction("de.quavitec.fmg.mucapp.intent.action.gcm.up.chgsetting");
            WakefulBroadcastReceiver.startWakefulService(mContext, intent);
        }
    }

	@Override
	public List<SafetyInformation> getSafetyInfotmations() {
		return mSafetyInfos;
	}

	@Override
	public List<CommercialObject> getCommercialObjects(CommercialObject.CommercialType commercialType) {
		List<CommercialObject> returnList;
		// A null type makes the enum switch throw NullPointerException. Any other type that is not
		// listed falls through to a new empty list.
		switch(commercialType) {
		case SHOPPING:
			returnList = mCObjectsShopping;
			break;
		case SERVICES:
			returnList = mCObjectsServices;
			break;
		case GASTRONOMIE:
			returnList = mCObjectsGastro;
			break;
		default: 
			returnList = Collections.emptyList();
		}
		return returnList;
	}

	@Override
	public void removeCommercialObject(CommercialObject cObject) {
		// Only the provider is told to drop the item. The cached list here keeps the item until
		// loadData runs again.
		mCommercialProvider.changeMyMuc(cObject.getId(), false);
	}

	@Override
	public void reorderCommercialObject(CommercialObject cObject, int position) {
		String reorderingId = cObject.getId();
		List<String> ids = new ArrayList<String>();
		// The ids are taken from the cached list that matches the object's own type, so a position
		// counts only within that one category.
		switch(cObject.getCommercialType()) {
		case SHOPPING:
			for (CommercialObject oneObject : mCObjectsShopping) {
				ids.add(oneObject.getId());
			}
			break;
		case SERVICES:
			for (CommercialObject oneObject : mCObjectsServices) {
				ids.add(oneObject.getId());
			}
			break;
		case GASTRONOMIE:
			for (CommercialObject oneObject : mCObjectsGastro) {
				ids.add(oneObject.getId());
			}
			break;
		default: 
		}
		// reorder edits this local copy, so the cached CommercialObject lists themselves keep
		// their old order.
		List<String> newIds = reorder(ids, reorderingId, position);
		mCommercialProvider.reorderMyMuc(cObject.getCommercialType(), newIds);
	}

	@Override
	public void removeSafetyInformation(SafetyInformation safetyInformation) {
		mSafetyInformationProvider.changeMyMuc(safetyInformation.getId(), false);
	}

	@Override
	public void reorderSafetyInformation(SafetyInformation safetyInformation, int position) {
		String reorderingId = safetyInformation.getId();
		List<String> ids = new ArrayList<String>();
		// The id order follows the last loadData snapshot. A position that a UI computed against a
		// newer list could move the wrong slot.
		for (SafetyInformation oneSafety : mSafetyInfos) {
			ids.add(oneSafety.getId());
		}
		List<String> newIds = reorder(ids, reorderingId, position);
		mSafetyInformationProvider.reorderMyMuc(newIds);
	}

	@Override
	public List<Flight> getFlights() {
		return mFlights;
	}

	@Override
	public void removeFlight(Flight flight) {
		mFlightProvider.changeMyMuc(flight.getId(), false);
	}
	
	@Override
	public boolean isFlightPushing(Flight flight) {
		return mFlightProvider.isPushNotified(flight.getId());
	}

	@Override
	public void reorderFlight(Flight flight, int position) {
		String reorderingId = flight.getId();
		List<String> ids = new ArrayList<String>();
		for (Flight oneFlight : mFlights) {
			ids.add(oneFlight.getId());
		}
		List<String> newIds = reorder(ids, reorderingId, position);
		mFlightProvider.reorderMyMuc(newIds);
	}

	@Override
	public List<Airline> getAirlines() {
		return mAirlines;
	}

	@Override
	public void removeAirline(Airline airline) {
		// Airlines are keyed by their internal long id, not by a string id as the other kinds are.
		mAirlineProvider.changeMyMuc(airline.getInternalId(), false);
	}

	@Override
	public void reorderAirline(Airline airline, int position) {
		// indexOf on the List<Long> compares the boxed values with equals, so a matching numeric
		// id is found even when the boxed object is a different one.
		long reorderingId = airline.getInternalId();
		List<Long> ids = new ArrayList<Long>();
		for (Airline oneAirline : mAirlines) {
			ids.add(oneAirline.getInternalId());
		}
		List<Long> newIds = reorder(ids, reorderingId, position);
		mAirlineProvider.reorderMyMuc(newIds);
	}

	@Override
	public void removeParkingSpot(ParkingSpot parkingSpot) {
		// Unlike the other remove methods, this also clears the cached list right away. The
		// argument is ignored, because the provider holds a single spot.
		mParkingDataProvider.deleteParkingSpot();
		mSpots = Collections.emptyList();
	}

	@Override
	public List<ParkingSpot> getParkingSpots() {
		return mSpots;
	}
	
	@Override
	public List<News> getNews() {
		return mNews;
	}

    @Override
    public void removeNews(News news) {
        mNewsProvider.changeMyMuc(news.getId(), false);
    }

    @Override
    public void reorderNews(News news, int position) {
        String reorderingId = news.getId();
        List<String> ids = new ArrayList<String>();
        for (News oneNews : mNews) {
            ids.add(oneNews.getId());
        }
        List<String> newIds = reorder(ids, reorderingId, position);
        mNewsProvider.reorderMyMuc(newIds);
    }

    @Override
    public List<RentalCarService> getRentalCarServices() {
        return mRentalCars;
    }

    @Override
    public void removeRentalCarService(RentalCarService rcService) {
        mRentalCarProvider.changeMyMuc(rcService.getId(), false);
    }

    @Override
    public void reorderRentalCarService(RentalCarService rcService, int position) {
        String reorderingId = rcService.getId();
        List<String> ids = new ArrayList<String>();
        for (RentalCarService oneRC : mRentalCars) {
            ids.add(oneRC.getId());
        }
        List<String> newIds = reorder(ids, reorderingId, position);
        mRentalCarProvider.reorderMyMuc(newIds);
    }

    @Override
    public List<Coupon> getCoupons() {
        return mCoupons;
    }

    @Override
    public void removeCoupon(Coupon coupon) {
        mCouponProvider.changeMyMuc(coupon.getId(), false);
    }

    @Override
    public void reorderCoupon(Coupon coupon, int position) {
        String reorderingId = coupon.getId();
        List<String> ids = new ArrayList<String>();
        for (Coupon oneCoupon : mCoupons) {
            ids.add(oneCoupon.getId());
        }
        List<String> newIds = reorder(ids, reorderingId, position);
        mCouponProvider.reorderMyMuc(newIds);
    }

    @Override
	public void loadData() {
		// Each list is replaced by whatever its provider returns at the time of the call. Nothing
		// here merges new items with old ones or checks them for null.
		mAirlines       = mAirlineProvider.getMyMucAirlines();
		mFlights        = mFlightProvider.getMyMucFlights();
		mFlightSearches = mFlightProvider.getMyMucSearches();
		mCObjectsGastro = mCommercialProvider.getMyMucCommercials(CommercialObject.CommercialType.GASTRONOMIE);
		mCObjectsServices = mCommercialProvider.getMyMucCommercials(CommercialObject.CommercialType.SERVICES);
		mCObjectsShopping = mCommercialProvider.getMyMucCommercials(CommercialObject.CommercialType.SHOPPING);
		mNews           = mNewsProvider.getMyMucNews();
		mCoupons        = mCouponProvider.getMyMucCoupons();
		mSafetyInfos    = mSafetyInformationProvider.getMyMucSafetyInformation();
		mRentalCars     = mRentalCarProvider.getMyMucRentalCars();
		// A new list is built on every load, so mSpots holds at most one spot.
		mSpots = new ArrayList<ParkingSpot>();
		ParkingSpot spot = mParkingDataProvider.getParkingSpot();
		// A stored spot is only shown when it is marked as added to MyMuc.
		if (spot != null && spot.isAddedMyMuc()) {
		    mSpots.add(spot);
		}
	}

	@Override
	public List<FlightSearchParams> getFlightSearchs() {
		return mFlightSearches;
	}

	@Override
	public void removeFlightSearch(FlightSearchParams fsParams) {
		mFlightProvider.changeMyMucSearch(fsParams, false);
	}

	@Override
	public void reorderFlightSearch(FlightSearchParams fsParams, int position) {
		// Searches have no id, so the parameter objects are reordered themselves. indexOf then
		// relies on how FlightSearchParams implements equals.
		FlightSearchParams reorderingId = fsParams;
		List<FlightSearchParams> ids = new ArrayList<FlightSearchParams>();
		for (FlightSearchParams oneFSParam : mFlightSearches) {
			ids.add(oneFSParam);
		}
		List<FlightSearchParams> newIds = reorder(ids, reorderingId, position);
		mFlightProvider.reorderMyMucSearch(newIds);
	}

    /**
     * Moves reorderObject to newPosition by shifting the elements in between by one slot, and
     * changes and returns the same list it was given. Example: [a,b,c,d] with a moved to 2 gives
     * [b,c,a,d]; with d moved to 1 it gives [a,d,b,c].
     */
    public static <T> List<T> reorder(List<T> list, T reorderObject, int newPosition) {
        // If the object is missing, the index is -1, and a newPosition of zero or more then makes
        // list.get(-1) throw IndexOutOfBoundsException.
        int beforeIndex = list.indexOf(reorderObject);
        // Moving down the list: each later element shifts one slot toward the front, and the moved
        // item lands at newPosition. newPosition must be below the list size, or get(x + 1) goes
        // out of range.
        if (beforeIndex < newPosition) {
            T tmp = list.get(beforeIndex);
            for (int x = beforeIndex; x < newPosition; x++) {
                list.set(x, list.get(x + 1));
            }
            list.set(newPosition, tmp);
        } else if (beforeIndex > newPosition) {
            T tmp = list.get(beforeIndex);
            for (int x = beforeIndex; x > newPosition; x--) {
                list.set(x, list.get(x - 1));
            }
            list.set(newPosition, tmp);
        }
        // The list is returned as it is, so the caller's list and the result are the same object.
        return list;
    }
}
