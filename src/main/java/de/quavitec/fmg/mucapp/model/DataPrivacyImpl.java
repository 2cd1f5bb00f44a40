/*
 * Holds the list of privacy sections passed to the constructor and returns that same list
 * reference from getContents, so changes to it are shared.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

public class DataPrivacyImpl implements DataPrivacy {
    private static final long serialVersionUID = -9114516959001031289L;
    List<DataPrivacyContent> contents;

    public DataPrivacyImpl(List<DataPrivacyContent> contents) {
        this.contents = contents;
    }

    @Override
    public List<DataPrivacyContent> getContents() {
        return contents;
    }
}
