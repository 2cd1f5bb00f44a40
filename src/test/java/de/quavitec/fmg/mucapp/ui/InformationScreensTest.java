/*
 * Robolectric tests that open each information screen the way the app does and check what it shows
 * against the providers or the raw JSON resources. Before each test the initial data is loaded
 * again. A list screen is built and listOf waits for its loader to fill the list. A row is
 * clicked, and follow builds the detail activity from the intent the list recorded, so extras pass
 * as they would in the app. Expected counts come from rawArray and rawLength, which read through
 * the ctx field set in the @Before method, so they only work after that setup.
 */
package de.quavitec.fmg.mucapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import de.quavitec.fmg.mucapp.PreferenceKeys;
import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.DataPrivacyContent;
import de.quavitec.fmg.mucapp.model.HotlineContact;
import de.quavitec.fmg.mucapp.model.ImpressumContent;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.InformationContentComplex;
import de.quavitec.fmg.mucapp.model.MeansOfTravel;
import de.quavitec.fmg.mucapp.model.SafetyInformation;
import de.quavitec.fmg.mucapp.provider.DataPrivacyProviderImpl;
import de.quavitec.fmg.mucapp.provider.HotlineContactProviderImpl;
import de.quavitec.fmg.mucapp.provider.ImpressumProviderImpl;
import de.quavitec.fmg.mucapp.provider.MeansOfTravelProviderImpl;
import de.quavitec.fmg.mucapp.provider.ParkingDataProviderImpl;
import de.quavitec.fmg.mucapp.provider.SafetyInformationProviderImpl;
import de.quavitec.fmg.mucapp.ui.fragment.MyMucFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The information screens on the initial data, started as the app starts them (drawer intents,
 * and the intents the list screens send for their details).
 */
