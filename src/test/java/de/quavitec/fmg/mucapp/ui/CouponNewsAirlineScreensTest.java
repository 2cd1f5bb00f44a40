/*
 * Drives the coupon, news and airline screens in Robolectric against the providers' initial data,
 * which is loaded before each test. Each test reads the expected rows from the provider and starts
 * the list activity. It compares the shown rows, then taps a row and launches the detail activity
 * from the very intent the list started, so list and detail are checked as one chain. Each detail
 * test ends with the My MUC add action and reads MyMucManagerImpl back to find the item. The
 * airline test also covers search narrowing, the empty view and swapping the airline inside an
 * open detail fragment.
 */
package de.quavitec.fmg.mucapp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Airline;
import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.model.InformationContent;
import de.quavitec.fmg.mucapp.model.News;
import de.quavitec.fmg.mucapp.provider.AirlineProviderImpl;
import de.quavitec.fmg.mucapp.provider.CouponProvider;
import de.quavitec.fmg.mucapp.provider.CouponProviderImpl;
import de.quavitec.fmg.mucapp.provider.MyMucManagerImpl;
import de.quavitec.fmg.mucapp.provider.NewsProviderImpl;
import de.quavitec.fmg.mucapp.ui.fragment.AirlineDetailsFragment;

import static de.quavitec.fmg.mucapp.ui.ScreenTestSupport.actionBarMenu;
import static de.quavitec.fmg.mucapp.ui.ScreenTestSupport.await;
import static de.quavitec.fmg.mucapp.ui.ScreenTestSupport.column;
import static de.quavitec.fmg.mucapp.ui.ScreenTestSupport.rowTexts;
import static de.quavitec.fmg.mucapp.ui.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The coupon, news and airline screens on the initial data, started as the drawer starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponNewsAirlineScreensTest {

    /**
     * Application context handed to every provider, manager and activity intent in this class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loadInitialData() {
        // Runs before each test so provider reads and screens start from the same data; expected
        // lists are always taken from the providers after this load.
        ScreenTestSupport.loadInitialData(context);
    }

    private static <T extends FragmentActivity> T start(Class<T> type, Intent intent) {
        // setup() drives create, start, resume and visible, so the activity's fragments and views
        // exist when the caller gets it back.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListView list(FragmentActivity activity, int fragmentId) {
        // The fragment at this id must be a support ListFragment, or the cast throws
        // ClassCastException.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getListView();
    }

    /** Taps the row and returns the intent of the detail screen that it starts. */
    private static Intent tap(FragmentActivity activity, ListView list, int position, Class<?> detail) {
        // The click goes to the adapter position; getNextStartedActivity takes the started intent
        // off the shadow's queue, so later calls see only later starts.
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(detail.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private MyMucManagerImpl myMuc() {
        // getInstance returns the shared manager, and loadData runs before every read-back so the
        // result reflects what was stored through the detail screen.
        MyMucManagerImpl myMuc = MyMucManagerImpl.getInstance(context);
        myMuc.loadData();
        return myMuc;
    }

    @Test
    public void couponsListHelpDetailLinkedShopAndMyMuc() {
        CouponProvider provider = CouponProviderImpl.getInstance(context);
        final List<String> names = new ArrayList<String>();
        for (Coupon coupon : provider.getCoupons()) {
            names.add(coupon.getName());
        }
        // An empty provider would make the row comparison below pass with nothing shown, so data
        // is required first.
        assertFalse(names.isEmpty());
        CouponActivity activity = start(CouponActivity.class, new Intent(context, CouponActivity.class));
        final ListView list = list(activity, R.id.coupon);
        // equals on the lists checks both the count and the order of the row names against the
        // provider order.
        await(() -> rowTexts(list, R.id.nameTextView).equals(names));

        // the help dialog shows the coupons help text
        assertTrue(actionBarMenu(activity).performIdentifierAction(R.id.action_coupon, 0));
        // Runs the work posted by the menu action so the dialog exists before getLatestAlertDialog
        // is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // Non-empty is checked first so the loop cannot pass without checking anything; every
        // header and text must appear in the one dialog message.
        assertFalse(provider.getInformation().isEmpty());
        for (InformationContent help : provider.getInformation()) {
            assertTrue(message.contains(help.getHeader()) && message.contains(help.getText()));
        }

        // a tap opens the detail with the coupon's texts
        Intent intent = tap(activity, list, 0, CouponDetailActivity.class);
        // The coupon is looked up by the id extra the list put into the intent, so the detail is
        // compared with what the tapped row carried.
        final Coupon coupon = provider.getCouponById(intent.getStringExtra(CouponDetailActivity.BUNDLE_ARG_COUPON_ID));
        final CouponDetailActivity detail = start(CouponDetailActivity.class, intent);
        await(() -> coupon.getName().equals(text(detail, R.id.name)));
        assertEquals(coupon.getDescription(), text(detail, R.id.description));

        // the linked shop opens its detail
        detail.findViewById(R.id.commercialLinkButton).performClick();
        // The linked shop button must start an activity whose commercial id extra equals the id of
        // the coupon's commercial object, so that object must exist in the initial data.
        Intent shop = shadowOf(detail).getNextStartedActivity();
        assertEquals(coupon.getCommercialObject(context).getId(),
                shop.getStringExtra(CommercialDetailActivity.BUNDLE_ARG_COMMERCIAL_ID));

        // My MUC add is seen by MyMucManagerImpl
        await(() -> actionBarMenu(detail).findItem(R.id.action_myMucAdd).isVisible());
        // The add item is awaited as visible first; performIdentifierAction returning true means
        // the menu handled the id. Only membership of the id is checked afterwards, not position
        // or count.
        assertTrue(actionBarMenu(detail).performIdentifierAction(R.id.action_myMucAdd, 0));
        List<String> ids = new ArrayList<String>();
        for (Coupon c : myMuc().getCoupons()) {
            ids.add(c.getId());
        }
        assertTrue(ids.contains(coupon.getId()));
    }

    @Test
    public void newsListDetailLinkAndMyMuc() {
        List<News> news = NewsProviderImpl.getInstance(context).getNews();
        final List<String> titles = new ArrayList<String>();
        int withLink = -1;
        for (News n : news) {
            if (withLink < 0 && !TextUtils.isEmpty(n.getLink())) {
                withLink = titles.size();
            }
            titles.add(n.getTitle());
        }
        assertTrue(withLink >= 0);
        NewsActivity activity = start(NewsActivity.class, new Intent(context, NewsActivity.class));
        final ListView list = list(activity, R.id.news);
        // withLink is the index of the first news with a non-empty link, because titles.size() at
        // that moment equals that item's index. For example, with empty links on items 0 and 1 and
        // a link on item 2, withLink is 2. The assert above guarantees the link button step below
        // has something to open.
        await(() -> rowTexts(list, 0).equals(titles));

        // a tap opens the detail with the news' texts
        Intent intent = tap(activity, list, withLink, NewsDetailActivity.class);
        // The tapped list position is used directly as the provider index, so rows and provider
        // order must line up one to one.
        final News item = news.get(withLink);
        assertEquals(item.getId(), intent.getStringExtra(NewsDetailActivity.BUNDLE_ARG_NEWS_ID));
        final NewsDetailActivity detail = start(NewsDetailActivity.class, intent);
        await(() -> item.getTitle().equals(text(detail, R.id.infoTitle)));
        assertEquals(item.getContent(), text(detail, R.id.textContent));

        // the link opens the browser
        detail.findViewById(R.id.linkerButton).performClick();
        // The link must start ACTION_VIEW whose data string equals the news link exactly.
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(item.getLink(), browser.getDataString());

        // My MUC add is seen by MyMucManagerImpl
        await(() -> actionBarMenu(detail).findItem(R.id.action_myMucAdd).isVisible());
        // Same read-back as for coupons: the news id must be among MyMucManagerImpl's stored news
        // after the add action.
        assertTrue(actionBarMenu(detail).performIdentifierAction(R.id.action_myMucAdd, 0));
        List<String> ids = new ArrayList<String>();
        for (News n : myMuc().getNews()) {
            ids.add(n.getId());
        }
        assertTrue(ids.contains(item.getId()));
    }

    @Test
    public void airlinesListSearchDetailAndMyMuc() throws Exception {
        AirlineProviderImpl provider = AirlineProviderImpl.getInstance(context);
        // getAirlines with projection rowid and name and a null filter yields every airline;
        // column pulls the name values in cursor order.
        final List<String> all = column(provider.getAirlines(new String[] { "rowid", "name" }, null), "name");
        assertFalse(all.isEmpty());
        AirlineActivity activity = start(AirlineActivity.class, new Intent(context, AirlineActivity.class));
        final ListView list = list(activity, R.id.airlines);
        await(() -> rowTexts(list, 0).equals(all));

        // a search narrows the list
        SearchView search = (SearchView) actionBarMenu(activity).findItem(R.id.action_search).getActionView();
        // The query is the first word of the first airline's name, so a name "Alpha Beta" gives
        // "Alpha". The provider's own filtered result must still contain that airline and be
        // strictly shorter than the full list, or narrowing would not be visible.
        String query = all.get(0).split(" ")[0];
        final List<String> found = column(provider.getAirlines(new String[] { "rowid", "name" }, query), "name");
        assertTrue(found.contains(all.get(0)) && found.size() < all.size());
        search.setQuery(query, false);
        await(() -> rowTexts(list, 0).equals(found));

        // a tap opens the detail with the airline's texts
        Intent intent = tap(activity, list, 0, AirlineDetailActivity.class);
        // After filtering, row 0 is found.get(0). The id travels as a long extra, read with -1 as
        // the default when it is absent.
        final Airline airline = provider.getAirlineById(
                intent.getLongExtra(AirlineDetailActivity.BUNDLE_ARG_AIRLINE_ID, -1));
        assertEquals(found.get(0), airline.getName());
        final AirlineDetailActivity detail = start(AirlineDetailActivity.class, intent);
        await(() -> airline.getName().equals(text(detail, R.id.airlineName)));
        assertEquals(airline.getIata(), text(detail, R.id.iataContent));

        // My MUC add is seen by MyMucManagerImpl
        await(() -> actionBarMenu(detail).findItem(R.id.action_myMucAdd).isVisible());
        // Airlines are matched by internal id, a long, after the add action on the detail screen.
        assertTrue(actionBarMenu(detail).performIdentifierAction(R.id.action_myMucAdd, 0));
        List<Long> ids = new ArrayList<Long>();
        for (Airline a : myMuc().getAirlines()) {
            ids.add(a.getInternalId());
        }
        assertTrue(ids.contains(airline.getInternalId()));

        // a search without match shows the empty text
        search.setQuery("zzzqqq", false);
        // A query matching no airline must empty the adapter and show the list's empty view with
        // the no-airlines string.
        await(() -> list.getAdapter().getCount() == 0);
        TextView empty = (TextView) list.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(context.getString(R.string.airlines_noairlines), empty.getText().toString());

        // another airline in the same details, as the two-pane list sets it: its empty fields show empty
        assertTrue(provider.parseAndReplace(new JSONObject("{\"airlines\":[{\"vCard\":{\"ueberschrift\":\"Nordwind\","
                + "\"zusammenfassung\":\"\",\"kontaktdaten\":{\"telefonnummer\":\"\",\"mobilnummer\":\"\","
                + "\"faxnummer\":\"\",\"mailadresse\":\"\",\"webadresse_url\":\"\"},\"airlinedaten\":{\"iata\":\"Q9\","
                + "\"abfertigungsbereich\":\"\",\"vorabend_checkin\":\"\",\"abfertigungsagent\":\"\"}}}]}")));
        ((AirlineDetailsFragment) detail.getSupportFragmentManager().findFragmentById(R.id.details))
                .setAirline(provider.getAirlineIdByIata("Q9"));
        // parseAndReplace swaps in one airline whose name is Nordwind, whose IATA is Q9 and whose
        // other fields are empty strings; setAirline on the open fragment must rebind it. Both the
        // dispatch area label and its content must then read empty, so nothing from the previous
        // airline remains.
        await(() -> "Nordwind".equals(text(detail, R.id.airlineName)));
        assertEquals("", text(detail, R.id.airlineDispatchAreaText));
        assertEquals("", text(detail, R.id.dispatchAreaContent));
    }
}
