package de.quavitec.fmg.mucapp.provider.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * DAO of commercial category items, the contract allows access to all
 * commercial category database related contents.
 * 
 */
public final class CommercialCategoriesContract {

	/**
	 * Default 'rowid' of SQLlite databases.
	 */
	public static final String _ID = "rowid";

	/**
	 * The name of the commercial categories table.
	 */
	public static final String TABLE_NAME = "maincommercialscategories";

	/**
	 * The name of the field within all tables where the type of an item can be
	 * found.
	 */
	public static final String TYPE = "type";

	/**
	 * The name of the field within all tables where the name of an item can be
	 * found.
	 */
	public static final String NAME = "name";

	/**
	 * The name of the field within all tables where the title (for display) of
	 * an item can be found.
	 */
	public static final String TITLE = "title";

	/**
	 * Private constructor prevents instantiation.
	 */
	private CommercialCategoriesContract() {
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
		query.append(TYPE).append(", ");
		query.append(NAME).append(", ");
		query.append(TITLE).append(");");
		db.execSQL(query.toString());
		// console output
		Log.i(CommercialCategoriesContract.class.getCanonicalName(), "Commercial categories database table created.");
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
		if (oldVersion <= 1 && newVersion >= 2) {
			onCreate(db);
		}
	}
}
