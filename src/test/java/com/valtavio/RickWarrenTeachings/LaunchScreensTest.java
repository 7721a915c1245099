/*
 * Each test creates an AppHarness, launches one screen under Robolectric at a fixed 360x640dp
 * xhdpi size with native graphics, and lets the harness run. It then draws the window's decor view
 * into a bitmap and saves it as a PNG named after the screen class. show() reads the title and the
 * RecyclerView rows through rows(), prints them with any WebView URL, and checks the title against
 * a string resource and the row count against the expected number.
 */
package com.valtavio.RickWarrenTeachings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches each launcher screen with the stand-in podcast host running, prints its
 * title and rows, and writes a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreensTest {

    /**
     * Only the children the RecyclerView has laid out are read, each as "title | description". A
     * screen without R.id.recycler yields an empty list, which is why the page screen expects 0
     * rows.
     */
    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.podcast_row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.podcast_row_description)).getText());
        }
        return rows;
    }

    private void show(Class<? extends Activity> screen, int titleRes, int expectedRows) throws Exception {
        AppHarness harness = new AppHarness();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Runs after setup and before drawing, so work queued by the launch has finished before
        // the screen is captured and its rows are counted.
        harness.run();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screens.dir system property overrides the output folder; the result of mkdirs is not
        // checked, so an existing folder is simply reused.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File png = new File(dir, screen.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        CharSequence title = activity.getTitle();
        List<String> rows = rows(activity);
        System.out.println("== " + screen.getSimpleName() + ": \"" + title + "\" -> " + png);
        for (String row : rows) System.out.println("   " + row);
        WebView web = activity.findViewById(R.id.webView1);
        if (web != null) System.out.println("   page: " + web.getUrl());
        // The checks come after the printing, so a failing screen still leaves its PNG and its
        // listing.
        assertEquals(activity.getString(titleRes), title.toString());
        assertEquals(expectedRows, rows.size());
    }

    @Test
    public void podcast38637ListsTheFeedEpisodes() throws Exception {
        show(Podcast38637.class, R.string.Podcast38637_activity_title, 2);
    }

    @Test
    public void podcast38639ListsItsTracks() throws Exception {
        show(Podcast38639.class, R.string.Podcast38639_activity_title, 3);
    }

    @Test
    public void facebook69509ShowsItsPage() throws Exception {
        show(Facebook69509.class, R.string.Facebook69509_activity_title, 0);
    }
}
