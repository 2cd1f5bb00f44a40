package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

/**
 * Interface describing a means of travel to and from the airport
 *
 */
public interface MeansOfTravel extends SimpleListItem, Serializable {

    /**
     * Returns the content blocks of this means of travel.
     * @return list of contents
     */
    List<InformationContent> getContent();

}
