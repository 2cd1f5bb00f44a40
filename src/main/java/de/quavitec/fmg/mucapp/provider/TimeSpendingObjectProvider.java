package de.quavitec.fmg.mucapp.provider;

import android.database.Cursor;

import de.quavitec.fmg.mucapp.model.TimeSpendingObject;

/**
 * Query-only access to time spending data: cursors for locations, categories and time slots, a
 * filtered cursor over the objects, and a single model object looked up by its unique id.
 */
public interface TimeSpendingObjectProvider {

  /**
   * Returns locations/terminals as cursor resultset.
   */
  Cursor getTimeSpendingLocations();

  /**
   * Returns categories as cursor resultset.
   */
  Cursor getTimeSpendingCategories();

  /**
   * Returns time slots as cursor resultset.
   */
  Cursor getTimeSpendingTimeSlots();

  /**
   * Returns all time spending objects, selectable by the given parameters.
   * If no filter parameters are given (are null), no filter is applied.
   *
   * @param projection     Fields to return, empty String array for select *
   * @param filterCategory Category to filter or null
   * @param filterDuration Duration to filter or null
   * @param filterLocation Location to filter or null
   */
  Cursor getTimeSpendingObjects(String[] projection, String filterCategory,
                                String filterDuration, String filterLocation);

  /**
   * Returns a model object of the entry belonging to the given unique id.
   */
  TimeSpendingObject getTimeSpendingObjectById(String id);

}
