/*
 * Covers choosing stations. Picking from a line's list sets the button and pops both choosers.
 * Flipping a line reverses its list for both buttons and is stored per line, so it survives a
 * restart. A partly typed end station is completed when its field loses focus. A request with no
 * stations, or with the same station twice, shows a toast and leaves the pager on page 0.
 */
package belritia.me.mtrchecker;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class JourneyTest extends AppTest {

    @Test
    public void aStationFromALineListSetsTheButton() throws Exception {
        MainActivity activity = startWithDatabase();
        ListView stations = openLine(activity, R.id.startButton, R.id.twlineLayout);
        assertEquals("Tsuen Wan Line", ((TextView) activity.findViewById(R.id.lineHeaderTitle)).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.twlineColor),
                ((ColorDrawable) activity.findViewById(R.id.lineHeader).getBackground()).getColor());
        // The line lists 16 stations; with Tsuen Wan first, row 15 (the last row) is Central.
        assertEquals(16, stations.getCount());
        assertEquals("Tsuen Wan", stations.getItemAtPosition(0));
        stations.performItemClick(null, 15, 15);
        idle();
        assertEquals("Central", ((Button) activity.findViewById(R.id.startButton)).getText().toString());
        // An empty back stack shows that both the line list and the station list were popped after
        // the pick.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aFlippedLineIsReversedPicksTheMirroredStationAndIsRemembered() throws Exception {
        MainActivity activity = startWithDatabase();
        openLine(activity, R.id.startButton, R.id.twlineLayout);
        activity.findViewById(R.id.imageButton).performClick();
        ListView stations = activity.findViewById(R.id.listView2);
        assertEquals("Central", stations.getItemAtPosition(0));
        // The flip is stored per line as 1 under a key that ends in the line's number.
        assertEquals(1, prefs().getInt("flip8", 0));
        // Row 0 of the flipped list is Central, the row that was last before the flip.
        stations.performItemClick(null, 0, 0);
        idle();
        stations = openLine(activity, R.id.endButton, R.id.twlineLayout);
        // The end chooser also shows the line flipped: row 1 is Admiralty and row 2 is Tsim Sha
        // Tsui.
        assertEquals("Admiralty", stations.getItemAtPosition(1));
        stations.performItemClick(null, 2, 2);
        idle();
        activity.findViewById(R.id.requestButton).performClick();
        idle();
        assertEquals(Arrays.asList("Central", "Admiralty", "Tsim Sha Tsui"), items(activity.findViewById(R.id.listView1)));

        // After a restart the list is still flipped, so the flip is read back from the
        // preferences.
        newProcess();
        activity = start(true);
        assertEquals("Central", openLine(activity, R.id.startButton, R.id.twlineLayout).getItemAtPosition(0));
    }

    @Test
    public void aTypedEndStationTakesTheFirstSuggestionWhenTheFieldIsLeft() throws Exception {
        MainActivity activity = startWithDatabase();
        // commitNow adds the fragment synchronously, so its end_station field can be found
        // straight after.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MainActivity.RequestInfoFragment()).commitNow();
        EditText end = activity.findViewById(R.id.end_station);
        end.requestFocus();
        end.setText("Admi");
        // Losing focus replaces "Admi" with the first matching station name.
        end.clearFocus();
        assertEquals("Admiralty", end.getText().toString());
    }

    @Test
    public void theSameStationTwiceOrNoneShowsTheToastAndStays() throws Exception {
        MainActivity activity = startWithDatabase();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Neither station has been chosen yet.
        activity.findViewById(R.id.requestButton).performClick();
        assertEquals("Please choose two different stations.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Central is picked from two different lines and still counts as the same station.
        request(activity, R.id.twlineLayout, "Central", R.id.islineLayout, "Central");
        assertEquals("Please choose two different stations.", ShadowToast.getTextOfLatestToast());
        // The pager stays on the Request page.
        assertEquals(0, pager.getCurrentItem());
    }
}
