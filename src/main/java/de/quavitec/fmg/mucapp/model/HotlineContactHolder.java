package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Class holding the {@link HotlineContact} objects in their order
 */
public class HotlineContactHolder implements Serializable {

    private static final long serialVersionUID = -695412004727352915L;

    private final List<HotlineContact> data;

    public HotlineContactHolder(List<HotlineContact> data) {
        this.data = data;
    }

    /**
     * @return unmodifiable list of all hotline contacts
     */
    public List<HotlineContact> getData() {
        return Collections.unmodifiableList(data);
    }
}
