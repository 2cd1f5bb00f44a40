/*
 * Resets the static field named instance on each listed class under de.quavitec.fmg.mucapp by
 * reflection, closing the held object first when it is AutoCloseable; tests call reset before they
 * take a provider's instance.
 */
package de.quavitec.fmg.mucapp;

import java.lang.reflect.Field;

import fmg.server.SharedDataServer;

/**
 * Gives each test a fresh app: the data server stand-in as settings host, and none of the app's singletons (field
 * "instance"), which would keep an earlier test's application and data.
 */
public final class AppSingletons {

    /**
     * Names are relative to de.quavitec.fmg.mucapp; every class listed must declare its own static
     * field named instance, or reset fails with an AssertionError.
     */
    private static final String[] SINGLETONS = { "GcmManager", "service.SettingManager", "provider.db.DatabaseOpenWrapper",
            "provider.AirlineProviderImpl", "provider.BitmapPictureProviderImpl", "provider.CommercialProviderImpl",
            "provider.CouponProviderImpl", "provider.DataPrivacyProviderImpl", "provider.FlightProviderImpl",
            "provider.HomePictureProviderImpl", "provider.HotlineContactProviderImpl", "provider.ImpressumProviderImpl",
            "provider.MeansOfTravelProviderImpl", "provider.MyMucManagerImpl", "provider.NewsProviderImpl",
            "provider.ParkingDataProviderImpl", "provider.RentalCarProviderImpl",
            "provider.SafetyInformationProviderImpl", "provider.SharingTextProviderImpl", "provider.TimeCheck",
            "provider.TimeSpendingObjectProviderImpl", "provider.WarningProviderImpl",
            "provider.WeatherInfoProviderImpl" };

    private AppSingletons() {
    }

    public static void reset() {
        try {
            // Called before any singleton is cleared, for its effect only; its result is not used.
            SharedDataServer.get();
            for (String singleton : SINGLETONS) {
                // getDeclaredField sees only fields declared by that class itself, not inherited
                // ones; the null receiver on get and set works because the field is static.
                Field instance = Class.forName("de.quavitec.fmg.mucapp." + singleton).getDeclaredField("instance");
                instance.setAccessible(true);
                if (instance.get(null) instanceof AutoCloseable) {
                    ((AutoCloseable) instance.get(null)).close();
                }
                // Setting null means the next getInstance call has no earlier object to hand back.
                instance.set(null, null);
            }
        } catch (Exception e) {
            // Any reflective or close failure is rethrown unchecked, so the calling test fails
            // without declaring checked exceptions.
            throw new AssertionError(e);
        }
    }
}
