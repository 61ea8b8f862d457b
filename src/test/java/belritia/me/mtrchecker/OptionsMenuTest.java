/*
 * Exercises the options menu. The language item flips the stored language, which takes effect only
 * at the next start, for tab titles and station names alike, and a line flip made after the switch
 * survives the restart. The tab items move the pager only once both stations are chosen, while the
 * request item always does. About shows its dialog, and back pops the two chooser screens one at a
 * time before it finishes the activity.
 */
package belritia.me.mtrchecker;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OptionsMenuTest extends AppTest {

    private static String firstTab(MainActivity activity) {
        return ((TextView) ((SlidingTabLayout) activity.findViewById(R.id.tabs)).getChildAt(0)).getText().toString();
    }

    @Test
    public void theLanguageItemTogglesTheLanguageOfTheNextStart() throws Exception {
        MainActivity activity = startWithDatabase();
        // The switch stores Language as 1 and shows a toast, but the tabs already built keep their
        // English titles.
        shadowOf(activity).clickMenuItem(R.id.language_settings);
        assertEquals(1, prefs().getInt("Language", -1));
        assertEquals(activity.getString(R.string.language_effect), ShadowToast.getTextOfLatestToast());
        assertEquals("Request", firstTab(activity));

        newProcess();
        activity = start(true);
        assertEquals("查詢", firstTab(activity));
        assertEquals("荃灣", openLine(activity, R.id.startButton, R.id.twlineLayout).getItemAtPosition(0));
        // Two back presses pop the station list and then the line list; the item is then clicked
        // again to switch the language back.
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.language_settings);

        newProcess();
        activity = start(true);
        assertEquals("Request", firstTab(activity));
        assertEquals("Tsuen Wan", openLine(activity, R.id.startButton, R.id.twlineLayout).getItemAtPosition(0));
    }

    @Test
    public void aLineFlippedAfterALanguageChangeIsStillFlippedAtTheNextStart() throws Exception {
        MainActivity activity = startWithDatabase();
        shadowOf(activity).clickMenuItem(R.id.language_settings);
        openLine(activity, R.id.startButton, R.id.twlineLayout);
        activity.findViewById(R.id.imageButton).performClick();

        newProcess();
        activity = start(true);
        // The flip made after the switch shows in the other language's names after the restart.
        assertEquals("中環", openLine(activity, R.id.startButton, R.id.twlineLayout).getItemAtPosition(0));
    }

    @Test
    public void tabItemsSwitchTabsOnlyOnceBothStationsAreChosenAndRequestAlways() throws Exception {
        MainActivity activity = startWithDatabase();
        ViewPager pager = activity.findViewById(R.id.pager);
        shadowOf(activity).clickMenuItem(R.id.route_settings);
        shadowOf(activity).clickMenuItem(R.id.fare_settings);
        shadowOf(activity).clickMenuItem(R.id.time_settings);
        // Before any station is chosen, the route, fare and time items leave the pager on page 0.
        assertEquals(0, pager.getCurrentItem());
        pick(activity, R.id.startButton, R.id.twlineLayout, "Central");
        shadowOf(activity).clickMenuItem(R.id.time_settings);
        // A start station alone is not enough either.
        assertEquals(0, pager.getCurrentItem());
        pick(activity, R.id.endButton, R.id.twlineLayout, "Tsim Sha Tsui");
        int[] items = {R.id.time_settings, R.id.fare_settings, R.id.route_settings, R.id.request_settings};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            // In turn, time goes to page 3, fare to 2, route to 1 and request to 0, which is 3 - i
            // for i from 0 to 3.
            assertEquals(3 - i, pager.getCurrentItem());
        }
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        MainActivity activity = start(true);
        shadowOf(activity).clickMenuItem(R.id.about_settings);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertEquals(activity.getString(R.string.about_desc), shadowOf(about).getMessage().toString());
    }

    @Test
    public void backPopsTheChoosersOneAtATimeThenFinishes() throws Exception {
        MainActivity activity = startWithDatabase();
        openLine(activity, R.id.startButton, R.id.twlineLayout);
        // Opening a line pushes two entries: the line list and that line's station list.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The third back, with an empty stack, finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
