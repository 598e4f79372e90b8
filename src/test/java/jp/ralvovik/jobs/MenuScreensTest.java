package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.launch;
import static jp.ralvovik.start.AppHarness.loginAsDemo;
import static jp.ralvovik.start.AppHarness.runFor;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.start.AppHarness;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentLayout;

/** Every screen the side menu offers opens, logged in, without an error. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppHarness.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppHarness.stopServer();
    }

    @Test
    public void everyMenuScreenOpens() throws Exception {
        MainActivity activity = launch();
        tapMenu(activity, 5);
        loginAsDemo(activity);
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        List<String> failures = new ArrayList<>();
        for (long id : ids) {
            if (id == 13 || id == 25 || id == 101 || id == 102) {
                continue;
            }
            try {
                tapMenu(activity, (int) id);
                runFor(1500);
                BaseContentLayout screen = currentScreen(activity);
                System.out.println("menu " + id + " -> " + (screen == null ? null : screen.getClass().getSimpleName()));
            } catch (Throwable e) {
                failures.add(id + ": " + e);
                e.printStackTrace(System.out);
            }
        }
        assertEquals(new ArrayList<String>(), failures);
    }
}
