package belritia.me.mtrchecker;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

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
import java.util.List;

import stub.StatusServer;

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
        for (Field field : MainActivity.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof List) ((List<?>) value).clear();
            else if (field.getType() == int.class) field.setInt(null, 0);
            else if (value instanceof String) field.set(null, "");
            else if (value instanceof Boolean) field.set(null, true);
        }
    }

    protected MainActivity start(boolean storagePermission) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (storagePermission) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void startServer() throws Exception {
        server = new StatusServer(Integer.getInteger("http.proxyPort"), new File("stubs/data"));
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }
}
