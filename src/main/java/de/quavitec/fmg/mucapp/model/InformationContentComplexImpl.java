package de.quavitec.fmg.mucapp.model;

import java.util.List;

public class InformationContentComplexImpl implements InformationContentComplex {

    private static final long serialVersionUID = 7749062215338841037L;
    private final String header;
    private final String text;
    private final List<String> listItems;

    public InformationContentComplexImpl(String header, String text, List<String> listItems) {
        super();
        this.header = header;
        this.text = text;
        this.listItems = listItems;
    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public List<String> getListItems() {
        return listItems;
    }

}
