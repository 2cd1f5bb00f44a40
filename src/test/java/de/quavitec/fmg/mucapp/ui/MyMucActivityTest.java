/*
 * A Robolectric test of the My MUC screen. It adds two landing flights, the shop "shop-101" and
 * the first news item through their providers, and marks the device as registered for push
 * messages. It then checks the screen's groups, a news tap, the push news switch, reordering
 * flights by drag in edit mode, and removing the news. group finds a group's index by type, row
 * returns a child's laid-out view, and touch sends synthetic motion events to the list.
 */
package de.quavitec.fmg.mucapp.ui;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.android.dragdrop.listview.DragNDropListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import de.quavitec.fmg.mucapp.GcmManager;
import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.News;
import de.quavitec.fmg.mucapp.provider.CommercialProviderImpl;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.provider.MyMucManagerImpl;
import de.quavitec.fmg.mucapp.provider.NewsProviderImpl;
import de.quavitec.fmg.mucapp.service.MucService;
import de.quavitec.fmg.mucapp.ui.fragment.MyMucFragment;
import de.quavitec.fmg.mucapp.ui.fragment.MyMucFragment.GroupType;

import static de.quavitec.fmg.mucapp.ui.ScreenTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My MUC with a flight, a shop and a news item added through their providers.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMucActivityTest {

    /**
     * Set when the instance is built; JUnit builds a fresh instance for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Reloads the initial data and resets the singletons, so only what this test adds is in My
        // MUC.
        ScreenTestSupport.loadInitialData(context);
    }

    /**
     * Walks the groups in order and returns the first of the given type, or -1 while it is absent;
     * await uses -1 as "not loaded yet".
     */
    private static int group(ExpandableListAdapter adapter, GroupType type) {
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (adapter.getGroup(g) == type) {
                return g;
            }
        }
        return -1;
    }

    /** The shown row of a child, null while it is not laid out. */
    private static View row(DragNDropListView list, int group, int child) {
        // The flat position counts group headers as well as children. Subtracting the first
        // visible position gives the index among laid-out views, and getChildAt returns null
        // outside that range.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static void touch(View view, int action, float y) {
        // Builds an event with down and event time 0, x fixed at 5 and metaState 0, and hands it
        // straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, y, 0));
    }

    @Test
    public void myMucListsGroupsReordersRemovesSwitchesPushAndOpensNews() throws Exception {
        FlightProvider flights = FlightProviderImpl.getInstance(context);
        // Two landing flights from now; they are added in this order, and the drag below reverses
        // it.
        final List<Flight> two = flights.getXFlightsFromNow(FlightProvider.Type.LANDING_FLIGHTS, 2, false).getFlights();
        flights.changeMyMuc(two.get(0).getId(), true);
        flights.changeMyMuc(two.get(1).getId(), true);
        // The shop id must exist in the initial data for the shopping group to show it.
        CommercialProviderImpl.getInstance(context).changeMyMuc("shop-101", true);
        News news = NewsProviderImpl.getInstance(context).getNews().get(0);
        NewsProviderImpl.getInstance(context).changeMyMuc(news.getId(), true);
        // a device registered for push messages
        context.getSharedPreferences("de.quavitec.fmg.mucapp.preferences.gcm", Context.MODE_PRIVATE).edit()
                .putString(GcmManager.GCM_REGISTRATION_KEY, "registration")
                .putInt(GcmManager.GCM_APP_VERSION_KEY,
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).commit();
        // Together with the GCM registration preferences written above, this flag makes the push
        // setting change start the service checked below.
        context.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pushDeviceRegisteredAtServer", true).commit();

        MyMucActivity activity = Robolectric.buildActivity(MyMucActivity.class).setup().get();
        MyMucFragment fragment = (MyMucFragment) activity.getSupportFragmentManager().findFragmentById(R.id.myMuc);
        final DragNDropListView list = fragment.getExpandableListView();
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The news group appearing is taken as the sign that the loader has delivered all groups.
        await(() -> group(adapter, GroupType.NEWS) != -1);
        int flightGroup = group(adapter, GroupType.FLIGHTS);
        // The flight group lists the flights in the order they were added.
        assertEquals(two.get(0).getId(), ((Flight) adapter.getChild(flightGroup, 0)).getId());
        assertEquals(two.get(1).getId(), ((Flight) adapter.getChild(flightGroup, 1)).getId());
        assertEquals("shop-101", ((CommercialObject) adapter.getChild(group(adapter, GroupType.SHOPPING), 0)).getId());
        int newsGroup = group(adapter, GroupType.NEWS);
        assertEquals(news.getId(), ((News) adapter.getChild(newsGroup, 0)).getId());

        // A tap on the news opens its details
        list.expandGroup(newsGroup);
        // The click uses the flat position of the news child, since the list counts headers too.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(newsGroup, 0)), 0);
        Intent newsIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), newsIntent.getComponent().getClassName());
        // The detail is told which news to show by the "bundleArgNewsId" extra.
        assertEquals(news.getId(), newsIntent.getStringExtra("bundleArgNewsId"));

        // Push news on
        View pushNews = adapter.getChildView(0, 2, true, null, list);
        ((CompoundButton) pushNews.findViewById(R.id.checkBox)).performClick();
        // Child 2 of group 0 is the news push row; clicking its checkbox must turn news pushing on
        // in the manager.
        assertTrue(MyMucManagerImpl.getInstance(context).isPushingNews());
        // the list binds the coupons row into the recycled news row: the news setting stays
        adapter.getChildView(0, 1, true, pushNews, list);
        // After the rebind the news setting must still be on.
        assertTrue(MyMucManagerImpl.getInstance(context).isPushingNews());
        Intent service;
        // Drains the started services until one with the GCM setting-change action appears; the
        // loop stops at null when there is none left.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && !MucService.ACTION_GCM_UP_CHGSETTING.equals(service.getAction()));
        assertNotNull(service);

        // Edit mode: drop the second flight above the first
        activity.findViewById(R.id.toggleEditMode).performClick();
        // The flight rows must be expanded and laid out before their positions can be read.
        list.expandGroup(flightGroup);
        await(() -> row(list, flightGroup, 1) != null);
        View first = row(list, flightGroup, 0);
        View second = row(list, flightGroup, 1);
        // Presses at the middle of the second row, moves to one pixel below the first row's top
        // and releases there.
        touch(list, MotionEvent.ACTION_DOWN, second.getTop() + second.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_MOVE, first.getTop() + 1);
        touch(list, MotionEvent.ACTION_UP, first.getTop() + 1);
        // The provider's My MUC order must now have the second flight first and the first second.
        assertEquals(two.get(1).getId(), flights.getMyMucFlights().get(0).getId());
        assertEquals(two.get(0).getId(), flights.getMyMucFlights().get(1).getId());

        // Remove takes the news out of its provider
        adapter.getChildView(newsGroup, 0, true, null, list).findViewById(R.id.removeButton).performClick();
        assertFalse(NewsProviderImpl.getInstance(context).isAddedToMyMuc(news.getId()));
    }
}
