/*
 * Robolectric tests of AirlineProviderImpl's My MUC marks: airlines are parsed from JSON, marked
 * by their IATA code, and the marks are checked after the airline list is replaced and after more
 * than ten airlines are marked.
 */
package de.quavitec.fmg.mucapp.provider;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.quavitec.fmg.mucapp.AppSingletons;
import de.quavitec.fmg.mucapp.model.Airline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AirlineProviderImplTest {

    /**
     * Builds one airline as JSON text in the shape parseAndReplace reads, with a vCard holding
     * heading, summary, contact data and airline data; name and iata are pasted in unescaped, so
     * they must not contain quotes.
     */
    private static String airline(String name, String iata) {
        return "{\"vCard\":{\"ueberschrift\":\"" + name + "\",\"zusammenfassung\":\"Flights to Europe\","
                + "\"kontaktdaten\":{\"telefonnummer\":\"+49 89 1\",\"mobilnummer\":\"\",\"faxnummer\":\"\",\"mailadresse\":\"\",\"webadresse_url\":\"\"},"
                + "\"airlinedaten\":{\"iata\":\"" + iata + "\",\"abfertigungsbereich\":\"Terminal 2\","
                + "\"vorabend_checkin\":\"yes\",\"abfertigungsagent\":\"Agent\"}}}";
    }

    @Test
    public void myMucSurvivesAReplaceOfTheAirlines() throws Exception {
        // Without the reset, a provider left by an earlier test could still hold its airlines and
        // marks.
        AppSingletons.reset();
        Context context = RuntimeEnvironment.getApplication();
        AirlineProviderImpl provider = AirlineProviderImpl.getInstance(context);

        assertTrue(provider.parseAndReplace(new JSONObject("{\"airlines\":[" + airline("Alpine Air", "AA") + ","
                + airline("Bavaria Wings", "BW") + "]}")));
        // The id comes from the provider after parsing, so the test never assumes how ids are
        // assigned.
        Long id = provider.getAirlineIdByIata("BW");
        assertTrue(provider.changeMyMuc(id, true));
        // The second list drops Alpine Air and keeps only Bavaria Wings; the mark on BW must still
        // be found after the replace.
        assertTrue(provider.parseAndReplace(new JSONObject("{\"airlines\":[" + airline("Bavaria Wings", "BW") + "]}")));
        assertEquals("Bavaria Wings", provider.getMyMucAirlines().get(0).getName());
    }

    @Test
    public void myMucKeepsTheOrderOfAddingBeyondTenAirlines() throws Exception {
        AppSingletons.reset();
        AirlineProviderImpl provider = AirlineProviderImpl.getInstance(RuntimeEnvironment.getApplication());
        List<String> airlines = new ArrayList<String>();
        for (int i = 0; i < 12; i++) {
            // Codes run from AA for i = 0 to AL for i = 11, since 'A' + 11 is 'L'.
            airlines.add(airline("Air " + i, "A" + (char) ('A' + i)));
        }
        // List.toString gives "[e1, e2, ...]", which is a valid JSON array because each element is
        // a JSON object.
        assertTrue(provider.parseAndReplace(new JSONObject("{\"airlines\":" + airlines + "}")));
        // the last two get positions 10 and 11; one position taken twice would put Air 9 before Air 10
        List<String> expected = new ArrayList<String>();
        // Air 0 to Air 8 are added in order, then 11, 10 and 9; expected is built in the same
        // order, so getMyMucAirlines must return the order of adding, not name or code order.
        for (int i : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 10, 9 }) {
            assertTrue(provider.changeMyMuc(provider.getAirlineIdByIata("A" + (char) ('A' + i)), true));
            expected.add("Air " + i);
        }
        List<String> myMuc = new ArrayList<String>();
        for (Airline airline : provider.getMyMucAirlines()) {
            myMuc.add(airline.getName());
        }
        assertEquals(expected, myMuc);
    }
}
