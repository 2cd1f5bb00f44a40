/*
 * Keeps commercial listings of three kinds, their categories and the user's MyMuc favourite
 * positions in SQLite, reached through a shared DatabaseOpenWrapper. getInstance hands out one
 * provider and builds a new one whenever the weakly held copy has been collected. Read methods
 * build WHERE clauses from enum ordinals and escaped strings, then return cursors or
 * CommercialObject values built by getCommercialObjectByCursor. Each parseAndReplace method swaps
 * all rows of one type, or the whole categories table, for the content of a JSON feed inside one
 * transaction, and carries each listing's MyMuc position over by its feed id. A mymuc value of -1
 * marks a listing that is not a favourite; other values order the favourites within one type.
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

import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.CommercialObjectImpl;
import de.quavitec.fmg.mucapp.model.ContactInfo;
import de.quavitec.fmg.mucapp.model.ContactInfoImpl;
import de.quavitec.fmg.mucapp.model.OpeningHours;
import de.quavitec.fmg.mucapp.model.OpeningHoursImpl;
import de.quavitec.fmg.mucapp.provider.db.DatabaseOpenWrapper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

//*****************************************************************************
/**
 * Provider implementation. Database operations for commercial objects. Uses the
 * {@link DatabaseOpenWrapper} to manage the database.
 * 
 */
public class CommercialProviderImpl implements CommercialProvider {

    // -------------------------------------------------------------------------
    // members
    private final Context mContext;
    /**
     * Shared database helper. Every method asks it for a readable or writable database on each
     * call instead of keeping a database object in a field.
     */
    private final DatabaseOpenWrapper dbWrapper;

    /**
     * Weak handle on the single provider, so the provider can be collected once nothing else
     * references it. It is read and replaced only inside the class-locked getInstance.
     */
    private static WeakReference<CommercialProviderImpl> instance = null;

    // -------------------------------------------------------------------------
    // static methods
    /**
     * Static method to return an instance of a commercial object provider.
     * 
     * @param context Context to access the data base wrapper.
     * @return Commercial object provider.
     */
    public static synchronized CommercialProviderImpl getInstance(Context context) {
        // First call: create a provider and wrap it. The new object is held only weakly right
        // after this line, so the code below reads the reference again rather than trusting that
        // it is still set.
        if (instance == null) {
            instance = new WeakReference<CommercialProviderImpl>(new CommercialProviderImpl(context));
        }
        // Taking a strong local reference keeps the provider alive until it is returned. If the
        // weak copy has already been cleared, a fresh provider is built and wrapped in its place.
        CommercialProviderImpl provider = instance.get();
        if (provider == null) {
            provider = new CommercialProviderImpl(context);
            instance = new WeakReference<CommercialProviderImpl>(provider);
        }
        return provider;
    }

    // -------------------------------------------------------------------------
    // private constructor and access
    /**
     * Private constructor because the possiblity to create an instance directly
     * is not wanted. Use {@link #getInstance(Context)} instead.
     * 
     * @param context Application context.
     */
    private CommercialProviderImpl(final Context context) {
        // The application context is stored instead of the caller's context, so a provider that
        // outlives an activity does not keep that activity. The same context is passed to the
        // bitmap cache in the parse methods.
        mContext = context.getApplicationContext();
        dbWrapper = DatabaseOpenWrapper.getInstance(mContext);
    }

