package de.quavitec.fmg.mucapp.provider.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * DAO of commercial items, the contract allows access to all commercial
 * database related contents.
 * 
 */
public final class CommercialContract implements BaseContractInfoContract, BaseContractMyMuc {

	/**
	 * Default 'rowid' of SQLlite databases.
	 */
	public static final String _ID = "rowid";

	/**
	 * The name of the view which combines both commercial tables.
	 */
	public static final String TABLE_NAME = "maincommercialswhole";

	/**
	 * The name of the field within all commercial table where the id of an item
	 * can be found.
	 */
	public static final String ID = "id";

	/**
	 * The name of the field within all commercial table where the type of an
	 * item can be found.
	 */
	public static final String TYPE = "type";

	/**
	 * The name of the field within all commercial table where the place (for
	 * sorting) of an item can be found.
	 */
	public static final String PLACE = "place";

	/**
	 * The name of the field within all commercial table where the picture URL
	 * of an item can be found.
	 */
	public static final String PICTURE_URL = "pictureURL";

	/**
	 * The name of the field within all commercial table where the category(ies)
	 * of an item can be found.
	 */
	public static final String CATEGORY = "categorie";

	/**
	 * The name of the field within all commercial table where the name of an
	 * item can be found.
	 */
	public static final String NAME = "name";

	/**
	 * The name of the field within all commercial table where the description
	 * of an item can be found.
	 */
	public static final String DESCRIPTION = "description";

	/**
	 * The name of the field within all commercial table where the additional
	 * service information of an item can be found.
	 */
	public static final String SERVICES = "services";

	/**
	 * The name of the field within all commercial table where the location of
	 * an item can be found.
	 */
	public static final String LOCATION = "location";

	/**
	 * The name of the field within all commercial table where the location
	 * detail of an item can be found.
	 */
	public static final String LOCATION_DETAIL = "locationDetail";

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
	 * Trigger to add an insert action from OUTSIDE to the commercial view.
	 */
	private static final String TRIGGER_INSERT = "maincommercialswhole_insert";

	/**
	 * Trigger to add an delete action from OUTSIDE to the commercial view.
	 */
	private static final String TRIGGER_DELETE = "maincommercialswhole_delete";

	/**
	 * Index of commercial type.
	 */
	private static final String INDEX_TYPE = "maincommercialsIndiType";

	/**
	 * Index of commercial place.
	 */
	private static final String INDEX_PLACE = "maincommericalsIndiPlace";

	/**
	 * Index of commercial mymuc.
	 */
	private static final String INDEX_MYMUC = "maincommercialsIndiMyMuc";

	/**
	 * Private constructor prevents instantiation.
	 */
	private CommercialContract() {
		// instantiation denied ...
	}

	/**
	 * The non searchable commercial contract keeps all data which should not be
	 * part of the full text search.
	 * 
	 */
	public static final class NonFTS implements BaseContractInfoContract, BaseContractMyMuc {

		/**
		 * The name of the non searchable table within the commercial contract.
		 */
		public static final String TABLE_NAME = "maincommercials";

		/**
		 * The name of the field within all commercial table where the location
		 * detail of an item can be found.
		 */
		public static final String LOCATION_DETAIL = "locationDetail";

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
		 * Default 'rowid' of SQLlite databases.
		 */
		public static final String _ID = "rowid";

		/**
		 * The name of the field within all commercial table where the id of an
		 * item can be found.
		 */
		public static final String ID = "id";

		/**
		 * The name of the field within all commercial table where the type of an
		 * item can be found.
		 */
		public static final String TYPE = "type";

		/**
		 * The name of the field within all commercial table where the place (for
		 * sorting) of an item can be found.
		 */
		public static final String PLACE = "place";

		/**
		 * The name of the field within all commercial table where the picture
		 * URL of an item can be found.
		 */
		public static final String PICTURE_URL = "pictureURL";

		/**
		 * Private constructor prevents instantiation.
		 */
		private NonFTS() {
			// instantiation denied ...
		}
	}

	/**
	 * The FTS (full text searchable) commercial contract keeps all data which
	 * should be part of the full text search.
	 * 
	 */
	public static final class FTS {

		/**
		 * The name of the full text searchable table within the commercial
		 * contract.
		 */
		public static final String TABLE_NAME = "maincommercialsFTS";

		/**
		 * Default 'rowid' of SQLlite databases.
		 */
		public static final String _ID = "rowid";

