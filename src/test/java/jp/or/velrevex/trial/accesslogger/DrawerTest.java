/*
 * Drives the navigation drawer of MainActivity: the menu it lists, whether it opens by itself, and
 * which fragment each item leads to, depending on what has been bought. Each test seeds state in
 * setUp, calls launch to build and settle a fresh activity, and then either selects items through
 * a DrawerItemListener or looks up fragments by tag.
 */
package jp.or.velrevex.trial.accesslogger;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Drawer graph types. The device here has no mobile counters: its default type is 1. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * This field is replaced on every launch() call, so it always points at the newest activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stored version of 1 keeps the first-run confirm dialog away. The Total row stamped
        // with the current time keeps the stale-timer warning away, so the tests see only the
        // drawer.
        TestSupport.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE)
                .edit().putInt("version", 1).commit();
        TestSupport.insert(System.currentTimeMillis(), "Total", 0, null, 0, 0, 0, 0);
    }

    /**
     * Each call builds a new activity. The returned menu belongs to that new instance, not to any
     * earlier one.
     */
    private Menu launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        return activity.navigationView.getMenu();
    }

    /**
     * Returns null when no fragment with that tag has been added.
     */
    private Fragment shown(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void listsThreeTypesAndOpensOnceByItself() throws Exception {
        Menu menu = launch();
        assertEquals(3, menu.size());
        // The menu order is title 1, then title 3, then title 2, which is not the order of the
        // resource numbers.
        assertEquals(activity.getString(R.string.navigation_title_1), menu.getItem(0).getTitle());
        assertEquals(activity.getString(R.string.navigation_title_3), menu.getItem(1).getTitle());
        assertEquals(activity.getString(R.string.navigation_title_2), menu.getItem(2).getTitle());
        assertTrue(activity.drawerLayout.isDrawerVisible(activity.navigationView));

        // The second launch builds a new activity, yet its drawer stays closed. Whatever records
        // that the drawer has already opened lives outside the activity instance.
        launch();
        assertFalse(activity.drawerLayout.isDrawerVisible(activity.navigationView));
    }

    @Test
    public void aPaidTypeIsOfferedAndTheFreeOneShowsTheSectionAgain() throws Exception {
        Menu menu = launch();
        DrawerItemListener listener = new DrawerItemListener(activity);
        // With nothing bought, item 0 does not switch views. It opens the Purchase dialog, which
        // offers option_item004.
        listener.onNavigationItemSelected(menu.getItem(0));
        TestSupport.settle();
        DialogFragment offer = (DialogFragment) shown("Purchase");
        assertEquals(activity.getString(R.string.purchase_announce, activity.getString(R.string.option_item004)),
                ((TextView) offer.getDialog().findViewById(R.id.message_view)).getText().toString());
        offer.dismiss();

        Fragment before = shown("monthly_fragment");
        listener.onNavigationItemSelected(menu.getItem(1));
        TestSupport.settle();
        assertNotNull(shown("monthly_fragment"));
        // The comparison is by reference, so selecting item 1 must put in a new monthly fragment.
        // If none was shown before, this only proves that one is shown now.
        assertTrue(before != shown("monthly_fragment"));
        assertTrue(menu.getItem(1).isChecked());
    }

    @Test
    public void withTheSetATypeReshowsTheSectionInIt() throws Exception {
        // With trial_set_001 bought, item 2 sets graph type 2 on both the activity and the
        // fragment's arguments.
        TestSupport.buy("trial_set_001");
        Menu menu = launch();
        new DrawerItemListener(activity).onNavigationItemSelected(menu.getItem(2));
        TestSupport.settle();
        assertEquals(2, activity.graphType);
        assertEquals(2, shown("monthly_fragment").getArguments().getInt("graph_type"));
    }

    @Test
    public void aNewTypeOnTheRangeListGoesBackToChoosingTheRange() throws Exception {
        TestSupport.buy("trial_option_004");
        Menu menu = launch();
        // This puts the app on section 13, the range list, before the drawer is used.
        activity.showSection(new android.content.Intent().putExtra("section_number", 13)
                .putExtra("start", "2026-01-01").putExtra("end", "2026-01-02"));
        TestSupport.settle();
        new DrawerItemListener(activity).onNavigationItemSelected(menu.getItem(0));
        TestSupport.settle();
        // Choosing a type from the range list goes back to sum_up_fragment, with graph_type 0 for
        // item 0.
        assertNotNull(shown("sum_up_fragment"));
        assertEquals(0, shown("sum_up_fragment").getArguments().getInt("graph_type"));
    }
}
