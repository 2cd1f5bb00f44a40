package de.quavitec.fmg.mucapp.provider.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * DAO of time spending category items, the contract allows access to all time
 * spending category database related contents.
 * 
 */
public final class TimeSpendingCategoriesContract {

	/**
	 * Default 'rowid' of SQLlite databases.
	 */
	public static final String _ID = "rowid";

	/**
	 * The name of the time spending categories table.
	 */
	public static final String TABLE_NAME = "timeSpendingCategories";

	/**
	 * The name of the field within all tables where the type of an item can be
	 * found.
	 */
	public static final String TYPE = "type";

	/**
	 * The name of the field within all tables where the position (for sorting)
	 * of an item can be found.
	 */
	public static final String POS = "pos";

	/**
	 * The name of the field within all tables where the title of an item can be
	 * found.
	 */
	public static final String TITLE = "title";

	/**
	 * Private constructor prevents instantiation.
	 */
	private TimeSpendingCategoriesContract() {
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
		StringBuffer query = new StringBuffer("CREATE TABLE ");
		query.append(TABLE_NAME).append(" (");
		query.append(TYPE).append(" INTEGER NOT NULL, ");
		query.append(POS).append(" INTEGER NOT NULL, ");
		query.append(TITLE).append(" TEXT NOT NULL);\n");
		db.execSQL(query.toString());
		// console output
		Log.i(TimeSpendingContract.class.getCanonicalName(), "Time spending categories database table created.");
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
		// nothing to upgrade
	}

	/**
	 * Type of entry.
	 */
	public enum Type {
		/**
		 * Location entry.
		 */
		LOCATION,
		/**
		 * Duration entry.
		 */
		DURATION,
		/**
		 * Category entry.
		 */
		CATEGORY;
	}
}