		/**
		 * The name of the field within all commercial table where the name of
		 * an item can be found.
		 */
		public static final String NAME = "name";

		/**
		 * The name of the field within all commercial table where the
		 * description of an item can be found.
		 */
		public static final String DESCRIPTION = "description";

		/**
		 * The name of the field within all commercial table where the additional
		 * service information of an item can be found.
		 */
		public static final String SERVICES = "services";

		/**
		 * The name of the field within all commercial table where the location
		 * of an item can be found.
		 */
		public static final String LOCATION = "location";

		/**
		 * The name of the field within all commercial table where the
		 * category(ies) of an item can be found.
		 */
		public static final String CATEGORY = "categorie";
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
		query.append(NonFTS.TABLE_NAME).append(" (");
		query.append(NonFTS.ID).append(" TEXT NOT NULL, ");
		query.append(NonFTS.TYPE).append(" INTEGER NOT NULL, ");
		query.append(NonFTS.LOCATION_DETAIL).append(" TEXT NOT NULL, ");
		query.append(NonFTS.CONTACT_FAX).append(" TEXT NOT NULL, ");
		query.append(NonFTS.CONTACT_MAIL).append(" TEXT NOT NULL, ");
		query.append(NonFTS.CONTACT_MOBILE).append(" TEXT NOT NULL, ");
		query.append(NonFTS.CONTACT_PHONE).append(" TEXT NOT NULL, ");
		query.append(NonFTS.CONTACT_WEBSITE).append(" TEXT NOT NULL, ");
		query.append(NonFTS.PLACE).append(" INTEGER NOT NULL, ");
		query.append(NonFTS.PICTURE_URL).append(" TEXT NOT NULL, ");
		query.append(NonFTS.OPENING_CONTENT_1).append(" TEXT NOT NULL, ");
		query.append(NonFTS.OPENING_TITLE_1).append(" TEXT NOT NULL, ");
		query.append(NonFTS.OPENING_CONTENT_2).append(" TEXT NOT NULL, ");
		query.append(NonFTS.OPENING_TITLE_2).append(" TEXT NOT NULL, ");
		query.append(NonFTS.OPENING_CONTENT_3).append(" TEXT NOT NULL, ");
		query.append(NonFTS.OPENING_TITLE_3).append(" TEXT NOT NULL, ");
		query.append(NonFTS.MYMUC).append(" INTEGER NOT NULL DEFAULT 0);\n");
		db.execSQL(query.toString());
		// console output
		Log.i(CommercialContract.class.getCanonicalName(), "Commercial database table 1 created.");
		// create the FTS table for full text search
		StringBuffer queryFTS = new StringBuffer();
		queryFTS.append("CREATE VIRTUAL TABLE ");
		queryFTS.append(FTS.TABLE_NAME).append(" USING fts3(");
		queryFTS.append(FTS.NAME).append(", ");
		queryFTS.append(FTS.DESCRIPTION).append(", ");
		queryFTS.append(FTS.SERVICES).append(", ");
		queryFTS.append(FTS.LOCATION).append(", ");
		queryFTS.append(FTS.CATEGORY).append(");\n");
		db.execSQL(queryFTS.toString());
		// console output
		Log.i(CommercialContract.class.getCanonicalName(), "Commercial database table 2 created.");
		// create the view which combines the table and the FTS one
		StringBuffer queryView = new StringBuffer();
		queryView.append("CREATE VIEW ");
		queryView.append(TABLE_NAME).append(" AS SELECT ");
		queryView.append(NonFTS.TABLE_NAME).append(".").append(NonFTS._ID).append(" AS ").append(_ID).append(", ");
		queryView.append(NonFTS.ID).append(", ");
		queryView.append(NonFTS.TABLE_NAME).append(".").append(NonFTS.TYPE).append(" AS ").append(TYPE).append(", ");
		queryView.append(NonFTS.LOCATION_DETAIL).append(", ");
		queryView.append(NonFTS.CONTACT_FAX).append(", ");
		queryView.append(NonFTS.CONTACT_MAIL).append(", ");
		queryView.append(NonFTS.CONTACT_MOBILE).append(", ");
		queryView.append(NonFTS.CONTACT_PHONE).append(", ");
		queryView.append(NonFTS.CONTACT_WEBSITE).append(", ");
		queryView.append(NonFTS.PLACE).append(", ");
		queryView.append(NonFTS.PICTURE_URL).append(", ");
		queryView.append(NonFTS.OPENING_CONTENT_1).append(", ");
		queryView.append(NonFTS.OPENING_TITLE_1).append(", ");
		queryView.append(NonFTS.OPENING_CONTENT_2).append(", ");
		queryView.append(NonFTS.OPENING_TITLE_2).append(", ");
		queryView.append(NonFTS.OPENING_CONTENT_3).append(", ");
		queryView.append(NonFTS.OPENING_TITLE_3).append(", ");
		queryView.append(NonFTS.MYMUC).append(", ");
		queryView.append(FTS.TABLE_NAME).append(".").append(FTS.NAME).append(" AS ").append(NAME).append(", ");
		queryView.append(FTS.DESCRIPTION).append(", ");
		queryView.append(FTS.SERVICES).append(", ");
		queryView.append(FTS.LOCATION).append(", ");
		queryView.append(FTS.CATEGORY);
		// build the tables which should be taken for view
		queryView.append(" FROM ");
		queryView.append(NonFTS.TABLE_NAME).append(" JOIN ").append(FTS.TABLE_NAME).append(" ON ");
		queryView.append(NonFTS.TABLE_NAME).append(".").append(NonFTS._ID).append(" = ");
		queryView.append(FTS.TABLE_NAME).append(".").append(FTS._ID).append(";");
		// finally create the view
		db.execSQL(queryView.toString());
		// console output
		Log.i(CommercialContract.class.getCanonicalName(), "Commercial database view 3 created.");
		// create the trigger to add insert from outside to the complex view
		StringBuffer queryTrigIns = new StringBuffer();
		queryTrigIns.append("CREATE TRIGGER ").append(TRIGGER_INSERT).append(" INSTEAD OF INSERT ON ")
				.append(TABLE_NAME).append("\n");
		queryTrigIns.append("BEGIN\n");
		queryTrigIns.append("INSERT INTO ").append(NonFTS.TABLE_NAME).append(" (");
		queryTrigIns.append(NonFTS.ID).append(", ");
		queryTrigIns.append(NonFTS.TYPE).append(", ");
		queryTrigIns.append(NonFTS.LOCATION_DETAIL).append(", ");
		queryTrigIns.append(NonFTS.CONTACT_FAX).append(", ");
		queryTrigIns.append(NonFTS.CONTACT_MAIL).append(", ");
		queryTrigIns.append(NonFTS.CONTACT_MOBILE).append(", ");
		queryTrigIns.append(NonFTS.CONTACT_PHONE).append(", ");
		queryTrigIns.append(NonFTS.CONTACT_WEBSITE).append(", ");
		queryTrigIns.append(NonFTS.PLACE).append(", ");
		queryTrigIns.append(NonFTS.PICTURE_URL).append(", ");
		queryTrigIns.append(NonFTS.OPENING_CONTENT_1).append(", ");
		queryTrigIns.append(NonFTS.OPENING_TITLE_1).append(", ");
		queryTrigIns.append(NonFTS.OPENING_CONTENT_2).append(", ");
		queryTrigIns.append(NonFTS.OPENING_TITLE_2).append(", ");
		queryTrigIns.append(NonFTS.OPENING_CONTENT_3).append(", ");
		queryTrigIns.append(NonFTS.OPENING_TITLE_3).append(", ");
		queryTrigIns.append(NonFTS.MYMUC);
		queryTrigIns.append(") VALUES (");
		queryTrigIns.append("NEW.").append(NonFTS.ID).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.TYPE).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.LOCATION_DETAIL).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.CONTACT_FAX).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.CONTACT_MAIL).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.CONTACT_MOBILE).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.CONTACT_PHONE).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.CONTACT_WEBSITE).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.PLACE).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.PICTURE_URL).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.OPENING_CONTENT_1).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.OPENING_TITLE_1).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.OPENING_CONTENT_2).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.OPENING_TITLE_2).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.OPENING_CONTENT_3).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.OPENING_TITLE_3).append(", ");
		queryTrigIns.append("NEW.").append(NonFTS.MYMUC).append(");\n");
		// the FTS row gets the rowid of the row just inserted above
		queryTrigIns.append("INSERT INTO ").append(FTS.TABLE_NAME).append(" (");
		queryTrigIns.append(FTS._ID).append(", ");
		queryTrigIns.append(FTS.NAME).append(", ");
		queryTrigIns.append(FTS.DESCRIPTION).append(", ");
		queryTrigIns.append(FTS.SERVICES).append(", ");
		queryTrigIns.append(FTS.LOCATION).append(", ");
		queryTrigIns.append(FTS.CATEGORY);
		queryTrigIns.append(") VALUES (");
		queryTrigIns.append("last_insert_rowid(), ");
		queryTrigIns.append("NEW.").append(FTS.NAME).append(", ");
		queryTrigIns.append("NEW.").append(FTS.DESCRIPTION).append(", ");
		queryTrigIns.append("NEW.").append(FTS.SERVICES).append(", ");
		queryTrigIns.append("NEW.").append(FTS.LOCATION).append(", ");
		queryTrigIns.append("NEW.").append(FTS.CATEGORY).append(");\n");
		queryTrigIns.append("END;\n");
		db.execSQL(queryTrigIns.toString());
		// console output
		Log.i(CommercialContract.class.getCanonicalName(), "Commercial database trigger 4 created.");
		// create the trigger to add delete from outside to the complex view
		StringBuffer queryTrigDel = new StringBuffer();
		queryTrigDel.append("CREATE TRIGGER ").append(TRIGGER_DELETE).append(" INSTEAD OF DELETE ON ")
				.append(TABLE_NAME).append("\n");
		queryTrigDel.append("BEGIN\n");
		queryTrigDel.append("DELETE FROM ").append(NonFTS.TABLE_NAME).append(" WHERE ");
		queryTrigDel.append(NonFTS._ID).append(" = OLD.").append(_ID).append(";\n");
		queryTrigDel.append("DELETE FROM ").append(FTS.TABLE_NAME).append(" WHERE ");
		queryTrigDel.append(FTS._ID).append(" = OLD.").append(_ID).append(";\n");
		queryTrigDel.append("END;\n");
		db.execSQL(queryTrigDel.toString());
		// console output
		Log.i(CommercialContract.class.getCanonicalName(), "Commercial database trigger 5 created.");
		// create the indices for speed up request
		StringBuffer queryIndiType = new StringBuffer();
		queryIndiType.append("CREATE INDEX IF NOT EXISTS ");
		queryIndiType.append(INDEX_TYPE).append(" ON ").append(NonFTS.TABLE_NAME).append(" ( ");
		queryIndiType.append(NonFTS.TYPE).append(" );\n");
		db.execSQL(queryIndiType.toString());
		// console output
		Log.i(CommercialContract.class.getCanonicalName(), "Commercial database index 6 created.");
		StringBuffer queryIndiPlace = new StringBuffer();
		queryIndiPlace.append("CREATE INDEX IF NOT EXISTS ");
		queryIndiPlace.append(INDEX_PLACE).append(" ON ").append(NonFTS.TABLE_NAME).append(" ( ");
		queryIndiPlace.append(NonFTS.PLACE).append(" );\n");
		db.execSQL(queryIndiPlace.toString());
		// console output
		Log.i(CommercialContract.class.getCanonicalName(), "Commercial database index 7 created.");
		StringBuffer querIndiMyMuc = new StringBuffer();
		querIndiMyMuc.append("CREATE INDEX IF NOT EXISTS ");
		querIndiMyMuc.append(INDEX_MYMUC).append(" ON ").append(NonFTS.TABLE_NAME).append(" ( ");
		querIndiMyMuc.append(NonFTS.MYMUC).append(" );\n");
		db.execSQL(querIndiMyMuc.toString());
		// console output
		Log.i(CommercialContract.class.getCanonicalName(), "Commercial database index 8 created.");
		// end of creation
		Log.i(CommercialContract.class.getCanonicalName(), "Commercial database tables created.");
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
		if (oldVersion <= 5 && newVersion > 5) {
			// OK, drop the former commercial db ...
			db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_DELETE);
			db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_INSERT);
			db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME);
			db.execSQL("DROP INDEX IF EXISTS " + INDEX_PLACE);
			db.execSQL("DROP INDEX IF EXISTS " + INDEX_TYPE);
			db.execSQL("DROP INDEX IF EXISTS " + INDEX_MYMUC);
			db.execSQL("DROP TABLE IF EXISTS " + NonFTS.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + FTS.TABLE_NAME);
			// ... before recreate them
			onCreate(db);
		}
	}
}
