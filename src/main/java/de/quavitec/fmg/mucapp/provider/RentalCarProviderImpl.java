/*
 * Stores rental car services in the SQLite table rentalcarcommercial and serves them as cursors or
 * model objects. parseAndReplace swaps the whole table for the entries of a JSON feed inside one
 * transaction and carries each row's mymuc value over by id. The mymuc column marks a favourite:
 * -1 means not added, and any other value is its sort position. changeMyMuc, isAddedMyMuc,
 * getMyMucRentalCars and reorderMyMuc set, test, read and rewrite that column.
 * getRentalCarServiceByCursor turns the current cursor row into a RentalCarService and is shared
 * by the single-row and favourite queries.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.ContactInfo;
import de.quavitec.fmg.mucapp.model.ContactInfoImpl;
import de.quavitec.fmg.mucapp.model.OpeningHours;
import de.quavitec.fmg.mucapp.model.OpeningHoursImpl;
import de.quavitec.fmg.mucapp.model.RentalCarService;
import de.quavitec.fmg.mucapp.model.RentalCarServiceImpl;
import de.quavitec.fmg.mucapp.provider.db.DatabaseOpenWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RentalCarProviderImpl implements RentalCarProvider {

	/**
	 * Held weakly, so the provider can be collected when no caller keeps it; getInstance then
	 * builds a new one.
	 */
	private static WeakReference<RentalCarProviderImpl> instance = null;

	public synchronized static RentalCarProviderImpl getInstance(
			Context context) {
		RentalCarProviderImpl impl;
		if (instance == null) {
			instance = new WeakReference<RentalCarProviderImpl>(
					new RentalCarProviderImpl(context));
		}
		// The instance created just above is only weakly reachable, so get() may already return
		// null; the check below covers that case as well as collection at any later time.
		impl = instance.get();
		if (impl == null) {
			impl = new RentalCarProviderImpl(context);
			instance = new WeakReference<RentalCarProviderImpl>(impl);
		}
		return impl;
	}

	private final DatabaseOpenWrapper dbWrapper;

	private RentalCarProviderImpl(Context context) {
		dbWrapper = DatabaseOpenWrapper.getInstance(context);
	}

	/**
	 * Returns every row with the given columns, sorted by name ignoring case, or null if the query
	 * throws; the caller owns the returned cursor and must close it.
	 */
	@Override
	public synchronized Cursor getRentalCarServices(String[] projection) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbWrapper.getReadableDatabase();
			cursor = db.query("rentalcarcommercial", projection,
					null, null, null, null, "name"
							+ " COLLATE NOCASE");
		} catch (Throwable e) {
			Log.e(RentalCarProviderImpl.class.getCanonicalName(),
					"Exception during getting rental car services!", e);
		}
		return cursor;
	}

	/**
	 * Looks up one row by its feed id and returns null when no row matches or the query fails; the
	 * cursor is closed in the finally block either way.
	 */
	@Override
	public synchronized RentalCarService getRentalCarById(String id) {
		RentalCarService commercialObject = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbWrapper.getReadableDatabase();
			StringBuffer where = new StringBuffer("id");
			where.append(" = ");
			where.append(DatabaseUtils.sqlEscapeString(id));
			// rowid is requested by name because getRentalCarServiceByCursor reads a column called
			// rowid.
			String[] projection = { "rowid", "*" };
			cursor = db.query("rentalcarcommercial", projection,
					where.toString(), null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				commercialObject = getRentalCarServiceByCursor(cursor);
			}
		} catch (Exception e) {
			Log.e(RentalCarProviderImpl.class.getCanonicalName(),
					"Exception during getting rental car for id!", e);
		} finally {
			try {
				cursor.close();
			} catch (Exception ignore) {
			}
		}
		return commercialObject;
	}

	/**
	 * Builds a service from the cursor's current row without moving the cursor. The cursor must
	 * expose rowid, id, name, the three openingTitle/openingContent pairs and the five contact
	 * columns.
	 */
	public static RentalCarService getRentalCarServiceByCursor(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex("rowid"));
		String jsonId = cursor.getString(cursor
				.getColumnIndex("id"));
		String name = cursor.getString(cursor
				.getColumnIndex("name"));

		// OpeningHours
		List<OpeningHours> openingHours = new ArrayList<OpeningHours>(3);
		// Each of the three slots is kept only if its title or its content is non-empty, so the
		// list holds zero to three entries in slot order; with only slots 1 and 3 filled it is
		// [slot 1, slot 3].
		String oh_title = cursor
				.getString(cursor
						.getColumnIndex("openingTitle1"));
		String oh_content = cursor
				.getString(cursor
						.getColumnIndex("openingContent1"));
		if (!TextUtils.isEmpty(oh_title) || !TextUtils.isEmpty(oh_content)) {
			OpeningHours curOpeningHours = new OpeningHoursImpl(oh_title,
					oh_content);
			openingHours.add(curOpeningHours);
		}
		oh_title = cursor
				.getString(cursor
						.getColumnIndex("openingTitle2"));
		oh_content = cursor
				.getString(cursor
						.getColumnIndex("openingContent2"));
		if (!TextUtils.isEmpty(oh_title) || !TextUtils.isEmpty(oh_content)) {
			OpeningHours curOpeningHours = new OpeningHoursImpl(oh_title,
					oh_content);
			openingHours.add(curOpeningHours);
		}
		oh_title = cursor
				.getString(cursor
						.getColumnIndex("openingTitle3"));
		oh_content = cursor
				.getString(cursor
						.getColumnIndex("openingContent3"));
		if (!TextUtils.isEmpty(oh_title) || !TextUtils.isEmpty(oh_content)) {
			OpeningHours curOpeningHours = new OpeningHoursImpl(oh_title,
					oh_content);
			openingHours.add(curOpeningHours);
		}

		// contact infos
		String contactPhone = cursor
				.getString(cursor
						.getColumnIndex("contactPhone"));
		String contactMobile = cursor
				.getString(cursor
						.getColumnIndex("contactMobile"));
		String contactFax = cursor
				.getString(cursor
						.getColumnIndex("contactFax"));
		String contactMail = cursor
				.getString(cursor
						.getColumnIndex("contactMail"));
		String contactWebsite = cursor
				.getString(cursor
						.getColumnIndex("contactWebsite"));
		ContactInfo contactInfo = new ContactInfoImpl(contactPhone,
				contactMobile, contactFax, contactMail, contactWebsite);

		// The first argument is the SQLite rowid and the second the feed's own id.
		return new RentalCarServiceImpl(id,
				jsonId, name, openingHours, contactInfo);
	}

	/**
	 * Replaces the whole table with the entries of the JSON array mietwagen. Returns true only if
	 * every entry was inserted and the transaction was marked successful; on any failure the
	 * transaction rolls back and the previous rows stay.
	 */
	public synchronized boolean parseAndReplace(JSONObject json) {
		boolean result = false;

		SQLiteDatabase db = null;
		Cursor myMucCursor = null;
		try {
			db = dbWrapper.getWritableDatabase();

			// store all ids which are saved in mymuc
			myMucCursor = db.query("rentalcarcommercial",
					new String[] { "id",
							"mymuc" },
					"mymuc" + " != ?",
					new String[] { "-1" }, null, null, null);
			// Maps feed id to favourite position; it has to be filled before the delete below,
			// since that delete wipes the mymuc column too.
			Map<String, Integer> myMuc = new HashMap<String, Integer>();
			String id;
			while (myMucCursor.moveToNext()) {
				id = myMucCursor.getString(0);
				myMuc.put(id, myMucCursor.getInt(1));
			}
			myMucCursor.close();

			// delete rows and insert new data in one transaction
			db.beginTransaction();

			// clean table
			int deletedRows = db
					.delete("rentalcarcommercial", "1", null);

			// insert new rentalCars
			JSONArray mietwagen = json.getJSONArray("mietwagen");
			// A missing or malformed field in any entry throws, which skips
			// setTransactionSuccessful and discards the delete together with all inserts.
			int newRows = mietwagen.length();
			JSONObject curVCardData;
			JSONObject curKontaktData;
			ContactInfo contact;
			JSONObject curOeffnungszeiten;
			OpeningHours openingHours1;
			OpeningHours openingHours2;
			OpeningHours openingHours3;
			ContentValues values;
			String name;
			for (int i = 0; i < newRows; i++) {
				curVCardData = mietwagen.getJSONObject(i)
						.getJSONObject("vCard");
				curKontaktData = curVCardData
						.getJSONObject("kontaktdaten");
				contact = ContactInfoImpl.parse(curKontaktData);
				curOeffnungszeiten = curVCardData
						.getJSONObject("oeffnungszeiten");
				openingHours1 = OpeningHoursImpl.parse(curOeffnungszeiten, 1);
				openingHours2 = OpeningHoursImpl.parse(curOeffnungszeiten, 2);
				openingHours3 = OpeningHoursImpl.parse(curOeffnungszeiten, 3);
				values = new ContentValues();
				id = curVCardData.getString("id");
				values.put("id", id);
				name = curVCardData.getString("ueberschrift");
				values.put("name", name);

				values.put("contactPhone",
						contact.getContactPhone());
				values.put("contactMobile",
						contact.getContactMobile());
				values.put("contactFax",
						contact.getContactFax());
				values.put("contactMail",
						contact.getContactMail());
				values.put("contactWebsite",
						contact.getContactWebsite());

				values.put("openingTitle1",
						openingHours1.getDateString());
				values.put("openingContent1",
						openingHours1.getHoursString());
				values.put("openingTitle2",
						openingHours2.getDateString());
				values.put("openingContent2",
						openingHours2.getHoursString());
				values.put("openingTitle3",
						openingHours3.getDateString());
				values.put("openingContent3",
						openingHours3.getHoursString());

				// A matched id gets its old position back and is removed from the map. A second
				// feed entry with the same id is therefore stored as -1, and whatever stays in the
				// map are favourites missing from the new feed.
				if (myMuc.containsKey(id)) {
					values.put("mymuc", myMuc.get(id));
					myMuc.remove(id);
				} else {
					values.put("mymuc", Integer
							.parseInt("-1"));
				}

				db.insert("rentalcarcommercial", null, values);
			}

			// This only marks success; the commit happens in endTransaction in the finally block.
			db.setTransactionSuccessful();

			StringBuilder logBuffer = new StringBuilder();
			logBuffer.append("Parse and update of rental car table done. DelRows=");
			logBuffer.append(deletedRows).append(" newRows=").append(newRows);
			// Example: 12 rows deleted, 11 inserted and one favourite id no longer in the feed
			// give DelRows=12 newRows=11 mymucWithoutMatch=1.
			logBuffer.append(" mymucWithoutMatch=").append(myMuc.size());
			Log
					.i(RentalCarProviderImpl.class.getCanonicalName(), logBuffer
							.toString());
			result = true;
		} catch (Throwable t) {
			Log
					.e(RentalCarProviderImpl.class.getCanonicalName(),
							"Could not parse and replace data base entries!",
							t);
		} finally {
			if (db != null) {
				try {
					// Without the earlier setTransactionSuccessful, this rolls back the delete and
					// the inserts.
					db.endTransaction();
				} catch (Exception e) {
					Log
							.e(RentalCarProviderImpl.class.getCanonicalName(),
									"Could not end Transaction!", e);
				}
			}
			try {
				// Covers the case where the read loop threw before the cursor was closed above.
				if (myMucCursor != null && !myMucCursor.isClosed()) {
					myMucCursor.close();
				}
			} catch (Exception ignore) {
				// nothing to do
			}
		}
		return result;
	}

	/**
	 * Adds the row to the end of the favourites or removes it by setting mymuc to -1. Returns
	 * false if no row has this id or the update throws.
	 */
	@Override
	public synchronized boolean changeMyMuc(String id, boolean add) {
		boolean result = false;
		try {
			SQLiteDatabase db = dbWrapper.getWritableDatabase();
			ContentValues values = new ContentValues();
			if (add) {
				// add id as last entry
				Cursor position = db
						.rawQuery(
								"SELECT MAX(mymuc) FROM rentalcarcommercial",
								null);
				String positionString = null;
				if (position.moveToFirst()) {
					positionString = position.getString(0);
				}
				position.close();
				int insertPosition;
				// MAX is null for an empty table, which gives position 0. With positions 0, 1 and
				// 2 stored the new one is 3, and if every row holds -1 the maximum -1 also yields
				// 0. A row already added counts in the maximum, so adding it again moves it to the
				// end.
				if (TextUtils.isEmpty(positionString)) {
					insertPosition = 0;
				} else {
					insertPosition = Integer.parseInt(positionString) + 1;
				}
				values.put("mymuc", String
						.valueOf(insertPosition));
			} else {
				values.put("mymuc", "-1");
			}
			StringBuffer where = new StringBuffer("id");
			where.append(" = ");
			where.append(DatabaseUtils.sqlEscapeString(id));
			int affected = db.update("rentalcarcommercial",
					values, where.toString(), null);
			if (affected == 0) {
				Log.w(RentalCarProviderImpl.class.getCanonicalName(),
						"Change MyMuc state failed: No rental car with id " + id);
			} else {
				result = true;
			}
		} catch (Throwable t) {
			Log.e(RentalCarProviderImpl.class.getCanonicalName(),
					"Could not change myMuc state!", t);
		}
		return result;
	}

	/**
	 * True only if a row with this id exists and its mymuc value, read as text, is not "-1"; a
	 * missing row or a failed query yields false.
	 */
	@Override
	public synchronized boolean isAddedMyMuc(String id) {
		boolean result = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbWrapper.getWritableDatabase();
			StringBuffer where = new StringBuffer("id");
			where.append(" = ");
			where.append(DatabaseUtils.sqlEscapeString(id));
			cursor = db.query("rentalcarcommercial",
					new String[] { "mymuc" },
					where.toString(), null, null, null, "1");
			if (cursor.moveToFirst()) {
				String mymuc = cursor.getString(0);
				result = !"-1".equals(mymuc);
			}
		} catch (Throwable t) {
			Log.e(RentalCarProviderImpl.class.getCanonicalName(),
					"Could not check MyMuc state", t);
		} finally {
			try {
				cursor.close();
			} catch (Exception ignore) {
			}
		}
		return result;
	}

	/**
	 * Returns the favourites sorted by their mymuc position, an empty list if there are none, or
	 * null if the query fails.
	 */
	@Override
	public List<RentalCarService> getMyMucRentalCars() {
		List<RentalCarService> result = new ArrayList<RentalCarService>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbWrapper.getReadableDatabase();
			StringBuffer where = new StringBuffer("mymuc");
			where.append(" != ").append(DatabaseUtils.sqlEscapeString("-1"));
			String[] projection = { "rowid", "*" };
			cursor = db.query("rentalcarcommercial", projection,
					where.toString(), null, null, null, "mymuc");
			while (cursor.moveToNext()) {
				RentalCarService rental = getRentalCarServiceByCursor(cursor);
				result.add(rental);
			}
		} catch (Exception e) {
			Log.e(RentalCarProviderImpl.class.getCanonicalName(),
					"Exception during getting mymuc rental car!", e);
			result = null;
		} finally {
			try {
				cursor.close();
			} catch (Exception ignore) {
			}
		}
		return result;
	}

	/**
	 * Sets each listed id's mymuc to its list index, so ["b", "a"] gives b 0 and a 1; rows not in
	 * the list keep their value. If any id matches no row, nothing is committed and false is
	 * returned.
	 */
	@Override
	public boolean reorderMyMuc(List<String> ids) {
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			db = dbWrapper.getWritableDatabase();
			db.beginTransaction();
			result = true;
			for (int i = 0; i < ids.size(); i++) {
				String id = ids.get(i);
				ContentValues values = new ContentValues();
				values.put("mymuc", Integer
						.valueOf(i));
				StringBuffer where = new StringBuffer("id");
				where.append(" = ").append(DatabaseUtils.sqlEscapeString(id));
				int affected = db.update("rentalcarcommercial",
						values, where.toString(), null);
				if (affected == 0) {
					result = false;
					Log
							.w(
									RentalCarProviderImpl.class
											.getCanonicalName(),
									"Change MyMuc position failed: No rental car with id="
											+ id);
				}
			}
			// Skipping setTransactionSuccessful makes endTransaction roll back every update made
			// in the loop, not only the one that matched no row.
			if (result) {
				db.setTransactionSuccessful();
			}
		} catch (Throwable t) {
			Log.e(RentalCarProviderImpl.class.getCanonicalName(),
					"Could not reorder MyMuc positions!", t);
			result = false;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e) {
					Log
							.e(RentalCarProviderImpl.class.getCanonicalName(),
									"Could not end Transaction!", e);
				}
			}
		}
		return result;
	}

}
