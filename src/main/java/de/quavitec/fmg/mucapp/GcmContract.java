package de.quavitec.fmg.mucapp;

/**
 * Defines the GCM specific Intent extras (Key Value pairs) and payload string constants.
 */
public final class GcmContract {
    /*
        Keys for GCM Payloads Downstream
     */
    /** Gate. */
    public static final String KEY_GATE     = "fmggate";

    /** Type of Payload. */
    public static final String KEY_TYPE     = "fmgpushtype";

    /** Locale. */
    public static final String KEY_LOCALE   = "fmglocale";

    // Payloads Downstream keys
    /** Payload timestamp Unix time. */
    public static final String KEY_TS       = "fmgts";

    /*
        Keys for GCM Payloads Upstream
     */
    /** Wakeup flag. */
    public static final String KEY_WAKEUP   = "fmgwakeup";

    // Upstream keys
    /** GCM registration token. */
    public static final String KEY_TOKEN    = "fmgtoken";

    // coupon and news payload keys
    /** Id of a coupon or news. */
    public static final String KEY_COUPON_NEWS_Id   = "fmgid";

    /** Text of a coupon or news. */
    public static final String KEY_COUPON_NEWS_Text   = "fmgtext";

    /** STT. */
    public static final String KEY_STT      = "fmgstt";

    /** ETT. */
    public static final String KEY_ETT      = "fmgett";

    /** Flight number. */
    public static final String KEY_FNR      = "fmgfnr";

    /** Aircraft type. */
    public static final String KEY_AIRCRAFT = "fmgaircraft";

    /** Has Subscription or not. */
    public static final String KEY_ACTIVE   = "fmgsubscribe";

    /** Ad flag. */
    public static final String KEY_ADFLAG   = "fmgadflag";

    // phantom payload keys
    /** Terminal. */
    public static final String KEY_TERMINAL = "fmgterminal";

    // Setting keys Downstream (ack) and upstream
    /** News enabled setting. */
    public static final String KEY_SETTING_NEWS     = "fmgpushNews";

    /** Coupons enabled setting. */
    public static final String KEY_SETTING_COUPONS  = "fmgpushCoupons";

    /*
        Values for GCM Payloads Downstream
     */
    // Types
    /** Types Payloads. */
    public static final String TYPE_ACK_REGISTER            = "ackRegister";
    public static final String TYPE_ACK_FLIGHT_SUBSCRIBE    = "ackSubscribeFlight";
    public static final String TYPE_ACK_CHGSETTINGS         = "ackChgSettings";
    public static final String TYPE_COUPON                  = "coupon";
    public static final String TYPE_NEWS                    = "news";
    public static final String TYPE_PHANTOM                 = "phantom";
    public static final String TYPE_FLIGHT                  = "flight";

    // Detection keys
    /** prefix for every key */
    private static final String PAYLOAD_PREFIX = "fmg";

    /*
        Values for GCM Payloads Upstream
     */
    /** Types for upstream messages. */
    public static final String UP_TYPE_REGISTER             = "register";
    public static final String UP_TYPE_FLIGHT_SUBSCRIBE     = "subscribeFlight";
    public static final String UP_TYPE_FLIGHT_UNSUBSCRIBE   = "unsubscribeFlight";
    public static final String UP_TYPE_CHGSETTINGS          = "chgSettings";
    public static final String UP_TYPE_PHANTOM_ACK          = "ackPhantom";

    // Upstream keys
    /** Device information keys for server. */
    public static final String KEY_DEVICEMODEL      = "fmgdevicemodel";
    public static final String KEY_TIMEZONE         = "fmgtimezone";
    public static final String KEY_ANDROIDSDK       = "fmgsdk";
    public static final String KEY_SAA              = "fmgsaa";

    // Don't instantiate an empty class
    private GcmContract() {
        // private default constructor
    }
}
