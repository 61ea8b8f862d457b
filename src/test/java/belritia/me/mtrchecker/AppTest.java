/*
 * Base for Robolectric tests that drive MainActivity through its real views. newProcess runs
 * before each test: it empties MainActivity's static state and makes AsyncTasks run on the calling
 * thread. The helpers then start the activity, tap buttons, list rows and tabs, and idle the main
 * looper after each tap, so that posted work and task results land before the assertions run.
 * startServer runs StatusServer on the port that the JVM's HTTPS proxy setting names, and
 * stopServer shuts it down after each test.
 */
package belritia.me.mtrchecker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import stub.StatusServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the launcher would, in a fresh process: MainActivity keeps its state in
 * static fields, which a new process starts with empty. The app's tasks run as soon as they are
 * started, and deliver their results when the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected StatusServer server;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only static, non-final fields are reset. Lists are cleared in place, int fields become
        // 0, String values become "" and Boolean values become true. A field whose value is null
        // is left null, and so is a field of any other type, since the instanceof tests fail for
        // it.
        for (Field field : MainActivity.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            // The fields may be private, so access checks must be turned off before get and set.
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof List) ((List<?>) value).clear();
            else if (field.getType() == int.class) field.setInt(null, 0);
            else if (value instanceof String) field.set(null, "");
            else if (value instanceof Boolean) field.set(null, true);
        }
    }

    protected MainActivity start(boolean storagePermission) {
        // The phone-state permission is always granted; storage is granted only on request, so a
        // test can start without it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (storagePermission) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start, resume and visible; the idle() that
        // follows delivers the results that startup posted, such as the update check.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The app's preferences, as MainActivity opens them. */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences("MTRCheckerSP", Context.MODE_PRIVATE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void startServer() throws Exception {
        // Integer.getInteger gives null when https.proxyPort is unset, and unboxing that null
        // throws. The data folder is resolved against the working directory.
        server = new StatusServer(Integer.getInteger("https.proxyPort"), new File("stubs/data"));
    }

    protected AlertDialog updateDialog(MainActivity activity) {
        // Gives null when no update was offered; startWithDatabase dereferences the result, so it
        // fails at once if there is no offer.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("askForUpdate");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** Starts against the status server and takes the database update it offers. */
    protected MainActivity startWithDatabase() throws Exception {
        startServer();
        MainActivity activity = start(true);
        // Accepting the offer starts the download, and idle() lets its result be applied.
        updateDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    /** Taps the start or end button, then a line in the line list, and returns the station list. */
    protected static ListView openLine(MainActivity activity, int buttonId, int lineLayoutId) {
        activity.findViewById(buttonId).performClick();
        idle();
        activity.findViewById(lineLayoutId).performClick();
        idle();
        return activity.findViewById(R.id.listView2);
    }

    protected static void pick(MainActivity activity, int buttonId, int lineLayoutId, String station) {
        ListView stations = openLine(activity, buttonId, lineLayoutId);
        for (int i = 0; i < stations.getCount(); i++) {
            if (station.equals(stations.getItemAtPosition(i))) {
                // The view argument is null and the row id is taken to be the position.
                stations.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row equals the name exactly, so the name must be given in the
        // current language.
        fail(station + " is not on the line");
    }

    /** Taps the tab and returns its page. */
    protected static View tab(MainActivity activity, int position, Class<?> page) {
        ((SlidingTabLayout) activity.findViewById(R.id.tabs)).getChildAt(position).performClick();
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The view of the first fragment of the given class, or null if none is attached.
            if (page.isInstance(fragment)) return fragment.getView();
        }
        return null;
    }

    /** Picks both stations on the Request tab and taps the request button. */
    protected static void request(MainActivity activity, int startLine, String start, int endLine, String end) {
        // Goes to tab 0 first so that the Request page's buttons are the ones found.
        tab(activity, 0, MainActivity.RouteListFragment.class);
        pick(activity, R.id.startButton, startLine, start);
        pick(activity, R.id.endButton, endLine, end);
        activity.findViewById(R.id.requestButton).performClick();
        idle();
    }

    protected static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        return items;
    }

    @After
    public void stopServer() {
        // server is null when a test never started it or stopped it itself and cleared the field.
        if (server != null) server.stop();
    }
}
