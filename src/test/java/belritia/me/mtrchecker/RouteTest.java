/*
 * Requests routes and checks the Route tab: the travel time and the station rows in order, with a
 * line image per row. It also checks the transfer rows placed after interchanges and the station
 * menu, which opens the station map or a geo location for a station row and starts nothing for a
 * transfer row.
 */
package belritia.me.mtrchecker;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RouteTest extends AppTest {

    private static int image(ListView route, int row) {
        // Builds the row afresh through the adapter, with no recycled view, and returns the
        // resource id its image was created from.
        View view = route.getAdapter().getView(row, null, route);
        return shadowOf(((ImageView) view.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theRouteTabShowsTheTravelTimeAndTheStationsInOrder() throws Exception {
        MainActivity activity = startWithDatabase();
        request(activity, R.id.twlineLayout, "Central", R.id.twlineLayout, "Tsim Sha Tsui");
        // A successful request moves the pager to the Route tab, page 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Travel time: 5 minutes", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        ListView route = activity.findViewById(R.id.listView1);
        assertEquals(Arrays.asList("Central", "Admiralty", "Tsim Sha Tsui"), items(route));
        // The first row, middle rows and last row use the start, plain and end images of the line.
        assertEquals(R.drawable.twline_start, image(route, 0));
        assertEquals(R.drawable.twline, image(route, 1));
        assertEquals(R.drawable.twline_end, image(route, 2));
    }

    @Test
    public void aTransferHintRowFollowsEachInterchange() throws Exception {
        MainActivity activity = startWithDatabase();
        request(activity, R.id.twlineLayout, "Tsim Sha Tsui", R.id.islineLayout, "Causeway Bay");
        ListView route = activity.findViewById(R.id.listView1);
        // A transfer hint row follows the interchange station and counts as a list item of its
        // own, so the later stations shift down by one.
        assertEquals(Arrays.asList("Tsim Sha Tsui", "Admiralty", "Change to Island Line towards Chai Wan", "Wan Chai",
                "Causeway Bay"), items(route));
        // The interchange row combines both lines' images; the hint row shows the next line's
        // transfer image.
        assertEquals(R.drawable.twline_isline, image(route, 1));
        assertEquals(R.drawable.isline_transfer, image(route, 2));
        TextView hint = route.getAdapter().getView(2, null, route).findViewById(R.id.txt);
        // The hint row's text takes the transferHint colour.
        assertEquals(activity.getResources().getColor(R.color.transferHint), hint.getCurrentTextColor());

        request(activity, R.id.erlineLayout, "Sha Tin", R.id.twlineLayout, "Central");
        route = activity.findViewById(R.id.listView1);
        assertEquals(Arrays.asList("Sha Tin", "Tai Wai", "Kowloon Tong", "Change to Kwun Tong Line towards Yau Ma Tei",
                "Shek Kip Mei", "Prince Edward", "Change to Tsuen Wan Line towards Central", "Mong Kok", "Yau Ma Tei",
                "Jordan", "Tsim Sha Tsui", "Admiralty", "Central"), items(route));
        // Row 5 is Prince Edward, the interchange, and its image joins the two lines.
        assertEquals(R.drawable.ktline_twline, image(route, 5));

        request(activity, R.id.twlineLayout, "Jordan", R.id.wrlineLayout, "Hung Hom");
        route = activity.findViewById(R.id.listView1);
        // A walkway between stations gets its own hint row, just like a line change.
        assertEquals(Arrays.asList("Jordan", "Tsim Sha Tsui", "Change to the walkway towards East Tsim Sha Tsui",
                "East Tsim Sha Tsui", "Change to West Rail Line towards Hung Hom", "Hung Hom"), items(route));
        // Row 3, East Tsim Sha Tsui, joins the walkway to the West Rail Line.
        assertEquals(R.drawable.tunnel_wrline, image(route, 3));
    }

    private static Intent chooseFromStationMenu(MainActivity activity, int row, int item) {
        ListView route = activity.findViewById(R.id.listView1);
        // getChildAt takes an index among the list's visible child views, and the menu shows as an
        // AlertDialog with two items.
        route.showContextMenuForChild(route.getChildAt(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Station map", menu.getListView().getItemAtPosition(0).toString());
        assertEquals("Google Maps", menu.getListView().getItemAtPosition(1).toString());
        shadowOf(menu).clickOnItem(item);
        idle();
        // Returns the next intent the activity started and removes it from the queue, or null if
        // none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theStationMenuOpensTheMapOrGoogleMapsAndNothingForATransferRow() throws Exception {
        MainActivity activity = startWithDatabase();
        request(activity, R.id.twlineLayout, "Tsim Sha Tsui", R.id.islineLayout, "Causeway Bay");
        Intent map = chooseFromStationMenu(activity, 0, 0);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The first item opens the station's map document as a view intent.
        assertEquals("http://www.mtr.com.hk/archive/ch/services/maps/tst.pdf", map.getDataString());
        Intent geo = chooseFromStationMenu(activity, 4, 1);
        // The second item gives a geo URI with the station's coordinates and a query naming the
        // station, aimed at the maps app's package.
        assertEquals("geo:22.3657838,114.1357313?q=Causeway+Bay Station", geo.getDataString());
        assertEquals("com.google.android.apps.maps", geo.getPackage());
        // Row 2 is the transfer hint row, and choosing from its menu starts nothing.
        assertNull(chooseFromStationMenu(activity, 2, 0));
    }
}
