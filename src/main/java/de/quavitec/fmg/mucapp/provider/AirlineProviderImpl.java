/*
 * Reads and writes the "airlines" SQLite table through a shared DatabaseOpenWrapper: it searches
 * rows, maps a row to an Airline, keeps the MyMuc list and rebuilds the whole table from a JSON
 * document. MyMuc membership is held in the text column mymuc, where "-1" means not in the list
 * and any other value is the entry's position. Queries cast that position to an integer to order
 * the list. changeMyMuc appends behind the highest position, reorderMyMuc rewrites positions from
 * the list index, and parseAndReplace carries existing positions over by airline name. The
 * instance methods log failures and report them as null or false instead of throwing.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.Airline;
import de.quavitec.fmg.mucapp.model.AirlineImpl;
import de.quavitec.fmg.mucapp.model.ContactInfo;
import de.quavitec.fmg.mucapp.model.ContactInfoImpl;
import de.quavitec.fmg.mucapp.provider.db.DatabaseOpenWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@link AirlineProvider} implementation.
 * <p>
 * This class is a singleton.
 */
public class AirlineProviderImpl implements AirlineProvider {
	
	/**
	 * A weak reference lets the provider be garbage-collected once no caller holds it; getInstance
	 * then builds a new one over the same shared wrapper.
	 */
	private static WeakReference<AirlineProviderImpl> instance = null;
	
	private final DatabaseOpenWrapper dbWrapper;
	
	/**
	 * Synchronized so concurrent callers get one instance. The second check covers a referent that
	 * was already collected, and the local variable keeps the returned provider strongly
	 * reachable.
	 */
	public static synchronized AirlineProviderImpl getInstance(Context context) {
		if (instance == null) {
			instance = new WeakReference<AirlineProviderImpl>(new AirlineProviderImpl(context));
		}
		AirlineProviderImpl provider = instance.get();
		if (provider == null) {
			provider = new AirlineProviderImpl(context);
			instance = new WeakReference<AirlineProviderImpl>(provider);
		}
		return provider;
	}
	
	private AirlineProviderImpl(Context context){
		this.dbWrapper = DatabaseOpenWrapper.getInstance(context);
	}
	
