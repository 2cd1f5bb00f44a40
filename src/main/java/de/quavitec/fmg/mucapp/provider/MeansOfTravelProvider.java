package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.MeansOfTravel;

import java.util.List;

/**
 * Provider interface for {@link MeansOfTravel} data.
 *
 */
public interface MeansOfTravelProvider {
    /**
     * Get all means of travel. Ensure this call is fast!
     *
     * @return all means of travel
     */
    public List<MeansOfTravel> getMeansOfTravel();

    /**
     * Get one means of travel out of the list returned by {@link #getMeansOfTravel()} by its ID.
     *
     * @param id the requested means of travel ID
     *
     * @return the means of travel
     */
    public MeansOfTravel getMeanOfTravelById(String id);
}
