package de.quavitec.fmg.mucapp.provider;

import android.content.Context;

import de.quavitec.fmg.mucapp.model.HomeImageItem;

import java.util.List;

/**
 * Home picture items provider interface.
 *
 */
public interface HomePictureProvider {

    /**
     * Get all available home image items. Ensure that this method is really fast!
     *
     * @param context a valid context
     *
     * @return the list of home image items
     */
    public List<HomeImageItem> getHomeImageItems(Context context);
}
