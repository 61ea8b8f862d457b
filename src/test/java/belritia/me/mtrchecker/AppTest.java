package belritia.me.mtrchecker;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the launcher would, in a fresh process: MainActivity keeps its state in
 * static fields, which a new process starts with empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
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

    /** Runs the main looper until the app's background tasks have brought about the condition. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
