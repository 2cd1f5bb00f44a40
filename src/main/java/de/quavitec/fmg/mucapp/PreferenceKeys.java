/*
 * Defines string keys for the app's preference store as constants on an interface, so any class
 * can reference them directly or by implementing the interface. The groups follow a naming scheme
 * that links them: each URL key has a matching SETTING key formed by appending "_ts", and each
 * data marker exists as a "dataTS" key and, for all but the settings marker, a "dataTSI" key with
 * the same suffix. Interface fields are implicitly public, static and final, so the explicit
 * modifiers change nothing. No two constants here share a value.
 */
package de.quavitec.fmg.mucapp;

public interface PreferenceKeys {

    /**
     * Unlike the other constants, this one is the store's own name, not a key inside it.
     */
    public static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences";

    // Preference store settings
    public static final String SETTING_updateAirlinesURL_ts = "updateAirlinesURL_ts";
    /**
     * Each "_ts" value is exactly the value of a URL constant below plus "_ts". For example,
     * "updateDatenschutzURL" (URL_DATAPRIVACY) gives "updateDatenschutzURL_ts". Changing either
     * string without the other breaks that pairing.
     */
    public static final String SETTING_updateDatenschutzURL_ts = "updateDatenschutzURL_ts";
    public static final String SETTING_updateAndroidImpressumURL_ts = "updateAndroidImpressumURL_ts";
    /**
     * The constant name says home picture, but the value pairs with URL_HOMEPICTURE
     * ("couponStartAndroidURL"). Go by the value when matching keys.
     */
    public static final String SETTING_homepictureURL_ts = "couponStartAndroidURL_ts";
    public static final String SETTING_updateAnAbfahrtURL_ts = "updateAnAbfahrtURL_ts";
    public static final String SETTING_updateZeitvertreibURL_ts = "updateZeitvertreibURL_ts";
    public static final String SETTING_updateMietwagenURL_ts = "updateMietwagenURL_ts";
    public static final String SETTING_updateParkzonesURL_ts = "updateParkzonesURL_ts";
    public static final String SETTING_updateServiceURL_ts = "updateServiceURL_ts";
    public static final String SETTING_updateCategoriesURL_ts = "updateCategoriesURL_ts";
    public static final String SETTING_updateGastroURL_ts = "updateGastroURL_ts";
    public static final String SETTING_updateShoppingURL_ts = "updateShoppingURL_ts";
    /**
     * This one has no "update" prefix because its value pairs with URL_HOTLINE ("hotlineURL").
     */
    public static final String SETTING_hotlineURL_ts = "hotlineURL_ts";
    public static final String SETTING_updateInformationenURL_ts = "updateInformationenURL_ts";
    public static final String SETTING_updateCouponsHelpURL_ts = "updateCouponsHelpURL_ts";
    /**
     * As with the home picture key, the value follows URL_COUPON ("couponAndroidURL"), not the
     * constant name.
     */
    public static final String SETTING_couponURL_ts = "couponAndroidURL_ts";
    public static final String SETTING_newsURL_ts = "newsAndroidURL_ts";
    public static final String SETTING_searchMaxMinTimestampURL_ts = "searchMaxMinTimestampURL_ts";
    /**
     * There are nineteen "_ts" keys. URL_FLIGHTS, URL_WEATHER_MUC, URL_WEATHER, URL_WEATHER_ICON,
     * URL_WARNING and URL_TIMECHECK have no "_ts" partner.
     */
    public static final String SETTING_sharingURL_ts = "sharingURL_ts";

    /**
     * The value strings of these SETTING keys equal their constant-name suffixes. A key can
     * therefore be found by the string alone.
     */
    public static final String SETTING_androidPushRegisterTimeout = "androidPushRegisterTimeout";

    public static final String SETTING_updateFlightsIntervall = "updateFlightsIntervall";
    public static final String SETTING_weatherTimestampIntervall = "weatherTimestampIntervall";
    public static final String SETTING_updateTimeIntervall = "updateTimeIntervall";
    public static final String SETTING_updateEmergencyIntervall = "updateEmergencyIntervall";
    public static final String SETTING_updateWeatherIntervall = "updateWeatherIntervall";
    /**
     * The seven numberOfFlights keys cover separate lists: departure, arrival, home, search, and
     * the earlier and later additions. Each can be configured on its own.
     */
    public static final String SETTING_numberOfFlightsDeparture = "numberOfFlightsDeparture";
    public static final String SETTING_numberOfFlightsArrival = "numberOfFlightsArrival";
    public static final String SETTING_numberOfFlightsHome = "numberOfFlightsHome";
    public static final String SETTING_numberOfFlightsHomeAddLater = "numberOfFlightsHomeAddLater";
    public static final String SETTING_numberOfFlightsAddEarlier = "numberOfFlightsAddEarlier";
    public static final String SETTING_numberOfFlightsAddLater = "numberOfFlightsAddLater";
    public static final String SETTING_numberOfFlightsSearch = "numberOfFlightsSearch";
    public static final String SETTING_feedbackMail = "feedbackMail";
    public static final String SETTING_startScreenDelayMs = "startScreenDelayMs";
    public static final String SETTING_couponDelay = "couponDelay";

