/*
 * Serializable container exposing the DataPrivacyContent sections that together make up the
 * privacy information.
 */
package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

public interface DataPrivacy extends Serializable {

    List<DataPrivacyContent> getContents();
}
