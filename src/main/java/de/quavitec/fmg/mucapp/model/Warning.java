/*
 * Serializable contract for a public warning with a title, header, text, a display style and links
 * given as string arrays.
 */
package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

/**
 * Public warning information
 *
 */
public interface Warning extends Serializable {

    public enum WarningType {
        FULLSCREEN, RUNNINGTEXT
    }

    public String getTitle();

    public String getHeader();

    public String getText();

    public WarningType getType();

    public List<String[]> getLinks();
}
