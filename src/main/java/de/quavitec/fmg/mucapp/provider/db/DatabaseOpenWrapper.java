package de.quavitec.fmg.mucapp.provider.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the database and gives a helper object back.
 * 
 */
public class DatabaseOpenWrapper extends SQLiteOpenHelper {

	/**
	 * Name of the database.
	 */
	private static final String DB_NAME = "database.db";

	/**
	 * Version of the database.
	 */
	private static final int DB_VERSION = 8;

	/**
	 * The instance of the database wrapper, just one is ok.
	 */
	private static DatabaseOpenWrapper instance = null;

	/**
	 * Private constructor used by the public instance getter, hides the
	 * constructor.
	 * 
	 * @param context
	 *            the context this wrapper shall belong to
	 */
	private DatabaseOpenWrapper(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The singleton holder of the database, there should exist a maximum of one
	 * connection.
	 * 
	 * @param context
	 *            The current app context to which the database instance should
	 *            belong.
	 * @return an instance of the database where the context will be stored.
	 */
	public static synchronized DatabaseOpenWrapper getInstance(final Context context) {
		if (instance == null) {
			instance = new DatabaseOpenWrapper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		Log.i(DatabaseOpenWrapper.class.getCanonicalName(), "Need to create database....");
		// create tables
		AirlineContract.onCreate(db);
		CommercialCategoriesContract.onCreate(db);
		CommercialContract.onCreate(db);
		RentalCarContract.onCreate(db);
		TimeSpendingCategoriesContract.onCreate(db);
		TimeSpendingContract.onCreate(db);
		// done
		Log.i(DatabaseOpenWrapper.class.getCanonicalName(), "Database has been created.");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Log.i(DatabaseOpenWrapper.class.getCanonicalName(), "Need to upgrade database old=" + oldVersion + " new="
				+ newVersion);
		// upgrade tables
		AirlineContract.onUpgrade(db, oldVersion, newVersion);
		CommercialCategoriesContract.onUpgrade(db, oldVersion, newVersion);
		CommercialContract.onUpgrade(db, oldVersion, newVersion);
		RentalCarContract.onUpgrade(db, oldVersion, newVersion);
		TimeSpendingCategoriesContract.onUpgrade(db, oldVersion, newVersion);
		TimeSpendingContract.onUpgrade(db, oldVersion, newVersion);
		// done
		Log.i(DatabaseOpenWrapper.class.getCanonicalName(), "Database has been upgraded.");
	}
}
