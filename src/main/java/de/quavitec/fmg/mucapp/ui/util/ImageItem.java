/*
 * Contract for one image shown by ImagePagerAdapter.
 */
package de.quavitec.fmg.mucapp.ui.util;

import java.net.URL;

public interface ImageItem {
    public URL getURL();
    public CharSequence getDescription();
    public boolean isClickable();
}
