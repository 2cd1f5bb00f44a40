/*
 * Serializable implementation of one privacy section, storing title, teaser and body items as
 * passed to the constructor. Serializing an instance only succeeds if the supplied list and its
 * elements are serializable at runtime.
 */
package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

public class DataPrivacyContentImpl implements DataPrivacyContent, Serializable {
    private static final long serialVersionUID = 3428681432915514546L;
    private String title;
    private String teaser;
    private List<InformationContentComplex> contents;

    public DataPrivacyContentImpl(String title, String teaser,
                                  List<InformationContentComplex> contents) {
        this.title = title;
        this.teaser = teaser;
        this.contents = contents;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTeaser() {
        return teaser;
    }

    @Override
    public List<InformationContentComplex> getContents() {
        return contents;
    }

}
