package de.quavitec.fmg.mucapp.model;

import android.net.Uri;

import java.io.Serializable;

/**
 * The parking spot the user remembers: zone, level, a notice and a photo.
 *
 */
public interface ParkingSpot extends Serializable {

	String getParkingZone();

	void setParkingZone(String parkingZone);

	String getLevel();

	void setLevel(String level);

	String getNotice();

	void setNotice(String notice);

	/** @return uri of the photo of the parking spot, otherwise null */
	Uri getParkingPhoto();

	void setParkingPhoto(Uri parkingPhoto);

	boolean isAddedMyMuc();

	void setAddedMyMuc(boolean addedMyMuc);

}
