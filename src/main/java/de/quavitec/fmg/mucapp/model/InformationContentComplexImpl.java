/*
 * Information content that adds a list of text items to the header and text kept by
 * InformationContentImpl; the list is stored and returned as given.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

public class InformationContentComplexImpl extends InformationContentImpl implements InformationContentComplex {

    private static final long serialVersionUID = 7749062215338841037L;
    private final List<String> listItems;

    public InformationContentComplexImpl(String header, String text, List<String> listItems) {
        super(header, text);
        this.listItems = listItems;
    }

    @Override
    public List<String> getListItems() {
        return listItems;
    }

}
