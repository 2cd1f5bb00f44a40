/*
 * Stores time spending entries, their information sections and their category, duration and
 * location lists in SQLite, and reads them back as cursors or model objects. parseAndReplace and
 * parseAndReplaceCategories each clear their tables and refill them from a JSON document inside
 * one transaction, so a failure partway through leaves the earlier rows in place.
 * getTimeSpendingObjectById links timeSpending to timeSpendingInformation through the rowid that
 * parseAndReplace stores as tsid, then passes both cursors to getTimeSpendingObjectByCursor to
 * build the model. Every database handle comes from one DatabaseOpenWrapper, and
 * getLinkTargetIntent turns a stored link into an Intent.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.CommercialObjectImpl;
import de.quavitec.fmg.mucapp.model.ContactInfo;
import de.quavitec.fmg.mucapp.model.ContactInfoImpl;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.InformationContentImpl;
import de.quavitec.fmg.mucapp.model.OpeningHours;
import de.quavitec.fmg.mucapp.model.OpeningHoursImpl;
import de.quavitec.fmg.mucapp.model.TimeSpendingObject;
import de.quavitec.fmg.mucapp.model.TimeSpendingObjectImpl;
import de.quavitec.fmg.mucapp.provider.db.DatabaseOpenWrapper;
import de.quavitec.fmg.mucapp.provider.db.TimeSpendingCategoriesContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public instance method is synchronized on the provider, so on one instance a read cannot
 * interleave with a replace running on another thread.
 */
public class TimeSpendingObjectProviderImpl implements TimeSpendingObjectProvider {

	/**
	 * Held weakly so the provider can be garbage collected once no caller keeps it; getInstance
	 * builds a new one when the referent has been cleared.
	 */
	private static WeakReference<TimeSpendingObjectProviderImpl> instance = null;
	
	/**
	 * Source of the readable and writable databases for every query and transaction in this class.
	 */
	private final DatabaseOpenWrapper dbWrapper;

	/**
	 * static method to get the only available instance of the class
	 * @param context The context
	 * @return The provider
	 */
	public synchronized static TimeSpendingObjectProviderImpl getInstance(Context context) {
		// Creates the first instance and wraps it only weakly, so nothing else keeps it alive.
		if (instance == null) {
			instance = new WeakReference<TimeSpendingObjectProviderImpl>(new TimeSpendingObjectProviderImpl(context));
		}
		// The referent may already be cleared, even right after creation, because nothing else
		// references it; the null check below covers that case by building and wrapping a new
		// provider.
		TimeSpendingObjectProviderImpl provider = instance.get();
		if (provider == null) {
			provider = new TimeSpendingObjectProviderImpl(context);
			instance = new WeakReference<TimeSpendingObjectProviderImpl>(provider);
		}
		return provider;
	}

	private TimeSpendingObjectProviderImpl(Context context) {
		dbWrapper = DatabaseOpenWrapper.getInstance(context);
	}

	/**
	 * Each non-null filter adds an equality test and the tests are joined with AND; the values go
	 * through sqlEscapeString, which quotes them and doubles embedded single quotes. For example,
	 * category A and location B give "listCategory = 'A' AND listLocation = 'B'". With all three
	 * filters null the selection is empty and every row is returned. The caller owns the returned
	 * cursor and must close it; null means the query failed.
	 */
	public synchronized Cursor getTimeSpendingObjects(String[] projection, String filterCategory, String filterDuration, String filterLocation) {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = dbWrapper.getReadableDatabase();

			StringBuilder filter = new StringBuilder();
			if (filterCategory != null) {
				// Adds AND only when an earlier filter was already written, so the clause never
				// starts with a connector.
				if (filter.length() != 0) filter.append(" AND "); 
				filter.append("listCategory").append(" = ").append(DatabaseUtils.sqlEscapeString(filterCategory));
			}
			if (filterDuration != null) {
				if (filter.length() != 0) filter.append(" AND "); 
				filter.append("listDuration").append(" = ").append(DatabaseUtils.sqlEscapeString(filterDuration));
			}
			if (filterLocation != null) {
				if (filter.length() != 0) filter.append(" AND "); 
				filter.append("listLocation").append(" = ").append(DatabaseUtils.sqlEscapeString(filterLocation));
			}

			// Rows are sorted by listTitle without regard to case.
			cursor = db.query("timeSpending", 
					projection, 
					filter.toString(), 
					null, 
					null, 
					null, 
					"listTitle COLLATE NOCASE");

		} catch (Throwable e) {
			// Every Throwable is only logged, so callers get null instead of an exception.
			Log.e(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Exception during getting time spending objects!", e);
		}	

		return cursor;
	}
	
