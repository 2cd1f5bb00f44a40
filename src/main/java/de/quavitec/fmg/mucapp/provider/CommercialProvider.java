package de.quavitec.fmg.mucapp.provider;

import android.database.Cursor;

import de.quavitec.fmg.mucapp.model.CommercialObject;

import java.util.List;

/**
 * Provider of advertising companies.
 */
public interface CommercialProvider {

  /**
   * Get commercial with given id.
   *
   * @param id The id of commercial.
   * @return The object or null.
   */
  CommercialObject getCommcercialObjectById(String id);

  /**
   * Get all commercial objects that are added to MyMuc.
   *
   * @param type The type of objects to retrieve.
   * @return The added objects or empty list.
   */
  List<CommercialObject> getMyMucCommercials(CommercialObject.CommercialType type);

  /**
   * Find all commercial objects from given area and that match defined categories (if any).
   *
   * @param typeToFind type of commercial to find.
   * @param projection what columns to project.
   * @param searchQuery the full text search term. If not given find for all.
   * @param place the filter specific place. If not given find for all.
   * @param location the filter specific location. If not given find for all.
   * @param categoryName the filter specific category name. If not given find for all.
   * @return a list of found commercial objects.
   */
  Cursor getCommercialObjectByType(CommercialObject.CommercialType typeToFind, String[] projection,
      String searchQuery, CommercialObject.Place place, String location, String categoryName);

  /**
   * Get all categories defined within given type.
   *
   * @param typeToFind type of categories to find.
   * @return a list of found categories.
   */
  Cursor getCommercialCategoriesByType(CommercialObject.CommercialType typeToFind);

  /**
   * Get all areas for given type.
   *
   * @param typeToFind type of areas to find.
   * @return a list of found areas.
   */
  Cursor getCommercialAreasByType(CommercialObject.CommercialType typeToFind);

  /**
   * Will persist the data.
   *
   * @param id Commercial object's id.
   * @param shouldAdd if should add.
   * @return true if successful otherwise false.
   */
  boolean changeMyMuc(String id, boolean shouldAdd);

  /**
   * Is commercial object already added to MyMuc?
   *
   * @param id The commercial object id.
   * @return true if already added to Mymuc otherwise false.
   */
  boolean isAddedMyMuc(String id);

  /**
   * Save the new ordering.
   *
   * @param type type of commercial objects to reorder.
   * @param reorderedIds List oder already reordered ids.
   * @return true if reordering was successful.
   */
  boolean reorderMyMuc(CommercialObject.CommercialType type, List<String> reorderedIds);

}
