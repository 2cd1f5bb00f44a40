package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class holding {@link MeansOfTravel} objects
 */
public class MeansOfTravelHolder implements Serializable {

    private static final long serialVersionUID = -5218746431160723969L;

    private final Map<String, MeansOfTravel> data;

    /**
     * Default constructor
     *
     * @param data value for {@link #data}
     */
    public MeansOfTravelHolder(Map<String, MeansOfTravel> data) {
        this.data = data;
    }

    /**
     * Returns a list of all holded {@link MeansOfTravel} objects
     *
     * @return list of {@link MeansOfTravel} objects
     */
    public List<MeansOfTravel> getAll() {
        return Collections.unmodifiableList(new ArrayList<MeansOfTravel>(data.values()));
    }

    /**
     * Returns a {@link MeansOfTravel} object identified by the given ID. If
     * this object cannot be obtained, the result is <code>null</code>.
     *
     * @param id the ID
     * @return the {@link MeansOfTravel} object for the ID or <code>null</code>
     */
    public MeansOfTravel getById(String id) {
        return data.get(id);
    }
}
