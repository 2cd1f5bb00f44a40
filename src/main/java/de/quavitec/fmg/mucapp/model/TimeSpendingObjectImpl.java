/*
 * Value object for one time-spending entry, carrying detail texts, separate texts for list
 * display, a duration, a related commercial object, content items and a link. All of these are set
 * once by the constructor and read back through getters.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

/**
 * Implementation for the TimeSpendingObject interface.
 *
 */
public class TimeSpendingObjectImpl implements TimeSpendingObject {

    private String id;
    private String title;
    /**
     * Title, location and category for the list display, kept apart from the detail title.
     */
    private String listTitle;
    private String listLocation;
    private String listCategory;
    /**
     * Duration is kept as text, not parsed into a number.
     */
    private String duration;
    private String description;
    private CommercialObject commercialObject;
    private List<InformationContent> informationContents;
    private TimeSpendingLink link;

    /**
     * Watch the argument order: description comes third, before the list fields, which differs
     * from the field order, so callers must pass it right after title.
     */
    public TimeSpendingObjectImpl(String id, String title, String description,
            String listTitle, String listLocation, String listCategory,
            String duration, CommercialObject commercialObject,
            List<InformationContent> informationContents, TimeSpendingLink link) {
        super();
        this.id = id;
        this.title = title;
        this.description = description;
        this.listTitle = listTitle;
        this.listLocation = listLocation;
        this.listCategory = listCategory;
        this.duration = duration;
        this.commercialObject = commercialObject;
        this.informationContents = informationContents;
        this.link = link;
    }

    public String getListTitle() {
        return listTitle;
    }

    public String getListLocation() {
        return listLocation;
    }

    public String getListCategory() {
        return listCategory;
    }

    public String getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return this.description;
    }

    public CommercialObject getCommercialObject() {
        return this.commercialObject;
    }

    public List<InformationContent> getInformationContents() {
        return informationContents;
    }

	public TimeSpendingLink getTimeSpendingLink() {
		return link;
	}

    public String getId() {
        return id;
    }

}
