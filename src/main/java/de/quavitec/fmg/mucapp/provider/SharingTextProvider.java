package de.quavitec.fmg.mucapp.provider;

public interface SharingTextProvider {

    /**
     * Each constant selects its own stored pattern and the model class expected as paramObj. SHOP,
     * GASTRONOMIE and SERVICE share the CommercialObject handling.
     */
    public static enum Type {
        FLIGHT_ARRIVAL,
        FLIGHT_ARRIVAL_VIA,
        FLIGHT_DEPARTURE,
        FLIGHT_DEPARTURE_VIA,
        SHOP,
        GASTRONOMIE,
        SERVICE,
        COUPON;
    }

    /**
     * Returns an formated string for sending it to different social networks.
     * The type (flight arrival/departure, shop, etc.) of the given object
     * should be given as type.
     *
     * @param type Type of the given object "paramObj"
     * @param paramObj Object to create and process the message with
     * @return The formated message to send
     * @throws IllegalArgumentException When some parameters does not matches
     * @throws IllegalStateException When a condition within is not met
     */
    String getFormatedString(Type type, Object paramObj);

}
