/*
 * Turns a computed route into the icon sequence and the transfer hint texts for the route list.
 * getImageIdItems parses the route string into legs and walks the station ids, choosing a start,
 * middle, transfer or end icon for each. At each transfer it calls findTerminus to record which
 * terminus the next leg heads toward. wrapString then looks those termini up in the stations table
 * and fills transferStrMap, keyed by row position, with localized hint text. All lists and the map
 * are instance state cleared at the start of every getImageIdItems call, so they describe only the
 * latest route.
 */
package belritia.me.mtrchecker;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MTRRouteParser {

    /**
     * Route indices used both as the first value of each route leg and as row indices into
     * lineStationArr.
     */
    public static final int aeline = 0;
    public static final int drline = 1;
    public static final int tcline = 2;
    public static final int erline = 3;
    public static final int isline = 4;
    public static final int ktline = 5;
    public static final int moline = 6;
    public static final int tkline = 7;
    public static final int twline = 8;
    public static final int wrline = 9;
    /**
     * A walk between stations. 11 is one past the last index of lineStationArr, so this code must
     * never index it.
     */
    public static final int tunnel = 11;
    /** The number of route indices that MainActivity keeps a flip flag for. */
    public static final int routeNumber = 11;

    private Database db;
    /**
     * Hint text per row position, filled by wrapString and handed out as the same object by
     * getTransferStrMap.
     */
    private Map<Integer, String> transferStrMap = new HashMap<>();
    /**
     * positionIntArr and tmpTransferStrList grow together in findTerminus, so entry n of one
     * belongs with entry n of the other; each tmpTransferStrList pair holds a route index and a
     * terminus station id.
     */
    private ArrayList<Integer> positionIntArr = new ArrayList<>();
    private ArrayList<Pair<Integer, Integer>> tmpTransferStrList = new ArrayList<>();
    /**
     * Parsed legs of the current route: a route index and the station id where that leg ends.
     */
    private ArrayList<Pair<Integer, Integer>> hkRoute = new ArrayList<>();
    /**
     * Station ids of each line in track order, indexed by route constant; findTerminus treats the
     * first and last entries as the two termini. Row 10 is empty.
     */
    private final int[][] lineStationArr = {
            {56,47,42,40,39},
            {54,55},
            {43,54,42,21,53,41,40,39},
            {76,75,74,73,72,71,69,68,67,8,65,64},
            {37,36,35,34,33,32,31,30,29,28,27,2,1,26,81,82,83},
            {49,48,38,15,14,13,12,11,10,9,8,7,16,6,5},
            {103,102,101,100,99,98,97,96,67},
            {52,51,50,49,48,32,31},
            {25,24,23,22,21,20,19,18,17,16,6,5,4,3,2,1},
            {120,119,118,117,116,115,114,20,53,111,80,64},
            new int[0]
    };
    /**
     * Transition drawable for each ordered pair of consecutive legs, keyed by a Pair of route
     * indices that is compared by value.
     */
    private Map<Pair<Integer, Integer>, Integer> transferRouteMap = new HashMap<>();
    private Activity activity;

    public MTRRouteParser(Activity activity) {
        this.activity = activity;
        int[] transferPicArr = {
                R.drawable.aeline_tcline,
                R.drawable.aeline_tunnel,
                R.drawable.drline_tcline,
                R.drawable.tcline_aeline,
                R.drawable.tcline_tunnel,
                R.drawable.tcline_twline,
                R.drawable.tcline_wrline,
                R.drawable.tcline_drline,
                R.drawable.erline_ktline,
                R.drawable.erline_moline,
                R.drawable.erline_wrline,
                R.drawable.erline,
                R.drawable.isline_tkline,
                R.drawable.isline_twline,
                R.drawable.isline_tunnel,
                R.drawable.ktline_twline,
                R.drawable.ktline_erline,
                R.drawable.ktline_tkline,
                R.drawable.moline_erline,
                R.drawable.tkline_isline,
                R.drawable.tkline_ktline,
                R.drawable.tkline,
                R.drawable.twline_tcline,
                R.drawable.twline_ktline,
                R.drawable.twline_isline,
                R.drawable.twline_tunnel,
                R.drawable.twline_wrline,
                R.drawable.wrline_tcline,
                R.drawable.wrline_twline,
                R.drawable.wrline_tunnel,
                R.drawable.wrline_erline,
                R.drawable.tunnel_aeline,
                R.drawable.tunnel_tcline,
                R.drawable.tunnel_twline,
                R.drawable.tunnel_wrline,
                R.drawable.tunnel_isline
        };

        // Row i here pairs with entry i of transferPicArr, and the loop below runs to
        // transferPicArr.length, so both arrays must keep the same length and order. Same-line
        // pairs such as erline to erline map to that line's plain drawable.
        int[][] transferIdArr = {
                {aeline,tcline},
                {aeline,tunnel},
                {drline,tcline},
                {tcline,aeline},
                {tcline,tunnel},
                {tcline,twline},
                {tcline,wrline},
                {tcline,drline},
                {erline,ktline},
                {erline,moline},
                {erline,wrline},
                {erline,erline},
                {isline,tkline},
                {isline,twline},
                {isline,tunnel},
                {ktline,twline},
                {ktline,erline},
                {ktline,tkline},
                {moline,erline},
                {tkline,isline},
                {tkline,ktline},
                {tkline,tkline},
                {twline,tcline},
                {twline,ktline},
                {twline,isline},
                {twline,tunnel},
                {twline,wrline},
                {wrline,tcline},
                {wrline,twline},
                {wrline,tunnel},
                {wrline,erline},
                {tunnel,aeline},
                {tunnel,tcline},
                {tunnel,twline},
                {tunnel,wrline},
                {tunnel,isline}
        };

        for (int i = 0; i < transferPicArr.length; i++) {
            Pair<Integer, Integer> transferIdPair = Pair.create(transferIdArr[i][0],transferIdArr[i][1]);
            transferRouteMap.put(transferIdPair, transferPicArr[i]);
        }
    }

    private int getImageId(int lineCode, int status) {

        // Status 0 is a leg start, 1 a station along the leg, 2 the route end, and anything else a
        // transfer; a line code matching no case leaves this ktline default.
        int imageId = R.drawable.ktline;

        switch(lineCode) {
            case aeline:
                if (status == 0) imageId = R.drawable.aeline_start;
                else if (status == 1) imageId = R.drawable.aeline;
                else if (status == 2) imageId = R.drawable.aeline_end;
                else imageId = R.drawable.aeline_transfer;
                break;
            case drline:
                if (status == 0) imageId = R.drawable.drline_start;
                else if (status == 1) imageId = R.drawable.drline;
                else if (status == 2) imageId = R.drawable.drline_end;
                else imageId = R.drawable.drline_transfer;
                break;
            case tcline:
                if (status == 0) imageId = R.drawable.tcline_start;
                else if (status == 1) imageId = R.drawable.tcline;
                else if (status == 2) imageId = R.drawable.tcline_end;
                else imageId = R.drawable.tcline_transfer;
                break;
            case erline:
                if (status == 0) imageId = R.drawable.erline_start;
                else if (status == 1) imageId = R.drawable.erline;
                else if (status == 2) imageId = R.drawable.erline_end;
                else imageId = R.drawable.erline_transfer;
                break;
            case isline:
                if (status == 0) imageId = R.drawable.isline_start;
                else if (status == 1) imageId = R.drawable.isline;
                else if (status == 2) imageId = R.drawable.isline_end;
                else imageId = R.drawable.isline_transfer;
                break;
            case ktline:
                if (status == 0) imageId = R.drawable.ktline_start;
                else if (status == 1) imageId = R.drawable.ktline;
                else if (status == 2) imageId = R.drawable.ktline_end;
                else imageId = R.drawable.ktline_transfer;
                break;
            case moline:
                if (status == 0) imageId = R.drawable.moline_start;
                else if (status == 1) imageId = R.drawable.moline;
                else if (status == 2) imageId = R.drawable.moline_end;
                else imageId = R.drawable.moline_transfer;
                break;
            case tkline:
                if (status == 0) imageId = R.drawable.tkline_start;
                else if (status == 1) imageId = R.drawable.tkline;
                else if (status == 2) imageId = R.drawable.tkline_end;
                else imageId = R.drawable.tkline_transfer;
                break;
            case twline:
                if (status == 0) imageId = R.drawable.twline_start;
                else if (status == 1) imageId = R.drawable.twline;
                else if (status == 2) imageId = R.drawable.twline_end;
                else imageId = R.drawable.twline_transfer;
                break;
            case wrline:
                if (status == 0) imageId = R.drawable.wrline_start;
                else if (status == 1) imageId = R.drawable.wrline;
                else if (status == 2) imageId = R.drawable.wrline_end;
                else imageId = R.drawable.wrline_transfer;
                break;
            case tunnel:
                if (status == 0) imageId = R.drawable.tunnel_start;
                else if (status == 1) imageId = R.drawable.twline;
                else if (status == 2) imageId = R.drawable.tunnel_end;
                else imageId = R.drawable.tunnel_transfer;
                break;
        }

        return imageId;
    }

    private void findTerminus(int position, int route, int thisStation, int nextStation) {

        // For next stations 57 and 78 the station itself is recorded as the terminus, and the line
        // scan is skipped.
        if(nextStation == 57) {
            positionIntArr.add(position);
            tmpTransferStrList.add(new Pair<>(route, 57));
        } else if(nextStation == 78) {
            positionIntArr.add(position);
            tmpTransferStrList.add(new Pair<>(route, 78));
        } else {
            if(route != tunnel) {
                // The scan stops at whichever of the two stations comes first on the line. If
                // thisStation comes first, travel is toward the last entry; if nextStation comes
                // first, travel is toward the first entry. For example, on tcline
                // {43,54,42,21,...} going from 21 to 42, 42 is met at index 2, so the terminus is
                // 43. If neither station is on the line, nothing is recorded for this position.
                for (int i = 0; i < lineStationArr[route].length; i++) {
                    if(lineStationArr[route][i] == thisStation) {
                        positionIntArr.add(position);
                        tmpTransferStrList.add(new Pair<>(route, lineStationArr[route][lineStationArr[route].length - 1]));
                        break;
                    } else if(lineStationArr[route][i] == nextStation) {
                        positionIntArr.add(position);
                        tmpTransferStrList.add(new Pair<>(route, lineStationArr[route][0]));
                        break;
                    }
                }
            } else {
                // A walk has no station array, so the station walked to is recorded as the
                // terminus.
                positionIntArr.add(position);
                tmpTransferStrList.add(new Pair<>(route, nextStation));
            }
        }
    }

    private void wrapString() {

        // With no transfers nothing was collected, so no query runs and transferStrMap stays
        // empty.
        if(tmpTransferStrList.size() > 0) {
            db = MainActivity.getDb();

            StringBuilder unionQuery = new StringBuilder();

            // The query text is built only from integer station ids joined with commas.
            unionQuery.append("SELECT * from stations WHERE station_id IN (");
            String delimiter = "";
            ArrayList<Integer> lineIntArr = new ArrayList<Integer>();
            ArrayList<Integer> terminusIntArr = new ArrayList<>();
            for(int i = 0; i < tmpTransferStrList.size(); i++) {
                unionQuery.append(delimiter);
                delimiter = ",";
                unionQuery.append(tmpTransferStrList.get(i).second);
                terminusIntArr.add(tmpTransferStrList.get(i).second);
                lineIntArr.add(tmpTransferStrList.get(i).first);
            }
            // Keep the result rows in the same order as the termini were collected
            unionQuery.append(") ORDER BY ");
            delimiter = "";
            for(int terminus: terminusIntArr) {
                unionQuery.append(delimiter);
                delimiter = ",";
                unionQuery.append("station_id=");
                unionQuery.append(terminus);
                // station_id=N is 1 on the row for N and 0 elsewhere, so sorting each term DESC in
                // turn ranks N's row at that term's place.
                unionQuery.append(" DESC");
            }
            String query = unionQuery.toString();
            Log.d("query", query);
            Cursor cur = db.query(query);
            // cc walks the collected entries in step with the rows, giving the line name and the
            // row position for each hint.
            int cc = 0;
            if (cur.moveToFirst()) {
                do {
                    String transfer_station_str = MainActivity.getStationByLanguage(MainActivity.getLanguage(), cur);
                    String transferPrefix = activity.getResources().getString(R.string.transfer_prefix);
                    String lineName = getLineAndColor(activity, lineIntArr.get(cc)).first;
                    String transferTo = activity.getResources().getString(R.string.transfer_to);
                    String transferPostfix = activity.getResources().getString(R.string.transfer_postfix);
                    // The hint joins the localized prefix, the next leg's line name, the
                    // transfer-to word, the terminus station name and the postfix.
                    transferStrMap.put(positionIntArr.get(cc), transferPrefix + " " + lineName + " " + transferTo + " " + transfer_station_str + transferPostfix);
                    cc++;
                }while(cur.moveToNext());
            }
            cur.close();
        }
    }

    public ArrayList<Integer> getImageIdItems(ArrayList<Integer> stationIds, String hkRoute) {

        ArrayList<Integer> drawableIds = new ArrayList<>();

        // The route string is legs joined by '+', each written 'route;station', where station is
        // the id at which that leg ends, e.g. "2;21+8;20".
        String[] routePairs = hkRoute.split("\\+");
        // Clearing here drops every result of the previous route before the new one is built.
        this.hkRoute.clear();
        transferStrMap.clear();
        tmpTransferStrList.clear();
        positionIntArr.clear();

        for(String s: routePairs) {
            String[] numberStr = s.split(";");
            Pair<Integer, Integer> numbers = new Pair<>(Integer.valueOf(numberStr[0]), Integer.valueOf(numberStr[1]));
            this.hkRoute.add(numbers);
        }
        int k = 0;
        // count numbers the stations not skipped and is the position passed to findTerminus, hence
        // the key used in transferStrMap.
        int count = 0;
        Pair<Integer, Integer> numbers = this.hkRoute.get(k);

        // Example: stations [42,21,20] with "2;21+8;20" give tcline_start, then at 21
        // tcline_twline and twline_transfer plus findTerminus(1, 8, 21, 20), which records
        // terminus 1 from the twline array, then twline_end.
        for(int i = 0; i < stationIds.size(); i++) {
            if(i > 0 && stationIds.get(i) == stationIds.get(i - 1)) continue;
            // Index 0 gets the first leg's start icon; a station that is neither last nor the
            // current leg's end gets the line icon; the last index gets the current leg's end
            // icon; an entry skipped above adds nothing.
            if(i == 0) drawableIds.add(getImageId(numbers.first, 0));
            else if(i < stationIds.size() - 1 && !stationIds.get(i).equals(numbers.second)) drawableIds.add(getImageId(numbers.first, 1));
            else if(i < stationIds.size() - 1) {
                // A station matching the current leg's end before the last index is a transfer. It
                // adds the transition drawable for the two lines, then the next line's transfer
                // icon, and records that leg's terminus from this station and the following one.
                // So the route string must hold one further leg for each such station.
                Pair<Integer, Integer> nextNumbers = this.hkRoute.get(++k);
                Pair<Integer, Integer> transferPair = Pair.create(numbers.first, nextNumbers.first);
                drawableIds.add(transferRouteMap.get(transferPair));
                drawableIds.add(getImageId(nextNumbers.first, 3));
                findTerminus(count, nextNumbers.first, stationIds.get(i), stationIds.get(i + 1));
                numbers = nextNumbers;
            }
            else drawableIds.add(getImageId(numbers.first, 2));
            count++;
        }

        wrapString();
        return drawableIds;
    }

    public Map<Integer, String> getTransferStrMap() {
        // Returns the same map that the next getImageIdItems call clears and refills.
        return transferStrMap;
    }

    public int[] getLineStationArr(int position) {
        // Returns the internal array itself; valid positions run from 0 to 10.
        return lineStationArr[position];
    }

    /**
     * Returns the localized line name together with its colour resource id; wrapString uses the
     * name for hint text. tunnel gets colour 0 instead of a resource id, and an unknown route
     * falls back to ktline.
     */
    public static Pair<String, Integer> getLineAndColor(Activity activity, int route) {

        String line;
        Integer color;
        switch(route) {
            case aeline:
                line = activity.getResources().getString(R.string.aeline);
                color = R.color.aelineColor;
                break;
            case drline:
                line = activity.getResources().getString(R.string.drline);
                color = R.color.drlineColor;
                break;
            case tcline:
                line = activity.getResources().getString(R.string.tcline);
                color = R.color.tclineColor;
                break;
            case erline:
                line = activity.getResources().getString(R.string.erline);
                color = R.color.erlineColor;
                break;
            case isline:
                line = activity.getResources().getString(R.string.isline);
                color = R.color.islineColor;
                break;
            case ktline:
                line = activity.getResources().getString(R.string.ktline);
                color = R.color.ktlineColor;
                break;
            case moline:
                line = activity.getResources().getString(R.string.moline);
                color = R.color.molineColor;
                break;
            case tkline:
                line = activity.getResources().getString(R.string.tkline);
                color = R.color.tklineColor;
                break;
            case twline:
                line = activity.getResources().getString(R.string.twline);
                color = R.color.twlineColor;
                break;
            case wrline:
                line = activity.getResources().getString(R.string.wrline);
                color = R.color.wrlineColor;
                break;
            case tunnel:
                line = activity.getResources().getString(R.string.tunnel);
                color = 0;
                break;
            default:
                line = activity.getResources().getString(R.string.ktline);
                color = R.color.ktlineColor;
                break;
        }
        return new Pair<>(line, color);
    }
}
