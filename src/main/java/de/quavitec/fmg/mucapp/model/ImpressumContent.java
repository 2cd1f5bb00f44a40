/*
 * One titled imprint section with its information contents in a list.
 */
package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

public interface ImpressumContent extends Serializable {
    String getContentTitle();

    List<InformationContent> getContents();
}
