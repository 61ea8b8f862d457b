/*
 * Requests a route between two stations, then opens the Fare tab (page 2) or the Time tab (page 3)
 * and compares the texts shown with the values the server's data gives for that pair.
 */
package belritia.me.mtrchecker;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FareTimeTest extends AppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theFareTabShowsTheEightFaresWithoutTheExtraBlock() throws Exception {
        MainActivity activity = startWithDatabase();
        request(activity, R.id.twlineLayout, "Central", R.id.twlineLayout, "Tsim Sha Tsui");
        View fares = tab(activity, 2, MainActivity.FareInfoFragment.class);
        int[] ids = {R.id.textView6, R.id.textView18, R.id.textView7, R.id.textView9, R.id.textView10, R.id.textView12,
                R.id.textView13, R.id.textView15};
        // Paired with ids by index: ids[i] must show values[i].
        String[] values = {"10.5", "12.5", "5.3", "5.2", "6.2", "2.0", "6.1", "5.1"};
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(fares, ids[i]));
        // For this pair the extra fare block is hidden.
        assertEquals(View.GONE, fares.findViewById(R.id.fare_ae).getVisibility());
    }

    @Test
    public void aZeroFareIsFreeAndTheExtraBlockShowsWhenItsFirstFareIsNotZero() throws Exception {
        MainActivity activity = startWithDatabase();
        request(activity, R.id.drlineLayout, "Sunny Bay", R.id.drlineLayout, "Disneyland Resort");
        View fares = tab(activity, 2, MainActivity.FareInfoFragment.class);
        // A fare of zero is shown as the word "Free" rather than a number.
        assertEquals("Free", text(fares, R.id.textView12));
        assertEquals("6.2", text(fares, R.id.textView6));

        // A second request in the same activity replaces the pair, and the Fare tab is rebuilt for
        // it.
        request(activity, R.id.aelineLayout, "Hong Kong", R.id.aelineLayout, "Airport");
        View extra = tab(activity, 2, MainActivity.FareInfoFragment.class).findViewById(R.id.fare_ae);
        assertEquals(View.VISIBLE, extra.getVisibility());
        // The extra block is visible here because its first fare is non-zero.
        assertEquals("115.0", text(extra, R.id.textView21));
        assertEquals("205.0", text(extra, R.id.textView22));
        assertEquals("57.5", text(extra, R.id.textView24));
        assertEquals("102.5", text(extra, R.id.textView25));
    }

    @Test
    public void theTimeTabShowsTheThreeTimesOfThePair() throws Exception {
        MainActivity activity = startWithDatabase();
        request(activity, R.id.twlineLayout, "Central", R.id.twlineLayout, "Tsim Sha Tsui");
        View times = tab(activity, 3, MainActivity.TimeInfoFragment.class);
        // The three time fields of the pair, compared as the exact strings shown.
        assertEquals("06:01", text(times, R.id.textView21));
        assertEquals("01:02", text(times, R.id.textView22));
        assertEquals("2-4 min", text(times, R.id.textView20));
    }
}
