package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.Airline;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.FlightSearchParams;
import de.quavitec.fmg.mucapp.model.News;
import de.quavitec.fmg.mucapp.model.ParkingSpot;
import de.quavitec.fmg.mucapp.model.RentalCarService;
import de.quavitec.fmg.mucapp.model.SafetyInformation;

import java.util.List;

/**
 * Central interface to get current data model for all MyMuc objects.
 *
 */
public interface MyMucManager {

    /**
     * Load data of all MyMuc objects from content provider.
     */
	void loadData();

    /**
     * Status query to check if coupons are pushed.
     *
     * @return Returns true if coupons are pushed, false otherwise.
     */
	boolean isPushingCoupons();

    /**
     * Setter to switch pushing of coupons on or off.
     *
     * @param push The new push status.
     */
	void setPushingCoupons(boolean push);

    /**
     * Status query to check if news are pushed.
     *
     * @return Returns true if news are pushed, false otherwise.
     */
    boolean isPushingNews();

    /**
     * Setter to switch pushing of news on or off.
     *
     * @param push The new push status.
     */
    void setPushingNews(boolean push);

    /**
     * Retrieves current status regarding pushing for a flight.
     *
     * @param flight The flight to retrieve current status for.
     * @return Returns true if the flight gets currently pushed, false otherwise.
     */
    boolean isFlightPushing(Flight flight);

    /**
     * Get a list of all MyMuc safety information. List can be empty. List
     * can not be null.
     *
     * @return List of all MyMuc safety informations, can be empty, can not be null.
     */
	List<SafetyInformation> getSafetyInfotmations();

    /**
     * Get a list of all MyMuc commercials by commercial type. List can be empty.
     * List can not be null.
     *
     * @param commercialType The commercial type to get objects for.
     * @return Get a list of all MyMuc commercials by commercial type,
     *         can be empty, can not be null.
     */
	List<CommercialObject> getCommercialObjects(CommercialObject.CommercialType commercialType);

    /**
     * Mark a commercial as not anymore in MyMuc.
     *
     * @param cObject The commercial object to remove from MyMuc.
     */
	void removeCommercialObject(CommercialObject cObject);

    /**
     * Reorder commercial objects.
     *
     * @param cObject The commercial to change position on.
     * @param position The new position in the list.
     */
	void reorderCommercialObject(CommercialObject cObject, int position);

    /**
     * Mark a safety information as not anymore in MyMuc.
     *
     * @param safetyInformation The safety information to remove from MyMuc.
     */
	void removeSafetyInformation(SafetyInformation safetyInformation);

    /**
     * Reorder safety information.
     *
     * @param safetyInformation The safety information to change position on.
     * @param position The new position in the list.
     */
	void reorderSafetyInformation(SafetyInformation safetyInformation, int position);

    /**
     * Get a list of all MyMuc flights. List can be empty.
     * List can not be null.
     *
     * @return Get a list of all MyMuc flights, can be empty, can not be null.
     */
	List<Flight> getFlights();

    /**
     * Mark a flight as not anymore in MyMuc.
     *
     * @param flight The flight to remove from MyMuc.
     */
	void removeFlight(Flight flight);

    /**
     * Reorder flights.
     *
     * @param flight The flight to change position on.
     * @param position The new position in the list.
     */
	void reorderFlight(Flight flight, int position);

    /**
     * Get a list of all MyMuc airlines. List can be empty.
     * List can not be null.
     *
     * @return Get a list of all MyMuc airlines, can be empty, can not be null.
     */
	List<Airline> getAirlines();

    /**
     * Mark a airline as not anymore in MyMuc.
     *
     * @param airline The airline to remove from MyMuc.
     */
	void removeAirline(Airline airline);

    /**
     * Reorder airlines.
     *
     * @param airline The airline to change position on.
     * @param position The new position in the list.
     */
	void reorderAirline(Airline airline, int position);

    /**
     * Mark a parking spot as not anymore in MyMuc.
     *
     * @param parkingSpot The parking spot to remove from MyMuc.
     */
	void removeParkingSpot(ParkingSpot parkingSpot);

    /**
     * Get a list of all MyMuc parking spots. List can be empty.
     * List can not be null.
     *
     * @return Get a list of all MyMuc parking spots, can be empty, can not be null.
     */
	List<ParkingSpot> getParkingSpots();
	
	/**
	 * Get all MyMuc news.
	 * 
	 * @return A list of news (can be empty, but not null).
	 */
	List<News> getNews();

    /**
     * Mark a news as not anymore in MyMuc.
     *
     * @param news The news to remove from MyMuc.
     */
	void removeNews(News news);

    /**
     * Reorder news.
     *
     * @param news The news to change position on.
     * @param position The new position in the list.
     */
	void reorderNews(News news, int position);

    /**
     * Get all MyMuc rental car services.
     *
     * @return A list of all MyMuc rental car services (can be empty, but not null).
     */
	List<RentalCarService> getRentalCarServices();

    /**
     * Mark a rental car service as not anymore in MyMuc.
     *
     * @param rcService The rental car service to remove from MyMuc.
     */
	void removeRentalCarService(RentalCarService rcService);

    /**
     * Reorder rental car services.
     *
     * @param rcService The rental car service to change position on.
     * @param position The new position in the list.
     */
	void reorderRentalCarService(RentalCarService rcService, int position);

    /**
     * Get all MyMuc coupons.
     *
     * @return A list of all MyMuc coupons (can be empty, but not null).
     */
	List<Coupon> getCoupons();

    /**
     * Mark a coupon as not anymore in MyMuc.
     *
     * @param coupon The coupon to remove from MyMuc.
     */
	void removeCoupon(Coupon coupon);

    /**
     * Reorder coupons.
     *
     * @param coupon The coupon to change position on.
     * @param position The new position in the list.
     */
	void reorderCoupon(Coupon coupon, int position);

    /**
     * Get a list of all MyMuc flight searches. List can be empty.
     * List can not be null.
     *
     * @return Get a list of all MyMuc flight searches, can be empty, can not be null.
     */
	List<FlightSearchParams> getFlightSearchs();

    /**
     * Mark a flight search as not anymore in MyMuc.
     *
     * @param fsParams The flight search to remove from MyMuc.
     */
	void removeFlightSearch(FlightSearchParams fsParams);

    /**
     * Reorder flight searches.
     *
     * @param fsParams The flight searches to change position on.
     * @param position The new position in the list.
     */
	void reorderFlightSearch(FlightSearchParams fsParams, int position);

}
