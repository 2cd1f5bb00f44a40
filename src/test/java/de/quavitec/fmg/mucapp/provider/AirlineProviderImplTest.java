package de.quavitec.fmg.mucapp.provider;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.quavitec.fmg.mucapp.AppSingletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AirlineProviderImplTest {

    private static String airline(String name, String iata) {
        return "{\"vCard\":{\"ueberschrift\":\"" + name + "\",\"zusammenfassung\":\"Flights to Europe\","
                + "\"kontaktdaten\":{\"telefonnummer\":\"+49 89 1\",\"mobilnummer\":\"\",\"faxnummer\":\"\",\"mailadresse\":\"\",\"webadresse_url\":\"\"},"
                + "\"airlinedaten\":{\"iata\":\"" + iata + "\",\"abfertigungsbereich\":\"Terminal 2\","
                + "\"vorabend_checkin\":\"yes\",\"abfertigungsagent\":\"Agent\"}}}";
    }

    @Test
    public void myMucSurvivesAReplaceOfTheAirlines() throws Exception {
        AppSingletons.reset();
        Context context = RuntimeEnvironment.getApplication();
        AirlineProviderImpl provider = AirlineProviderImpl.getInstance(context);

        assertTrue(provider.parseAndReplace(new JSONObject("{\"airlines\":[" + airline("Alpine Air", "AA") + ","
                + airline("Bavaria Wings", "BW") + "]}")));
        Long id = provider.getAirlineIdByIata("BW");
        assertTrue(provider.changeMyMuc(id, true));
        assertTrue(provider.parseAndReplace(new JSONObject("{\"airlines\":[" + airline("Bavaria Wings", "BW") + "]}")));
        assertEquals("Bavaria Wings", provider.getMyMucAirlines().get(0).getName());
    }
}
