/*
 * Hosts a MyMucFragment that lists grouped items, and opens a detail screen when one of them is
 * tapped. On creation it sets the layout, runs the shared entry loading, then registers itself as
 * the fragment's selection listener. onItemSelected switches on the group type, casts the item to
 * that group's model class, and starts the matching activity with the item's id in an extra. The
 * options menu is inflated from R.menu.mymuc, and menu item handling is left to MainActivity.
 */
package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Airline;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.FlightSearchParams;
import de.quavitec.fmg.mucapp.model.News;
import de.quavitec.fmg.mucapp.model.RentalCarService;
import de.quavitec.fmg.mucapp.model.SafetyInformation;
import de.quavitec.fmg.mucapp.ui.fragment.MyMucFragment;

public class MyMucActivity extends MainActivity implements MyMucFragment.MyMucItemSelectedListener {

    /**
     * Fragment taken from the inflated layout; it stays null if the layout has no view with id
     * myMuc.
     */
    private MyMucFragment mMyMucFragment;

    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
        // The layout must be set before findFragmentById below, because the fragment is declared
        // in this layout and does not exist until it is inflated.
        setContentView(R.layout.mymuc);

        EntryMainActivity.doEntryLoading(this, false);

        mMyMucFragment = (MyMucFragment) getSupportFragmentManager().findFragmentById(R.id.myMuc);
        // Without a fragment no listener is registered, so taps are never delivered to
        // onItemSelected.
        if (mMyMucFragment != null) {
            mMyMucFragment.setOnItemSelecetdListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mymuc, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu items are handled here; every selection goes to MainActivity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(MyMucFragment.GroupType groupType, Object item) {
        // The caller must pass an item whose class matches the group, because a mismatch throws
        // ClassCastException. A null item passes the cast but fails when its id is read, except
        // for PARKINGSPOT, which never reads the item.
        switch (groupType) {
            case AIRLINES:
                Airline airlineItem = (Airline) item;
                // Airlines are identified by their internal id rather than by getId like the other
                // groups.
                long airline = airlineItem.getInternalId();
                Intent intentAirline = new Intent(this, AirlineDetailActivity.class);
                intentAirline.putExtra("bundleArgAirlineId", airline);
                startActivity(intentAirline);
                break;
            case COUPONS:
                Coupon coupon = (Coupon) item;
                Intent intentCoupon = new Intent(this, CouponDetailActivity.class);
                intentCoupon.putExtra("bundleArgCouponId", coupon.getId());
                startActivity(intentCoupon);
                break;
            case FLIGHTS:
                Flight f = (Flight) item;
                Intent intentFlight = new Intent(this, FlightDetailsActivity.class);
                intentFlight.putExtra("bundleArgFlightId", f.getId());
                startActivity(intentFlight);
                break;
            case FLIGHTSEARCH:
                final FlightSearchParams fsParams = (FlightSearchParams) item;
                Intent intentFlightSearch = new Intent(this, FlightSearchActivity.class);
                // The search type is sent as its enum ordinal, so the receiving screen depends on
                // the enum's constant order; reordering the constants changes which type is
                // restored.
                intentFlightSearch.putExtra("flightParamType", fsParams.type.ordinal());
                intentFlightSearch.putExtra("flightParamQuery", fsParams.query);
                intentFlightSearch.putExtra("flightParamSarchFrom", fsParams.date.getTime());
                startActivity(intentFlightSearch);
                break;
            case GASTRONOMY:
                // Gastronomy, services and shopping all use CommercialObject and the same extra
                // key; only the target activity differs.
                CommercialObject cObjectG = (CommercialObject) item;
                Intent intentGastro = new Intent(this, GastronomieDetailActivity.class);
                intentGastro.putExtra("bundleArgCommercialId", cObjectG.getId());
                startActivity(intentGastro);
                break;
            case NEWS:
                News n = (News) item;
                Intent intentNews = new Intent(this, NewsDetailActivity.class);
                intentNews.putExtra("bundleArgNewsId", n.getId());
                startActivity(intentNews);
                break;
            case PARKINGSPOT:
                // The parking screen needs no item data, so no extra is added.
                startActivity(new Intent(this, RememberParkingActivity.class));
                break;
            case RENTALCAR:
                RentalCarService rcService = (RentalCarService) item;
                Intent intentRcServices = new Intent(this, RentalCarDetailActivity.class);
                intentRcServices.putExtra("bundleArgRentalCarId", rcService.getId());
                startActivity(intentRcServices);
                break;
            case SAFETYINFORMATION:
                SafetyInformation safeInfo = (SafetyInformation) item;
                Intent intentSafety = new Intent(this, SafetyInformationDetailActivity.class);
                intentSafety.putExtra("bundleArgSafetyInfoId", safeInfo.getId());
                startActivity(intentSafety);
                break;
            case SERVICES:
                CommercialObject cObjectSe = (CommercialObject) item;
                Intent intentServices = new Intent(this, ServicesDetailActivity.class);
                intentServices.putExtra("bundleArgCommercialId", cObjectSe.getId());
                startActivity(intentServices);
                break;
            case SHOPPING:
                CommercialObject cObjectSh = (CommercialObject) item;
                Intent intentShopping = new Intent(this, ShoppingDetailActivity.class);
                intentShopping.putExtra("bundleArgCommercialId", cObjectSh.getId());
                startActivity(intentShopping);
                break;
            // Any group type not listed above is ignored, so tapping its items does nothing.
            default:
                // Do nothing here
                break;
        }
    }
}
