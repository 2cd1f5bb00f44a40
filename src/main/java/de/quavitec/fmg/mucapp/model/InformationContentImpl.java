/*
 * Immutable pair of header and text for an information content; both are stored as given with no
 * checks, so either may be null.
 */
package de.quavitec.fmg.mucapp.model;

public class InformationContentImpl implements InformationContent {

    private static final long serialVersionUID = -3306513845093712560L;
    private final String header;
    private final String text;

    public InformationContentImpl(String header, String text) {
        super();
        this.header = header;
        this.text = text;
    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public String getText() {
        return text;
    }

}
