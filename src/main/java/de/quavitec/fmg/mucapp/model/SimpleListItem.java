package de.quavitec.fmg.mucapp.model;

/**
 * Simple interface defining the ID and title shared by model objects
 * shown in simple lists.
 *
 */
public interface SimpleListItem {

    /**
     * Returns the ID of this model object.
     * @return the ID
     */
    String getId();

    /**
     * Returns the title of this model object.
     *
     * @return the title
     */
    String getTitle();
}
