package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;

/**
 * A block of information: a header and its text.
 *
 */
public interface InformationContent extends Serializable {

    /** @return the header of this block */
    String getHeader();

    /** @return the text of this block */
    String getText();

}
