/*
 * Serializable section with a title, a short teaser and its InformationContentComplex body items.
 */
package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

public interface DataPrivacyContent extends Serializable {
    String getTitle();

    String getTeaser();

    List<InformationContentComplex> getContents();
}
