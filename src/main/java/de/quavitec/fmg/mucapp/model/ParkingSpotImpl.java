/*
 * Mutable remembered parking spot, filled in through setters. Its strings start as null and the My
 * MUC flag starts as false. The photo URI is kept in its string form and parsed again on each
 * read.
 */
package de.quavitec.fmg.mucapp.model;

import android.net.Uri;

public class ParkingSpotImpl implements ParkingSpot {

	private static final long serialVersionUID = -4467935925651306062L;
	private String parkingZone;
	private String level;
	private String notice;
	/** Uri isn't serializable, so it is kept as string */
	private String parkingPhoto;
	private boolean addedMyMuc;

	@Override
	public String getParkingZone() {
		return parkingZone;
	}

	@Override
	public void setParkingZone(String parkingZone) {
		this.parkingZone = parkingZone;
	}

	@Override
	public String getLevel() {
		return level;
	}

	@Override
	public void setLevel(String level) {
		this.level = level;
	}

	@Override
	public String getNotice() {
		return notice;
	}

	@Override
	public void setNotice(String notice) {
		this.notice = notice;
	}

	@Override
	public Uri getParkingPhoto() {
		// Builds a new Uri on each call; when no photo is set, null stays null.
		return parkingPhoto == null ? null : Uri.parse(parkingPhoto);
	}

	@Override
	public void setParkingPhoto(Uri parkingPhoto) {
		// toString keeps the full URI text, so Uri.parse can rebuild it later; passing null clears
		// the photo.
		this.parkingPhoto = parkingPhoto == null ? null : parkingPhoto.toString();
	}

	@Override
	public boolean isAddedMyMuc() {
		return addedMyMuc;
	}

	@Override
	public void setAddedMyMuc(boolean addedMyMuc) {
		this.addedMyMuc = addedMyMuc;
	}

}
