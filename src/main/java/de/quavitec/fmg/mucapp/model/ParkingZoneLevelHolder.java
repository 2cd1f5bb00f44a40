package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParkingZoneLevelHolder implements Serializable {

    private final ParkingOffice parkingOffice;
    private final Map<String, String[]> levels;
    private static final long serialVersionUID = 8694170136926160294L;

    /**
     * Ctor
     *
     * @param zone2Levels   a non-null map including parking zone-level relationships
     */
    public ParkingZoneLevelHolder(Map<String, String[]> zone2Levels,
            ParkingOffice parkingOffice) {

        if (zone2Levels == null)
            throw new IllegalArgumentException("zone2levels must not be null!");

        this.levels = zone2Levels;
        this.parkingOffice = parkingOffice;
    }

    /**
     * Returns all parking zone names available in this model. Each element of the
     * list is unique. The zone names are sorted ascending. If there are no zones,
     * an array containing a single empty string is returned.
     *
     * @return the parking zone names
     */
    public String[] getZones() {
        final String[] result;

        // prepare array of zones
        final List<String> sortedZoneList = new ArrayList<String>(levels.keySet());
        Collections.sort(sortedZoneList);
        final int size = sortedZoneList.size();
        if (size == 0) {
            result = new String[]{""};
        } else {
            final String[] array = new String[size];
            result = sortedZoneList.toArray(array);
        }

        return result;
    }

    /**
     * Returns all parking levels belonging to the specified zone.
     * If the zone does not exist in the model, an array containing a single
     * empty string is returned.
     *
     * @param zone the zone
     * @return the belonging levels
     */
    public String[] getLevelsForZone(String zone) {

        String[] result = levels.get(zone);
        if (result == null) {
            result = new String[]{""};
        }

        return result;
    }

    /**
     * Returns the parking office the levels are attached to.
     *
     * @return the parking office
     */
    public ParkingOffice getParkingOffice() {
        return parkingOffice;
    }

}
