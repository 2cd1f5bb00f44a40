/*
 * Holds one safety information entry, made of a title, an id and a list of content items, all set
 * in the constructor and only read back through getters.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

/**
 * Implementation of the SafetyInformation interface
 *
 */
public class SafetyInformationImpl implements SafetyInformation {

    private static final long serialVersionUID = -6694592707100376465L;
    private String title;
    private String id;
    private List<InformationContent> contents;

    public SafetyInformationImpl(String title, String id,
            List<InformationContent> contents) {
        super();
        this.title = title;
        this.id = id;
        // The list reference is stored as given, so later changes by the caller show through
        // getContent.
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