	/**
	 * Get Airlines via {@link SQLiteQueryBuilder}.
	 */
	@Override
	public Cursor getAirlines(String[] projection, String searchQuery) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.dbWrapper.getReadableDatabase();
			// The default projection adds rowid explicitly because getAirlineByCursor reads the
			// "rowid" column by name.
			if (projection == null) {
				projection = new String[] {"rowid",
						"*"};
			}
			// No search term returns every row, sorted by name without regard to case.
			if (searchQuery == null || searchQuery.length() == 0) {
				cursor = db.query("airlines", 
						projection, null, null, null, null, "name COLLATE NOCASE");  
			} else {
				// The trailing "*" makes a full-text prefix match, so "lu" becomes "lu*" and
				// matches words starting with "lu".
				searchQuery = searchQuery+"*";
				SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
				qBuilder.setTables("airlines");
				qBuilder.setDistinct(true);
				String qName = qBuilder.buildQuery(projection,
						"name MATCH ?", null, null, null, null, null);
				String qIata = qBuilder.buildQuery(projection,
						"iata MATCH ?", null, null, null, null, null);
				// UNION merges the name hits and the IATA hits and drops rows found by both. The
				// merged result is ordered by name.
				String query = qBuilder.buildUnionQuery(new String[] {qName,qIata}, 
						"name COLLATE NOCASE", null);  
				// There are two placeholders, one per sub-query, and both are bound to the same
				// prefix term.
				cursor = db.rawQuery(query, new String[]{searchQuery,searchQuery});
			}
		} catch (Throwable t) {
			Log.e(AirlineProviderImpl.class.getCanonicalName(), "Exception during getting airlines!", t);
			// The caller must check for null and close any returned cursor.
			cursor = null;
		} 
		return cursor;
	}

	/**
	 * Returns an {@link Airline} from the data base for given rowid.
	 */
	@Override
	public Airline getAirlineById(long id) {
		Airline airline = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.dbWrapper.getReadableDatabase();
			// The id is a long, so appending it into the selection needs no quoting. The query is
			// limited to one row.
			StringBuffer selection = new StringBuffer("rowid")
				.append(" = ").append(id);
			String[] colmns = new String[]{"rowid","*"};
			cursor = db.query("airlines", colmns, 
					selection.toString(), null, null, null, null, "1");
			if (cursor.moveToFirst()) {
				airline = getAirlineByCursor(cursor);
			}
		} catch (Exception e) {
			Log.e(AirlineProviderImpl.class.getCanonicalName(), "Exception during getting airline for id!", e);
		} finally {
			// If the query threw, cursor is still null and close() raises a NullPointerException,
			// which the empty catch absorbs.
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		return airline;
	}
	
	/**
	 * Get Airline rowid for given iata number. 
	 * @param iata Must be not null.
	 * @return Long rowid or null if not found.
	 */
	@Override
	public Long getAirlineIdByIata(String iata) {
		Cursor cursor = null;
		Long id = null;
		try {
			SQLiteDatabase db = this.dbWrapper.getReadableDatabase();
			// The code code is bound as an argument, and without "*" it matches whole tokens only.
			// With LIMIT "1", the first matching row wins.
			StringBuffer selection = new StringBuffer("iata")
				.append(" MATCH ?");
			String[] colmns = new String[]{"rowid"};
			cursor = db.query("airlines", colmns, 
					selection.toString(), new String[]{iata}, null, null, null, "1");
			// if contains, then return id
			if (cursor.moveToFirst()) {
				// Column 0 is the only projected column, rowid.
				id = cursor.getLong(0);
			}
		} catch (Exception e) {
			Log.e(AirlineProviderImpl.class.getCanonicalName(), "Exception during getting airline for name!", e);
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		return id;
	}

	/**
	 * Retrieve all Airlines for myMuc.
	 * @return List<Airline> for myMuc.
	 */
	@Override
	public List<Airline> getMyMucAirlines() {
		List<Airline> airlines = new ArrayList<Airline>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbWrapper.getReadableDatabase();
			// sqlEscapeString produces the quoted literal '-1', so rows outside MyMuc are
			// excluded.
			StringBuffer selection = new StringBuffer("mymuc")
				.append(" != ").append(DatabaseUtils.sqlEscapeString("-1"));
			String[] columns = new String[]{"rowid","*"};
			cursor = db.query("airlines", 
					columns, selection.toString(), null, null, null, "CAST(mymuc AS INTEGER)");
			while (cursor.moveToNext()) {
				Airline airline = getAirlineByCursor(cursor);
				airlines.add(airline);
			}
		} catch (Exception e) {
			Log.e(AirlineProviderImpl.class.getCanonicalName(), "Exception during getting mymuc airlines!", e);
			// A failure returns null rather than a partly filled list.
			airlines = null;
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		return airlines;
	}

	/**
	 * Writes the new order of MyMuc entries.
	 */
	@Override
	public boolean reorderMyMuc(List<Long> newIds) {
		SQLiteDatabase db = null;
		boolean result = true;
		try {
			db = dbWrapper.getWritableDatabase();
			// All updates share one transaction. Position i is the list index, so [7, 3] gives
			// rowid 7 position "0" and rowid 3 position "1".
			db.beginTransaction();
			for (int i = 0; i < newIds.size(); i++) {
				long id = newIds.get(i);
				ContentValues values = new ContentValues();
				values.put("mymuc", String.valueOf(i));
				StringBuffer whereClause = new StringBuffer("rowid")
					.append(" = ").append(id);
				int rows = db.update("airlines", values, whereClause.toString(), null);
				// An unknown id sets result to false. setTransactionSuccessful is then skipped, so
				// endTransaction rolls back every update in the batch.
				if (rows == 0) {
					Log.w(AirlineProviderImpl.class.getCanonicalName(),
							"Change MyMuc position failed: No airline with id "+id);
					result = false;
				}
			}
			if (result) {
				db.setTransactionSuccessful();
			}
		} catch (Throwable t) {
			result = false;
			Log.e(AirlineProviderImpl.class.getCanonicalName(), "Could not reorder MyMuc positions!", t);
		} finally {
			// db stays null only when opening the database failed, before any transaction began.
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e2) {
					Log.e(AirlineProviderImpl.class.getCanonicalName(), "Could not end Transaction!", e2);
				}
			}
		}
		return result;
	}
	
	/**
	 * Maps the cursor's current row without moving it. The cursor must contain rowid and every
	 * column read here, as the "rowid","*" projections do.
	 */
	public static Airline getAirlineByCursor(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex("rowid"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String description = cursor.getString(cursor.getColumnIndex("description"));
		String dispatchArea = cursor.getString(cursor.getColumnIndex("dispatchArea"));
		String iata = cursor.getString(cursor.getColumnIndex("iata"));
		String prevEveCheckIn = cursor.getString(cursor.getColumnIndex("prevEveCheckin"));
		String dispatchAgent = cursor.getString(cursor.getColumnIndex("dispatchAgent"));
		String contactPhone = cursor.getString(cursor.getColumnIndex("contactPhone"));
		String contactMobile = cursor.getString(cursor.getColumnIndex("contactMobile"));
		String contactFax = cursor.getString(cursor.getColumnIndex("contactFax"));
		String contactMail = cursor.getString(cursor.getColumnIndex("contactMail"));
		String contactWebsite = cursor.getString(cursor.getColumnIndex("contactWebsite"));
		ContactInfo contactInfo = new ContactInfoImpl(contactPhone,contactMobile,contactFax,contactMail,contactWebsite);
		return new AirlineImpl(id,name,description,dispatchArea,iata,prevEveCheckIn,dispatchAgent,contactInfo);
	}

	/**
	 * Synchronized so two replacements cannot interleave their delete and insert steps on the same
	 * table.
	 */
	public synchronized boolean parseAndReplace(JSONObject jObj) {
		SQLiteDatabase db = null;
		Cursor myMucCursor = null;
		boolean result = true;
		try {
			db = dbWrapper.getWritableDatabase();
			// Snapshots name to position for all MyMuc rows before the table is wiped, so
			// positions can be restored by name.
			myMucCursor = db.query("airlines", 
					new String[] {
							"name",
							"mymuc"},
					"mymuc != ?", 
					new String[] {"-1"}, null, null, null);
			Map<String,String> currentMyMuc = new HashMap<String,String>();
			while (myMucCursor.moveToNext()) {
				currentMyMuc.put(myMucCursor.getString(0), myMucCursor.getString(1));
			}
			// Closed before the transaction starts. The finally block also closes it if an
			// exception came earlier.
			myMucCursor.close();
			db.beginTransaction();
			// A where clause of "1" deletes every row and returns the deleted count, which is
			// logged below.
			int delrows=db.delete("airlines", "1", null);
			// A missing key throws JSONException. The transaction is then never marked successful,
			// so the deletion rolls back and the old rows remain.
			JSONArray airlinesArray = jObj.getJSONArray("airlines");
			int newRows=airlinesArray.length();
			for (int i = 0; i < newRows; i++) {
				JSONObject airline = airlinesArray.getJSONObject(i);
				JSONObject vCard = airline.getJSONObject("vCard");
				JSONObject kontaktdaten = vCard.getJSONObject("kontaktdaten");
				ContactInfo contact = ContactInfoImpl.parse(kontaktdaten);
				JSONObject airlinedaten = vCard.getJSONObject("airlinedaten");

				ContentValues values = new ContentValues();
				String name = vCard.getString("ueberschrift");
				values.put("name", name);
				values.put("description", vCard.getString("zusammenfassung"));
				values.put("contactPhone", contact.getContactPhone());
				values.put("contactMobile", contact.getContactMobile());
				values.put("contactFax", contact.getContactFax());
				values.put("contactMail", contact.getContactMail());
				values.put("contactWebsite", contact.getContactWebsite());
				values.put("iata", airlinedaten.getString("iata"));
				values.put("dispatchArea", airlinedaten.getString("abfertigungsbereich"));
				values.put("prevEveCheckin", airlinedaten.getString("vorabend_checkin"));
				values.put("dispatchAgent", airlinedaten.getString("abfertigungsagent"));
				// Removing the name from the map means that, if the JSON holds the same name
				// twice, only the first row keeps the old position and later ones get "-1".
				if (currentMyMuc.containsKey(name)) {
					values.put("mymuc", currentMyMuc.get(name));
					currentMyMuc.remove(name);
				} else {
					values.put("mymuc", "-1");
				}
				db.insert("airlines", null, values);
			}
			db.setTransactionSuccessful();
			StringBuilder logBuffer = new StringBuilder("Parse and update of airline table done. DelRows=");
			// mymucWithoutMatch counts old MyMuc entries whose name no longer appears in the new
			// data; those positions are dropped.
			logBuffer.append(delrows).append(" newRows=").append(newRows).append(" mymucWithoutMatch=").append(currentMyMuc.size());
			Log.i(AirlineProviderImpl.class.getCanonicalName(), logBuffer.toString());
		} catch (Throwable t) {
			result = false;
			Log.e(AirlineProviderImpl.class.getCanonicalName(), "Could not parse and replace data base entries!", t);
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e2) {
					Log.e(AirlineProviderImpl.class.getCanonicalName(), "Could not end Transaction!", e2);
				}
			}
			try {
				if (myMucCursor != null && !myMucCursor.isClosed()) {
					myMucCursor.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * @param add if true airline will be added to MyMuc, otherwise removed from MyMuc
	 * @return true if successful
	 */
	@Override
	public boolean changeMyMuc(long id, boolean add) {
		Cursor cursor = null;
		boolean result = false;
		try {
			SQLiteDatabase db = dbWrapper.getWritableDatabase();
			ContentValues values = new ContentValues();
			if (add) {
				// the new airline goes behind the highest MyMUC position so far
				cursor = db.rawQuery("SELECT MAX(CAST(mymuc AS INTEGER)) FROM airlines", null);
				String max = null;
				if (cursor.moveToFirst()) {
					max = cursor.getString(0);
				}
				cursor.close();
				int myMuc = 0;
				// MAX covers every row, including "-1" ones. For example, positions 0, 1 and 4
				// give 5. If nothing is in MyMuc, the max is "-1" and the new position is 0. An
				// empty table yields NULL, so max is null and the position stays 0. Adding an
				// entry that is already listed moves it to the end.
				if (!TextUtils.isEmpty(max)) {
					myMuc = Integer.parseInt(max)+1;
				}
				values.put("mymuc", String.valueOf(myMuc));
			} else {
				// Removal leaves gaps in the remaining positions. Ordering only compares
				// positions, so gaps do no harm.
				values.put("mymuc", "-1");
			}
			StringBuffer whereClause = new StringBuffer("rowid")
				.append(" = ").append(id);
			int rows = db.update("airlines", values, whereClause.toString(), null);
			// Zero updated rows means no airline has this rowid, and the method reports false.
			if (rows == 0) {
				Log.w(AirlineProviderImpl.class.getCanonicalName(),
						"Change MyMuc state failed: No airline with id "+id);
			} else {
				result = true;
			}
		} catch (Throwable t) {
			result = false;
			Log.e(AirlineProviderImpl.class.getCanonicalName(), "Could not change myMuc state!", t);
		} finally {
			// On the remove path the cursor is null, and on the add path it is already closed. The
			// empty catch absorbs what close() raises in either case.
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Returns true only when the row exists and its mymuc value is not "-1". An unknown id or any
	 * failure gives false.
	 */
	@Override
	public boolean isAddedMyMuc(long id) {
		boolean result = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbWrapper.getWritableDatabase();
			StringBuffer selection = new StringBuffer("rowid")
				.append(" = ").append(id);
			cursor = db.query("airlines", 
					new String[] {"mymuc"}, 
					selection.toString(), null, null, null, "1");
			if (cursor.moveToFirst()) {
				String mymuc = cursor.getString(0);
				if (!"-1".equals(mymuc)) {
					result = true;
				}
			}
		} catch (Throwable t) {
			Log.e(AirlineProviderImpl.class.getCanonicalName(), "Could not check MyMuc state", t);
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

}
