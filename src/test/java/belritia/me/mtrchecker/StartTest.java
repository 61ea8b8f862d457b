/*
 * Checks the first screen: the toolbar serves as the action bar, the four tabs have their titles
 * in order, a tap on a tab selects its page, and no dialog appears when storage is granted.
 * Without storage permission, the revoked-permission dialog is shown.
 */
package belritia.me.mtrchecker;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void opensWithToolbarAndFourTabsThatSelectTheirPage() {
        MainActivity activity = start(true);
        assertNotNull(activity.getSupportActionBar());
        SlidingTabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = {"Request", "Route", "Fare", "Time"};
        assertEquals(titles.length, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        tabs.getChildAt(2).performClick();
        // No idle() is needed here because the tab's tap sets the pager's item synchronously.
        assertEquals(2, pager.getCurrentItem());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutStoragePermissionShowsTheRevokedDialog() {
        // Storage permission is withheld; phone state is still granted.
        start(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage permission is revoked.", shadowOf(dialog).getMessage().toString());
    }
}
