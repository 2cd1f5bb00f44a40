/*
 * Robolectric tests of the first start: runInitialLoad sends the initial-data intent and runs it
 * on MucService's worker looper, and the tests compare each provider's content with the raw JSON
 * resources the data sets come from. Every provider is fetched through getInstance in a field
 * initializer, after freshApp has reset the singletons. JUnit builds a new test instance for each
 * test method, so each test gets freshly created providers. Besides the full load, one test feeds
 * coupons before their help texts, and one sends a malformed record to each provider's
 * parseAndReplace method and checks that the refused data leaves the loaded state unchanged.
 */
package de.quavitec.fmg.mucapp.service;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.Predicate;
import java.util.function.Supplier;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject.CommercialType;
import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.model.ParkingOffice;
import de.quavitec.fmg.mucapp.provider.*;
import de.quavitec.fmg.mucapp.ui.EntryMainActivity;
import de.quavitec.fmg.mucapp.AppSingletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first start: the intent EntryMainActivity sends, handled by MucService, fills every
 * provider from the raw data sets.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialLoadTest {

    /**
     * Field initializers run in the order they are written, so this reset happens before any of
     * the getInstance calls below.
     */
    private final Application app = freshApp();
    private final AirlineProviderImpl airlines = AirlineProviderImpl.getInstance(app);
    private final CommercialProviderImpl commercials = CommercialProviderImpl.getInstance(app);
    private final CouponProviderImpl coupons = CouponProviderImpl.getInstance(app);
    private final NewsProviderImpl news = NewsProviderImpl.getInstance(app);
    private final MeansOfTravelProviderImpl travel = MeansOfTravelProviderImpl.getInstance(app);
    private final TimeSpendingObjectProviderImpl timeSpending = TimeSpendingObjectProviderImpl.getInstance(app);
    private final RentalCarProviderImpl rentalCars = RentalCarProviderImpl.getInstance(app);
    private final SafetyInformationProviderImpl safety = SafetyInformationProviderImpl.getInstance(app);
    private final ParkingDataProviderImpl parking = ParkingDataProviderImpl.getInstance(app);
    private final HotlineContactProviderImpl hotline = HotlineContactProviderImpl.getInstance(app);
    private final ImpressumProviderImpl impressum = ImpressumProviderImpl.getInstance(app);
    private final DataPrivacyProviderImpl privacy = DataPrivacyProviderImpl.getInstance(app);
    private final HomePictureProviderImpl pictures = HomePictureProviderImpl.getInstance(app);
    private final WarningProviderImpl warnings = WarningProviderImpl.getInstance(app);
    private final SharingTextProviderImpl sharing = SharingTextProviderImpl.getInstance(app);

    /**
     * Resets the singletons and returns the application, so it can be called from a field
     * initializer ahead of the providers.
     */
    private static Application freshApp() {
        AppSingletons.reset();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sends what the app sends on its first start and lets MucService's worker thread handle it; the reload that
     * follows the initial load asks the data server stand-in (which serves the same data sets).
     */
    private void runInitialLoad() throws Exception {
        // The queued service intents are only recorded here; the first one must be the
        // initial-data action.
        EntryMainActivity.doEntryLoading(app);
        Intent init = shadowOf(app).getNextStartedService();
        assertEquals(MucService.ACTION_INITIAL_DATA, init.getAction());
        // The service is built with the same intent and created, but its start is left to the
        // explicit onStartCommand call below.
        ServiceController<MucService> controller = Robolectric.buildService(MucService.class, init).create();
        // Flags 0 and start id 1 pass the intent to the service as a single first start.
        controller.get().onStartCommand(init, 0, 1);
        // Reads the private mServiceLooper field by reflection to get the looper the start
        // command's work was queued on.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // Idling that looper runs the queued handling, so every provider is filled before
        // runInitialLoad returns.
        shadowOf(worker).idle();
        // Ends the service's lifecycle once the work has run.
        controller.destroy();
    }

    /**
     * Reads a raw resource as UTF-8 through the service's own stream2Json, so the expected values
     * come from the same JSON parsing.
     */
    private JSONObject raw(int id) throws Exception {
        return MucService.stream2Json(new BufferedReader(new InputStreamReader(
                app.getResources().openRawResource(id), "utf8")));
    }

    /**
     * The length of the top-level array under key, used as the expected number of records.
     */
    private int rawCount(int id, String key) throws Exception {
        return raw(id).getJSONArray(key).length();
    }

    /**
     * Counts the rows and closes the cursor. Callers pass a cursor that nothing else uses
     * afterwards.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void firstStartFillsEveryProviderFromTheRawDataSets() throws Exception {
        // The load runs first, so each provider getter below reads what the initial load stored.
        runInitialLoad();
        // The safety information is compared per category, not per group. For example, two groups
        // with 3 and 2 kategorien give 5 expected items.
        JSONArray safetyGroups = raw(R.raw.informationen).getJSONArray("informationen");
        int safetyItems = 0;
        for (int i = 0; i < safetyGroups.length(); i++) {
            safetyItems += safetyGroups.getJSONObject(i).getJSONArray("kategorien").length();
        }

        // Each row holds a label, the value expected from the raw data and the value read from the
        // provider. The ints are boxed, so Integer equality applies; the warning row compares
        // titles as strings.
        Object[][] loaded = {
                {"airlines", rawCount(R.raw.airlines, "airlines"), count(airlines.getAirlines(null, null))},
                {"shops", rawCount(R.raw.shopping, "shops"), count(commercials.getCommercialObjectByType(
                        CommercialType.SHOPPING, null, null, null, null, null))},
                {"gastronomy", rawCount(R.raw.gastronomie, "gastro"), count(commercials.getCommercialObjectByType(
                        CommercialType.GASTRONOMIE, null, null, null, null, null))},
                {"services", rawCount(R.raw.service, "service"), count(commercials.getCommercialObjectByType(
                        CommercialType.SERVICES, null, null, null, null, null))},
                {"shop categories", rawCount(R.raw.categories, "shop_cats"),
                        count(commercials.getCommercialCategoriesByType(CommercialType.SHOPPING))},
                {"coupons", rawCount(R.raw.coupons, "aktionen"), coupons.getCoupons().size()},
                {"coupons help", rawCount(R.raw.coupons_help, "coupons_help"), coupons.getInformation().size()},
                {"news", rawCount(R.raw.news, "aktionen"), news.getNews().size()},
                {"means of travel", rawCount(R.raw.anfahrtabfahrt, "anfahrtabfahrt"), travel.getMeansOfTravel().size()},
                {"time spending", rawCount(R.raw.zeitvertreib, "zeitvertreib"),
                        count(timeSpending.getTimeSpendingObjects(null, null, null, null))},
                {"rental cars", rawCount(R.raw.mietwagen_anbieter, "mietwagen"), count(rentalCars.getRentalCarServices(null))},
                {"safety information", safetyItems, safety.getSafetyInformations().size()},
                {"parking zones", rawCount(R.raw.parken, "parkzonen"), parking.getParkingZones().length},
                {"hotline contacts", rawCount(R.raw.hotline, "contacts"), hotline.getHotlineContacts().size()},
                {"impressum", rawCount(R.raw.impressum, "impressum"), impressum.getImpressum().getContents().size()},
                {"data privacy", rawCount(R.raw.datenschutz, "datenschutz"), privacy.getDataPrivacy().getContents().size()},
                {"home pictures", rawCount(R.raw.startseiten_aktionen, "aktionen_startseite"),
                        pictures.getHomeImageItems(app).size()},
                {"warning", raw(R.raw.warnings).getJSONObject("aktuellemeldung").getString("title"),
                        warnings.getWarning().getTitle()},
        };
        for (Object[] row : loaded) {
            // The label is the failure message, so a failing row names its data set.
            assertEquals((String) row[0], row[1], row[2]);
        }

        // the parking office with its opening hours
        JSONObject office = raw(R.raw.parken).getJSONObject("parkleitzentrale");
        // The office name and its first opening-hours string must match the raw parkleitzentrale
        // object, whose first entry is uhrzeit_1.
        ParkingOffice parkingOffice = parking.getParkingOffice();
        assertEquals(office.getString("titel"), parkingOffice.getName());
        assertEquals(office.getJSONObject("oeffnungszeiten").getString("uhrzeit_1"),
                parkingOffice.getOpeningHours().get(0).getHoursString());

        // a coupon leads to its shop, and the sharing text names it
        JSONObject rawCoupon = raw(R.raw.coupons).getJSONArray("aktionen").getJSONObject(0);
        // Finds the first raw coupon through the provider by its id.
        Coupon coupon = coupons.getCouponById(rawCoupon.getString("id"));
        String shopName = coupon.getCommercialObject(app).getName();
        // The coupon's commercial object must be the shop named by anbieter_id, which shows that
        // coupons and shops were linked during the load.
        assertEquals(rawCoupon.getJSONObject("anbieter").getString("anbieter_id"),
                coupon.getCommercialObject(app).getId());
        // The coupon's sharing text must contain that shop's name.
        assertTrue(sharing.getFormatedString(SharingTextProvider.Type.COUPON, coupon).contains(shopName));

        // the data is marked as loaded for the language, so the next start only reloads
        assertEquals("en", app.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", 0).getString("dataInit", null));
    }

    /**
     * Runs without the initial load, so no coupon help texts are loaded yet, as the first
     * assertion checks.
     */
    @Test
    public void couponsThatArriveBeforeTheirHelpAreTaken() throws Exception {
        assertTrue(coupons.getInformation().isEmpty());
        // parseAndReplace must still accept the coupons and store every raw one.
        assertTrue(coupons.parseAndReplace(raw(R.raw.coupons)));
        assertEquals(rawCount(R.raw.coupons, "aktionen"), coupons.getCoupons().size());
    }

    /**
     * One data set under test: root is the top-level key its parser reads, parse returns whether
     * the data was accepted, and read returns the provider state to compare before and after.
     */
    private static final class DataSet {
        final String root;
        final Predicate<JSONObject> parse;
        final Supplier<Object> read;

        DataSet(String root, Predicate<JSONObject> parse, Supplier<Object> read) {
            this.root = root;
            this.parse = parse;
            this.read = read;
        }
    }

    /**
     * Starts from the full initial load, so each read has data that a wrongly accepted malformed
     * record would change.
     */
    @Test
    public void aMalformedDataSetIsRefusedAndTheLoadedDataStays() throws Exception {
        runInitialLoad();
        // The first loaded coupon is kept so the sharing-text read has an object to format.
        Coupon coupon = coupons.getCoupons().get(0);

        // "aktionen" appears twice, because coupons and news read the same root key. The parking
        // entry uses the office key, while its read counts zones.
        DataSet[] dataSets = {
                new DataSet("airlines", airlines::parseAndReplace, () -> count(airlines.getAirlines(null, null))),
                new DataSet("shops", commercials::parseAndReplaceShops, () -> count(commercials.getCommercialObjectByType(
                        CommercialType.SHOPPING, null, null, null, null, null))),
                new DataSet("gastro", commercials::parseAndReplaceGastro, () -> count(commercials.getCommercialObjectByType(
                        CommercialType.GASTRONOMIE, null, null, null, null, null))),
                new DataSet("service", commercials::parseAndReplaceService, () -> count(commercials.getCommercialObjectByType(
                        CommercialType.SERVICES, null, null, null, null, null))),
                new DataSet("shop_cats", commercials::parseAndReplaceCategories,
                        () -> count(commercials.getCommercialCategoriesByType(CommercialType.SHOPPING))),
                new DataSet("zeitvertreib_cats", timeSpending::parseAndReplaceCategories,
                        () -> count(timeSpending.getTimeSpendingCategories())),
                new DataSet("aktionen", coupons::parseAndReplace, () -> coupons.getCoupons().size()),
                new DataSet("coupons_help", coupons::parseAndReplaceInformation, () -> coupons.getInformation().size()),
                new DataSet("aktionen", news::parseAndReplace, () -> news.getNews().size()),
                new DataSet("anfahrtabfahrt", travel::parseAndReplace, () -> travel.getMeansOfTravel().size()),
                new DataSet("zeitvertreib", timeSpending::parseAndReplace,
                        () -> count(timeSpending.getTimeSpendingObjects(null, null, null, null))),
                new DataSet("mietwagen", rentalCars::parseAndReplace, () -> count(rentalCars.getRentalCarServices(null))),
                new DataSet("informationen", safety::parseAndReplace, () -> safety.getSafetyInformations().size()),
                new DataSet("parkleitzentrale", parking::parseAndReplace, () -> parking.getParkingZones().length),
                new DataSet("contacts", hotline::parseAndReplace, () -> hotline.getHotlineContacts().size()),
                new DataSet("impressum", impressum::parseAndReplace, () -> impressum.getImpressum().getContents().size()),
                new DataSet("datenschutz", privacy::parseAndReplace, () -> privacy.getDataPrivacy().getContents().size()),
                new DataSet("aktionen_startseite", pictures::parseAndReplace, () -> pictures.getHomeImageItems(app).size()),
                new DataSet("aktuellemeldung", warnings::parseAndReplace, () -> warnings.getWarning().getTitle()),
                new DataSet("ShopsText_Facebook", sharing::parseAndReplace,
                        () -> sharing.getFormatedString(SharingTextProvider.Type.COUPON, coupon)),
        };
        for (DataSet dataSet : dataSets) {
            // The state read before the malformed data is offered, compared with the state read
            // afterwards.
            Object before = dataSet.read.get();
            assertNotNull(dataSet.root, before);
            // A null or zero before value would make the comparison below pass trivially, so both
            // are ruled out with the root key as the message.
            assertTrue(dataSet.root, !Integer.valueOf(0).equals(before));
            // a record lacking every field its provider reads
            JSONObject malformed = new JSONObject().put(dataSet.root, new JSONArray().put(new JSONObject().put("x", "")));
            // The parser has to refuse the record by returning false.
            assertFalse(dataSet.root, dataSet.parse.test(malformed));
            // The provider must report exactly what it held before: equal counts, or an equal
            // title or sharing text.
            assertEquals(dataSet.root, before, dataSet.read.get());
        }
    }
}
