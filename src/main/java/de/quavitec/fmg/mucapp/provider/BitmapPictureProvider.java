package de.quavitec.fmg.mucapp.provider;

import android.graphics.Bitmap;

import java.net.URL;

/**
 * Provides <code>Bitmap</code> to a given <code>URL</code>.
 */
public interface BitmapPictureProvider {
	
	/**
	 * Returns a {@link Bitmap} for the given {@link URL}.
	 * 
	 * @param url Must be not null.
	 */
	public Bitmap getByURL(URL url);

}
