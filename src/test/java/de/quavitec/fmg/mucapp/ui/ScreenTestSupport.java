package de.quavitec.fmg.mucapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.quavitec.fmg.mucapp.service.MucService;
import de.quavitec.fmg.mucapp.service.SettingManager;

import de.quavitec.fmg.mucapp.AppSingletons;

import static org.junit.Assert.assertTrue;

/**
 * What the screen tests share: the app's first data load, waiting for the loaders, the action bar menu and the
 * texts of list rows.
 */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /**
     * Runs the app's first load of the initial data as EntryMainActivity starts it (MucService with the init action),
     * with the settings host on the data server stand-in, after dropping the singletons of earlier tests.
     */
    static void loadInitialData(Context context) {
        try {
            // Reset first, so singletons created below hold nothing from an earlier test.
            AppSingletons.reset();
            Intent init = new Intent(context, MucService.class).setAction(MucService.ACTION_INITIAL_DATA)
                    .putExtra(MucService.EXTRA_INITIAL_DATA_LANGUAGE,
                            SettingManager.getInstance(context).getUsedLanguage());
            MucService service = Robolectric.buildService(MucService.class, init).create().get();
            // onHandleIntent can't be called from this package; by reflection it runs on the test
            // thread, so the load is done on return.
            Method onHandleIntent = MucService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, init);
        } catch (Exception e) {
            // Any failure, including one thrown inside onHandleIntent, fails the test.
            throw new AssertionError(e);
        }
    }

    /** Lets the loaders' background work and the main looper run until the condition holds (at most 10 s). */
    static void await(BooleanSupplier condition) {
        // 500 rounds of 20 ms sleep: about 10 s plus the looper's time; the condition is checked
        // before each round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag; later sleeps then end at once and the wait shortens.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The options menu the activity has put into its action bar. */
    static Menu actionBarMenu(Activity activity) {
        ShadowLooper.idleMainLooper();
        // find gives null without an action menu view, and this throws.
        return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    /**
     * Depth-first: the view itself, then its children in order; the first match wins.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the list's rows show in the given text view (0: the row is the text view). */
    static List<String> rowTexts(ListView list, int textViewId) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built anew without a recycled view; with id 0 the row itself must be a
            // TextView.
            View row = adapter.getView(i, null, list);
            TextView text = (TextView) (textViewId == 0 ? row : row.findViewById(textViewId));
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The values of a cursor's column; closes the cursor. */
    static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        cursor.close();
        return values;
    }

    /** The text of the activity's text view with the given id. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
