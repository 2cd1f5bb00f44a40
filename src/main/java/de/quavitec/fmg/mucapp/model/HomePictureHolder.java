package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Class holding the {@link HomeImageItem} objects of the home screen in their order
 */
public class HomePictureHolder implements Serializable {

    private static final long serialVersionUID = 3550468185287019582L;

    private final List<HomeImageItem> data;

    public HomePictureHolder(List<HomeImageItem> data) {
        this.data = data;
    }

    /**
     * @return unmodifiable list of all home image items
     */
    public List<HomeImageItem> getAll() {
        return Collections.unmodifiableList(data);
    }
}
