/*
 * Serializable warning whose five values are final fields set once in the constructor; the getters
 * return them as stored, including the links list itself.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

/**
 * Implementation for warning data
 *
 */
public class WarningImpl implements Warning {

    private static final long serialVersionUID = 6315420633233669425L;
    
    private final String title;
    private final String header;
    private final String text;
    private final WarningType type;
	/**
	 * Serializing this object also writes this list, so the list and its contents must be
	 * serializable for serialization to succeed.
	 */
	private final List<String[]> links;


	public WarningImpl(String title, String header, String text, WarningType type,
			List<String[]> links) {
		super();
		this.title = title;
		this.header = header;
		this.text = text;
		this.type = type;
		this.links = links;
	}

	public String getTitle() {
		return title;
	}

	public String getHeader() {
		return header;
	}

	public String getText() {
		return text;
	}

	public WarningType getType() {
		return type;
	}

	public List<String[]> getLinks() {
		return this.links;
	}

   

}
