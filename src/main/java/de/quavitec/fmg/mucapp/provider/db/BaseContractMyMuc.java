package de.quavitec.fmg.mucapp.provider.db;

/**
 * Base contract within the database contract; all database table items shall
 * support the below listed values which allow to interact with the MyMUC
 * favorite list.
 * 
 */
public interface BaseContractMyMuc {

	/**
	 * The name of the field within all tables where it will be stored whether
	 * or not the item has been added to the MyMUC favorite list.
	 */
	public static final String MYMUC = "mymuc";

	/**
	 * The non active state of the MyMUC field.
	 */
	public static final String VALUE_MYMUC_NONACTIVE = "-1";
}