@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {

    /**
     * Application context, set again before each test; rawArray, rawLength and the provider
     * lookups all go through it.
     */
    private Context ctx;

    /**
     * JUnit runs this before every test, so each test starts from the same provider state and not
     * from what an earlier test added to My MUC.
     */
    @Before
    public void loadInitialData() {
        ctx = RuntimeEnvironment.getApplication();
        // Resets the app singletons and runs MucService's initial-data action synchronously, so
        // the providers hold the data before any screen is built.
        ScreenTestSupport.loadInitialData(ctx);
    }

    @Test
    public void meansOfTravelShowTheirDetailsAndTheRentalCarEntryLeadsToTheRentalCars() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its fragments
        // and loaders have started.
        MeansOfTravelActivity list = Robolectric.buildActivity(MeansOfTravelActivity.class).setup().get();
        // Returns only after the fragment's loader has put at least one row into the list.
        ListView travels = listOf(list, R.id.meansoftravel);
        List<MeansOfTravel> data = MeansOfTravelProviderImpl.getInstance(ctx).getMeansOfTravel();
        // The list must show one row per entry of the "anfahrtabfahrt" array in the raw resource.
        assertEquals(rawLength(R.raw.anfahrtabfahrt, "anfahrtabfahrt"), travels.getCount());
        int rentalCar = -1;
        for (int i = 0; i < data.size(); i++) {
            // getView with a null convertView inflates a fresh row, and text() expects that row to
            // be a TextView.
            assertEquals(data.get(i).getTitle(), text(travels.getAdapter().getView(i, null, travels)));
            // Keeps the index of the entry titled like the rental car string; if several match,
            // the last one wins.
            if (data.get(i).getTitle().equals(ctx.getString(R.string.meansoftravel_rental_car))) rentalCar = i;
        }

        // The second half of the test clicks this entry, so it must exist.
        assertTrue("no means of travel named " + ctx.getString(R.string.meansoftravel_rental_car), rentalCar >= 0);
        // The click makes the list start an intent, which Robolectric records instead of
        // launching.
        travels.performItemClick(null, 0, 0);
        // Takes the recorded intent, checks it targets the detail class and builds that activity
        // with it.
        MeansOfTravelDetailActivity detail = follow(list, MeansOfTravelDetailActivity.class);
        // The detail fills its views asynchronously, so the test polls until the title matches the
        // first entry.
        waitFor(() -> text(detail.findViewById(R.id.title)).equals(data.get(0).getTitle()));
        assertInformationContents(data.get(0).getContent(), detail.findViewById(R.id.generalInfoContentInclude));
        // For the first entry the linker button must be GONE, while the rental car entry below
        // must make it VISIBLE.
        assertEquals(View.GONE, detail.findViewById(R.id.linkerButton).getVisibility());

        // The rental car entry's button opens the rental car companies, their details show opening hours and contact
        travels.performItemClick(null, rentalCar, rentalCar);
        // getNextStartedActivity consumes intents in order; the first click's intent was already
        // taken, so this returns the rental car detail's intent.
        MeansOfTravelDetailActivity rentalDetail = follow(list, MeansOfTravelDetailActivity.class);
        View linker = rentalDetail.findViewById(R.id.linkerButton);
        // The button becomes visible only once the detail has loaded its entry, so the test waits
        // before clicking it.
        waitFor(() -> linker.getVisibility() == View.VISIBLE);
        linker.performClick();
        RentalCarActivity rentalCars = follow(rentalDetail, RentalCarActivity.class);
        ListView companies = listOf(rentalCars, R.id.rentalcar);
        // One row per entry of the "mietwagen" array in the mietwagen_anbieter resource.
        assertEquals(rawLength(R.raw.mietwagen_anbieter, "mietwagen"), companies.getCount());
        // The first company's name is read before the click so the detail can be compared with it.
        String company = text(companies.getAdapter().getView(0, null, companies));
        companies.performItemClick(null, 0, 0);
        RentalCarDetailActivity companyDetail = follow(rentalCars, RentalCarDetailActivity.class);
        waitFor(() -> text(companyDetail.findViewById(R.id.name)).equals(company));
        // Visible opening hours and phone views show that the detail found this company's data.
        assertEquals(View.VISIBLE, companyDetail.findViewById(R.id.openingHoursTitle1).getVisibility());
        assertEquals(View.VISIBLE, companyDetail.findViewById(R.id.phoneContent).getVisibility());

        // A company the provider doesn't know: the details say so
        Robolectric.buildActivity(RentalCarDetailActivity.class, new Intent(ctx, RentalCarDetailActivity.class)
                .putExtra(RentalCarDetailActivity.BUNDLE_ARG_RENTALCAR_ID, "unknown")).setup();
        // Built directly with the id "unknown", the detail has nothing to show; the only check is
        // that the latest toast becomes the no_match string, polled because the lookup finishes
        // later.
        waitFor(() -> ctx.getString(R.string.no_match).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void timeSpendingCategoryFilterNarrowsTheListAndATapShowsTheDetails() throws Exception {
        // The controller is kept so the activity can be recreated at the end of the test.
        ActivityController<TimeSpendingActivity> controller = Robolectric.buildActivity(TimeSpendingActivity.class).setup();
        TimeSpendingActivity activity = controller.get();
        ListView list = listOf(activity, R.id.timespendings);
        // The unfiltered list must hold every entry of the "zeitvertreib" array.
        JSONArray items = rawArray(R.raw.zeitvertreib, "zeitvertreib");
        assertEquals(items.length(), list.getCount());

        Spinner categories = activity.findViewById(R.id.category);
        // The category spinner is filled asynchronously and needs more than one entry before one
        // can be picked.
        waitFor(() -> categories.getCount() > 1);
        // The third spinner entry is the category under test; its label is compared with each
        // item's listInfos.category.
        String category = categories.getAdapter().getItem(2).toString();
        int inCategory = 0;
        // Counts the items in that category. For example, with 12 items of which 4 match, the list
        // must shrink from 12 to 4 rows.
        for (int i = 0; i < items.length(); i++) {
            if (category.equals(items.getJSONObject(i).getJSONObject("listInfos").getString("category"))) inCategory++;
        }
        // If every item were in the category, the wait below would pass without any filtering
        // happening.
        assertNotEquals(items.length(), inCategory);
        categories.setSelection(2);
        // The lambda needs an effectively final copy of the count.
        final int expected = inCategory;
        waitFor(() -> list.getCount() == expected);

        // The first of the category shows its title, description and information contents
        String title = text(list.getAdapter().getView(0, null, list).findViewById(R.id.nameTextView));
        list.performItemClick(null, 0, 0);
        TimeSpendingDetailActivity detail = follow(activity, TimeSpendingDetailActivity.class);
        waitFor(() -> text(detail.findViewById(R.id.name)).equals(title));
        // Besides the title, the detail must show a non-empty description and at least one
        // information content.
        assertTrue(text(detail.findViewById(R.id.description)).length() > 0);
        assertTrue(((ViewGroup) detail.findViewById(R.id.informationInclude)).getChildCount() > 0);

        // After a rotation the list keeps its category
        controller.recreate();
        // controller.get() now returns the new instance; views taken from the old one no longer
        // apply.
        Spinner restored = controller.get().findViewById(R.id.category);
        ListView filtered = listOf(controller.get(), R.id.timespendings);
        waitFor(() -> restored.getCount() > 1 && restored.getSelectedItemPosition() == 2 && filtered.getCount() == expected);
    }

    @Test
    public void aSafetyNoticeShowsItsContentsAndGoesToMyMuc() throws Exception {
        SafetyInformationActivity list = Robolectric.buildActivity(SafetyInformationActivity.class).setup().get();
        ListView notices = listOf(list, R.id.safetyinfo);
        // The provider's list is the reference for both the number and the order of the rows.
        List<SafetyInformation> data = SafetyInformationProviderImpl.getInstance(ctx).getSafetyInformations();
        assertEquals(data.size(), notices.getCount());
        // Index 1 is used here and below, so the data needs at least two notices.
        assertEquals(data.get(1).getTitle(), text(notices.getAdapter().getView(1, null, notices)));

        notices.performItemClick(null, 1, 1);
        SafetyInformationDetailActivity detail = follow(list, SafetyInformationDetailActivity.class);
        LinearLayout contents = detail.findViewById(R.id.infoContentInput);
        // The contents are inflated after the detail's data arrives, so the test waits for the
        // first child.
        waitFor(() -> contents.getChildCount() > 0);
        assertInformationContents(data.get(1).getContent(), contents);

        // The My MUC add item must report the click as handled.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_myMucAdd));
        // Right after the click, the notice must be the first safety entry the provider lists for
        // My MUC.
        assertEquals(data.get(1).getId(), SafetyInformationProviderImpl.getInstance(ctx).getMyMucSafetyInformation().get(0).getId());
    }

    @Test
    public void theHotlineShowsEachNumberAsPhoneLink() {
        // The contacts are read right after setup, with no wait for a loader.
        HotlineActivity activity = Robolectric.buildActivity(HotlineActivity.class).setup().get();
        List<HotlineContact> contacts = HotlineContactProviderImpl.getInstance(ctx).getHotlineContacts();
        LinearLayout shown = activity.findViewById(R.id.hotlineContactsInput);
        // One child view per entry of the "contacts" array in the hotline resource.
        assertEquals(rawLength(R.raw.hotline, "contacts"), shown.getChildCount());
        for (int i = 0; i < contacts.size(); i++) {
            View contact = shown.getChildAt(i);
            assertEquals(contacts.get(i).getName(), text(contact.findViewById(R.id.contactTitle)));
            TextView number = contact.findViewById(R.id.contactNumber);
            // The cast needs the number's text to carry spans; exactly one URLSpan must cover it.
            URLSpan[] links = ((Spanned) number.getText()).getSpans(0, number.length(), URLSpan.class);
            assertEquals(1, links.length);
            // The expected link keeps only "+" and digits. For example, "+1 (234) 56-7" gives
            // "tel:+1234567".
            assertEquals("tel:" + contacts.get(i).getNumber().replaceAll("[^+0-9]", ""), links[0].getURL());
        }
    }

    @Test
    public void impressumAndDataPrivacyShowTheirTexts() {
        ImpressumActivity impressum = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
        // Each impressum entry becomes one child of this container.
        ViewGroup parts = impressum.findViewById(R.id.impressumInclude);
        // The first impressum content is the one checked against the first shown part.
        ImpressumContent publisher = ImpressumProviderImpl.getInstance(ctx).getImpressum().getContents().get(0);
        assertEquals(rawLength(R.raw.impressum, "impressum"), parts.getChildCount());
        assertEquals(publisher.getContentTitle(), text(parts.getChildAt(0).findViewById(R.id.impressumContentTitle)));
        // The first part's information contents must match its headers and texts one by one.
        assertInformationContents(publisher.getContents(), parts.getChildAt(0).findViewById(R.id.infoContentInclude));

        DataPrivacyActivity privacy = Robolectric.buildActivity(DataPrivacyActivity.class).setup().get();
        ViewGroup sections = privacy.findViewById(R.id.dataPrivacyInclude);
        // The first stored data privacy section is compared with the first shown section.
        DataPrivacyContent stored = DataPrivacyProviderImpl.getInstance(ctx).getDataPrivacy().getContents().get(0);
        assertEquals(rawLength(R.raw.datenschutz, "datenschutz"), sections.getChildCount());
        View section = sections.getChildAt(0);
        assertEquals(stored.getTitle(), text(section.findViewById(R.id.dataPrivacyContentTitle)));
        assertEquals(stored.getTeaser(), text(section.findViewById(R.id.dataPrivacyContentTeaser)));
        // The first complex content carries a text and a list of items, checked against the first
        // shown content view.
        InformationContentComplex myMuc = stored.getContents().get(0);
        View shown = ((ViewGroup) section.findViewById(R.id.infoContentInclude)).getChildAt(0);
        assertEquals(myMuc.getText(), text(shown.findViewById(R.id.textContent)));
        ViewGroup listed = shown.findViewById(R.id.listInclude);
        // One child in listInclude per list item, and the first child's text is that item.
        assertEquals(myMuc.getListItems().size(), listed.getChildCount());
        assertEquals(myMuc.getListItems().get(0), text(listed.getChildAt(0)));
    }

    @Test
    public void feedbackSendMakesTheMailToTheSettingsAddress() {
        // Writes the feedback address into the app's preferences file; commit() writes
        // synchronously, so the activity reads it during setup.
        ctx.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE).edit()
                .putString(PreferenceKeys.SETTING_feedbackMail, "feedback@airport.example.com").commit();
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Spinner position 1 below corresponds to subjects[1], from which the expected subject is
        // built.
        String[] subjects = ctx.getResources().getStringArray(R.array.feedback_subjects);
        ((Spinner) activity.findViewById(R.id.spinnerSubject)).setSelection(1);
        ((EditText) activity.findViewById(R.id.forenameInput)).setText("Anna");
        ((EditText) activity.findViewById(R.id.surnameInput)).setText("Berger");
        ((EditText) activity.findViewById(R.id.message)).setText("Nice terrace");
        // Sending starts a chooser, and the form fields filled above are what go into the mail.
        activity.findViewById(R.id.sendFeedbackButton).performClick();

        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String uri = mail.getData().toString();
        // The URI must begin with the address and the subject with spaces written as %20. For
        // example, "Lost item" becomes "Lost%20item", followed by "&body=".
        assertTrue(uri, uri.startsWith("mailto:feedback@airport.example.com?subject=" + subjects[1].replace(" ", "%20") + "&body="));
        // Takes everything after "&body=" (six characters) and decodes it.
        String body = android.net.Uri.decode(uri.substring(uri.indexOf("&body=") + 6));
        // The body must hold forename and surname joined by a space, as well as the message.
        assertTrue(body, body.contains("Anna Berger") && body.contains("Nice terrace"));
        // the form is emptied
        assertEquals("", text(activity.findViewById(R.id.message)));
    }

    @Test
    public void theParkingOfficeShowsItsDataAndARememberedSpotStaysAndShowsInMyMuc() throws Exception {
        ParkingOfficeActivity office = Robolectric.buildActivity(ParkingOfficeActivity.class).setup().get();
        // The office's name must be the one the parking provider holds.
        assertEquals(ParkingDataProviderImpl.getInstance(ctx).getParkingOffice().getName(), text(office.findViewById(R.id.parkingOffice)));
        // Visible opening hours and phone views show that the office data reached the screen.
        assertEquals(View.VISIBLE, office.findViewById(R.id.openingHoursContent1).getVisibility());
        assertEquals(View.VISIBLE, office.findViewById(R.id.phoneContent).getVisibility());

        // The controller is kept for the recreate below.
        ActivityController<RememberParkingActivity> controller = Robolectric.buildActivity(RememberParkingActivity.class).setup();
        RememberParkingActivity parking = controller.get();
        // Lets the spinners' adapters fill before a selection is made.
        idle();
        Spinner zones = parking.findViewById(R.id.spinnerParkzone);
        // Each selection is followed by idle() so the spinner's selection listener, which runs
        // from the main looper, has fired before the next step.
        zones.setSelection(1);
        idle();
        String zone = zones.getSelectedItem().toString();
        Spinner levels = parking.findViewById(R.id.spinnerLevelRow);
        levels.setSelection(1);
        idle();
        // Zone, level and note are captured here and must be the same after the recreate.
        String level = levels.getSelectedItem().toString();
        ((EditText) parking.findViewById(R.id.noticeEditText)).setText("Next to the lift");

        // Rebuilds the activity as on a rotation; the remembered spot must survive it.
        controller.recreate();
        // The new instance replaces the old reference, whose views are gone.
        parking = controller.get();
        idle();
        assertEquals(zone, ((Spinner) parking.findViewById(R.id.spinnerParkzone)).getSelectedItem());
        assertEquals(level, ((Spinner) parking.findViewById(R.id.spinnerLevelRow)).getSelectedItem());
        assertEquals("Next to the lift", text(parking.findViewById(R.id.noticeEditText)));

        // Adding to My MUC must be handled and must make the spot appear on the My MUC screen.
        assertTrue(shadowOf(parking).clickMenuItem(R.id.action_myMucAdd));
        MyMucActivity myMuc = Robolectric.buildActivity(MyMucActivity.class).setup().get();
        // The My MUC fragment's expandable list holds one group per kind of saved item.
        ExpandableListView groups = ((MyMucFragment) myMuc.getSupportFragmentManager().findFragmentById(R.id.myMuc)).getExpandableListView();
        // The groups arrive through a loader; more than one means the data has come in.
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() > 1);
        int spots = 0;
        while (groups.getExpandableListAdapter().getGroup(spots) != MyMucFragment.GroupType.PARKINGSPOT) spots++;
        // The parking spot group's first child is inflated fresh, with a null convertView.
        View spot = groups.getExpandableListAdapter().getChildView(spots, 0, true, null, groups);
        // The row's first line must end with the zone and the second with the level.
        assertTrue(text(spot.findViewById(R.id.line1)).endsWith(zone));
        assertTrue(text(spot.findViewById(R.id.line2)).endsWith(level));
    }

    // --- helpers ---

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the loaders' results have arrived. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds, each of 50 ms looper time plus a 10 ms real sleep that lets loader
        // background threads progress, which is about 3 s of real waiting.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The list of a list fragment, once its loader has filled it. */
    private static ListView listOf(FragmentActivity activity, int fragmentId) throws InterruptedException {
        // The fragment is found by its id in the activity's layout and must be a ListFragment.
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getListView();
        // Waits until the loader has put at least one row in.
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    /** Starts the activity that the given one has asked for, with its intent. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Consumes the oldest intent the activity recorded, so calls must follow the order of the
        // clicks.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Builds the target with the very intent, so it reads the same extras as in the app.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void assertInformationContents(List<InformationContent> expected, View shown) {
        ViewGroup group = (ViewGroup) shown;
        // The shown group must have exactly one child per content, in the same order.
        assertEquals(expected.size(), group.getChildCount());
        for (int i = 0; i < expected.size(); i++) {
            // A null header or text in the model must show as an empty string.
            assertEquals(orEmpty(expected.get(i).getHeader()), text(group.getChildAt(i).findViewById(R.id.infoTitle)));
            assertEquals(orEmpty(expected.get(i).getText()), text(group.getChildAt(i).findViewById(R.id.textContent)));
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    private JSONArray rawArray(int res, String key) throws Exception {
        try (InputStream in = ctx.getResources().openRawResource(res); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the Scanner return the whole stream as one token, which is
            // parsed as a JSON object before the array under the key is taken; try-with-resources
            // closes the Scanner and the stream.
            return new JSONObject(s.useDelimiter("\\A").next()).getJSONArray(key);
        }
    }

    private int rawLength(int res, String key) {
        try {
            // A missing resource, bad JSON or an absent key ends up in the catch and fails the
            // test.
            return rawArray(res, key).length();
        } catch (Exception e) {
            // Wrapping the checked exception lets callers use this inside expressions without
            // declaring throws.
            throw new AssertionError(e);
        }
    }
}
