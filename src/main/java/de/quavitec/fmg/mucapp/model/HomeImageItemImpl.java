/*
 * Immutable home screen picture holding image URL, description, type number and id, with the type
 * deciding whether a tap leads anywhere.
 */
package de.quavitec.fmg.mucapp.model;

import java.net.URL;

public class HomeImageItemImpl implements HomeImageItem {

    private static final long serialVersionUID = -1459020390251866417L;
    private final URL url;
    private final String description;
    private final int type;
    private final String id;

    public HomeImageItemImpl(URL url, String description, int type, String id) {
        super();
        this.url = url;
        this.description = description;
        this.type = type;
        this.id = id;
    }

    @Override
    public URL getURL() {
        return url;
    }

    @Override
    public CharSequence getDescription() {
        return description;
    }

    /**
     * Only pictures of news items and coupons lead somewhere.
     */
    @Override
    public boolean isClickable() {
        // 0 is the only value that is not clickable; every other number, negative ones included,
        // makes the picture clickable.
        return type != 0;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getType() {
        return type;
    }

}
