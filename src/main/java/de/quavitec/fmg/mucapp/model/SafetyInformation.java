package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

/**
 * Interface describing the safety information data
 *
 */
public interface SafetyInformation extends SimpleListItem, Serializable {

    /**
     * Returns the content blocks of this safety information.
     * @return list of contents
     */
    List<InformationContent> getContent();

}
