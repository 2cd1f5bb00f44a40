/*
 * Holds one imprint section's title and its list of information contents as given; getContents
 * returns that same list instance, so changes made to it show through here.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

public class ImpressumContentImpl implements ImpressumContent {
    private static final long serialVersionUID = -4719885133672951408L;
    private String contentTitle;
    private List<InformationContent> contents;

    public ImpressumContentImpl(String contentTitle, List<InformationContent> contents) {
        this.contentTitle = contentTitle;
        this.contents = contents;
    }

    @Override
    public String getContentTitle() {
        return contentTitle;
    }

    @Override
    public List<InformationContent> getContents() {
        return contents;
    }
}
