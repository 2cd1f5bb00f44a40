package de.quavitec.fmg.mucapp.provider;

import android.database.Cursor;

import de.quavitec.fmg.mucapp.model.Airline;

import java.util.List;

public interface AirlineProvider {
	
	/**
	 * Get Airlines via {@link SQLiteQueryBuilder}.
	 */
	public Cursor getAirlines(String[] projection, String searchQuery);
	
	/**
	 * Returns an {@link Airline} from the data base for given rowid.
	 */
	public Airline getAirlineById(long id);
	
	/**
	 * Get Airline rowid for given iata number. 
	 * @param iata Must be not null.
	 * @return Long rowid or null if not found.
	 */
	public Long getAirlineIdByIata(String iata);
	
	/**
	 * Retrieve all Airlines for myMuc.
	 * @return List<Airline> for myMuc.
	 */
	public List<Airline> getMyMucAirlines();
	
	/**
	 * Writes the new order of MyMuc entries.
	 */
	public boolean reorderMyMuc(List<Long> newIds);
	
	/**
	 * @param add if true airline will be added to MyMuc, otherwise removed from MyMuc
	 * @return true if successful
	 */
	public boolean changeMyMuc(long id, boolean add);

	/**
	 * Returns the state (added to MyMuc or not) of the airline for given id. 
	 */
	public boolean isAddedMyMuc(long id);
}
