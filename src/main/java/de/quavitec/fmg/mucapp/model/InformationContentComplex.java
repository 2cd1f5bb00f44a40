package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

/**
 * A block of information with a header, its text and an optional list of items.
 *
 */
public interface InformationContentComplex extends Serializable {

    /** @return the header of this block */
    String getHeader();

    /** @return the text of this block */
    String getText();

    /** @return the list items of this block, otherwise null */
    List<String> getListItems();

}
