/*
 * Imprint made of titled sections, returned as a list by getContents.
 */
package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

public interface Impressum extends Serializable {

    List<ImpressumContent> getContents();
}
