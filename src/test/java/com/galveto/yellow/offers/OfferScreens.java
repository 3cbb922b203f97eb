/*
 * Static helpers shared by the deals, events, collections and dishes tests. open checks and builds
 * a screen, nextStarted pops the next activity started, text reads a label, and the row helpers
 * read, wait for and tap rows of any list or grid through its adapter.
 */
package com.galveto.yellow.offers;

import static com.galveto.yellow.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the deals, events, collections and dishes tests do on the screens. */
final class OfferScreens {

    private OfferScreens() {
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early when an intent targets a different screen than the test means to open.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent nextStarted() {
        // Idles first so that starts posted to the main looper are recorded. Each call consumes
        // one started intent and returns null when none is left.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }


    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The titles the rows of the list or grid show (header and footer rows left out). */
    static List<String> rowTitles(AbsListView list, int titleId) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter gives an empty list, so a waiting assertRows keeps polling instead of
        // throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Negative view types, such as the one the platform's header wrapper gives to headers
            // and footers, are skipped.
            if (adapter.getItemViewType(i) >= 0) {
                // Passing a null convertView builds a fresh row view, so the titles reflect the
                // adapter's current data.
                titles.add(((TextView) adapter.getView(i, null, list).findViewById(titleId)).getText().toString());
            }
        }
        return titles;
    }

    /** Waits until the list's rows show these titles, in this order. */
    static void assertRows(final AbsListView list, int titleId, String... expected) throws InterruptedException {
        try {
            // Waits for an exact, ordered match.
            waitFor(() -> rowTitles(list, titleId).equals(Arrays.asList(expected)));
        } finally {
            // Runs in finally, so a timeout in waitFor is reported as the expected titles against
            // the ones shown.
            assertEquals(Arrays.asList(expected), rowTitles(list, titleId));
        }
    }

    /** Taps the first row whose item passes the test. */
    static <T> void clickRow(AbsListView list, Class<T> type, Predicate<T> test) {
        ListAdapter adapter = list.getAdapter();
        // Positions include header rows, so the isInstance check skips items of other types before
        // the predicate is applied.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (type.isInstance(item) && test.test(type.cast(item))) {
                // The click uses a freshly built row view with the adapter's own position and id,
                // as a tap on that row would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached only when no row's item matches, so the test fails here instead of acting on a
        // wrong row.
        throw new AssertionError("no such row");
    }
}
