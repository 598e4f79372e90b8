package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.launch;
import static jp.ralvovik.start.AppHarness.login;
import static jp.ralvovik.start.AppHarness.loginAsDemo;
import static jp.ralvovik.start.AppHarness.loginShown;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.showsText;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.ralvovik.start.AppHarness;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.position_list.PositionListContentLayout;
import jp.ralvovik.v2.ui.rate.RateContentLayout;

/** Jobs 1–3: start and connect, log in, log out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHarness.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHarness.stopServer();
    }

    @Test
    public void startShowsTheRateScreenWithTheServersRates() throws Exception {
        MainActivity activity = launch();
        assertTrue(currentScreen(activity) instanceof RateContentLayout);
        String bid = AppHarness.server.getBid(2001);
        runUntil(() -> showsText(activity, "USD/JPY") && activity.raptor.connected, 30000);
        runUntil(() -> showsText(activity, AppHarness.server.getBid(2001)), 30000);
        assertTrue(bid != null);
    }

    @Test
    public void loginWithTheDemoAccountOpensTheScreenThatNeedsIt() throws Exception {
        MainActivity activity = launch();
        tapMenu(activity, 5);
        loginAsDemo(activity);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 30000);
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws Exception {
        MainActivity activity = launch();
        tapMenu(activity, 5);
        login(activity, AppHarness.LOGIN_ID, "wrong");
        runUntil(() -> showsText(activity, "パスワード"), 30000);
        assertTrue(loginShown(activity));
        assertTrue(activity.raptor.userInfo.isLoggedOut());
    }
}
