package de.quavitec.fmg.mucapp.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OpeningHoursImpl implements OpeningHours {

	private static final long serialVersionUID = 2950870135186513726L;
	private String dateString;
	private String hoursString;

	public OpeningHoursImpl(String dateString, String hoursString) {
		super();
		this.dateString = dateString;
		this.hoursString = hoursString;
	}

	@Override
	public String getDateString() {
		return dateString;
	}

	@Override
	public String getHoursString() {
		return hoursString;
	}

	/**
	 * Reads the first row of an "oeffnungszeiten" object.
	 *
	 * @param oeffnungszeiten json object with the keys "zeitraum_1" and "uhrzeit_1"
	 * @return the opening hours of the first row
	 * @throws JSONException if a key is missing
	 */
	public static OpeningHours parse(JSONObject oeffnungszeiten) throws JSONException {
		// The single-row form always reads row 1.
		return parse(oeffnungszeiten, 1);
	}

	/**
	 * Reads one row of an "oeffnungszeiten" object, which holds the rows 1 to 3
	 * as "zeitraum_n" (days) and "uhrzeit_n" (hours); unused rows are empty strings.
	 *
	 * @param oeffnungszeiten json object with the opening hours
	 * @param row number of the row, starting at 1
	 * @return the opening hours of that row
	 * @throws JSONException if a key is missing
	 */
	public static OpeningHours parse(JSONObject oeffnungszeiten, int row) throws JSONException {
		// A missing key for this row makes getString throw. An unused row comes back as empty
		// strings, not null. Row 2 reads "zeitraum_2" and "uhrzeit_2".
		String dateString = oeffnungszeiten.getString("zeitraum_" + row);
		String hoursString = oeffnungszeiten.getString("uhrzeit_" + row);
		return new OpeningHoursImpl(dateString, hoursString);
	}

}