    // Preference store internal settings
    public static final String INTERNALSETTING_pushToken = "pushToken";
    /**
     * The constant names end in "Registered", "RegistrationSend" and "ChgSettingSend", but their
     * values read "pushDeviceRegisteredAtServer", "pushDeviceRegistrationSendAt" and
     * "pushChgSendingSendAt". Search by value when tracing stored entries.
     */
    public static final String INTERNALSETTING_pushRegistered = "pushDeviceRegisteredAtServer";
    public static final String INTERNALSETTING_pushRegistrationSend = "pushDeviceRegistrationSendAt";
    public static final String INTERNALSETTING_pushNews = "pushNews";
    public static final String INTERNALSETTING_pushCoupons = "pushCoupons";
    public static final String INTERNALSETTING_pushChgSettingSend = "pushChgSendingSendAt";
    /**
     * searchMin and searchMax form a pair. They sit next to the search min/max URL and markers
     * further down.
     */
    public static final String INTERNALSETTING_searchMin = "searchMin";
    public static final String INTERNALSETTING_searchMax = "searchMax";

    // Preference store internal settings update markers
    public static final String PREF_DATA_TS_SETTINGS = "dataTSsettings";
    /**
     * Every key in this group starts with "dataTS". PREF_DATA_TS_SETTINGS is the only one without
     * a "dataTSI" twin in the next group.
     */
    public static final String PREF_DATA_TS_IMPRESSUM = "dataTSimpressum";
    public static final String PREF_DATA_TS_DATAPRIVACY = "dataTSdataprivacy";
    public static final String PREF_DATA_TS_AIRLINES = "dataTSairlines";
    public static final String PREF_DATA_TS_MEANSOFTRAVEL = "dataTSmeansoftravel";
    public static final String PREF_DATA_TS_TIMESPENDING = "dataTStimeSpending";
    public static final String PREF_DATA_TS_RENTALCARSERVICES = "dataTSrentalCarServices";
    public static final String PREF_DATA_TS_PARKEN = "dataTSparken";
    public static final String PREF_DATA_TS_COMMERCIALCATEGORIES = "dataTScommercialCategories";
    public static final String PREF_DATA_TS_COMMERCIALCGASTRONOMIE = "dataTScommercialGastronomie";
    public static final String PREF_DATA_TS_COMMERCIALCSHOPPING = "dataTScommercialShopping";
    public static final String PREF_DATA_TS_COMMERCIALCSERVICES = "dataTScommercialServices";
    public static final String PREF_DATA_TS_HOTLINE = "dataTShotline";
    public static final String PREF_DATA_TS_SAFETYINFORMATION = "dataTSsafetyInformation";
    /**
     * A warning marker exists even though URL_WARNING has no matching "_ts" setting key.
     */
    public static final String PREF_DATA_TS_WARNING = "dataTSwarning";
    public static final String PREF_DATA_TS_HOMEPICTURE = "dataTShomePicture";
    public static final String PREF_DATA_TS_COUPONSHELP = "dataTScouponsHelp";
    public static final String PREF_DATA_TS_SHARINGTEXT = "dataTSsharingText";
    /**
     * The value ends in "coupons2" and differs from the constant name. Its TSI twin keeps the same
     * "2", so keep both in step if one is edited.
     */
    public static final String PREF_DATA_TS_COUPONS = "dataTScoupons2";
    public static final String PREF_DATA_TS_NEWS = "dataTSnews";
    public static final String PREF_DATA_TS_SEARCHMINMAX = "dataTSsearchMinMax";