	/**
	 * Returns a fully built model rather than a cursor because both cursors are closed in the
	 * finally block before returning. Returns null when no row has the id or when any step throws.
	 */
	public synchronized TimeSpendingObject getTimeSpendingObjectById(String id) {
		TimeSpendingObject timeSpendingObject = null;
		Cursor cursor = null;
		Cursor informations = null;
		
		try {
			
			SQLiteDatabase db = dbWrapper.getReadableDatabase();

			// The id is escaped and quoted like the list filters, so ids that contain quotes stay
			// a single literal.
			StringBuffer where = new StringBuffer("id");
			where.append(" = ").append(DatabaseUtils.sqlEscapeString(id));

			// rowid is selected explicitly next to "*" because the mapper below reads it by name
			// and uses it as the object's numeric id.
			String[] projection = {"rowid", "*"};
			// The final argument limits the result to one row, so with duplicate ids only the
			// first match is used.
			cursor = db.query("timeSpending", projection, where.toString(), null, null, null, null, "1");
			
			if (cursor.moveToFirst()) {
				// This rowid is the value parseAndReplace stored as tsid for each of this entry's
				// information rows.
				int rowid = cursor.getInt(cursor.getColumnIndex("rowid"));
				// Ordering by pos returns the sections in the order they appeared in the source
				// content array.
				informations = db.query("timeSpendingInformation", null, "tsid = " + rowid, null, null, null, "pos");
				timeSpendingObject = TimeSpendingObjectProviderImpl.getTimeSpendingObjectByCursor(cursor, informations); 
			}

		} catch (Exception e) {
			Log.e(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Exception during getting time spending for id!", e);
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
			if (informations != null) {
				try {
					informations.close();
				} catch (Exception e) {}
			}
		}

		return timeSpendingObject;
	}
	
	/**
	 * Returns titles of category rows in their stored pos order. The type test compares against
	 * the enum ordinal that parseAndReplaceCategories wrote, so reordering the enum constants
	 * makes existing rows match the wrong list until the next replace.
	 */
	public synchronized Cursor getTimeSpendingCategories() {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = dbWrapper.getReadableDatabase();

			String[] projection = {"title"};
			cursor = db.query("timeSpendingCategories", projection, "type=" + TimeSpendingCategoriesContract.Type.CATEGORY.ordinal(), null, null, null, "pos");

		} catch (Throwable t) {
			Log.e(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Exception during getting time spending categories", t);
		}

		return cursor;
	}
	
	/**
	 * Same lookup as getTimeSpendingCategories, restricted to rows written with the DURATION
	 * ordinal.
	 */
	public synchronized Cursor getTimeSpendingTimeSlots() {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = dbWrapper.getReadableDatabase();

			String[] projection = {"title"};
			cursor = db.query("timeSpendingCategories", projection, "type=" + TimeSpendingCategoriesContract.Type.DURATION.ordinal(), null, null, null, "pos");

		} catch (Throwable t) {
			Log.e(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Exception during getting time spending durations", t);
		}

		return cursor;
	}
	
	/**
	 * Same lookup as getTimeSpendingCategories, restricted to rows written with the LOCATION
	 * ordinal.
	 */
	public synchronized Cursor getTimeSpendingLocations() {
		Cursor cursor = null;

		try {
			SQLiteDatabase db = dbWrapper.getReadableDatabase();

			String[] projection = {"title"};
			cursor = db.query("timeSpendingCategories", projection, "type=" + TimeSpendingCategoriesContract.Type.LOCATION.ordinal(), null, null, null, "pos");

		} catch (Throwable t) {
			Log.e(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Exception during getting time spending locations", t);
		}

		return cursor;
	}	

	/**
	 * Maps the cursor's current row, which must be positioned and must include rowid plus all
	 * timeSpending columns, into a TimeSpendingObjectImpl. The informations cursor is read with
	 * moveToNext from wherever it stands, so it must sit before its first row for every section to
	 * be included.
	 */
	public static TimeSpendingObject getTimeSpendingObjectByCursor(Cursor cursor, Cursor informations) {
		long id = cursor.getLong(cursor.getColumnIndex("rowid"));
		String jsonId = cursor.getString(cursor.getColumnIndex("id"));
		String listTitle = cursor.getString(cursor.getColumnIndex("listTitle"));
		String listCategory = cursor.getString(cursor.getColumnIndex("listCategory"));
		String listDuration = cursor.getString(cursor.getColumnIndex("listDuration"));
		String listLocation = cursor.getString(cursor.getColumnIndex("listLocation"));

		String title = cursor.getString(cursor.getColumnIndex("title"));
		String description = cursor.getString(cursor.getColumnIndex("description"));
		String linkId = cursor.getString(cursor.getColumnIndex("linkId"));
		TimeSpendingObject.TimeSpendingLink link = null;
		try  {
			// Empty linkId leaves link null. A numeric value is mapped through getByJsonNumber. A
			// non-numeric value only logs a warning and also leaves link null.
			if (!TextUtils.isEmpty(linkId)) {
				int jsonInt = Integer.parseInt(linkId);
				link = TimeSpendingObject.TimeSpendingLink.getByJsonNumber(jsonInt);
			}
		}
		catch(NumberFormatException e) {
			Log.w(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Unsupported link id value type!");
		}

		String co_name = cursor.getString(cursor.getColumnIndex("coname"));
		String co_description = cursor.getString(cursor.getColumnIndex("codescription"));
		String co_location = cursor.getString(cursor.getColumnIndex("colocation"));
		String co_locationDetail = cursor.getString(cursor.getColumnIndex("colocationDetail"));
		String co_services = cursor.getString(cursor.getColumnIndex("coservices"));
		
		// Each of the three opening hour slots is added only when its title or content is
		// non-empty. parseAndReplace stores "" in unused slots, so those slots yield no entries
		// and the list holds between zero and three items.
		List<OpeningHours> openingHours = new ArrayList<OpeningHours>(3);
		// 1
		{
			String oh_title = cursor.getString(cursor.getColumnIndex("openingTitle1"));
			String oh_content = cursor.getString(cursor.getColumnIndex("openingContent1"));
			if (!TextUtils.isEmpty(oh_title) || !TextUtils.isEmpty(oh_content)) {
				OpeningHours curOpeningHours = new OpeningHoursImpl(oh_title, oh_content);
				openingHours.add(curOpeningHours);
			}
		}
		// 2
		{
			String oh_title = cursor.getString(cursor.getColumnIndex("openingTitle2"));
			String oh_content = cursor.getString(cursor.getColumnIndex("openingContent2"));
			if (!TextUtils.isEmpty(oh_title) || !TextUtils.isEmpty(oh_content)) {
				OpeningHours curOpeningHours = new OpeningHoursImpl(oh_title, oh_content);
				openingHours.add(curOpeningHours);
			}
		}
		// 3
		{
			String oh_title = cursor.getString(cursor.getColumnIndex("openingTitle3"));
			String oh_content = cursor.getString(cursor.getColumnIndex("openingContent3"));
			if (!TextUtils.isEmpty(oh_title) || !TextUtils.isEmpty(oh_content)) {
				OpeningHours curOpeningHours = new OpeningHoursImpl(oh_title, oh_content);
				openingHours.add(curOpeningHours);
			}
		}

		String contactPhone = cursor.getString(cursor.getColumnIndex("contactPhone"));
		String contactMobile = cursor.getString(cursor.getColumnIndex("contactMobile"));
		String contactFax = cursor.getString(cursor.getColumnIndex("contactFax"));
		String contactMail = cursor.getString(cursor.getColumnIndex("contactMail"));
		String contactWebsite = cursor.getString(cursor.getColumnIndex("contactWebsite"));
		ContactInfo contactInfo = new ContactInfoImpl(contactPhone, contactMobile, contactFax, contactMail, contactWebsite);
			
		// Each information row becomes one header and text pair, kept in the cursor's pos order.
		List<InformationContent> informationContents = new ArrayList<InformationContent>(informations.getCount());
		while (informations.moveToNext()) {
			String header = informations.getString(informations.getColumnIndex("header"));
			String text = informations.getString(informations.getColumnIndex("text"));

			InformationContent curContent = new InformationContentImpl(header, text);
			informationContents.add(curContent);
		}

		// The commercial part is always built with type TIMESPENDING, even when every one of its
		// fields is empty, as for link-only entries.
		CommercialObject commercialObject = new CommercialObjectImpl(id, jsonId, CommercialObject.CommercialType.TIMESPENDING, co_name, co_description,
				co_location, co_locationDetail, openingHours, co_services, null, 
				contactInfo, null);
		
		return new TimeSpendingObjectImpl(jsonId, title, description, listTitle, listLocation, listCategory, listDuration, commercialObject,
											informationContents, link);
	}

	/**
	 * Replaces the three lookup lists in one transaction. The delete with selection "1" matches
	 * every row. Each array's entries are then inserted with that list's type ordinal, and pos is
	 * the index within its own array, so every list starts at position 0. A missing array or an
	 * element without title throws, the transaction is rolled back and the method returns false.
	 */
	public synchronized boolean parseAndReplaceCategories(JSONObject json) {
		
		SQLiteDatabase db = null;
		try {
			db = dbWrapper.getWritableDatabase();
			db.beginTransaction();

			// delete existing rows
			int deletedRows = db.delete("timeSpendingCategories", "1", null);

			// insert category rows
			JSONArray zeitvertreib_cats = json.getJSONArray("zeitvertreib_cats");
			int newRows = zeitvertreib_cats.length();
			for (int i=0; i < newRows; i++) {
				String titel = zeitvertreib_cats.getJSONObject(i).getString("title");

				ContentValues values = new ContentValues();
				values.put("title", titel);
				values.put("type", TimeSpendingCategoriesContract.Type.CATEGORY.ordinal());
				values.put("pos", i);
				db.insert("timeSpendingCategories", null, values);
			}

			// insert duration rows
			JSONArray zeitvertreib_duration = json.getJSONArray("zeitvertreib_duration");
			// newRows totals the lengths of all three arrays only for the log; for example, 4
			// categories, 3 durations and 2 locations report 9.
			newRows += zeitvertreib_duration.length();
			for (int i=0; i < zeitvertreib_duration.length(); i++) {
				String titel = zeitvertreib_duration.getJSONObject(i).getString("title");

				ContentValues values = new ContentValues();
				values.put("title", titel);
				values.put("type", TimeSpendingCategoriesContract.Type.DURATION.ordinal());
				values.put("pos", i);
				db.insert("timeSpendingCategories", null, values);
			}

			// insert location rows
			JSONArray zeitvertreib_location = json.getJSONArray("zeitvertreib_location");
			newRows += zeitvertreib_location.length();
			for (int i=0; i < zeitvertreib_location.length(); i++) {
				String titel = zeitvertreib_location.getJSONObject(i).getString("title");

				ContentValues values = new ContentValues();
				values.put("title", titel);
				values.put("type", TimeSpendingCategoriesContract.Type.LOCATION.ordinal());
				values.put("pos", i);
				db.insert("timeSpendingCategories", null, values);
			}

			// Must run before endTransaction in the finally block; without it endTransaction rolls
			// back the delete and all inserts.
			db.setTransactionSuccessful();
			
			StringBuilder logBuffer = new StringBuilder();
			logBuffer.append("Parse and update of time spending categories table done. DelRows=").append(deletedRows).append(" newRows=").append(newRows);
			Log.i(TimeSpendingObjectProviderImpl.class.getCanonicalName(), logBuffer.toString());

			return true;

		} catch (Throwable t) {
			Log.e(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Could not parse and replace data base entries!", t);

			return false;
		} finally {
			// endTransaction commits if setTransactionSuccessful was reached and rolls back
			// otherwise; db stays null when getWritableDatabase itself failed.
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e) {
					Log.e(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Could not end Transaction!", e);
				}
			}
		}
	}

	/**
	 * Rebuilds timeSpending and timeSpendingInformation from the "zeitvertreib" array in one
	 * transaction. Each item becomes one row, plus one information row per collected content
	 * section. Any JSONException, for example a required key that is missing, rolls back the whole
	 * replace, keeps the old data and returns false.
	 */
	public synchronized boolean parseAndReplace(JSONObject json) {
		
		SQLiteDatabase db = null;
		try {
			db = dbWrapper.getWritableDatabase();
			db.beginTransaction();

			// delete existing rows
			int deletedRows = db.delete("timeSpending", "1", null);
			db.delete("timeSpendingInformation", "1", null);

			JSONArray zeitvertreib = json.getJSONArray("zeitvertreib");

			String id, title, description, linkId; 
			String listTitle, listCategory, listLocation, listDuration;
			String co_name, co_description, co_location, co_locationDetails, co_services; 
			String openingTitle1, openingContent1; 
			String openingTitle2, openingContent2;
			String openingTitle3, openingContent3;
			String contactPhone, contactMobile, contactFax, contactMail, contactWebsite;
			List<InformationContent> informationContent;

			int newRows = zeitvertreib.length();
			
			for (int i=0; i < newRows; i++) {

				JSONObject curItem = zeitvertreib.getJSONObject(i);
				JSONObject listInfos = curItem.getJSONObject("listInfos");

				id = curItem.getString("id");
				listTitle = listInfos.getString("title");
				listCategory = listInfos.getString("category");
				listLocation = listInfos.getString("location");
				listDuration = listInfos.getString("duration");

				// Reset for every item so values from the previous item never carry over, and so
				// unused columns are stored as empty strings rather than null.
				linkId = ""; 
				title = ""; 
				description = ""; 
				co_name = ""; 
				co_description = ""; 
				co_location = ""; 
				co_locationDetails = ""; 
				co_services = ""; 
				openingTitle1 = ""; openingContent1 = ""; 
				openingTitle2 = ""; openingContent2 = "";
				openingTitle3 = ""; openingContent3 = "";
				contactPhone = ""; contactMobile = ""; contactFax = ""; contactMail = ""; contactWebsite = "";
				informationContent = new ArrayList<InformationContent>();

				// Items with jumpToAppViewID are stored as link-only rows: only id, the list
				// fields and linkId are filled, and content is not read.
				if (curItem.has("jumpToAppViewID")) {
					linkId = curItem.getString("jumpToAppViewID");
					
				} else {

					title = curItem.getString("ueberschrift");
					description = curItem.getString("zusammenfassung");

					// parse content
					JSONArray content = curItem.getJSONArray("content");
					for (int ii=0; ii < content.length(); ii++) {
						JSONObject curSubItem = content.getJSONObject(ii);

						// An entry is read as the commercial block when the outer item's objClass
						// starts with pVisit, which makes every entry of its content take this
						// branch, or when the entry's own objClass starts with dVisit. If several
						// entries match, the last one's values overwrite the earlier ones. The
						// outer objClass is read with getString, so an item without it throws and
						// aborts the replace.
						if (curItem.getString("objClass").startsWith("pVisit") || 
								(curSubItem.has("objClass") && curSubItem.getString("objClass").startsWith("dVisit"))) {
							
							JSONObject commercial = curSubItem;
							
							JSONObject adressdaten = commercial.getJSONObject("adressdaten");
							JSONObject leistungen_marken = commercial.getJSONObject("leistungen_marken");
							JSONObject kontaktdaten = commercial.getJSONObject("kontaktdaten");
							ContactInfo contact = ContactInfoImpl.parse(kontaktdaten);
							JSONObject oeffnungszeiten = commercial.getJSONObject("oeffnungszeiten");
							OpeningHours openingHours1 = OpeningHoursImpl.parse(oeffnungszeiten, 1);
							OpeningHours openingHours2 = OpeningHoursImpl.parse(oeffnungszeiten, 2);
							OpeningHours openingHours3 = OpeningHoursImpl.parse(oeffnungszeiten, 3);

							co_name = commercial.getString("ueberschrift");
							co_description = commercial.getString("zusammenfassung");
							co_location = adressdaten.getString("zusatzzeile_1");
							co_locationDetails = adressdaten.getString("zusatzzeile_2");
							co_services = leistungen_marken.getString("angebotsauflistung");

							contactPhone = contact.getContactPhone();
							contactMobile = contact.getContactMobile();
							contactFax = contact.getContactFax();
							contactMail = contact.getContactMail();
							contactWebsite = contact.getContactWebsite();

							openingTitle1 = openingHours1.getDateString();
							openingContent1 = openingHours1.getHoursString();
							openingTitle2 = openingHours2.getDateString();
							openingContent2 = openingHours2.getHoursString();
							openingTitle3 = openingHours3.getDateString();
							openingContent3 = openingHours3.getHoursString();

						} else if (!curSubItem.has("objClass")) {
							Log.w(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Missing or unknown outter type");
						} else {

							String objClass = curSubItem.getString("objClass");
							if (objClass.startsWith("dTextImage")) {
								String header = curSubItem.getString("ueberschrift");
								// Text and link are joined with a blank line between them, so both
								// appear in one section.
								String text = curSubItem.getString("text") + "\n\n" + curSubItem.getString("link");

								InformationContent cur = new InformationContentImpl(header, text);
								informationContent.add(cur);

							} else if (objClass.startsWith("dList")) {
								String header = curSubItem.getString("ueberschrift");
								String text = curSubItem.getString("list");

								InformationContent cur = new InformationContentImpl(header, text);
								informationContent.add(cur);

							} else if (objClass.startsWith("dTable")) {
								String header = curSubItem.getString("ueberschrift");
								String text = curSubItem.getString("table");
								// trafo table test to visible format
								text = text.replaceAll("#","\n");

								InformationContent cur = new InformationContentImpl(header, text);
								informationContent.add(cur);

							}
						}
					}
				}

				// insert new data
				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("title", title);
				values.put("description", description);
				values.put("linkId", linkId);
				values.put("listTitle", listTitle);
				values.put("listCategory", listCategory);
				values.put("listDuration", listDuration);
				values.put("listLocation", listLocation);
				values.put("coname", co_name);
				values.put("codescription", co_description);
				values.put("colocation", co_location);
				values.put("colocationDetail", co_locationDetails);
				values.put("coservices", co_services);
				values.put("contactPhone", contactPhone);
				values.put("contactMobile", contactMobile);
				values.put("contactFax", contactFax);
				values.put("contactMail", contactMail);
				values.put("contactWebsite", contactWebsite);
				values.put("openingTitle1", openingTitle1);
				values.put("openingContent1", openingContent1);
				values.put("openingTitle2", openingTitle2);
				values.put("openingContent2", openingContent2);
				values.put("openingTitle3", openingTitle3);
				values.put("openingContent3", openingContent3);
				// Each newly stored row starts with mymuc set to -1.
				values.put("mymuc", Integer.parseInt("-1"));

				// insert returns the new rowid or -1 on failure. A failed insert leaves the loop
				// running but skips that item's information rows.
				long newRowId = db.insert("timeSpending", null, values);

				// insert information content
				if (newRowId != -1) {
					for (int ii=0; ii < informationContent.size(); ii++){

						InformationContent curContent = informationContent.get(ii);
						ContentValues valuesInfo = new ContentValues();

						// tsid links the section to its parent row and pos keeps the content
						// order, which getTimeSpendingObjectById reads back sorted by pos.
						valuesInfo.put("tsid", newRowId);
						valuesInfo.put("header", curContent.getHeader());
						valuesInfo.put("text", curContent.getText());
						valuesInfo.put("pos", ii);

						db.insert("timeSpendingInformation", null, valuesInfo);
					}
				}
			}

			db.setTransactionSuccessful();
			StringBuilder logBuffer = new StringBuilder();
			logBuffer.append("Parse and update of time spending table done. DelRows=").append(deletedRows).append(" newRows=").append(newRows);
			Log.i(TimeSpendingObjectProviderImpl.class.getCanonicalName(), logBuffer.toString());

			return true;

		} catch (Throwable t) {
			Log.e(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Could not parse and replace data base entries!", t);

			return false;
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception e) {
					Log.e(TimeSpendingObjectProviderImpl.class.getCanonicalName(), "Could not end Transaction!", e);
				}
			}
		}
	}

	/**
	 * Returns an explicit Intent for the link's target class, or null when the object, its link or
	 * the link's target is null. Uses no database.
	 */
	public static Intent getLinkTargetIntent(Context context, TimeSpendingObject object) {
		Intent result = null;
		if(object != null && object.getTimeSpendingLink() != null) {
			TimeSpendingObject.TimeSpendingLink link = object.getTimeSpendingLink();
			Class<?> target = link.getTarget();
			if(target != null) {
				result = new Intent(context,target);
			}
		}
		return result;
	}
}
