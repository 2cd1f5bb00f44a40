/*
 * Defines the SQLite schema for time-spending entries. String constants name the columns of a main
 * table and of a nested information table, and onCreate builds and runs the CREATE statements for
 * both tables plus four single-column indexes. Callers use the constants to build queries, and
 * onCreate must run once, on a database that does not yet hold these tables. onUpgrade leaves an
 * existing schema as it is, so a column change here only reaches databases created afterwards.
 */
package de.quavitec.fmg.mucapp.provider.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class TimeSpendingContract implements BaseContractInfoContract, BaseContractMyMuc {

    /**
     * The table declares no primary key, so this maps to SQLite's implicit rowid column, which
     * identifies rows even though the text id column carries no unique constraint.
     */
    public static final String _ID = "rowid";
    public static final String ID = "id";
    public static final String LIST_TITLE = "listTitle";
    public static final String LIST_LOCATION = "listLocation";
    public static final String LIST_CATEGORY = "listCategory";
    public static final String LIST_DURATION = "listDuration";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String CO_NAME = "coname";
    public static final String CO_DESCRIPTION = "codescription";
    public static final String CO_LOCATION = "colocation";
    public static final String CO_LOCATION_DETAIL = "colocationDetail";
    public static final String CO_SERVICES = "coservices";
    /**
     * The opening fields come in three title/content pairs numbered 1 to 3, and onCreate creates
     * all six as required text columns.
     */
    public static final String OPENING_TITLE_1 = "openingTitle1";
    public static final String OPENING_CONTENT_1 = "openingContent1";
    public static final String OPENING_TITLE_2 = "openingTitle2";
    public static final String OPENING_CONTENT_2 = "openingContent2";
    public static final String OPENING_TITLE_3 = "openingTitle3";
    public static final String OPENING_CONTENT_3 = "openingContent3";
    public static final String LINKID = "linkId";

    /**
     * Shared by the CREATE TABLE statement and by all four index definitions.
     */
    public static final String TABLE_NAME = "timeSpending";

    // indices
    private static final String INDEX_MYMUC = "timeSpendingIndiMyMuc";
    /**
     * Index names share one namespace per SQLite database, so these must not clash with index
     * names used by other tables.
     */
    private static final String INDEX_LIST_CATEGORY = "timeSpendingIndiListCat";
    private static final String INDEX_LIST_DURATION = "timeSpendingIndiListDur";
    private static final String INDEX_LIST_LOCATION = "timeSpendingIndiListLoc";

    /**
     * No instances are made; the class only carries constants and static schema methods.
     */
    private TimeSpendingContract() {}

    /**
     * Each statement is built in its own buffer and run with a separate execSQL call, because
     * execSQL executes a single SQL statement. The CREATE TABLE statements lack IF NOT EXISTS, so
     * running this on a database that already holds either table throws an SQLException before any
     * index is made.
     */
    protected static void onCreate(final SQLiteDatabase db) {
        StringBuffer sb = new StringBuffer();

        // Table creation
        sb.append("CREATE TABLE ").append(TABLE_NAME).append(" (");

        // Every column of the main table except mymuc is TEXT NOT NULL. An insert must therefore
        // supply all of them, even if only as an empty string, or SQLite rejects the row.
        sb.append(ID).append(" TEXT NOT NULL, ");
        sb.append(LIST_TITLE).append(" TEXT NOT NULL, ");
        sb.append(LIST_LOCATION).append(" TEXT NOT NULL, ");
        sb.append(LIST_CATEGORY).append(" TEXT NOT NULL, ");
        sb.append(LIST_DURATION).append(" TEXT NOT NULL, ");
        sb.append(TITLE).append(" TEXT NOT NULL, ");
        sb.append(DESCRIPTION).append(" TEXT NOT NULL, ");
        sb.append(LINKID).append(" TEXT NOT NULL, ");
        sb.append(CO_NAME).append(" TEXT NOT NULL, ");
        sb.append(CO_DESCRIPTION).append(" TEXT NOT NULL, ");
        sb.append(CO_LOCATION).append(" TEXT NOT NULL, ");
        sb.append(CO_LOCATION_DETAIL).append(" TEXT NOT NULL, ");
        sb.append(CO_SERVICES).append(" TEXT NOT NULL, ");
        // The five contact columns have no constants in this class, so code that reads them has to
        // spell these names as literals as well.
        sb.append("contactFax").append(" TEXT NOT NULL, ");
        sb.append("contactMail").append(" TEXT NOT NULL, ");
        sb.append("contactMobile").append(" TEXT NOT NULL, ");
        sb.append("contactPhone").append(" TEXT NOT NULL, ");
        sb.append("contactWebsite").append(" TEXT NOT NULL, ");
        sb.append(OPENING_CONTENT_1).append(" TEXT NOT NULL, ");
        sb.append(OPENING_TITLE_1).append(" TEXT NOT NULL, ");
        sb.append(OPENING_CONTENT_2).append(" TEXT NOT NULL, ");
        sb.append(OPENING_TITLE_2).append(" TEXT NOT NULL, ");
        sb.append(OPENING_CONTENT_3).append(" TEXT NOT NULL, ");
        sb.append(OPENING_TITLE_3).append(" TEXT NOT NULL, ");
        // This is the last column, so it has no trailing comma; rows inserted without a value get
        // 0 here.
        sb.append("mymuc").append(" INTEGER NOT NULL DEFAULT 0");

        sb.append(");\n");

        db.execSQL(sb.toString());
        Log.i(TimeSpendingContract.class.getCanonicalName(), "Time spending database table 1 created.");

        sb = new StringBuffer();

        // subtable for information each timespending entry
        sb.append("CREATE TABLE ").append(TimeSpendingInformationContract.TABLE_NAME).append(" (");
        // tsid is a plain integer column with no foreign key, so nothing in the schema removes
        // information rows when their parent entry is deleted.
        sb.append(TimeSpendingInformationContract.HEADER).append(" TEXT NOT NULL, ");
        sb.append(TimeSpendingInformationContract.TEXT).append(" TEXT NOT NULL, ");
        sb.append(TimeSpendingInformationContract.TS_ID).append(" INTEGER NOT NULL, ");
        sb.append(TimeSpendingInformationContract.POS).append(" INTEGER NOT NULL");
        sb.append(");\n");

        db.execSQL(sb.toString());
        Log.i(TimeSpendingContract.class.getCanonicalName(), "Time spending database table 2 created.");

        sb = new StringBuffer();

        // Creating index for filters...
        sb.append("CREATE INDEX IF NOT EXISTS ").append(INDEX_MYMUC).append(" ON ").append(TABLE_NAME).append(" ( ").append("mymuc").append(" );\n");
        // Unlike the tables, the indexes use IF NOT EXISTS, so creating an index that already
        // exists does nothing instead of raising an error.
        db.execSQL(sb.toString());
        Log.i(TimeSpendingContract.class.getCanonicalName(), "Time spending database index 3 created.");

        sb = new StringBuffer();
        // The three list-column indexes support WHERE filters on category, duration and location,
        // and each covers one column only.
        sb.append("CREATE INDEX IF NOT EXISTS ").append(INDEX_LIST_CATEGORY).append(" ON ").append(TABLE_NAME).append(" ( ").append(LIST_CATEGORY).append(" );\n");
        db.execSQL(sb.toString());
        Log.i(TimeSpendingContract.class.getCanonicalName(), "Time spending database index 4 created.");

        sb = new StringBuffer();
        sb.append("CREATE INDEX IF NOT EXISTS ").append(INDEX_LIST_DURATION).append(" ON ").append(TABLE_NAME).append(" ( ").append(LIST_DURATION).append(" );\n");
        db.execSQL(sb.toString());
        Log.i(TimeSpendingContract.class.getCanonicalName(), "Time spending database index 5 created.");

        sb = new StringBuffer();
        sb.append("CREATE INDEX IF NOT EXISTS ").append(INDEX_LIST_LOCATION).append(" ON ").append(TABLE_NAME).append(" ( ").append(LIST_LOCATION).append(" );\n");
        db.execSQL(sb.toString());
        Log.i(TimeSpendingContract.class.getCanonicalName(), "Time spending database index 6 created.");

        Log.i(TimeSpendingContract.class.getCanonicalName(), "Time spending database tables created.");
    }

    /**
     * Runs when the database version rises; because the body is empty, the schema stays as
     * onCreate built it, whatever the two version numbers are.
     */
    protected static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Currently nothing to do
    }

    /**
     * Column names for the information table created in onCreate. That table also declares no key,
     * so _ID again refers to the implicit rowid.
     */
    public static final class TimeSpendingInformationContract {
        public static final String TABLE_NAME = "timeSpendingInformation";
        public static final String _ID = "rowid";
        public static final String HEADER = "header";
        public static final String TEXT = "text";
        public static final String TS_ID = "tsid";
        public static final String POS = "pos";

        private TimeSpendingInformationContract() {
        }
    }
}