    // Preference store internal settings update markers (TSI)
    public static final String PREF_DATA_TSI_IMPRESSUM = "dataTSIimpressum";
    /**
     * Each value here is the TS value with "dataTS" replaced by "dataTSI". For example,
     * "dataTSimpressum" becomes "dataTSIimpressum". The twenty keys map one to one onto the TS
     * group, minus settings.
     */
    public static final String PREF_DATA_TSI_DATAPRIVACY = "dataTSIdataprivacy";
    public static final String PREF_DATA_TSI_AIRLINES = "dataTSIairlines";
    public static final String PREF_DATA_TSI_MEANSOFTRAVEL = "dataTSImeansoftravel";
    public static final String PREF_DATA_TSI_TIMESPENDING = "dataTSItimeSpending";
    public static final String PREF_DATA_TSI_RENTALCARSERVICES = "dataTSIrentalCarServices";
    public static final String PREF_DATA_TSI_PARKEN = "dataTSIparken";
    public static final String PREF_DATA_TSI_COMMERCIALCATEGORIES = "dataTSIcommercialCategories";
    public static final String PREF_DATA_TSI_COMMERCIALCGASTRONOMIE = "dataTSIcommercialGastronomie";
    public static final String PREF_DATA_TSI_COMMERCIALCSHOPPING = "dataTSIcommercialShopping";
    public static final String PREF_DATA_TSI_COMMERCIALCSERVICES = "dataTSIcommercialServices";
    public static final String PREF_DATA_TSI_HOTLINE = "dataTSIhotline";
    public static final String PREF_DATA_TSI_SAFETYINFORMATION = "dataTSIsafetyInformation";
    public static final String PREF_DATA_TSI_WARNING = "dataTSIwarning";
    public static final String PREF_DATA_TSI_HOMEPICTURE = "dataTSIhomePicture";
    public static final String PREF_DATA_TSI_COUPONSHELP = "dataTSIcouponsHelp";
    public static final String PREF_DATA_TSI_SHARINGTEXT = "dataTSIsharingText";
    public static final String PREF_DATA_TSI_COUPONS = "dataTSIcoupons2";
    public static final String PREF_DATA_TSI_NEWS = "dataTSInews";
    /**
     * This is the last TSI key. A new data marker needs a line in both the TS and TSI groups to
     * keep the two sets aligned.
     */
    public static final String PREF_DATA_TSI_SEARCHMINMAX = "dataTSIsearchMinMax";

    // Preference store data init
    public static final String PREF_DATA_INIT = "dataInit";

    // URL setting keys
    public static final String URL_FLIGHTS = "flightsSearchURL";
    /**
     * These URL keys name URL settings rather than URLs themselves. Most values keep German words
     * (Datenschutz, Mietwagen, Zeitvertreib), so search by value, not by constant name.
     */
    public static final String URL_IMPRESSUM = "updateAndroidImpressumURL";
    public static final String URL_DATAPRIVACY = "updateDatenschutzURL";
    public static final String URL_AIRLINE = "updateAirlinesURL";
    public static final String URL_MEANSOFTRAVEL = "updateAnAbfahrtURL";
    public static final String URL_TIMESPENDING = "updateZeitvertreibURL";
    public static final String URL_RENTALCAR = "updateMietwagenURL";
    public static final String URL_PARKEN = "updateParkzonesURL";
    public static final String URL_CATEGORIES = "updateCategoriesURL";
    public static final String URL_GASTRONOMIE = "updateGastroURL";
    public static final String URL_SERVICES = "updateServiceURL";
    public static final String URL_SHOPPING = "updateShoppingURL";
    public static final String URL_HOTLINE = "hotlineURL";
    public static final String URL_SAFETYINFORMATION = "updateInformationenURL";
    /**
     * Three weather keys exist. URL_WEATHER_MUC maps to "weatherURL", while URL_WEATHER maps to
     * "weatherDestinationURL", so the shorter constant name does not carry the shorter value.
     */
    public static final String URL_WEATHER_MUC = "weatherURL";
    public static final String URL_WEATHER = "weatherDestinationURL";
    public static final String URL_WEATHER_ICON = "weatherIconURL";
    /**
     * The constant is named WARNING but its value is "emergencyURL". It lines up with the
     * SETTING_updateEmergencyIntervall key rather than with any "_ts" key.
     */
    public static final String URL_WARNING = "emergencyURL";
    public static final String URL_HOMEPICTURE = "couponStartAndroidURL";
    public static final String URL_COUPONSHELP = "updateCouponsHelpURL";
    public static final String URL_COUPON = "couponAndroidURL";
    public static final String URL_NEWS = "newsAndroidURL";
    /**
     * URL_TIMECHECK and URL_FLIGHTS are URL keys with no "_ts" partner or data markers.
     */
    public static final String URL_TIMECHECK = "checkTimeURL";
    /**
     * Its "_ts" partner is SETTING_searchMaxMinTimestampURL_ts. The value reads MaxMin, while the
     * TS and TSI markers and the internal keys use min/max order.
     */
    public static final String URL_SEARCH_MINMAX = "searchMaxMinTimestampURL";
    public static final String URL_SHARING = "sharingURL";

}
