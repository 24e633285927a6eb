/*
 * Checks the options menu shared by the screens. One test checks that an entry starts its screen
 * and that the store entry opens the app's market link. The other checks that the store entry
 * falls back to the web store page when nothing takes market links. Entries are found by their
 * title string through pick, not by id.
 */
package com.mivorio.dev897117.app1034306;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * The web store page for this package. The fallback test registers a browser for exactly this
     * URL, so the fallback intent must match it in action and data.
     */
    private static final String STORE_PAGE = "http://play.google.com/store/apps/details?id=com.mivorio.dev897117.app1034306";

    /**
     * Builds the options menu into a MenuBuilder and selects the first entry whose title equals
     * the string resource, returning the handler's result. A missing entry fails the test instead
     * of returning false, so a renamed or dropped title shows up as a clear error.
     */
    private static boolean pick(MivorioActivity activity, int titleRes) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares against the CharSequence title, which need not be a String.
            if (activity.getString(titleRes).contentEquals(item.getTitle())) {
                return activity.onOptionsItemSelected(item);
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(titleRes));
    }

    @Test
    public void menuEntriesStartTheScreenAndRunTheStoreLink() {
        Html155610 activity = Robolectric.buildActivity(Html155610.class).setup().get();

        assertTrue(pick(activity, R.string.Html155610_activity_title));
        // Selecting the screen's own entry still starts a new activity for that screen.
        assertEquals(Html155610.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(pick(activity, R.string.Googleplay_1583394964_85f8a24b29_activity_title));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.mivorio.dev897117.app1034306", market.getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheStorePageWhenNoAppTakesMarketLinks() {
        Html155610 activity = Robolectric.buildActivity(Html155610.class).setup().get();
        // With activity checks on, nothing resolves the market link, so the store entry has to try
        // another intent. The ResolveInfo below makes only the web page resolvable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);

        // runIntent is called on a new entry object with the activity as context, skipping the
        // menu.
        new Googleplay_1583394964_85f8a24b29().runIntent(activity);
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
