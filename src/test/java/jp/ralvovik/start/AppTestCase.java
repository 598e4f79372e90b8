/*
 * Shared base for the app's tests: each test class gets one server, started before its first test
 * and stopped after its last. After every test, the activity controller held in AppHarness is
 * taken through pause, stop and destroy, then dropped.
 */
package jp.ralvovik.start;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The setup the app's tests share: Robolectric as the Android host with native graphics (the app
 * measures text), the stand-in server for the class's tests, and the launched app ended after each
 * test. A class that needs another server hides startServer() with its own static method.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHarness.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHarness.stopServer();
    }

    /** Ends the app as Android does, so that its connection does not live on into the next test. */
    @After
    public void closeApp() {
        // Setting the field to null afterwards means a second call finds nothing and does nothing.
        if (AppHarness.controller != null) {
            AppHarness.controller.pause().stop().destroy();
            AppHarness.controller = null;
        }
    }
}
