/*
 * Stores a means of travel's title, id and information contents as passed in and returns them
 * unchanged; getContent returns the same list instance it was given.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

/**
 * Implementation of the MeansOfTravel interface
 *
 */
public class MeansOfTravelImpl implements MeansOfTravel {

    private static final long serialVersionUID = 2204938375104632816L;
    private String title;
    private String id;
    private List<InformationContent> contents;

    public MeansOfTravelImpl(String title, String id,
            List<InformationContent> contents) {
        super();
        this.title = title;
        this.id = id;
        this.contents = contents;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public List<InformationContent> getContent() {
        return contents;
    }
}
