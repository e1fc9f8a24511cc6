/*
 * Launches every activity that answers a MAIN/LAUNCHER intent in the application's own package and
 * lays out each window at exactly 720x1280 px. For each screen it prints the action bar title, the
 * visible list rows and the player's now-playing fields, then draws the window into a PNG.
 * HostHarness.install runs before each test. The StreamHost on port 8765 stays open across the
 * whole loop, so every launch can reach it.
 */
package id.pritafen.koreansongoffline;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import streamhost.StreamHost;

/**
 * The app's start: with the stand-in stream host running, opens every launcher screen the manifest
 * declares, as the host would, prints what each shows and writes a picture of it to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreens {
    @Before
    public void setUp() {
        HostHarness.install();
    }

    @Test
    public void openEachLauncherScreen() throws Exception {
        // setPackage limits the query to activities of this application, so only its own launcher
        // entries are opened.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Without this check an empty query would let the loop pass having shown nothing.
        assertFalse(screens.isEmpty());
        try (StreamHost host = StreamHost.start(8765, HostHarness.MEDIA)) {
            for (ResolveInfo screen : screens) {
                // Copies action, category and package from the launcher intent and pins it to one
                // resolved activity, so each screen is started explicitly.
                Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
                show(HostHarness.launch(intent));
            }
        }
    }

    static void show(Activity screen) throws IOException {
        View root = screen.getWindow().getDecorView();
        // The EXACTLY specs force the decor view to 720x1280 whatever its content wants.
        // RecyclerView creates its row views only during layout, so the row count read below
        // depends on this measure and layout step.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Assumes every launcher screen is an AppCompatActivity with a support action bar;
        // otherwise the cast or getTitle throws.
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + ": "
                + ((AppCompatActivity) screen).getSupportActionBar().getTitle() + "\n");
        // Only rows laid out within the 1280 px height are children, so this prints the visible
        // rows, not the whole adapter.
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("  ").append(text(row, R.id.title)).append(" - ").append(text(row, R.id.description)).append('\n');
        }
        // Play and pause are each appended only when VISIBLE, so the line ends with " play", "
        // pause", both or neither.
        out.append("  now: ").append(text(screen.getWindow().getDecorView(), R.id.track_title))
                .append(" [").append(text(root, R.id.time_current)).append(" / ").append(text(root, R.id.time_total)).append("]")
                .append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? " play" : "")
                .append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : "");
        System.out.println(out);
        // The bitmap matches the layout size, and the class's NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory and keyed by simple class name, so two
        // screens with the same simple name share one file.
        File file = new File("target/start/" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("  picture: " + file);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A view missing from the given parent prints as an empty string instead of failing.
        return view != null ? String.valueOf(view.getText()) : "";
    }
}
