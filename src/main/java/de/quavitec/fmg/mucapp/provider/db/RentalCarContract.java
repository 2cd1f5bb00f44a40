package de.quavitec.fmg.mucapp.provider.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * DAO of rental car items, the contract allows access to all rental car
 * database related contents.
 * 
 */
public final class RentalCarContract implements BaseContractInfoContract, BaseContractMyMuc {

	/**
	 * Default 'rowid' of SQLlite databases.
	 */
	public static final String _ID = "rowid";

	/**
	 * The name of the rental car table.
	 */
	public static final String TABLE_NAME = "rentalcarcommercial";

	/**
	 * The name of the field within all rental car table where the id of an item
	 * can be found.
	 */
	public static final String ID = "id";

	/**
	 * The name of the field within all rental car table where the name of an
	 * item can be found.
	 */
	public static final String NAME = "name";

	/**
	 * The name of the field for the first opening text.
	 */
	public static final String OPENING_CONTENT_1 = "openingContent1";

	/**
	 * The name of the field for the first opening title.
	 */
	public static final String OPENING_TITLE_1 = "openingTitle1";

	/**
	 * The name of the field for the second opening text.
	 */
	public static final String OPENING_CONTENT_2 = "openingContent2";

	/**
	 * The name of the field for the second opening title.
	 */
	public static final String OPENING_TITLE_2 = "openingTitle2";

	/**
	 * The name of the field for the third opening text.
	 */
	public static final String OPENING_CONTENT_3 = "openingContent3";

	/**
	 * The name of the field for the third opening title.
	 */
	public static final String OPENING_TITLE_3 = "openingTitle3";

	/**
	 * Index of rental car mymuc.
	 */
	private static final String INDEX_MYMUC = "rentalCarIndiMyMuc";

	/**
	 * Private constructor prevents instantiation.
	 */
	private RentalCarContract() {
		// instantiation denied ...
	}

	/**
	 * Creates the table within the given database instance.
	 * 
	 * @param db
	 *            the database instance
	 */
	protected static void onCreate(final SQLiteDatabase db) {
		// create the non FTS table
		StringBuffer query = new StringBuffer("CREATE TABLE ");
		query.append(TABLE_NAME).append(" (");
		query.append(ID).append(" TEXT NOT NULL, ");
		query.append(NAME).append(" TEXT NOT NULL, ");
		query.append(CONTACT_FAX).append(" TEXT NOT NULL, ");
		query.append(CONTACT_MAIL).append(" TEXT NOT NULL, ");
		query.append(CONTACT_MOBILE).append(" TEXT NOT NULL, ");
		query.append(CONTACT_PHONE).append(" TEXT NOT NULL, ");
		query.append(CONTACT_WEBSITE).append(" TEXT NOT NULL, ");
		query.append(OPENING_CONTENT_1).append(" TEXT NOT NULL, ");
		query.append(OPENING_TITLE_1).append(" TEXT NOT NULL, ");
		query.append(OPENING_CONTENT_2).append(" TEXT NOT NULL, ");
		query.append(OPENING_TITLE_2).append(" TEXT NOT NULL, ");
		query.append(OPENING_CONTENT_3).append(" TEXT NOT NULL, ");
		query.append(OPENING_TITLE_3).append(" TEXT NOT NULL, ");
		query.append(MYMUC).append(" INTEGER NOT NULL DEFAULT 0);\n");
		db.execSQL(query.toString());
		// console output
		Log.i(RentalCarContract.class.getCanonicalName(), "Rental car database table 1 created.");
		// create the indices for speed up request
		StringBuffer querIndiMyMuc = new StringBuffer();
		querIndiMyMuc.append("CREATE INDEX IF NOT EXISTS ");
		querIndiMyMuc.append(INDEX_MYMUC).append(" ON ").append(TABLE_NAME).append(" ( ");
		querIndiMyMuc.append(MYMUC).append(" );\n");
		db.execSQL(querIndiMyMuc.toString());
		// console output
		Log.i(RentalCarContract.class.getCanonicalName(), "Rental car database index 2 created.");
		// end of creation
		Log.i(RentalCarContract.class.getCanonicalName(), "Rental car database tables created.");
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
		if (oldVersion < 7) {
			// create the table
			onCreate(db);
		}
	}
}
