/*
 * Immutable hotline entry holding name, description and phone number exactly as passed in, with no
 * checks, so any of them may be null.
 */
package de.quavitec.fmg.mucapp.model;

public class HotlineContactImpl implements HotlineContact {

    private static final long serialVersionUID = 8306441392017524593L;
    private final String name;
    private final String description;
    private final String number;

    public HotlineContactImpl(String name, String description, String number) {
        super();
        this.name = name;
        this.description = description;
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getNumber() {
        return number;
    }

}
