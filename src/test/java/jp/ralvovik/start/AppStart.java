/*
 * One test runs the whole start through AppHarness: it launches MainActivity, polls the window's
 * decor view until a rate shows, prints every shown text, and saves a 480 by 800 drawing of the
 * view as a PNG. The server it talks to is started by the class setup in AppTestCase.
 */
package jp.ralvovik.start;

import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.shownTexts;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import jp.ralvovik.v2.MainActivity;

/**
 * The start: the stand-in server on a loopback port, then the app as Android starts it, with
 * Robolectric as the host: the manifest's application and launcher activity go through onCreate,
 * onStart and onResume, and the main looper and the app's own threads run until the first screen
 * shows its rates. Prints the texts the screen shows and writes target/screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false (FX_LOG=1 prints the log).
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.launch();
        View root = activity.getWindow().getDecorView();
        // matches() needs the whole text to fit the pattern, so "145.25" or "0.1234" ends the
        // wait, while "145.2" or "USD 145.25" does not.
        runUntil(() -> shownTexts(root).stream().anyMatch(t -> t.matches("\\d+\\.\\d{2,}")), 60000);
        for (String text : shownTexts(root)) {
            System.out.println(text);
        }
        Bitmap bitmap = AppHarness.draw(root, 480, 800);
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
