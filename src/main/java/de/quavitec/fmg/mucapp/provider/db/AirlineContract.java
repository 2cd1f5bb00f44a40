package de.quavitec.fmg.mucapp.provider.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * DAO of airline items, the contract allows access to all airline database
 * related contents.
 * 
 */
public final class AirlineContract implements BaseContractInfoContract, BaseContractMyMuc {

	/**
	 * Default 'rowid' of SQLlite databases.
	 */
	public static final String _ID = "rowid";

	/**
	 * The name of the airlines table.
	 */
	public static final String TABLE_NAME = "airlines";

	/**
	 * The name of the field within all airlines table where the name of an
	 * airline can be found.
	 */
	public static final String NAME = "name";

	/**
	 * The name of the field within all airlines table where the descriptive text
	 * of an airline can be found.
	 */
	public static final String DESCRIPTION = "description";

	/**
	 * The name of the field within all airlines table where the dispatch area
	 * of an airline can be found.
	 */
	public static final String DISPATCH_AREA = "dispatchArea";

	/**
	 * The name of the field within all airlines table where the iata code of a
	 * airline can be found.
	 */
	public static final String IATA = "iata";

	/**
	 * The name of the field within all airlines table where the prevening
	 * checkin of a airline can be found.
	 */
	public static final String PREV_EVE_CHECK_IN = "prevEveCheckin";

	/**
	 * The name of the field within all airlines table where the dispatch agent
	 * of a airline can be found.
	 */
	public static final String DISPATCH_AGENT = "dispatchAgent";

	/**
	 * Private constructor prevents instantiation.
	 */
	private AirlineContract() {
		// instantiation denied ...
	}

	/**
	 * Creates the table within the given database instance.
	 * 
	 * @param db
	 *            the database instance
	 */
	protected static void onCreate(final SQLiteDatabase db) {
		// create the table
		StringBuffer query = new StringBuffer("CREATE VIRTUAL TABLE ");
		query.append(TABLE_NAME).append(" USING fts3(");
		query.append(NAME).append(", ");
		query.append(DESCRIPTION).append(", ");
		query.append(DISPATCH_AREA).append(", ");
		query.append(IATA).append(", ");
		query.append(PREV_EVE_CHECK_IN).append(", ");
		query.append(DISPATCH_AGENT).append(", ");
		query.append(CONTACT_FAX).append(", ");
		query.append(CONTACT_MAIL).append(", ");
		query.append(CONTACT_MOBILE).append(", ");
		query.append(CONTACT_PHONE).append(", ");
		query.append(CONTACT_WEBSITE).append(", ");
		query.append(MYMUC).append(");");
		db.execSQL(query.toString());
		// console output
		Log.i(AirlineContract.class.getCanonicalName(), "Airline database table created.");
	}

	/**
	 * Called when the given database is upgraded from an old version to a new
	 * one.
	 * 
	 * @param db
	 *            the database instance
	 * @param oldVersion
	 *            the old version of the database
	 * @param newVersion
	 *            the new version of the database
	 */
	protected static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// do nothing ...
	}
}
