/*
 * Robolectric UI tests of the gastronomy list and detail screens on the initial data, which is
 * loaded before each test. The expected rows come from the commercial provider queried directly
 * through names(), and the tests wait with await until the screen's rows or state match. startList
 * builds the activity and rotate recreates it. Both update the controller and activity fields that
 * list() reads, so a list view has to be fetched again after each rotation. The tests cover
 * search, the detail screen, adding to My MUC, the empty text, the place filter, and area and
 * category choices kept over a rotation.
 */
package de.quavitec.fmg.mucapp.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.provider.CommercialProvider;
import de.quavitec.fmg.mucapp.provider.CommercialProviderImpl;
import de.quavitec.fmg.mucapp.provider.MyMucManagerImpl;

import static de.quavitec.fmg.mucapp.model.CommercialObject.CommercialType.GASTRONOMIE;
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
 * The shopping, gastronomy and services screens (CommercialActivity / CommercialDetailActivity) on the initial data,
 * here through the gastronomy screens as the drawer opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommercialScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The provider the expected values are read from, independent of the screens.
     */
    private final CommercialProvider provider = CommercialProviderImpl.getInstance(context);

    @Before
    public void loadInitialData() {
        // Each test needs the providers filled with the initial data before a screen is built.
        ScreenTestSupport.loadInitialData(context);
    }

    /**
     * The gastronomy names in provider order, filtered by the query and place; null leaves a
     * filter out. The projection asks for id and name, and only the name column is returned.
     */
    private List<String> names(String query, CommercialObject.Place place) {
        return column(provider.getCommercialObjectByType(GASTRONOMIE, new String[] { "id", "name" }, query, place,
                null, null), "name");
    }

    /**
     * Set by startList; rotate replaces activity, and list() always reads the current one.
     */
    private ActivityController<GastronomieActivity> controller;
    private GastronomieActivity activity;

    /** Starts the gastronomy list as the drawer does and returns its list view. */
    private ListView startList() {
        controller = Robolectric.buildActivity(GastronomieActivity.class, new Intent(context, GastronomieActivity.class));
        // setup() takes the activity through create, start and resume, so its fragment and list
        // exist.
        activity = controller.setup().get();
        return list();
    }

    private ListView list() {
        // Looks up the list fragment in the current activity, so after a rotation it returns the
        // new fragment's list.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.commercials))
                .getListView();
    }

    /** Recreates the screen as a rotation does and returns its new list view. */
    private ListView rotate() {
        // recreate() destroys and rebuilds the activity with its saved state, as a rotation does.
        controller.recreate();
        activity = controller.get();
        return list();
    }

    /** The position of the spinner's entry with the given text. */
    private static int position(Spinner spinner, String text) {
        // Compares the entries' toString texts. An unknown text throws an AssertionError with that
        // text, so a missing spinner entry fails the test.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void listSearchDetailAndMyMuc() {
        final ListView list = startList();

        // the list shows the gastronomy of the initial data
        final List<String> all = names(null, null);
        assertFalse(all.isEmpty());
        // The list is filled later, so the test waits until its rows equal the provider's names in
        // the same order.
        await(() -> rowTexts(list, R.id.nameTextView).equals(all));

        // a search narrows the list
        SearchView search = (SearchView) actionBarMenu(activity).findItem(R.id.action_search).getActionView();
        // The first word of the first name, for example "Blue" for "Blue Bar".
        final String query = all.get(0).split(" ")[0];
        final List<String> found = names(query, null);
        // The search must keep the first item and drop at least one other, or it would show no
        // narrowing.
        assertTrue(found.contains(all.get(0)) && found.size() < all.size());
        // false leaves the query unsubmitted, so the list has to follow the text change alone.
        search.setQuery(query, false);
        await(() -> rowTexts(list, R.id.nameTextView).equals(found));

        // a tap opens the detail with the item's texts
        shadowOf(list).performItemClick(0);
        Intent detailIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GastronomieDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        String id = detailIntent.getStringExtra(CommercialDetailActivity.BUNDLE_ARG_COMMERCIAL_ID);
        // The id from the intent is resolved through the provider, so the detail texts can be
        // compared with its name and description.
        final CommercialObject item = provider.getCommcercialObjectById(id);
        assertEquals(found.get(0), item.getName());
        final GastronomieDetailActivity detail = Robolectric.buildActivity(GastronomieDetailActivity.class,
                detailIntent).setup().get();
        await(() -> item.getName().equals(text(detail, R.id.name)));
        assertEquals(item.getDescription(), text(detail, R.id.description));

        // My MUC add from the detail is seen by MyMucManagerImpl
        await(() -> actionBarMenu(detail).findItem(R.id.action_myMucAdd).isVisible());
        // performIdentifierAction returns true when the menu item was handled.
        assertTrue(actionBarMenu(detail).performIdentifierAction(R.id.action_myMucAdd, 0));
        MyMucManagerImpl myMuc = MyMucManagerImpl.getInstance(context);
        // Reloads My MUC so the item added from the detail screen is read.
        myMuc.loadData();
        List<String> myMucIds = new ArrayList<String>();
        for (CommercialObject o : myMuc.getCommercialObjects(GASTRONOMIE)) {
            myMucIds.add(o.getId());
        }
        assertTrue(myMucIds.contains(id));

        // a search without match shows the empty text
        search.setQuery("zzzqqq", false);
        // A query that matches nothing must empty the list and show the empty view with the
        // no_matches text.
        await(() -> list.getAdapter().getCount() == 0);
        TextView empty = (TextView) list.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(context.getString(R.string.no_matches), empty.getText().toString());
    }

    @Test
    public void placeRadioFiltersTheListAndTheFiltersStayOnRotation() {
        final ListView list = startList();
        final List<String> nonPublic = names(null, CommercialObject.Place.NONPUBLIC);
        // The non-public subset must be neither empty nor the whole list, so the filter makes a
        // visible difference.
        assertTrue(nonPublic.size() > 0 && nonPublic.size() < names(null, null).size());

        View root = list.getRootView();
        // The radio button is found through the list's root view, the same window the fragment is
        // in.
        root.findViewById(R.id.radio_place_nonpublic).performClick();
        await(() -> rowTexts(list, R.id.nameTextView).equals(nonPublic));

        final ListView rotated = rotate();
        // After a rotation the new list must still show only the non-public rows.
        await(() -> rowTexts(rotated, R.id.nameTextView).equals(nonPublic));

        // an area and a category (that no gastronomy has together) are taken again after a rotation
        activity.findViewById(R.id.radio_place_all).performClick();
        final Spinner area = activity.findViewById(R.id.area);
        final Spinner category = activity.findViewById(R.id.category);
        // The spinners fill later; a count above one shows that their entries have arrived.
        await(() -> area.getCount() > 1 && category.getCount() > 1);
        area.setSelection(position(area, "Terminal 1"));
        category.setSelection(position(category, "Bars and Lounges"));
        rotate();
        final Spinner areaAgain = activity.findViewById(R.id.area);
        final Spinner categoryAgain = activity.findViewById(R.id.category);
        // After the rotation both choices must still be selected and the list, read through list()
        // from the new activity, must be empty, since no gastronomy has both.
        await(() -> areaAgain.getCount() > 1 && "Terminal 1".equals(areaAgain.getSelectedItem().toString())
                && "Bars and Lounges".equals(categoryAgain.getSelectedItem().toString())
                && list().getAdapter().getCount() == 0);
    }
}
