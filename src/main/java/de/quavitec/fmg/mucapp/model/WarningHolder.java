/*
 * Wraps one warning with a flag recording whether it has been shown in full; the flag starts false
 * and can only be switched on.
 */
package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;

/**
 * Holder for warning data.
 */
public class WarningHolder implements Serializable {

    private static final long serialVersionUID = -7085710286542520628L;
    /**
     * The warning reference never changes after construction.
     */
    private final Warning data;
    private boolean displayedFull;
    
    public WarningHolder(Warning warning) {
        this.data = warning;
        this.displayedFull = false; 
    }
    
    public Warning getWarning() {
        return data;
    }

    public boolean isDisplayedFull() {
        return displayedFull;
    }

    public void setDisplayedFull() {
        this.displayedFull = true;
    }

}
