package tw.com.quametia.atmmeter;

import static tw.com.quametia.atmmeter.stubs.AppLauncher.idleMain;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tw.com.quametia.atmmeter.database.LogList;
import tw.com.quametia.atmmeter.database.MainDbHelper;

/**
 * Each test gets a new data folder, but LogList keeps its helpers in static fields for the life
 * of the process: they are dropped after each test so that the next one opens its own database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void dropDatabaseHelpers() {
        for (String name : new String[] { "writeDbHelper", "readDbHelper" }) {
            MainDbHelper helper = ReflectionHelpers.getStaticField(LogList.class, name);
            if (helper != null) {
                helper.close();
            }
            ReflectionHelpers.setStaticField(LogList.class, name, null);
        }
    }

    /** Runs the main looper until the app's worker threads have done what the test waits for. */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idleMain();
        }
    }
}
