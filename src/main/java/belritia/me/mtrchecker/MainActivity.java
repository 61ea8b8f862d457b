/*
 * Runs a station-to-station trip checker. The request page lets the user pick a line and then a
 * station for each end, and stores the picks in static start and end ids. A four-page pager then
 * shows the route, fare and time for that pair, built from SQL queries on a local Database. Most
 * state is static and shared by the nested fragments, including the chosen ids, one fares cursor
 * cached per fare_* pair and a route list cached per route_* pair. A one-time server check can
 * offer a database download, and a stored language flag picks English or Chinese text at startup.
 */
package belritia.me.mtrchecker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested static classes read and write the static fields below directly, so every fragment
 * sees the same chosen stations, cursor and lists whichever page set them.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Preference file "MTRCheckerSP". The keys used are "Language", "dbVer" and "flip" plus a
     * route number. It is assigned in onCreate and assigned again from currentActivity in
     * backgroundUpdateServer.
     */
    private static SharedPreferences sp;
    /**
     * Suggestion names for the typed-station search. arrIntList holds the station id at the same
     * index, so the two lists are cleared and filled together everywhere they change.
     */
    private static ArrayList<String> arrList = new ArrayList<>();
    private static ArrayList<Integer> arrIntList = new ArrayList<>();
    /**
     * Station ids of the line open in ChooseStationFragment, in the order parser returns them. It
     * is never reversed, so clicks on a flipped list are mirrored back into it.
     */
    private static ArrayList<Integer> stationArr = new ArrayList<>();
    private static Database db;

    /**
     * Chosen stations, where 0 means none chosen. accessToInfo needs both to be nonzero before the
     * route, fare and time pages show anything.
     */
    private static int start_station_id = 0, end_station_id = 0;
    /**
     * Display names for the chosen stations, written back onto startButton and endButton when
     * RouteListFragment resumes.
     */
    private static String start_station_str = "", end_station_str = "";
    /**
     * Set by RouteListFragment so that ChooseStationFragment can relabel them after a pick.
     */
    private static Button startButton, endButton;
    /**
     * Used to hide the soft keyboard once both stations are set.
     */
    private static InputMethodManager imm;

    /**
     * Tab titles indexed by pager position and read by FSPAdapter.getPageTitle. They are filled
     * after the locale is applied, so they come out in the chosen language.
     */
    private static String[] strArr;
    private static FSPAdapter fspadapter;
    private static ViewPager mViewPager;
    private static SlidingTabLayout tabs;

    /**
     * Set in onResume. Static helpers use it as the Context for toasts and preferences, so they
     * need an activity that has resumed.
     */
    public static Activity currentActivity;

    /**
     * Station pair that fare_cursor was queried for, shared by the time, fare and route pages.
     */
    private static int fare_start_station_id = 0, fare_end_station_id = 0;
    /**
     * Pair that listItems and routeIntArr were last built for. UpdateRouteInterface skips its
     * query when the chosen pair matches.
     */
    private static int route_start_station_id = 0, route_end_station_id = 0;
    /**
     * Single fares row for the fare_* pair. Whichever page sees a new pair first closes the old
     * cursor and queries a new one.
     */
    private static Cursor fare_cursor;
    /**
     * Copy of the resources configuration whose locale gets switched. getLanguage reads it, so
     * setLocaleSettings must run before any getLanguage call.
     */
    private static Configuration config;

    private static final int LANGUAGE_ENGLISH = 0;
    private static final int LANGUAGE_CHINESE = 1;

    private static ArrayAdapter<String> adapter;
    /**
     * Stays -1 until setLocaleSettings applies a stored language; after that it is
     * LANGUAGE_ENGLISH or LANGUAGE_CHINESE.
     */
    private static int locale = -1;

    /**
     * Station ids parallel to listItems on the route page. Rows inserted for transfers get -1 so
     * that the indexes of the two lists stay aligned.
     */
    private static ArrayList<Integer> routeIntArr = new ArrayList<>();

    /**
     * Per-route flag that is 1 when that line's station list is shown reversed. It is indexed by
     * route number and saved under "flip" plus the route.
     */
    private static ArrayList<Integer> isFlipOver = new ArrayList<>();
    private static CustomListAdapter listAdapter, listAdapter2;
    /**
     * Station names shown on the route page in travel order, with transfer text rows inserted
     * after the stations that have one.
     */
    private static List<String> listItems = new ArrayList<>();
    /**
     * Station names for the chooser list, in stationArr order, or reversed when the line is
     * flipped.
     */
    private static List<String> chooseListItems = new ArrayList<>();
    /**
     * Static, so the server status check in backgroundUpdateServer runs once per process rather
     * than once per activity or fragment.
     */
    private static Boolean firstTime = true;

    /**
     * Row icons for the route page, computed from routeIntArr before the transfer rows are
     * inserted.
     */
    private static ArrayList<Integer> imageIdItems;
    private static MTRRouteParser parser;
    /**
     * Supplies the ad view whose pause, resume and destroy calls are forwarded from the activity
     * lifecycle.
     */
    private GoogleAdMobHandler adHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded first because setLocaleSettings reads the stored language from
        // them.
        sp = getSharedPreferences("MTRCheckerSP", Context.MODE_PRIVATE);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The locale is applied before setContentView, so the inflated layout and the tab titles
        // below resolve strings in the chosen language.
        setLocaleSettings();
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // tab settings
        strArr = new String[5];
        strArr[0] = getResources().getString(R.string.request);
        strArr[1] = getResources().getString(R.string.route);
        strArr[2] = getResources().getString(R.string.fare);
        strArr[3] = getResources().getString(R.string.time);
        strArr[4] = "MAP";

        // Google AdMob settings
        adHandler = new GoogleAdMobHandler(this);

        // check permission for downloading the file
        if (!isStoragePermissionGranted()) {
            // On API 23 and above, the check has already fired the permission request and returned
            // false without waiting for an answer. Pressing OK in this dialog ends the whole
            // process.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Log.d("storage", "Storage permission is revoked");
            builder.setTitle("Permission").setMessage("Storage permission is revoked.").setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    System.exit(0);
                }
            });
            builder.create().show();
        } else {
            Log.d("storage", "Storage permission is permitted");
        }

        // set fragment components
        fspadapter = new FSPAdapter(getSupportFragmentManager());
        // Pager pages come from FSPAdapter, and the tab strip takes its titles from the same
        // adapter through setViewPager.
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(fspadapter);

        tabs = findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        // Every tab gets the same indicator colour whatever its position.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabsScrollColor);
            }
        });
        tabs.setViewPager(mViewPager);

        // MTRCHECKER Parser
        parser = new MTRRouteParser(this);

        // Loads one flip flag per route, defaulting to 0 (not reversed), so isFlipOver.get(route)
        // works for route numbers 0 up to routeNumber minus 1.
        for (int i = 0; i < MTRRouteParser.routeNumber; i++) {
            isFlipOver.add(sp.getInt("flip" + i, 0));
        }
    }

    /**
     * Returns whether writing to external storage is allowed right now. On API 23 and above, a
     * missing permission starts an asynchronous request with code 1 and returns false; the user's
     * answer arrives later in onRequestPermissionsResult. Below 23, permissions are granted at
     * install, so it returns true.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d("storage", "Permission is granted > 23");
                return true;
            } else {
                Log.d("storage", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("version", Integer.toString(Build.VERSION.SDK_INT));
            Log.d("storage", "Permission is granted < 23");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before index 0 is read. The result is only logged.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("storage", "Permission: " + permissions[0] + "was " + grantResults[0]);
        }
    }

    /**
     * Applies the stored language to the app's resources. On first run there is no "Language" key,
     * so it stores getLanguage() for the current device locale. The switch still sees -1, though,
     * so that launch keeps the device locale and the stored value takes effect from the next
     * start. Example: a device set to French stores LANGUAGE_CHINESE, because getLanguage maps
     * every non-English language to Chinese.
     */
    private void setLocaleSettings() {
        config = new Configuration(getResources().getConfiguration());
        int langInt = sp.getInt("Language", -1);
        Log.d("Locale langInt", Integer.toString(langInt));
        if (langInt == -1) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("Language", getLanguage());
            editor.apply();
        }

        switch (langInt) {
            case LANGUAGE_CHINESE:
                config.locale = new Locale("zh");
                Locale.setDefault(Locale.CHINESE);
                Log.d("Locale", "chinese");
                locale = LANGUAGE_CHINESE;
                break;
            case LANGUAGE_ENGLISH:
                config.locale = new Locale("en");
                Locale.setDefault(Locale.ENGLISH);
                Log.d("Locale", "english");
                locale = LANGUAGE_ENGLISH;
                break;
            default:
                Log.d("Locale", "default");
                break;

        }
        // Updates the base context resources so later getString calls in this activity use
        // config.locale.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onPause() {
        // The ad view follows the activity: it is paused before super.onPause, destroyed before
        // super.onDestroy and resumed after super.onResume.
        adHandler.getAdView().pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adHandler.getAdView().destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so the static helpers point at the most recently resumed
        // instance.
        currentActivity = this;
        adHandler.getAdView().resume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * True only when both ends are chosen. It gates the route, fare and time pages and their menu
     * items.
     */
    private static boolean accessToInfo() {
        return (start_station_id != 0 && end_station_id != 0);
    }

    /**
     * Returns LANGUAGE_ENGLISH only when config's language code equals English's. Any other
     * language, including ones that are neither English nor Chinese, gives LANGUAGE_CHINESE.
     * config must be set first.
     */
    public static int getLanguage() {
        String lang1 = config.locale.getLanguage();
        String lang2 = Locale.ENGLISH.getLanguage();
        return (lang1.equals(lang2)) ? LANGUAGE_ENGLISH : LANGUAGE_CHINESE;
    }

    /**
     * Saves the choice with commit, which writes synchronously, so the value read back and logged
     * right after already reflects it.
     */
    private void setLocale(int lang) {
        Log.d("Locale set", Integer.toString(lang));
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("Language", lang);
        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fare, route and time items switch page only when both stations are chosen. Otherwise
        // they fall through to the final else and reach super. Page indexes match
        // FSPAdapter.getItem: 0 is request, 1 is route, 2 is fare and 3 is time.
        int id = item.getItemId();

        // Toggles between the two languages in preferences and config and updates the resources.
        // Views and tab titles that are already built keep their text, hence the toast.
        if (id == R.id.language_settings) {
            if (getLanguage() == LANGUAGE_ENGLISH) {
                setLocale(LANGUAGE_CHINESE);
                Locale.setDefault(Locale.CHINESE);
                config.locale = Locale.CHINESE;
                Log.d("Locale", "update chinese");
            } else {
                setLocale(LANGUAGE_ENGLISH);
                Locale.setDefault(Locale.ENGLISH);
                config.locale = Locale.ENGLISH;
                Log.d("Locale", "update english");
            }
            Log.d("Locale", Integer.toString(sp.getInt("Language", -1)));
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            Toast.makeText(this, getResources().getString(R.string.language_effect), Toast.LENGTH_LONG).show();

        } else if (id == R.id.fare_settings && accessToInfo()) {
            fspadapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(2);
        } else if (id == R.id.route_settings && accessToInfo()) {
            fspadapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(1);
        } else if (id == R.id.request_settings) {
            fspadapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(0);
        } else if (id == R.id.time_settings && accessToInfo()) {
            fspadapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(3);
        } else {
            // Ends the whole process rather than just finishing the activity.
            if (id == R.id.exit_app) {
                System.exit(0);
            } else if (id == R.id.about_settings) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.about).setMessage(R.string.about_desc).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if (id == R.id.home) {
                Intent upIntent = new Intent(this, MainActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntent(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                    finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                // Home navigation is handled here; only items matched by none of the branches
                // reach super.
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Chooser fragments are added with addToBackStack, so Back pops them one at a time and
        // finishes the activity only when none remain.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Asks the server, once per process, whether a newer database exists. It builds a device id
     * and sends it with the stored "dbVer" (default "0"). If the JSON reply has status 3, it shows
     * AskForUpdateFragment with the reply's dbUrl and dbVer. Other statuses, non-string output and
     * JSON errors show nothing.
     */
    public static void backgroundUpdateServer(FragmentManager fm) {
        if (firstTime) {
            sp = currentActivity.getSharedPreferences("MTRCheckerSP", Context.MODE_PRIVATE);
            String database_version = sp.getString("dbVer", "0");

            //creates a unique device id
            TelephonyManager tm =
                    (TelephonyManager) currentActivity.getBaseContext().getSystemService(
                            Context.TELEPHONY_SERVICE);
            // Prefixing with "" turns a null result into the text "null", so the hashCode calls
            // below still work.
            final String tmDevice = "" + tm.getDeviceId();
            String tmSerial = "" + tm.getSimSerialNumber();
            String androidId = "" + Settings.Secure.getString(currentActivity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The UUID's high 64 bits are the Android id hash. The low 64 bits hold the device id
            // hash in their upper half and the SIM serial hash in their lower half. The mask stops
            // a negative int from sign-extending: a serial hash of -1 becomes 0x00000000FFFFFFFF
            // instead of all ones, which would overwrite the device id half.
            final UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32)
                    | (tmSerial.hashCode() & 0xffffffffL));
            String deviceId = deviceUuid.toString();

            new MyAsyncTaskHandler.GetServerStatus(deviceId, database_version, new AsyncResponse() {
                @Override
                public void processFinish(Object output) {
                    try {
                        if (output instanceof String) {
                            JSONObject statusJson = new JSONObject((String) output);
                            if (statusJson.getInt("status") == 3) {
                                // triggers an AlertDialog and asks for database update
                                Bundle bundle = new Bundle();
                                bundle.putString("dbUrl", statusJson.getString("dbUrl"));
                                bundle.putString("dbVer", statusJson.getString("dbVer"));

                                DialogFragment askForUpdateFragment = new AskForUpdateFragment();
                                askForUpdateFragment.setArguments(bundle);
                                askForUpdateFragment.show(fm, "askForUpdate");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).execute();

            // Cleared as soon as the task starts, so a failed or unanswered check is not retried
            // until the process restarts.
            firstTime = false;
        }
    }

    /**
     * Equal ids, including both still being 0, show an error. Otherwise the keyboard is hidden,
     * the adapter is set on the pager again, and the pager moves to the route page.
     */
    public static void requestInfo(View view) {
        if (start_station_id == end_station_id) {
            Toast.makeText(currentActivity, R.string.same_station_error, Toast.LENGTH_SHORT).show();
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            mViewPager.setAdapter(fspadapter);
            fspadapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(1);
        }
    }

    /**
     * Reverses chooseListItems by inserting each name at the front, so [A,B,C] becomes [C,B,A],
     * and then binds a new adapter. stationArr is not reversed, so click handlers mirror positions
     * back themselves. Calling it twice restores the original order.
     */
    public static void flipOver(Activity activity, ArrayList<Integer> imageIdItems, ListView listView, int route) {
        List<String> newList = new ArrayList<>();
        for (String s : chooseListItems) newList.add(0, s);
        chooseListItems = newList;

        listAdapter2 = new CustomListAdapter(activity, R.layout.list_single, chooseListItems, imageIdItems, stationArr);
        listView.setAdapter(listAdapter2);
        listAdapter2.notifyDataSetChanged();
    }

    public static Database getDb() {
        return db;
    }

    public static void setDb(Database db) {
        MainActivity.db = db;
    }

    /**
     * Reads column 2 for English and column 1 otherwise from the current row of a stations cursor,
     * which must already be on a row.
     */
    public static String getStationByLanguage(int lang, Cursor cursor) {
        return (lang == LANGUAGE_ENGLISH) ? cursor.getString(2) : cursor.getString(1);
    }

    /**
     * Dialog offering the database update. Yes downloads from the "dbUrl" argument through
     * GetDatabase. No moves the task to the back and finishes the activity, so declining leaves
     * the app.
     */
    public static class AskForUpdateFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Set dialog properties
            builder.setMessage(R.string.database_update)
                    .setPositiveButton(R.string.database_update_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            final Bundle bundle = AskForUpdateFragment.this.getArguments();
                            Log.d("DownloadService aFU", (String) bundle.get("dbUrl"));
                            new MyAsyncTaskHandler.GetDatabase(getActivity(), (String) bundle.get("dbUrl"), new AsyncResponse() {
                                @Override
                                public void processFinish(Object output) {
                                    // dbVer is saved only once the download task reports a
                                    // download (null is a failed one). Until then the stored
                                    // version stays the same ("0" on first run), so the server
                                    // check can offer the update again.
                                    if (output == null) return;
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("dbVer", (String) bundle.get("dbVer"));
                                    editor.commit();
                                }
                            }).execute();
                        }
                    });
            builder.setNegativeButton(R.string.database_update_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    getActivity().moveTaskToBack(true);
                    getActivity().finish();
                }
            });
            return builder.create();
        }
    }

    /**
     * Builds the four pager pages on demand. FragmentStatePagerAdapter may destroy and recreate
     * pages, and each page reads static state in onResume, so a recreated page shows the current
     * pair.
     */
    public static class FSPAdapter extends FragmentStatePagerAdapter {

        public FSPAdapter(FragmentManager fm) {
            super(fm); //call super and pass the FragmentManager to it
        }

        @Override
        public Fragment getItem(int position) {
            Log.d("fspa getItem", Integer.toString(position));
            Fragment fragment;
            // Positions outside 0 to 3 get a blank Fragment, and getCount keeps the pager from
            // asking for them.
            switch (position) {
                case 0:
                    fragment = new RouteListFragment();
                    break;
                case 1:
                    fragment = new RouteInfoFragment();
                    break;
                case 2:
                    fragment = new FareInfoFragment();
                    break;
                case 3:
                    fragment = new TimeInfoFragment();
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from strArr, so onCreate must fill it before the tab strip asks for
            // them.
            return strArr[position];
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    /**
     * Loads the station names of one line in the background. The line's station ids from parser go
     * into stationArr in line order, and their names, in the language from getLanguage, go into
     * chooseListItems in the same order.
     */
    public static class GetStationList extends MyAsyncTask {
        private MTRRouteParser parser;
        private int route, sequence;

        public GetStationList(MTRRouteParser parser, int route, int sequence, AsyncResponse delegate) {
            super(delegate);
            this.parser = parser;
            this.route = route;
            this.sequence = sequence;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Both shared lists are cleared first, so the callback sees only this line's stations.
            stationArr.clear();
            chooseListItems.clear();
            int[] stationArray = parser.getLineStationArr(this.route);
            String delim = "";

            StringBuilder query = new StringBuilder();
            query.append("SELECT * from stations WHERE station_id IN (");
            for (int stationId : stationArray) {
                query.append(delim).append(stationId);
                // delim starts empty, so commas appear only between ids.
                delim = ",";
            }
            // Each term station_id=x is 1 for that row and 0 for the others, so sorting on the
            // terms DESC in list order returns rows in line order. Example for ids 3,7,9: IN
            // (3,7,9) ORDER BY station_id=3 DESC, station_id=7 DESC, station_id=9 DESC returns row
            // 3, then 7, then 9.
            query.append(") ORDER BY ");

            delim = "";
            for (int stationId : stationArray) {
                query.append(delim);
                delim = ", ";
                query.append("station_id=").append(stationId).append(" DESC");
                // stationArr is filled from the parser's list, not from the query result, so it
                // holds every id of the line whether or not the table has a row for it.
                stationArr.add(stationId);
            }

            String query2 = query.toString();
            Log.d("query", query2);
            Cursor cursor2 = db.query(query2);
            if (cursor2.moveToFirst()) {
                do {
                    String station_str = getStationByLanguage(getLanguage(), cursor2);
                    chooseListItems.add(station_str);
                } while (cursor2.moveToNext());
            }
            cursor2.close();
            // The task's result comes from MyAsyncTask's own doInBackground. The callback in
            // ChooseStationFragment reads the static lists rather than this result.
            return super.doInBackground(params);
        }
    }

    /**
     * Builds listItems and routeIntArr for the route page from hk_route, a comma-separated list of
     * station ids, keeping the order of that list.
     */
    public static class UpdateRouteInterface extends MyAsyncTask {
        private int lang;
        private String hk_route;

        public UpdateRouteInterface(int lang, String hk_route, AsyncResponse delegate) {
            super(delegate);
            this.lang = lang;
            this.hk_route = hk_route;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // route_* caches the pair the route list was last built for. If the pair is unchanged,
            // listItems and routeIntArr are kept and only the callback rebinds them.
            if (route_start_station_id != start_station_id || route_end_station_id != end_station_id) {
                listItems.clear();
                routeIntArr.clear();

                StringBuilder query = new StringBuilder();
                // Uses the same ordering trick as GetStationList. hk_route "5,8" gives IN (5,8)
                // ORDER BY station_id=5 DESC, station_id=8 DESC, which returns station 5 before
                // station 8.
                query.append("SELECT * from stations WHERE station_id IN (").append(hk_route).append(") ORDER BY ");
                String[] routeArr = hk_route.split(",");
                for (String route : routeArr) {
                    query.append("station_id=").append(route).append(" DESC, ");
                    routeIntArr.add(Integer.parseInt(route));
                }
                String query2 = query.toString();
                // Every term ends in ", ", so the last two characters are cut off. For "5,8", the
                // query then ends in station_id=8 DESC.
                if (routeArr.length != 0) {
                    query2 = query2.substring(0, query2.length() - 2);
                }

                Log.d("query", query2);
                Cursor cursor2 = db.query(query2);
                // route_* is set right after the query, so a later call for the same pair skips
                // the rebuild and keeps any transfer rows already inserted into the lists.
                route_start_station_id = start_station_id;
                route_end_station_id = end_station_id;
                if (cursor2.moveToFirst()) {
                    int lang = getLanguage();
                    do {
                        String station_str = getStationByLanguage(lang, cursor2);
                        listItems.add(station_str);
                    } while (cursor2.moveToNext());
                }
                cursor2.close();
            }
            // Returns null; the callback reads listItems and routeIntArr directly.
            return null;
        }
    }

    /**
     * Shows three text values from the cached fares row for the chosen pair. The page is made
     * INVISIBLE while either station is missing.
     */
    public static class TimeInfoFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_time_layout, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (accessToInfo()) {
                // fare_cursor is shared by the time, fare and route pages. It is requeried only
                // when the chosen pair differs from fare_*, and moveToFirst rewinds it for every
                // page that reuses it.
                if (fare_start_station_id != start_station_id || fare_end_station_id != end_station_id) {
                    String query = "SELECT * FROM fares WHERE src_station_id = " + start_station_id + " AND dest_station_id = " + end_station_id + " LIMIT 1";
                    Log.d("query", query);
                    if (fare_cursor != null) fare_cursor.close();
                    fare_cursor = db.query(query);

                    fare_start_station_id = start_station_id;
                    fare_end_station_id = end_station_id;
                }
                // With LIMIT 1 the loop body runs at most once. If there is no row, the text views
                // keep their old values.
                if (fare_cursor.moveToFirst()) {
                    do {
                        ((TextView) getView().findViewById(R.id.textView20)).setText(fare_cursor.getString(17));
                        ((TextView) getView().findViewById(R.id.textView21)).setText(fare_cursor.getString(13));
                        ((TextView) getView().findViewById(R.id.textView22)).setText(fare_cursor.getString(14));
                    } while (fare_cursor.moveToNext());
                }
                getView().setVisibility(View.VISIBLE);
            } else getView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows prices from the cached fares row, one column per text view, plus an extra block when
     * column 18 is nonzero.
     */
    public static class FareInfoFragment extends Fragment {
        /**
         * Zero shows the free string. Other values use Double.toString, so 4.5 shows as "4.5" and
         * 10 shows as "10.0".
         */
        private String getVal(Cursor cursor, int pos) {
            return (cursor.getDouble(pos) == 0) ? getResources().getString(R.string.free) : Double.toString(cursor.getDouble(pos));
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_fare_layout, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (accessToInfo()) {
                if (fare_start_station_id != start_station_id || fare_end_station_id != end_station_id) {
                    String query = "SELECT * FROM fares WHERE src_station_id = " + start_station_id + " AND dest_station_id = " + end_station_id + " LIMIT 1";
                    Log.d("query", query);
                    if (fare_cursor != null) fare_cursor.close();
                    fare_cursor = db.query(query);

                    fare_start_station_id = start_station_id;
                    fare_end_station_id = end_station_id;
                }
                if (fare_cursor.moveToFirst()) {
                    do {
                        ((TextView) getView().findViewById(R.id.textView6)).setText(getVal(fare_cursor, 4));
                        ((TextView) getView().findViewById(R.id.textView7)).setText(getVal(fare_cursor, 6));
                        ((TextView) getView().findViewById(R.id.textView9)).setText(getVal(fare_cursor, 7));
                        ((TextView) getView().findViewById(R.id.textView10)).setText(getVal(fare_cursor, 10));
                        ((TextView) getView().findViewById(R.id.textView12)).setText(getVal(fare_cursor, 8));
                        ((TextView) getView().findViewById(R.id.textView13)).setText(getVal(fare_cursor, 11));
                        ((TextView) getView().findViewById(R.id.textView15)).setText(getVal(fare_cursor, 9));
                        ((TextView) getView().findViewById(R.id.textView18)).setText(getVal(fare_cursor, 5));

                        // A zero in column 18 hides the fare_ae block with GONE so it takes no
                        // layout space. Otherwise columns 18 to 21 fill that block.
                        if (fare_cursor.getDouble(18) != 0) {
                            getView().findViewById(R.id.fare_ae).setVisibility(View.VISIBLE);
                            ((TextView) getView().findViewById(R.id.textView21)).setText(getVal(fare_cursor, 18));
                            ((TextView) getView().findViewById(R.id.textView22)).setText(getVal(fare_cursor, 20));
                            ((TextView) getView().findViewById(R.id.textView24)).setText(getVal(fare_cursor, 19));
                            ((TextView) getView().findViewById(R.id.textView25)).setText(getVal(fare_cursor, 21));
                        } else getView().findViewById(R.id.fare_ae).setVisibility(View.GONE);
                    } while (fare_cursor.moveToNext());
                }

                getView().setVisibility(View.VISIBLE);
            } else getView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Route page: shows the journey time and the station list for the chosen pair, including
     * transfer rows, and offers a long-press menu on each station.
     */
    public static class RouteInfoFragment extends Fragment {
        private View view;
        private ListView listView;
        private TextView time;
        /**
         * True only between this page refreshing fare_* for a new pair and the callback that
         * inserts the transfer rows, so they are inserted once per pair.
         */
        private Boolean isFirst = false;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_route_layout, container, false);
            time = view.findViewById(R.id.textView);
            listView = view.findViewById(R.id.listView1);
            listView.setDivider(null);
            registerForContextMenu(listView);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The loading overlay stays up until the UpdateRouteInterface callback binds the list.
            getView().findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
            if (accessToInfo()) {
                // The first page to see a new pair refreshes the shared cursor and fare_*. isFirst
                // is set here so the transfer rows get built for that pair.
                if (fare_start_station_id != start_station_id || fare_end_station_id != end_station_id) {
                    String query = "SELECT * FROM fares WHERE src_station_id = " + start_station_id + " AND dest_station_id = " + end_station_id + " LIMIT 1";
                    Log.d("query", query);
                    if (fare_cursor != null) fare_cursor.close();
                    fare_cursor = db.query(query);
                    fare_start_station_id = start_station_id;
                    fare_end_station_id = end_station_id;
                    isFirst = true;
                }
                if (fare_cursor.moveToFirst()) {
                    do {
                        // Journey time comes from column 12, framed by the localized caption and
                        // unit strings.
                        time.setText(getResources().getText(R.string.time_caption) + " " + Integer.toString(fare_cursor.getInt(12)) + " " + getResources().getText(R.string.time_unit));
                        // Route stations in column 15 are separated by ';' and become the comma
                        // list that UpdateRouteInterface expects. The same three substring
                        // replacements run on the interchange text, so both strings name stations
                        // alike.
                        final String hk_route = fare_cursor.getString(15).replace(';', ',').replace("46", "42").replace("45", "40").replace("44", "39");
                        final String interchange = fare_cursor.getString(16).replace("46", "42").replace("45", "40").replace("44", "39");

                        new UpdateRouteInterface(getLanguage(), hk_route, new AsyncResponse() {
                            @Override
                            public void processFinish(Object output) {
                                // Transfer rows are added only for a freshly refreshed pair. On
                                // later resumes listItems already contains them and is bound as it
                                // is.
                                if (isFirst) {
                                    // Icons are computed from routeIntArr before the inserts, one
                                    // per station row.
                                    imageIdItems = parser.getImageIdItems(routeIntArr, interchange);
                                    Map<Integer, String> transferMap = parser.getTransferStrMap();
                                    // pos counts original station indexes, which are the transfer
                                    // keys, and i minus 1 counts the rows inserted so far, so
                                    // pos+i lands just after station pos. Example: [A,B,C] with
                                    // keys 0 and 2 becomes [A,T0,B,C] with i=2, then gets an
                                    // insert at index 4, giving [A,T0,B,C,T2]. routeIntArr gets -1
                                    // at the same index so it stays parallel.
                                    int i = 1;
                                    for (int pos = 0; pos < listItems.size(); pos++) {
                                        if (transferMap.containsKey(pos)) {
                                            listItems.add((pos + i), transferMap.get(pos));
                                            routeIntArr.add((pos + i), -1);
                                            i++;
                                        }
                                    }
                                    isFirst = false;
                                }
                                // A new adapter over the shared lists is built on every callback.
                                listAdapter = new CustomListAdapter(getActivity(), R.layout.list_single, listItems, imageIdItems, routeIntArr);
                                listView.setAdapter(listAdapter);
                                listAdapter.notifyDataSetChanged();
                                getView().findViewById(R.id.loading_layout).setVisibility(View.INVISIBLE);
                            }
                        }).execute();
                    } while (fare_cursor.moveToNext());
                    Log.d("update", arrList.toString());
                }
            }
        }

        /**
         * Only list rows get the menu. Its header is the row's text, and its items come from the
         * station_menu array, each item's id being its index.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (v.getId() == R.id.listView1) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                menu.setHeaderTitle(listItems.get(info.position));
                String[] menuItems = getResources().getStringArray(R.array.station_menu);
                for (int i = 0; i < menuItems.length; i++) {
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }
            }
        }

        /**
         * Looks up the row's station in stations and acts on the item index. Index 0 opens a PDF
         * address built from the lower-cased short code. Index 1 opens a map search for the
         * English name plus " Station", with spaces turned into '+'. Any other index shows a
         * toast. It returns true, so the event counts as handled.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int menuItemIndex = item.getItemId();
            int stationId = routeIntArr.get(info.position);

            String query = "select ename, short_code from stations where station_id = " + stationId;
            Cursor cursor3 = db.query(query);
            if (cursor3.moveToFirst()) {
                do {
                    if (menuItemIndex == 0) {
                        Intent fileIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mtr.com.hk/archive/ch/services/maps/" + (cursor3.getString(1).toLowerCase()) + ".pdf"));
                        startActivity(fileIntent);
                    } else if (menuItemIndex == 1) {
                        String name = cursor3.getString(0).replace(' ', '+').concat(" Station");
                        Uri gmmIntentUri = Uri.parse("geo:22.3657838,114.1357313?q=" + name);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Sends the intent to the maps app package named here instead of letting
                        // the system choose an app.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    } else {
                        Toast.makeText(getActivity(), String.format("Selected %d for item %d", menuItemIndex, stationId), Toast.LENGTH_SHORT).show();
                    }
                } while (cursor3.moveToNext());
            }
            return true;
        }
    }

    /**
     * Typed station search. Each change in the text queries stations by prefix and shows the
     * matches, and a pick or a loss of focus sets start_station_id or end_station_id.
     */
    public static class RequestInfoFragment extends Fragment {
        private TextView start_station, end_station;
        private ListView listView;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            //inflate the layout of the fragment into the activity
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            // Opens the shared Database here, replacing the static db each time this view is
            // created.
            db = new Database(getActivity());

            //the actions needed to be done for the activity content
            start_station = rootView.findViewById(R.id.start_station);
            end_station = rootView.findViewById(R.id.end_station);
            listView = rootView.findViewById(R.id.listView);

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Does nothing after its first run in this process.
            backgroundUpdateServer(getFragmentManager());
            List<String> listItems1 = new ArrayList<>();
            // A fresh, empty adapter on every resume. updateText and emptyHint fill and clear it
            // together with arrList and arrIntList.
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, listItems1);
            listView.setAdapter(adapter);

            // On losing focus with no id chosen, the typed text is searched and the first
            // suggestion is taken, or the field is cleared if the suggestion list is empty. On
            // gaining focus, the field and its id are reset to 0, so the user types again.
            View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    int targetId = v.getId();
                    if (!hasFocus) {
                        Boolean clicked;
                        // Only start_station is told apart; any other view sharing this listener
                        // is treated as the end field.
                        if (targetId == R.id.start_station) {
                            clicked = (start_station_id != 0);
                        } else {
                            clicked = (end_station_id != 0);
                        }

                        if (v instanceof TextView) {
                            TextView textview = (TextView) v;
                            if (!clicked) {
                                updateText(textview.getText());
                                if (arrList.size() > 0) {
                                    textview.setText(arrList.get(0));
                                    if (targetId == R.id.start_station) start_station_id = arrIntList.get(0);
                                    else end_station_id = arrIntList.get(0);

                                    escapeHandler(v);
                                } else textview.setText("");
                            }
                        }
                    } else if (v instanceof TextView) {
                        ((TextView) v).setText("");
                        // The text was just cleared and the suggestions are emptied, so none are
                        // left from the previous search. The field's id is then reset to 0.
                        emptyHint();
                        if (targetId == R.id.start_station) start_station_id = 0;
                        else end_station_id = 0;
                    }
                }
            };
            start_station.setOnFocusChangeListener(focusListener);
            end_station.setOnFocusChangeListener(focusListener);

            start_station.addTextChangedListener(new MyTextWatcher());
            end_station.addTextChangedListener(new MyTextWatcher());

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The field that has focus gets the picked station's name and id, taken from
                    // the same index of arrList and arrIntList.
                    if (start_station.hasFocus()) {
                        start_station_id = arrIntList.get(position);
                        start_station.setText(arrList.get(position));
                    } else {
                        end_station_id = arrIntList.get(position);
                        end_station.setText(arrList.get(position));
                    }

                    escapeHandler(view);
                }
            });
        }

        /**
         * Empty text clears the suggestions. Otherwise it lists stations whose cname, ename,
         * short_code or capital starts with the text; typing "Ad" matches with LIKE 'Ad%'. When
         * nothing matches, the lists are not cleared and keep their previous entries.
         */
        private void updateText(CharSequence s) {
            if (s.length() == 0) {
                emptyHint();
            } else {
                // escape single quotes so typed text stays inside the SQL string literal
                String escaped = s.toString().replace("'", "''");
                String query = "SELECT * FROM stations WHERE cname LIKE '" + escaped + "%' OR ename LIKE '" + escaped + "%' OR short_code LIKE '" + escaped + "%' OR capital LIKE '" + escaped + "%'";
                Cursor cursor = db.query(query);
                if (cursor.moveToFirst()) {
                    adapter.clear();
                    arrList.clear();
                    arrIntList.clear();
                    int lang = getLanguage();

                    do {
                        String str = getStationByLanguage(lang, cursor);
                        adapter.add(str);
                        arrList.add(str);
                        arrIntList.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                    adapter.notifyDataSetChanged();
                    Log.d("update", arrList.toString());
                }
                cursor.close();
            }
        }

        /**
         * Only onTextChanged does anything. It runs updateText on every change, including changes
         * made by setText.
         */
        public class MyTextWatcher implements TextWatcher {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }

        /**
         * Clears the visible suggestions and both parallel lists together.
         */
        private void emptyHint() {
            adapter.clear();
            arrList.clear();
            arrIntList.clear();
            adapter.notifyDataSetChanged();
        }

        /**
         * After a pick, if both fields are filled it hides the keyboard and calls requestInfo.
         * Otherwise, if the end field is empty, it moves focus there.
         */
        private void escapeHandler(View view) {
            emptyHint();
            if (start_station.getText().length() != 0 && end_station.getText().length() != 0) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                requestInfo(view);
            } else if (end_station.getText().length() == 0) {
                end_station.requestFocus();
            }
        }
    }

    /**
     * Lists the stations of one line so the user can pick the start station (q=0) or the end
     * station (q=1). A button reverses the list, and that choice is kept per line.
     */
    public static class ChooseStationFragment extends Fragment {
        private View view;
        private ListView listView;
        private String straightToDest;
        private ArrayList<Integer> imageIdItems;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_request_choose_station, container, false);
            listView = view.findViewById(R.id.listView2);
            listView.setDivider(null);

            Bundle args = getArguments();
            final int route = args.getInt("route", 0);
            final int queryType = args.getInt("q", 0);
            // The header's line title and colour come from parser for this route number.
            Pair<String, Integer> pair = MTRRouteParser.getLineAndColor(getActivity(), route);
            String line = pair.first;
            Integer color = pair.second;
            view.findViewById(R.id.lineHeader).setBackgroundColor(getResources().getColor(color));
            ((TextView) view.findViewById(R.id.lineHeaderTitle)).setText(line);

            // The list is bound in the callback, after GetStationList has filled stationArr and
            // chooseListItems.
            new MainActivity.GetStationList(parser, route, isFlipOver.get(route), new AsyncResponse() {
                @Override
                public void processFinish(Object output) {
                    // The destination marker is the route and the last station id joined by ';';
                    // for example, route 2 ending at id 40 gives "2;40".
                    straightToDest = route + ";" + stationArr.get(stationArr.size() - 1);
                    imageIdItems = parser.getImageIdItems(stationArr, straightToDest);
                    listAdapter2 = new CustomListAdapter(getActivity(), R.layout.list_single, chooseListItems, imageIdItems, stationArr);
                    listView.setAdapter(listAdapter2);
                    listAdapter2.notifyDataSetChanged();
                    // When the stored flag is 1, the freshly loaded names are reversed before
                    // display.
                    if (isFlipOver.get(route) == 1) flipOver(getActivity(), imageIdItems, listView, route);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            switch (queryType) {
                                case 0:
                                    // When the list is flipped, display position p maps to
                                    // stationArr index size-1-p; with 10 stations, position 0
                                    // gives index 9. chooseListItems is already reversed, so the
                                    // name is read at p directly.
                                    if (isFlipOver.get(route) == 0)
                                        start_station_id = stationArr.get(position);
                                    else
                                        start_station_id = stationArr.get(stationArr.size() - position - 1);
                                    start_station_str = chooseListItems.get(position);
                                    startButton.setText(start_station_str);
                                    break;
                                case 1:
                                    if (isFlipOver.get(route) == 0)
                                        end_station_id = stationArr.get(position);
                                    else
                                        end_station_id = stationArr.get(stationArr.size() - position - 1);
                                    end_station_str = chooseListItems.get(position);
                                    endButton.setText(end_station_str);
                                    break;
                            }
                            // The two pops remove this chooser and the ChooseRouteFragment beneath
                            // it, returning to RouteListFragment, whose onResume relabels the
                            // buttons.
                            fm.popBackStackImmediate();
                            fm.popBackStackImmediate();
                        }
                    });

                    view.findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the flag in memory and in preferences, then reverses the
                            // displayed list to match.
                            SharedPreferences.Editor editor = sp.edit();
                            if (isFlipOver.get(route) == 0) {
                                isFlipOver.set(route, 1);
                                editor.putInt("flip" + route, 1);
                            } else {
                                isFlipOver.set(route, 0);
                                editor.putInt("flip" + route, 0);
                            }
                            editor.commit();
                            flipOver(getActivity(), imageIdItems, listView, route);
                        }
                    });
                }
            }).execute();
            return view;
        }
    }

    /**
     * Grid of line buttons. Each one opens ChooseStationFragment for its line and passes on q,
     * which says whether the start or the end station is being chosen.
     */
    public static class ChooseRouteFragment extends Fragment {
        private View view;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_request_choose_route, container, false);
            int qInt = getArguments().getInt("q", 0);

            setClickAction(view.findViewById(R.id.ktlineLayout), MTRRouteParser.ktline, qInt);
            setClickAction(view.findViewById(R.id.twlineLayout), MTRRouteParser.twline, qInt);
            setClickAction(view.findViewById(R.id.islineLayout), MTRRouteParser.isline, qInt);
            setClickAction(view.findViewById(R.id.tklineLayout), MTRRouteParser.tkline, qInt);
            setClickAction(view.findViewById(R.id.erlineLayout), MTRRouteParser.erline, qInt);
            setClickAction(view.findViewById(R.id.wrlineLayout), MTRRouteParser.wrline, qInt);
            setClickAction(view.findViewById(R.id.drlineLayout), MTRRouteParser.drline, qInt);
            setClickAction(view.findViewById(R.id.molineLayout), MTRRouteParser.moline, qInt);
            setClickAction(view.findViewById(R.id.aelineLayout), MTRRouteParser.aeline, qInt);
            setClickAction(view.findViewById(R.id.tclineLayout), MTRRouteParser.tcline, qInt);

            return view;
        }

        /**
         * rInt is the parser's route constant for the tapped line, and it becomes the "route"
         * argument that indexes isFlipOver in the station chooser.
         */
        private void setClickAction(LinearLayout btn, int rInt, int qInt) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChooseStationFragment chooseStationFragment = new ChooseStationFragment();
                    Bundle args = new Bundle();
                    args.putInt("route", rInt);
                    args.putInt("q", qInt);
                    chooseStationFragment.setArguments(args);

                    // replace swaps out the content, and addToBackStack lets Back or the two pops
                    // in ChooseStationFragment return through it.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, chooseStationFragment)
                            .addToBackStack("chooseStationFragment")
                            .commit();
                }
            });
        }
    }

    /**
     * Zoomable map image. Tapping an area shows the bubble for its id, and tapping a bubble does
     * nothing.
     */
    public static class RouteMapFragment extends Fragment {
        private View view;
        private ImageMap mImageMap;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_route_map_layout, container, false);
            mImageMap = view.findViewById(R.id.map);
            mImageMap.processZoom();
            mImageMap.addOnImageMapClickedHandler(new ImageMap.OnImageMapClickedHandler() {
                @Override
                public void onImageMapClicked(int id, ImageMap imageMap) {
                    imageMap.showBubble(id);
                }

                @Override
                public void onBubbleClicked(int id) {

                }
            });
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            mImageMap.addOnImageMapClickedHandler(new ImageMap.OnImageMapClickedHandler() {
                @Override
                public void onImageMapClicked(int id, ImageMap imageMap) {
                    mImageMap.showBubble(id);
                }

                @Override
                public void onBubbleClicked(int id) {

                }
            });
        }
    }

    /**
     * Request page: two buttons open the line chooser for the start and end station and show the
     * chosen names.
     */
    public static class RouteListFragment extends Fragment {
        private View view;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_request_layout, container, false);

            // Sets the shared static db that the other pages and background tasks query.
            db = new Database(getActivity());

            // Kept in static fields so that ChooseStationFragment can set their text after a pick.
            startButton = view.findViewById(R.id.startButton);
            endButton = view.findViewById(R.id.endButton);

            setClickAction(startButton, 0);
            setClickAction(endButton, 1);

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Names are restored only for ends that are chosen, so an unchosen button keeps its
            // layout text.
            if (start_station_id != 0) startButton.setText(start_station_str);
            if (end_station_id != 0) endButton.setText(end_station_str);

            backgroundUpdateServer(getFragmentManager());
        }

        /**
         * q is 0 for the start button and 1 for the end button, and it travels through
         * ChooseRouteFragment to ChooseStationFragment.
         */
        private void setClickAction(Button btn, int qInt) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChooseRouteFragment chooseRouteFragment = new ChooseRouteFragment();
                    Bundle args = new Bundle();
                    args.putInt("q", qInt);
                    chooseRouteFragment.setArguments(args);

                    // add puts the chooser over the pager in the content view and places it on the
                    // back stack for the later pops.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(android.R.id.content, chooseRouteFragment)
                            .addToBackStack("chooseRouteFragment")
                            .commit();
                }
            });
        }
    }
}
