package de.quavitec.fmg.mucapp.model;

import de.quavitec.fmg.mucapp.ui.util.ImageItem;

import java.io.Serializable;

/**
 * A picture of the home screen, which may lead to a news item or a coupon.
 *
 */
public interface HomeImageItem extends ImageItem, Serializable {

    /**
     * @return the ID of the news item or coupon the picture leads to
     */
    String getId();

    /**
     * @return 0 = default, 1 = news, 2 = coupon
     */
    int getType();

}