    // -------------------------------------------------------------------------
    // CommercialProvider implementation
    @Override
    public CommercialObject getCommcercialObjectById(String id) {
        // Looks up one listing by its feed id, which is the id column and not the numeric rowid.
        // Returns null when no row matches, and also when any exception occurs, because the
        // exception is only logged.
        StringBuffer where;
        Cursor c = null;
        CommercialObject commercialObject = null;
        try {
            SQLiteDatabase db = dbWrapper.getReadableDatabase();
            // build the where clause
            where = new StringBuffer("id");
            where.append(" = ").append(DatabaseUtils.sqlEscapeString(id));
            // rowid is requested explicitly because SELECT * does not return it, and
            // getCommercialObjectByCursor reads it as the object's numeric id.
            final String[] projection = { "rowid", "*" };
            // sqlEscapeString quotes the id and doubles inner quotes, so O'Hara becomes 'O''Hara'.
            // The limit "1" keeps only the first row if several rows share an id.
            c = db.query("maincommercialswhole", projection, where.toString(), null, null, null, null, "1");
            if (c.moveToFirst()) {
                commercialObject = getCommercialObjectByCursor(c);
            }
        } catch (Exception e) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Exception during getting commercial for id!", e);
        } finally {
            try {
                // c is still null if getReadableDatabase or query threw. The exception from close
                // is swallowed here, so only the earlier failure is logged.
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return commercialObject;
    }

    /**
     * Returns a cursor over the listings of one type, optionally narrowed by place, exact
     * location, a category substring and a search text. The caller owns the cursor and must close
     * it. Returns null if anything throws, which includes a null type, because type.ordinal() runs
     * inside the try.
     */
    @Override
    public Cursor getCommercialObjectByType(CommercialObject.CommercialType type, String[] projection, String searchQuery, CommercialObject.Place place, String location, String categoryName) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbWrapper.getReadableDatabase();
            // A null projection falls back to rowid plus every column, which is the column set
            // getCommercialObjectByCursor needs.
            if (projection == null) {
                projection = new String[] { "rowid", "*" };
            }
            // Type and place are compared as stored enum ordinals. Example: a type with ordinal 1
            // and a place with ordinal 0 give the clause type=1 AND place=0. Reordering either
            // enum would change which rows match.
            final StringBuilder whereClause = new StringBuilder("type");
            whereClause.append("=").append(type.ordinal());
            if (place != null) {
                whereClause.append(" AND ").append("place").append("=").append(place.ordinal());
            }
            if (location != null) {
                whereClause.append(" AND ").append("location");
                whereClause.append(" = ").append(DatabaseUtils.sqlEscapeString(location));
            }
            // The category filter is a substring test. categoryName "food" becomes categorie LIKE
            // '%food%' after escaping. A % or _ inside the name keeps its LIKE meaning.
            if (categoryName != null) {
                whereClause.append(" AND ").append("categorie");
                whereClause.append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + categoryName + "%"));
            }
            // With no search text, or an empty one, this is a plain filtered query ordered by
            // name, ignoring case.
            if (searchQuery == null || searchQuery.length() == 0) {
                cursor = db.query("maincommercialswhole", projection, whereClause.toString(), null, null, null, //
                        "name COLLATE NOCASE");
            } else {
                // The appended * turns each MATCH into a prefix search, so the term "caf" matches
                // words that start with caf.
                final String term = searchQuery + "*";
                // full text search over name, description, services and matching categories, sorted by name
                final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
                // One builder creates every subquery, so all of them share the same table and
                // projection. The union only works because every subquery returns the same column
                // list.
                qBuilder.setTables("maincommercialswhole");
                // Each subquery is SELECT DISTINCT. buildUnionQuery joins them with UNION, so a
                // listing that hits in several columns appears only once.
                qBuilder.setDistinct(true);
                // The whole filter clause is appended after the MATCH, so every subquery keeps the
                // same type, place, location and category limits.
                final String qName = qBuilder.buildQuery(projection, "name MATCH ? AND " + whereClause, null, null, null, null, null);
                final String qDescription = qBuilder.buildQuery(projection, "description MATCH ? AND " + whereClause, null, null, null, null, null);
                final String qServices = qBuilder.buildQuery(projection, "services MATCH ? AND " + whereClause, null, null, null, null, null);
                final List<String> qUnionList = new ArrayList<String>();
                qUnionList.add(qName);
                qUnionList.add(qDescription);
                qUnionList.add(qServices);
                // Bind arguments must follow the subqueries in order, one ? per subquery. That
                // means three copies of the term for name, description and services, then one
                // category name for each category subquery added below.
                final List<String> selArgsList = new ArrayList<String>();
                selArgsList.add(term);
                selArgsList.add(term);
                selArgsList.add(term);
                Cursor categories = null;
                try {
                    // Categories whose title matches the term are looked up first. For each of
                    // them, another subquery selects listings whose categorie column matches that
                    // category's name, so searching for a category title finds the listings filed
                    // under it. Example: two matching categories give five subqueries and five
                    // bind arguments.
                    categories = db.query("maincommercialscategories", new String[] { "name" }, "title MATCH ?", new String[] { term }, null, null, null, null);
                    while (categories.moveToNext()) {
                        final String qCategory = qBuilder.buildQuery(projection, "categorie MATCH ? AND " + whereClause, null, null, null, null, null);
                        qUnionList.add(qCategory);
                        selArgsList.add(categories.getString(0));
                    }
                } finally {
                    try {
                        // If the category query threw, categories is null. The exception from
                        // close is ignored, and the original exception still reaches the outer
                        // catch.
                        categories.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // The ORDER BY covers the whole union, so the result is one list sorted by name,
                // ignoring case.
                final String qUnion = qBuilder.buildUnionQuery(qUnionList.toArray(new String[qUnionList.size()]), "name COLLATE NOCASE", null);
                final String[] selArgs = selArgsList.toArray(new String[selArgsList.size()]);
                // rawQuery is used because the union SQL is already complete; selArgs fill its
                // placeholders in order.
                cursor = db.rawQuery(qUnion, selArgs);
            }
        } catch (Throwable t) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Exception during getting commercial objects!", t);
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns the title and name of every category of the given type, sorted by title. name is the
     * value that listings store in their categorie column. A null type skips the query and returns
     * null.
     */
    @Override
    public Cursor getCommercialCategoriesByType(final CommercialObject.CommercialType type) {
        StringBuilder where;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbWrapper.getReadableDatabase();
            // build the projection
            final String[] projection = new String[] { "title", "name" };
            // build the where clause
            where = new StringBuilder("type");
            where.append(" MATCH ?");
            // check for null
            if (type != null) {
                // The ordinal is bound as text for type MATCH ?; ordinal 2, for example, is bound
                // as the string "2".
                final String[] selArgs = { String.valueOf(type.ordinal()) };
                cursor = db.query("maincommercialscategories", projection, where.toString(), selArgs, null, null, //
                        "title COLLATE NOCASE");
            }
        } catch (Throwable t) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Exception during getting commerical categories for type " + type, t);
        }
        // return the result cursor
        return cursor;
    }

    /**
     * Lists the distinct non-empty location values of one type, sorted ignoring case. Grouping by
     * location removes duplicates, and the HAVING clause drops empty strings. A null type makes
     * ordinal() throw, which is logged, and null is returned.
     */
    @Override
    public Cursor getCommercialAreasByType(final CommercialObject.CommercialType type) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbWrapper.getReadableDatabase();
            // build the projection
            final String[] projection = new String[] { "location" };
            // build the where clause and get the data
            final String where = "type = " + String.valueOf(type.ordinal());
            cursor = db.query("maincommercialswhole", projection, where, null, "location", "location != ''",
                    "location COLLATE NOCASE");
        } catch (Throwable t) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Exception during getting commerical areas", t);
        }
        // return the result cursor
        return cursor;
    }

    /**
     * This static method is used to get commercial object from a data base
     * query cursor. This creates the data base object from the data base.
     * 
     * @param cursor Cursor to steal the data from the data base.
     * @return Data base object extracted from data base.
     */
    public static CommercialObject getCommercialObjectByCursor(Cursor cursor) {
        // Reads the row at the cursor's current position without moving the cursor, so the caller
        // must position it first. The cursor must contain rowid and every column read below, which
        // is why the single-row query and the default projection select rowid together with *.
        long id = cursor.getLong(cursor.getColumnIndex("rowid"));
        String jsonId = cursor.getString(cursor.getColumnIndex("id"));
        int typeOrdinary = cursor.getInt(cursor.getColumnIndex("type"));
        // Stored ordinals are turned back into enum values by array position. A value outside the
        // enum's range throws ArrayIndexOutOfBoundsException, and the mapping holds only while the
        // enum keeps its declaration order.
        CommercialObject.CommercialType commercialType = CommercialObject.CommercialType.values()[typeOrdinary];
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String location = cursor.getString(cursor.getColumnIndex("location"));
        String locationDetail = cursor.getString(cursor.getColumnIndex("locationDetail"));

        // parse opening hours
        List<OpeningHours> openingHours = new ArrayList<OpeningHours>(3);
        {
            String oh_title = cursor.getString(cursor.getColumnIndex("openingTitle1"));
            String oh_content = cursor.getString(cursor.getColumnIndex("openingContent1"));
            if (!TextUtils.isEmpty(oh_title) || !TextUtils.isEmpty(oh_content)) {
                OpeningHours curOpeningHours = new OpeningHoursImpl(oh_title, oh_content);
                openingHours.add(curOpeningHours);
            }
        }
        {
            String oh_title = cursor.getString(cursor.getColumnIndex("openingTitle2"));
            String oh_content = cursor.getString(cursor.getColumnIndex("openingContent2"));
            if (!TextUtils.isEmpty(oh_title) || !TextUtils.isEmpty(oh_content)) {
                OpeningHours curOpeningHours = new OpeningHoursImpl(oh_title, oh_content);
                openingHours.add(curOpeningHours);
            }
        }
        {
            String oh_title = cursor.getString(cursor.getColumnIndex("openingTitle3"));
            String oh_content = cursor.getString(cursor.getColumnIndex("openingContent3"));
            if (!TextUtils.isEmpty(oh_title) || !TextUtils.isEmpty(oh_content)) {
                OpeningHours curOpeningHours = new OpeningHoursImpl(oh_title, oh_content);
                openingHours.add(curOpeningHours);
            }
        }

        String services = cursor.getString(cursor.getColumnIndex("services"));
        int placeOrdinary = cursor.getInt(cursor.getColumnIndex("place"));
        // Same ordinal rule as the type above; the place values come from getPlace during parsing.
        CommercialObject.Place place = CommercialObject.Place.values()[placeOrdinary];
        String pictureURLString = cursor.getString(cursor.getColumnIndex("pictureURL"));
        URL pictureURL = null;
        // An empty or null picture URL leaves pictureURL null. A malformed one is logged with the
        // row id and also gives null, so a bad URL never stops the object from being built.
        if (!TextUtils.isEmpty(pictureURLString)) {
            try {
                pictureURL = new URL(pictureURLString);
            } catch (MalformedURLException e) {
                Log.w(CommercialProviderImpl.class.getCanonicalName(), "Invalid picture URL for id=" + id, e);
            }
        }
        String contactPhone = cursor.getString(cursor.getColumnIndex("contactPhone"));
        String contactMobile = cursor.getString(cursor.getColumnIndex("contactMobile"));
        String contactFax = cursor.getString(cursor.getColumnIndex("contactFax"));
        String contactMail = cursor.getString(cursor.getColumnIndex("contactMail"));
        String contactWebsite = cursor.getString(cursor.getColumnIndex("contactWebsite"));
        // The contact fields are passed on exactly as read, whether or not they are empty.
        ContactInfo contactInfo = new ContactInfoImpl(contactPhone, contactMobile, contactFax, contactMail, contactWebsite);
        // create commercial object
        return new CommercialObjectImpl(id, jsonId, commercialType, name, description, location, locationDetail, openingHours, services, place, contactInfo, pictureURL);
    }

    /**
     * This method parses and updates the data base from the provided JSON
     * object for shopping commercial interests. The JSON object has to contain
     * the shops array.
     * 
     * @param json JSON object with shops array.
     * @return True if everything is OK, false otherwise.
     */
    public synchronized boolean parseAndReplaceShops(JSONObject json) {
        // The instance lock keeps this replacement from interleaving with the other synchronized
        // parse methods of the same provider.
        Cursor myMucCursor = null;
        Cursor oldImages = null;
        SQLiteDatabase db = null;
        boolean retVal = false;
        try {
            // get data base and save MyMuc state
            db = dbWrapper.getWritableDatabase();
            // The MyMuc positions of shopping listings are read before anything is deleted. Only
            // favourites, meaning rows whose mymuc is not -1, go into the map, keyed by feed id.
            myMucCursor = db.query("maincommercialswhole", //
                    new String[] { "id", "mymuc" },//
                    "mymuc != ? AND type = " + CommercialObject.CommercialType.SHOPPING.ordinal(),//
                    new String[] { "-1" }, null, null, null);
            Map<String, Integer> myMucCommercials = new HashMap<String, Integer>();
            while (myMucCursor.moveToNext()) {
                myMucCommercials.put(myMucCursor.getString(0), myMucCursor.getInt(1));
            }
            // Closed early so no cursor is open during the transaction. The finally block closes
            // it only if an exception left it open.
            myMucCursor.close();
            // load old bitmap ressource urls
            oldImages = db.query("maincommercialswhole", new String[] { "pictureURL" }, //
                    "type = " + CommercialObject.CommercialType.SHOPPING.ordinal(), null, null, null, null);
            // Picture URLs of the current shopping rows are collected so their cached bitmaps can
            // be evicted. Values that do not parse as a URL are skipped by the catch below.
            final Set<URL> oldOnes = new HashSet<URL>();
            while (oldImages.moveToNext()) {
                try {
                    final URL url = new URL(oldImages.getString(0));
                    oldOnes.add(url);
                } catch (MalformedURLException me) {
                    // ignore
                }
            }
            oldImages.close();
            // begin transaction
            db.beginTransaction();
            // delete old values
            int deletedRows = db.delete("maincommercialswhole", "type = " + CommercialObject.CommercialType.SHOPPING.ordinal(), null);
            // insert parsed values
            JSONArray shops = json.getJSONArray("shops");
            // The delete above and every insert below run in one transaction. If any step throws,
            // endTransaction in the finally block rolls back, and the old shopping rows, with
            // their favourites, stay as they were.
            int newRows = shops.length();
            for (int i = 0; i < newRows; i++) {
                // A missing key anywhere in an entry makes the org.json getter throw
                // JSONException. Missing keys include vCard, kontaktdaten, adressdaten,
                // oeffnungszeiten, leistungen_marken or any string field read below. The error
                // aborts the whole replacement instead of skipping that entry.
                JSONObject vCard = shops.getJSONObject(i).getJSONObject("vCard");
                ContactInfo contact = ContactInfoImpl.parse(vCard.getJSONObject("kontaktdaten"));
                JSONObject adressdaten = vCard.getJSONObject("adressdaten");

                JSONObject oeffnungszeiten = vCard.getJSONObject("oeffnungszeiten");
                // The feed's three opening-hour slots are stored as the title and content column
                // pairs 1 to 3, which getCommercialObjectByCursor reads back.
                OpeningHours openingHours1 = OpeningHoursImpl.parse(oeffnungszeiten, 1);
                OpeningHours openingHours2 = OpeningHoursImpl.parse(oeffnungszeiten, 2);
                OpeningHours openingHours3 = OpeningHoursImpl.parse(oeffnungszeiten, 3);

                JSONObject leistungen_marken = vCard.getJSONObject("leistungen_marken");
                // insert object into data base
                final ContentValues values = new ContentValues();
                final String id = vCard.getString("id");
                // The area text decides the place through getPlace's prefix rules.
                final CommercialObject.Place place = getPlace(adressdaten.getString("bereich"));
                values.put("id", id);
                values.put("name", vCard.getString("ueberschrift"));
                values.put("type", CommercialObject.CommercialType.SHOPPING.ordinal());
                values.put("description", vCard.getString("zusammenfassung"));
                values.put("location", adressdaten.getString("zusatzzeile_1"));
                values.put("locationDetail", adressdaten.getString("zusatzzeile_2"));
                values.put("place", place.ordinal());
                values.put("pictureURL", vCard.getString("titelbild"));
                values.put("categorie", vCard.getString("kategorie"));
                values.put("services", leistungen_marken.getString("angebotsauflistung"));
                values.put("contactPhone", contact.getContactPhone());
                values.put("contactMobile", contact.getContactMobile());
                values.put("contactFax", contact.getContactFax());
                values.put("contactMail", contact.getContactMail());
                values.put("contactWebsite", contact.getContactWebsite());
                values.put("openingTitle1", openingHours1.getDateString());
                values.put("openingContent1", openingHours1.getHoursString());
                values.put("openingTitle2", openingHours2.getDateString());
                values.put("openingContent2", openingHours2.getHoursString());
                values.put("openingTitle3", openingHours3.getDateString());
                values.put("openingContent3", openingHours3.getHoursString());
                // set my muc state if entry previously added to mymuc
                if (myMucCommercials.containsKey(id)) {
                    // A favourite keeps its saved position when its id appears in the feed again.
                    // The id is then removed from the map, so the map ends up holding only
                    // favourites the feed no longer contains, and a second entry with the same id
                    // gets -1.
                    values.put("mymuc", myMucCommercials.get(id));
                    myMucCommercials.remove(id);
                } else {
                    // -1 marks the new row as not being in MyMuc.
                    values.put("mymuc", Integer.parseInt("-1"));
                }
                db.insert("maincommercialswhole", null, values);
            }
            // delete images from caches
            BitmapPictureProviderImpl.getInstance(mContext).removeFromCache(oldOnes);
            // notify successful transaction
            db.setTransactionSuccessful();
            // The log reports deleted rows, inserted entries and favourites whose id was not found
            // in the feed. Those favourites are gone after the commit, because their rows were
            // deleted and not inserted again.
            StringBuilder logBuffer = new StringBuilder("Parse and update of commercial shopping table done. ");
            logBuffer.append("DelRows=").append(deletedRows);
            logBuffer.append(" newRows=").append(newRows);
            logBuffer.append(" mymucWithoutMatch=").append(myMucCommercials.size());
            Log.i(CommercialProviderImpl.class.getCanonicalName(), logBuffer.toString());
            // Reached only when parsing, inserting, cache eviction and setTransactionSuccessful
            // all completed without throwing.
            retVal = true;
        } catch (Throwable t) {
            // Throwable is caught so that errors as well as exceptions end in a rollback and a
            // false return.
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not parse and replace data base entries!", t);
        } finally {
            if (db != null) {
                try {
                    // Runs on success and on failure. It commits if setTransactionSuccessful was
                    // reached and rolls back otherwise. If a query before beginTransaction failed,
                    // the exception from endTransaction is caught and logged here.
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not end Transaction!", e);
                }
            }
            try {
                // These closes only matter when an exception happened before the early close of
                // the cursor.
                if (myMucCursor != null && !myMucCursor.isClosed()) {
                    myMucCursor.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (oldImages != null && !oldImages.isClosed()) {
                    oldImages.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // return true if everything was OK
        return retVal;
    }

    /**
     * This method parses and updates the data base from the provided JSON
     * object for gastronomic commercial interests. The JSON object has to
     * contain the gastro array.
     * 
     * @param json JSON object with gastro array.
     * @return True if everything is OK, false otherwise.
     */
    public synchronized boolean parseAndReplaceGastro(JSONObject json) {
        // Same steps as parseAndReplaceShops, applied to GASTRONOMIE rows and the gastro array.
        // Only rows of this type are deleted, so shopping and service listings are not touched.
        Cursor myMucCursor = null;
        Cursor oldImages = null;
        SQLiteDatabase db = null;
        boolean retVal = false;
        try {
            // get data base and save MyMuc state
            db = dbWrapper.getWritableDatabase();
            // Favourite positions of gastronomy listings only, saved before the delete.
            myMucCursor = db.query("maincommercialswhole", //
                    new String[] { "id", "mymuc" },//
                    "mymuc != ? AND type = " + CommercialObject.CommercialType.GASTRONOMIE.ordinal(),//
                    new String[] { "-1" }, null, null, null);
            Map<String, Integer> myMucCommercials = new HashMap<String, Integer>();
            while (myMucCursor.moveToNext()) {
                myMucCommercials.put(myMucCursor.getString(0), myMucCursor.getInt(1));
            }
            myMucCursor.close();
            // load old bitmap ressource urls
            oldImages = db.query("maincommercialswhole", new String[] { "pictureURL" }, //
                    "type = " + CommercialObject.CommercialType.GASTRONOMIE.ordinal(), null, null, null, null);
            // Old gastronomy picture URLs, kept for cache eviction once the new rows are inserted.
            final Set<URL> oldOnes = new HashSet<URL>();
            while (oldImages.moveToNext()) {
                try {
                    final URL url = new URL(oldImages.getString(0));
                    oldOnes.add(url);
                } catch (MalformedURLException me) {
                    // ignore
                }
            }
            oldImages.close();
            // begin transaction
            db.beginTransaction();
            // delete old values
            int deletedRows = db.delete("maincommercialswhole", "type = " + CommercialObject.CommercialType.GASTRONOMIE.ordinal(), null);
            // insert parsed values
            JSONArray shops = json.getJSONArray("gastro");
            // The variable is named shops but holds the gastro entries. An empty array commits
            // with no gastronomy rows left; a missing array throws and rolls back.
            int newRows = shops.length();
            for (int i = 0; i < newRows; i++) {
                JSONObject vCard = shops.getJSONObject(i).getJSONObject("vCard");
                ContactInfo contact = ContactInfoImpl.parse(vCard.getJSONObject("kontaktdaten"));
                JSONObject adressdaten = vCard.getJSONObject("adressdaten");

                JSONObject oeffnungszeiten = vCard.getJSONObject("oeffnungszeiten");
                OpeningHours openingHours1 = OpeningHoursImpl.parse(oeffnungszeiten, 1);
                OpeningHours openingHours2 = OpeningHoursImpl.parse(oeffnungszeiten, 2);
                OpeningHours openingHours3 = OpeningHoursImpl.parse(oeffnungszeiten, 3);

                JSONObject leistungen_marken = vCard.getJSONObject("leistungen_marken");
                // insert object into data base
                final ContentValues values = new ContentValues();
                final String id = vCard.getString("id");
                // The area text decides the place through getPlace.
                final CommercialObject.Place place = getPlace(adressdaten.getString("bereich"));
                values.put("id", id);
                values.put("name", vCard.getString("ueberschrift"));
                values.put("type", CommercialObject.CommercialType.GASTRONOMIE.ordinal());
                values.put("description", vCard.getString("zusammenfassung"));
                values.put("location", adressdaten.getString("zusatzzeile_1"));
                values.put("locationDetail", adressdaten.getString("zusatzzeile_2"));
                values.put("place", place.ordinal());
                values.put("pictureURL", vCard.getString("titelbild"));
                values.put("categorie", vCard.getString("kategorie"));
                values.put("services", leistungen_marken.getString("angebotsauflistung"));
                values.put("contactPhone", contact.getContactPhone());
                values.put("contactMobile", contact.getContactMobile());
                values.put("contactFax", contact.getContactFax());
                values.put("contactMail", contact.getContactMail());
                values.put("contactWebsite", contact.getContactWebsite());
                values.put("openingTitle1", openingHours1.getDateString());
                values.put("openingContent1", openingHours1.getHoursString());
                values.put("openingTitle2", openingHours2.getDateString());
                values.put("openingContent2", openingHours2.getHoursString());
                values.put("openingTitle3", openingHours3.getDateString());
                values.put("openingContent3", openingHours3.getHoursString());
                // set my muc state if entry previously added to mymuc
                if (myMucCommercials.containsKey(id)) {
                    // Restores the saved position and removes the id from the map, as in
                    // parseAndReplaceShops.
                    values.put("mymuc", myMucCommercials.get(id));
                    myMucCommercials.remove(id);
                } else {
                    values.put("mymuc", Integer.parseInt("-1"));
                }
                db.insert("maincommercialswhole", null, values);
            }
            // delete images from caches
            BitmapPictureProviderImpl.getInstance(mContext).removeFromCache(oldOnes);
            // notify successful transaction
            db.setTransactionSuccessful();
            // The unmatched count is the number of gastronomy favourites whose ids are missing
            // from this feed.
            StringBuilder logBuffer = new StringBuilder("Parse and update of commercial gastronomie table done. ");
            logBuffer.append("DelRows=").append(deletedRows);
            logBuffer.append(" newRows=").append(newRows);
            logBuffer.append(" mymucWithoutMatch=").append(myMucCommercials.size());
            Log.i(CommercialProviderImpl.class.getCanonicalName(), logBuffer.toString());
            retVal = true;
        } catch (Throwable t) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not parse and replace data base entries!", t);
        } finally {
            if (db != null) {
                try {
                    // Commits or rolls back, depending on whether setTransactionSuccessful was
                    // reached.
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not end Transaction!", e);
                }
            }
            try {
                if (myMucCursor != null && !myMucCursor.isClosed()) {
                    myMucCursor.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (oldImages != null && !oldImages.isClosed()) {
                    oldImages.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // return true if everything was OK
        return retVal;
    }

    /**
     * This method parses and updates the data base from the provided JSON
     * object for service commercial interests. The JSON object has to contain
     * the service array.
     * 
     * @param json JSON object with service array.
     * @return True if everything is OK, false otherwise.
     */
    public synchronized boolean parseAndReplaceService(JSONObject json) {
        // Same flow as the other two replacements, applied to SERVICES rows and the service array.
        Cursor myMucCursor = null;
        Cursor oldImages = null;
        SQLiteDatabase db = null;
        boolean retVal = false;
        try {
            // get data base and save MyMuc state
            db = dbWrapper.getWritableDatabase();
            // Favourite positions of service listings only, saved before the delete.
            myMucCursor = db.query("maincommercialswhole", //
                    new String[] { "id", "mymuc" },//
                    "mymuc != ? AND type = " + CommercialObject.CommercialType.SERVICES.ordinal(),//
                    new String[] { "-1" }, null, null, null);
            Map<String, Integer> myMucCommercials = new HashMap<String, Integer>();
            while (myMucCursor.moveToNext()) {
                myMucCommercials.put(myMucCursor.getString(0), myMucCursor.getInt(1));
            }
            myMucCursor.close();
            // load old bitmap ressource urls
            oldImages = db.query("maincommercialswhole", new String[] { "pictureURL" }, //
                    "type = " + CommercialObject.CommercialType.SERVICES.ordinal(), null, null, null, null);
            // Old service picture URLs, kept for cache eviction.
            final Set<URL> oldOnes = new HashSet<URL>();
            while (oldImages.moveToNext()) {
                try {
                    final URL url = new URL(oldImages.getString(0));
                    oldOnes.add(url);
                } catch (MalformedURLException me) {
                    // ignore
                }
            }
            oldImages.close();
            // begin transaction
            db.beginTransaction();
            // delete old values
            int deletedRows = db.delete("maincommercialswhole", "type = " + CommercialObject.CommercialType.SERVICES.ordinal(), null);
            // insert parsed values
            JSONArray shops = json.getJSONArray("service");
            // An empty service array commits with no rows of this type. A missing array or key
            // rolls back and keeps the old rows.
            int newRows = shops.length();
            for (int i = 0; i < newRows; i++) {
                JSONObject vCard = shops.getJSONObject(i).getJSONObject("vCard");
                ContactInfo contact = ContactInfoImpl.parse(vCard.getJSONObject("kontaktdaten"));
                JSONObject adressdaten = vCard.getJSONObject("adressdaten");
                JSONObject oeffnungszeiten = vCard.getJSONObject("oeffnungszeiten");
                OpeningHours openingHours1 = OpeningHoursImpl.parse(oeffnungszeiten, 1);
                OpeningHours openingHours2 = OpeningHoursImpl.parse(oeffnungszeiten, 2);
                OpeningHours openingHours3 = OpeningHoursImpl.parse(oeffnungszeiten, 3);
                JSONObject leistungen_marken = vCard.getJSONObject("leistungen_marken");
                // insert object into data base
                final ContentValues values = new ContentValues();
                final String id = vCard.getString("id");
                // The area text decides the place through getPlace.
                final CommercialObject.Place place = getPlace(adressdaten.getString("bereich"));
                values.put("id", id);
                values.put("name", vCard.getString("ueberschrift"));
                values.put("type", CommercialObject.CommercialType.SERVICES.ordinal());
                values.put("description", vCard.getString("zusammenfassung"));
                values.put("location", adressdaten.getString("zusatzzeile_1"));
                values.put("locationDetail", adressdaten.getString("zusatzzeile_2"));
                values.put("place", place.ordinal());
                values.put("pictureURL", vCard.getString("titelbild"));
                values.put("categorie", vCard.getString("kategorie"));
                values.put("services", leistungen_marken.getString("angebotsauflistung"));
                values.put("contactPhone", contact.getContactPhone());
                values.put("contactMobile", contact.getContactMobile());
                values.put("contactFax", contact.getContactFax());
                values.put("contactMail", contact.getContactMail());
                values.put("contactWebsite", contact.getContactWebsite());
                values.put("openingTitle1", openingHours1.getDateString());
                values.put("openingContent1", openingHours1.getHoursString());
                values.put("openingTitle2", openingHours2.getDateString());
                values.put("openingContent2", openingHours2.getHoursString());
                values.put("openingTitle3", openingHours3.getDateString());
                values.put("openingContent3", openingHours3.getHoursString());
                // set my muc state if entry previously added to mymuc
                if (myMucCommercials.containsKey(id)) {
                    // Restores the saved position for an id that is still in the feed.
                    values.put("mymuc", myMucCommercials.get(id));
                    myMucCommercials.remove(id);
                } else {
                    values.put("mymuc", Integer.parseInt("-1"));
                }
                db.insert("maincommercialswhole", null, values);
            }
            // delete images from caches
            BitmapPictureProviderImpl.getInstance(mContext).removeFromCache(oldOnes);
            // notify successful transaction
            db.setTransactionSuccessful();
            // Logs deleted rows, inserted entries and service favourites whose ids are not in the
            // feed.
            StringBuilder logBuffer = new StringBuilder("Parse and update of commercial services table done. ");
            logBuffer.append("DelRows=").append(deletedRows);
            logBuffer.append(" newRows=").append(newRows);
            logBuffer.append(" mymucWithoutMatch=").append(myMucCommercials.size());
            Log.i(CommercialProviderImpl.class.getCanonicalName(), logBuffer.toString());
            retVal = true;
        } catch (Throwable t) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not parse and replace data base entries!", t);
        } finally {
            if (db != null) {
                try {
                    // Commits or rolls back the delete and the inserts together.
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not end Transaction!", e);
                }
            }
            try {
                if (myMucCursor != null && !myMucCursor.isClosed()) {
                    myMucCursor.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (oldImages != null && !oldImages.isClosed()) {
                    oldImages.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // return true if everything was OK
        return retVal;
    }

    /**
     * Parses and updates the categories table in the data base. Please provide
     * the whole JSON object. The method extracts the category arrays internally
     * from this JSON.
     * 
     * @param json JSON object with services, shopping and gastro category arrays.
     * @return True if everything is OK.
     */
    public synchronized boolean parseAndReplaceCategories(final JSONObject json) {
        // Replaces the whole categories table, for all three types, in one transaction. The
        // shop_cats, gastro_cats and services_cats arrays must all be present; otherwise nothing
        // changes.
        SQLiteDatabase db = null;
        boolean retVal;
        try {
            // get data base and start transaction
            db = dbWrapper.getWritableDatabase();
            db.beginTransaction();
            // delete table
            int deletedRows = db.delete("maincommercialscategories", "1", null);
            // Counts the rows inserted from all three arrays, for the log. Example: 10 shopping, 5
            // gastronomy and 3 service categories give 18.
            int newRows;
            {
                // parse shopping categories
                JSONArray shop_cats = json.getJSONArray("shop_cats");
                // The first array sets the count; the two later arrays add to it.
                newRows = shop_cats.length();
                for (int i = 0; i < newRows; i++) {
                    JSONObject curItem = shop_cats.getJSONObject(i);
                    final String name = curItem.getString("name");
                    final String titel = curItem.getString("title");
                    // insert into database
                    final ContentValues values = new ContentValues();
                    // title is the text that getCommercialObjectByType matches against the search
                    // term. name is the value that listings carry in their categorie column.
                    values.put("title", titel);
                    values.put("name", name);
                    // The type ordinal is what getCommercialCategoriesByType later matches as
                    // text.
                    values.put("type", CommercialObject.CommercialType.SHOPPING.ordinal());
                    db.insert("maincommercialscategories", null, values);
                }
            }
            {
                // parse gastro categories
                JSONArray gastro_cats = json.getJSONArray("gastro_cats");
                newRows += gastro_cats.length();
                for (int i = 0; i < gastro_cats.length(); i++) {
                    JSONObject curItem = gastro_cats.getJSONObject(i);
                    final String name = curItem.getString("name");
                    final String titel = curItem.getString("title");
                    // insert into database
                    final ContentValues values = new ContentValues();
                    values.put("title", titel);
                    values.put("name", name);
                    // Gastronomy categories are tagged with the GASTRONOMIE ordinal.
                    values.put("type", CommercialObject.CommercialType.GASTRONOMIE.ordinal());
                    db.insert("maincommercialscategories", null, values);
                }
            }
            {
                // parse services categories
                JSONArray services_cats = json.getJSONArray("services_cats");
                newRows += services_cats.length();
                for (int i = 0; i < services_cats.length(); i++) {
                    JSONObject curItem = services_cats.getJSONObject(i);
                    final String name = curItem.getString("name");
                    final String titel = curItem.getString("title");
                    // insert into database
                    final ContentValues values = new ContentValues();
                    values.put("title", titel);
                    values.put("name", name);
                    // Service categories are tagged with the SERVICES ordinal.
                    values.put("type", CommercialObject.CommercialType.SERVICES.ordinal());
                    db.insert("maincommercialscategories", null, values);
                }
            }
            // everything is OK
            db.setTransactionSuccessful();
            // build log message
            StringBuilder logBuffer = new StringBuilder("Parse and update of commercial categories table done. ");
            logBuffer.append("DelRows=").append(deletedRows);
            logBuffer.append(" newRows=").append(newRows);
            Log.i(CommercialProviderImpl.class.getCanonicalName(), logBuffer.toString());
            retVal = true;
        } catch (Throwable t) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not parse and replace data base entries!", t);
            // A missing array or field ends up here, and endTransaction rolls back the delete, so
            // the previous categories remain.
            retVal = false;
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not end Transaction!", e);
                }
            }
        }
        return retVal;
    }

    /**
     * Finds the listing by trying each type in enum order and stops at the first update that
     * changes a row. Returns false when no type has a row with this id, and on any error.
     */
    @Override
    public boolean changeMyMuc(String id, final boolean add) {
        boolean retVal = false;
        Cursor position = null;
        try {
            SQLiteDatabase db = dbWrapper.getWritableDatabase();
            for (CommercialObject.CommercialType type : CommercialObject.CommercialType.values()) {
                // Removing writes -1 and leaves the other favourites' positions unchanged, with a
                // gap where this one was. reorderMyMuc renumbers them from 0.
                final ContentValues values = new ContentValues();
                if (add) {
                    // The new position is the current maximum plus one within that type.
                    // Non-favourites hold -1, so a type with no favourites gives a maximum of -1
                    // and position 0. Favourites at 0, 1 and 2 give position 3.
                    position = db.rawQuery("SELECT MAX(mymuc) FROM maincommercials WHERE type = " + type.ordinal(), null);
                    String positionString = null;
                    if (position.moveToFirst()) {
                        positionString = position.getString(0);
                    }
                    // Closed at once, because the loop may open a new cursor for the next type.
                    position.close();
                    int insertPosition = 0;
                    // On an empty table MAX returns NULL and getString gives null, which also
                    // leads to position 0. Adding an item that is already a favourite moves it
                    // behind the current last one.
                    if (!TextUtils.isEmpty(positionString)) {
                        insertPosition = Integer.parseInt(positionString) + 1;
                    }
                    // set last position if item was added to myMuc
                    values.put("mymuc", String.valueOf(insertPosition));
                } else {
                    // remove myMuc position
                    values.put("mymuc", "-1");
                }
                // build where clause
                StringBuffer where = new StringBuffer("id");
                where.append(" = ").append(DatabaseUtils.sqlEscapeString(id));
                // add search for type
                where.append(" AND ").append("type").append("=").append(type.ordinal());
                // update data base
                int affected = db.update("maincommercials", values, where.toString(), null);
                // Success only when a row with this id and type exists. Otherwise the warning
                // below is logged and the next type is tried, so a call that succeeds can still
                // log warnings for earlier types.
                if (affected != 0) {
                    retVal = true;
                    break;
                }
                Log.w(CommercialProviderImpl.class.getCanonicalName(), "Change MyMuc state failed: No commercial with id " + id);
            }
        } catch (Throwable t) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not change myMuc state!", t);
            retVal = false;
        }
        return retVal;
    }

    /**
     * A listing counts as added when its mymuc value, read as text, is anything other than "-1".
     * No matching row, or any error, gives false.
     */
    @Override
    public boolean isAddedMyMuc(String id) {
        Cursor c = null;
        boolean retVal = false;
        try {
            SQLiteDatabase db = dbWrapper.getWritableDatabase();
            // build the where clause
            StringBuffer where = new StringBuffer("id");
            where.append(" = ").append(DatabaseUtils.sqlEscapeString(id));
            // maincommercialswhole includes the MyMuc column too
            c = db.query("maincommercialswhole", new String[] { "mymuc" }, where.toString(), null, null, null, null, "1");
            if (c.moveToFirst()) {
                String mymuc = c.getString(0);
                retVal = !"-1".equals(mymuc);
            }
        } catch (Throwable t) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not check MyMuc state", t);
            retVal = false;
        } finally {
            try {
                // c is null if the query never ran; the resulting exception is ignored.
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return retVal;
    }

    /**
     * Returns the favourites of one type in ascending mymuc order, which is the user's chosen
     * order. Returns an empty list when there are none, and null if the query or the row
     * conversion throws, which includes a null type.
     */
    @Override
    public List<CommercialObject> getMyMucCommercials(CommercialObject.CommercialType type) {
        StringBuffer where;
        Cursor c = null;
        try {
            SQLiteDatabase db = dbWrapper.getReadableDatabase();
            // build the where clause
            // remove the -1 position which means not added to MyMuc
            where = new StringBuffer("mymuc");
            where.append(" != ").append(DatabaseUtils.sqlEscapeString("-1"));
            // add search for type
            where.append(" AND ").append("type").append("=").append(type.ordinal());

            final String[] projection = { "id", "*" };
            // get the data from data base
            c = db.query("maincommercialswhole", projection, where.toString(), null, null, null, "mymuc");
            // Each row is turned into an object by getCommercialObjectByCursor while the cursor is
            // on it.
            List<CommercialObject> result = new ArrayList<CommercialObject>();
            // add all MyMuc commercial objects to the result
            while (c.moveToNext()) {
                CommercialObject object = getCommercialObjectByCursor(c);
                result.add(object);
            }
            // Returning inside the try still runs the finally block, which closes the cursor.
            return result;
        } catch (Exception e) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Exception during getting mymuc commercials type=" + type, e);
        } finally {
            try {
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Writes each id's list index as its position within the given type, so ids [a, b, c] become
     * 0, 1 and 2. All updates share one transaction, which commits only if every id matched a row
     * of that type. An empty list commits nothing and returns true.
     */
    @Override
    public boolean reorderMyMuc(CommercialObject.CommercialType type, List<String> ids) {
        SQLiteDatabase db = null;
        boolean retVal = false;
        try {
            db = dbWrapper.getWritableDatabase();
            // begin a new transaction
            db.beginTransaction();
            // default return value is true until we get a false
            retVal = true;
            // loop through commercial ids
            for (int i = 0; i < ids.size(); i++) {
                // save the values
                String id = ids.get(i);
                final ContentValues values = new ContentValues();
                // The list index becomes the stored mymuc value.
                values.put("mymuc", i);
                // have to set type and id in the where clause
                StringBuffer where = new StringBuffer("id");
                where.append(" = ").append(DatabaseUtils.sqlEscapeString(id));
                where.append(" AND ").append("type").append("=").append(type.ordinal());
                // update the position
                int affected = db.update("maincommercials", values, where.toString(), null);
                // A miss does not stop the loop, so every missing id is logged. The flag then
                // keeps the transaction from being marked successful, and all updates roll back.
                if (affected == 0) {
                    Log.w(CommercialProviderImpl.class.getCanonicalName(), "Change MyMuc position failed: No commercial object with id=" + id + " and type=" + type);
                    retVal = false;
                }
            }
            if (retVal) {
                db.setTransactionSuccessful();
            }
        } catch (Throwable t) {
            Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not reorder MyMuc positions!", t);
            retVal = false;
        } finally {
            try {
                if (db != null) {
                    // Ends the transaction: it commits only if setTransactionSuccessful was
                    // reached and rolls back otherwise, including after an exception.
                    db.endTransaction();
                }
            } catch (Exception e) {
                Log.e(CommercialProviderImpl.class.getCanonicalName(), "Could not end Transaction!", e);
            }
        }
        return retVal;
    }

    /**
     * Maps the feed's area text to a place by prefix. "vor " and "public area" give PUBLIC,
     * "hinter " and "behind " give NONPUBLIC, and anything else, including an empty string, falls
     * back to PUBLIC. The checks are case-sensitive, so "Behind gate" gets the default PUBLIC. A
     * null string throws, which aborts the calling replacement.
     */
    private static CommercialObject.Place getPlace(String placeString) {
        return placeString.startsWith("vor ") //
                ? CommercialObject.Place.PUBLIC : placeString.startsWith("hinter ")//
                        ? CommercialObject.Place.NONPUBLIC : placeString.startsWith("public area") //
                                ? CommercialObject.Place.PUBLIC : placeString.startsWith("behind ")//
                                        ? CommercialObject.Place.NONPUBLIC : CommercialObject.Place.PUBLIC;

    }
}
