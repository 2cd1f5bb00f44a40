package de.quavitec.fmg.mucapp.model;

import android.app.Activity;

import de.quavitec.fmg.mucapp.ui.GastronomieActivity;
import de.quavitec.fmg.mucapp.ui.ShoppingActivity;

import java.util.List;

/**
 * Interface describing the common data for TimeSpending objects (e.g. 
 * shopping, gastronomy).
 * 
 *
 */
public interface TimeSpendingObject {

    public enum TimeSpendingLink {
        SHOPPINGLINK(1000, ShoppingActivity.class), 
        GASTRONOMYLINK(2000, GastronomieActivity.class); 

        private final int jsonNumber;
        private final Class<? extends Activity> target; 

        /**
         * Constructor with number used in the JSON data and the activity
         * the link leads to.
         */
        private TimeSpendingLink(int jsonNumber, Class<? extends Activity> target) {
            this.jsonNumber = jsonNumber;
            this.target = target;
        }

        /**
         * Returns the number used in the JSON data.
         * @return the JSON number
         */
        public int getJsonNumber() {
            return jsonNumber;
        }

        public Class<? extends Activity> getTarget() {
            return target;
        }

        /**
         * Returns instance for jsonNumber, or <code>null</code> if none matches.
         * @return the matching link or <code>null</code>
         */
        public static TimeSpendingLink getByJsonNumber(int jsonNumber) {
            for (TimeSpendingLink candidate : values()) {
                if (candidate.jsonNumber == jsonNumber) {
                    return candidate;
                }
            }
            return null;
        }
    };

    /**
     * Returns the id for this TimeSpendingObject.
     * @return the id
     */
    public String getId(); 

    /**
     * Returns the title for this TimeSpendingObject.
     * @return the title
     */
    public String getTitle();

    /**
     * Returns a string describing the category of this TimeSpending object 
     * instance which is to be shown in the TimeSpendingList.
     * @return the value to display as secondary title in the list
     */
    public String getListCategory();

    /**
     * Returns a string describing the location of this TimeSpending object
     * instance which is to be shown in the TimeSpendingList.
     * @return the value to display as secondary title in the list
     */
    public String getListLocation();

    /**
     * Returns the title of this TimeSpending object instance which is to be
     * shown in the TimeSpendingList.
     * @return the list title
     */
    public String getListTitle();

    /**
     * Returns a string describing the duration of this TimeSpending object 
     * instance which is to be shown in the TimeSpendingList.
     *
     * @return the value to display as secondary title in the list
     */
    public String getDuration();

    /**
     * Returns a description for this TimeSpendingObject.
     * @return the description
     */
    public String getDescription();

    /**
     * Returns the commercial object this object refers to.
     * @return the commercial object
     */
    public CommercialObject getCommercialObject();

    /**
     * Returns all information content blocks to show in detail view.
     * @return a {@link List} of {@link InformationContent} objects
     */
    public List<InformationContent> getInformationContents();

	/**
	 * The link can let the user exit the TimeSpending feature to do something
	 * else,e.g. launch shopping or gastronomy activity.
	 * @return describes the link for this detailed TimeSpending object
	 */
	public TimeSpendingLink getTimeSpendingLink();
}
