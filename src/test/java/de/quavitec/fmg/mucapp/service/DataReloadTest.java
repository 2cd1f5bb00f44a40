/*
 * Robolectric tests that run the app's data loading against the local data server from
 * SharedDataServer and check what providers, preferences and toasts show afterwards. Before each
 * test the app singletons are reset, and each load goes through entryLoading, which queues the
 * MucService intents, handles them one by one on the test thread and idles the main looper. The
 * reload test rewrites the served airlines.json and moves the file and folder modification times
 * to give the server a changed, an unchanged and a missing data set. The other tests shift the
 * server clock, or check weather, pictures and a redirect to another host. The served folder and
 * the static fileTime are shared between tests, and the file's bytes are put back in a finally
 * block.
 */
package de.quavitec.fmg.mucapp.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import de.quavitec.fmg.mucapp.AppSingletons;
import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.WeatherInfo;
import de.quavitec.fmg.mucapp.provider.AirlineProviderImpl;
import de.quavitec.fmg.mucapp.provider.BitmapPictureProviderImpl;
import de.quavitec.fmg.mucapp.provider.HomePictureProviderImpl;
import de.quavitec.fmg.mucapp.provider.WeatherInfoProviderImpl;
import de.quavitec.fmg.mucapp.ui.EntryMainActivity;
import fmg.server.DataServer;
import fmg.server.SharedDataServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The app's data loading against the data server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DataReloadTest {

    /** Time given to each change of a served file: later each time, as on a server. */
    private static long fileTime = System.currentTimeMillis();

    /**
     * The shared server instance: the clock test changes its offset and the redirect test builds a
     * URL from its base URL.
     */
    private DataServer server;
    private Context context;

    /**
     * Runs before every test, so each test's getInstance calls come after the singleton reset and
     * see this test's application context.
     */
    @Before
    public void setUp() throws Exception {
        AppSingletons.reset();
        server = SharedDataServer.get();
        context = RuntimeEnvironment.getApplication();
    }

    /** Starts the data loading as every screen does and runs the MucService intents it sends. */
    private void entryLoading() {
        // Under Robolectric this only records the started services; nothing is loaded until the
        // loop below handles the intents.
        EntryMainActivity.doEntryLoading(context);
        // One service instance handles every queued intent of this load.
        MucService service = Robolectric.buildService(MucService.class).create().get();
        Intent intent;
        // getNextStartedService removes each intent it returns. Any intent started while an
        // earlier one is handled is therefore also picked up, and the loop ends when the queue is
        // empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Calls onHandleIntent directly, so the handling runs on the test thread and is
            // finished before the next line.
            service.onHandleIntent(intent);
        }
        // Runs work posted to the main thread during the load, such as the toast the clock test
        // reads, before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a data set with one airline whose name and IATA code are inserted into the JSON text
     * as given. Every other field is an empty string, except the handling area, which is fixed to
     * Terminal 1.
     */
    private static String airlines(String name, String iata) {
        return "{\"airlines\":[{\"vCard\":{\"ueberschrift\":\"" + name + "\",\"zusammenfassung\":\"\","
                + "\"kontaktdaten\":{\"telefonnummer\":\"\",\"mobilnummer\":\"\",\"faxnummer\":\"\",\"mailadresse\":\"\",\"webadresse_url\":\"\"},"
                + "\"airlinedaten\":{\"iata\":\"" + iata + "\",\"abfertigungsbereich\":\"Terminal 1\","
                + "\"vorabend_checkin\":\"\",\"abfertigungsagent\":\"\"}}}]}";
    }

    /**
     * Covers three cases in order: a changed file is taken, a file the server reports as unchanged
     * is not taken, and a missing file leaves the old data. The later steps rely on the ZZ airline
     * loaded in the first step.
     */
    @Test
    public void reloadTakesAChangedDataSetAndKeepsItOn304AndOnErrors() throws Exception {
        // Saves the served file's bytes so the finally block can restore them for the other tests
        // that use the same folder.
        File folder = SharedDataServer.folder();
        File file = new File(folder, "airlines.json");
        byte[] original = Files.readAllBytes(file.toPath());
        try {
            entryLoading();
            // A first load has to write this marker before the reload steps can be compared
            // against it.
            assertNotNull(context.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", 0)
                    .getString("updateCategoriesURL_ts", null));
            AirlineProviderImpl provider = AirlineProviderImpl.getInstance(context);

            Files.write(file.toPath(), airlines("Zugspitz Air", "ZZ").getBytes(StandardCharsets.UTF_8));
            // The file time moves 60000 ms past the last one used, for example T to T + 60000, so
            // the server sees a newer file.
            file.setLastModified(fileTime += 60000);
            entryLoading();
            assertNotNull(provider.getAirlineIdByIata("ZZ"));

            // new settings and a new marker, but the data set under its old time: the server answers 304,
            // the app keeps what it has
            SharedPreferences pref = context.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", 0);
            // The airlines marker before the third load, compared below to show that the settings
            // changed.
            String marker = pref.getString("updateAirlinesURL_ts", null);
            Files.write(file.toPath(), airlines("Wendelstein Wings", "WW").getBytes(StandardCharsets.UTF_8));
            // The file keeps the time already given in the previous step, so the new WW content
            // looks unchanged. Only the folder gets the next, later time.
            file.setLastModified(fileTime);
            folder.setLastModified(fileTime += 60000);
            entryLoading();
            assertNotEquals(marker, pref.getString("updateAirlinesURL_ts", null));
            // The stored data time for airlines follows the new marker even though no new data was
            // taken.
            assertEquals(pref.getString("updateAirlinesURL_ts", null), pref.getString("dataTSIairlines", null));
            assertNotNull(provider.getAirlineIdByIata("ZZ"));
            // WW would only be present if the rewritten content had been loaded despite its old
            // time.
            assertNull(provider.getAirlineIdByIata("WW"));

            // the data set is gone (404): the app keeps the old data
            file.delete();
            // Only the folder time changes here, which starts another reload while the airlines
            // file is absent.
            folder.setLastModified(fileTime += 60000);
            entryLoading();
            assertNotNull(provider.getAirlineIdByIata("ZZ"));
        } finally {
            // Restores the bytes even when an assertion fails; the file and folder times are not
            // restored.
            Files.write(file.toPath(), original);
        }
    }

    /**
     * The first load, with the server clock in step, must show no toast, so the toast checked at
     * the end comes from the shifted clock.
     */
    @Test
    public void timeCheckWarnsWhenMunichTimeIsOutOfRange() throws Exception {
        entryLoading();
        assertEquals(0, ShadowToast.shownToastCount());

        // 2 * 3600 * 1000 = 7,200,000 ms, so the server reports a time two hours ahead.
        server.setClockOffset(2 * 3600 * 1000L);
        try {
            entryLoading();
        } finally {
            // Reset in finally because the server is shared with the other tests.
            server.setClockOffset(0);
        }
        assertEquals(context.getString(R.string.timeCheck_outOfRange), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The expected values (Munich 4 to 12 degrees, three Frankfurt entries, the first described as
     * "bewölkt") come from the data the server serves.
     */
    @Test
    public void weatherAndPicturesComeFromTheSettingsUrls() throws Exception {
        entryLoading();
        WeatherInfoProviderImpl weather = WeatherInfoProviderImpl.getInstance(context);
        WeatherInfo munich = weather.getMunichWeather();
        assertEquals(4, munich.getDegreeMin());
        assertEquals(12, munich.getDegreeMax());
        List<WeatherInfo> frankfurt = weather.getWeatherByIataCode("FRA");
        assertEquals(3, frankfurt.size());
        assertEquals("bewölkt", frankfurt.get(0).getDescriptionDE());

        BitmapPictureProviderImpl pictures = BitmapPictureProviderImpl.getInstance(context);
        // Both picture URLs are taken from loaded data, the weather icon name and the first home
        // image, so this checks that those URLs can be fetched.
        assertNotNull(pictures.getByURL(weather.getWeatherIconByName(munich.getIconName())));
        assertNotNull(pictures.getByURL(
                HomePictureProviderImpl.getInstance(context).getHomeImageItems(context).get(0).getURL()));

        // a sign-on portal that sends the picture request to another host: nothing is taken
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", ex -> {
            // Points the redirect at the data server's base URL with the host name localhost in
            // place of 127.0.0.1.
            ex.getResponseHeaders().add("Location", server.getBaseUrl().replace("127.0.0.1", "localhost") + "/pictures/p.png");
            // -1 as the body length sends the 302 with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        portal.start();
        try {
            // getByURL must return null when the answer sends the request on to that other host
            // name.
            assertNull(pictures.getByURL(new URL("http://127.0.0.1:" + portal.getAddress().getPort() + "/p.png")));
        } finally {
            portal.stop(0);
        }
    }
}
