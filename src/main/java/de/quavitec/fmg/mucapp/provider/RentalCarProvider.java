package de.quavitec.fmg.mucapp.provider;

import android.database.Cursor;

import de.quavitec.fmg.mucapp.model.RentalCarService;

import java.util.List;

/**
 * Contract for reading rental car services and keeping the ordered "MyMuc" selection, all keyed by
 * string ids. Implementations signal unknown ids and missing data with null or false instead of
 * throwing, so callers must check results. A returned Cursor holds resources until closed, so
 * whoever receives it should close it. The ui relies on reorderMyMuc returning true only after the
 * new order was stored, because that result decides whether the list is queried again.
 */
public interface RentalCarProvider {

	/**
	 * Returns rental car service date from database.
	 * If no information are available, result will be null without any exception.
	 * @param projection Columns to return, null for all
	 * @return Result object with all found tuples or null if no data is available
	 */
	public Cursor getRentalCarServices(String[] projection);

	/**
	 * Returns rental car object, which is identified by given id.
	 * If not id matches, then null is returned.
	 * @param id Id of the rental car to search for
	 * @return Rental car object with given id or null if unknown id
	 */
	public RentalCarService getRentalCarById(String id);

	/**
	 * As part of the "MyMUC" area, this method allows to change the inMyMuc parameter of
	 * any rental car service. This is done by a unique id, which identifies the rental car
	 * service resource. If the rental car service id is unknown, nothing is done.<br><br>
	 * If the method succeeds, a boolean true is returned.
	 * @param id Unique rental car service id of changing rental car service
	 * @param newInMyMuc New state of "inMyMuc" property for this rental car service
	 * @return True, if rental car service was found, otherwise false
	 */
	public boolean changeMyMuc(String id, boolean newInMyMuc);

	/**
	 * Returns state, if rental car service with given id lied in "MyMuc" area with banner
	 * ordering or not. If unknown id, false is returned.
	 * @param id Rental car service id to look for in my muc set
	 * @return True, if rental car service lies in "MyMuc" area, otherwise false
	 */
	public boolean isAddedMyMuc(String id);

	/**
	 * Gets currently saved sorted list of rental car services, which are marked as "MyMuc",
	 * as a list of objects of type RentalCarService.
	 * <br><br><b>IMPORTANT:</b> Make sure to call this method not from any UI thread in order to
	 * avoid problems like an "Application not responding" error.
	 * @return List of rental car service objects in "MyMuc" area, could be empty
	 */
	public List<RentalCarService> getMyMucRentalCars();

	/**
	 * Changes currently saved sort order to given new one. Every string of list is encoded as
	 * rental car service id. If the sort process was not successful, a state of false is returned.
	 * If the new and old list contains same items, the sort order gets updated and true is returned.
	 * <br><br><b>INFORMATION:</b> Use the result true of this method to decide if the ui has to
	 * requery the backing rental car service list.
	 * @param sortedRentalCarListIds List of rental car service ids in new proposed sort order
	 * @return True, if persistent storage of new sort order succeed, otherwise false
	 */
	public boolean reorderMyMuc(List<String> sortedRentalCarListIds);

}
