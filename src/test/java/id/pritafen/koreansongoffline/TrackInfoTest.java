/*
 * Tests the track info dialog of the Audio450280 and Audio450290 screens. Each test first installs
 * HostHarness and launches a screen. It then opens the dialog for one row through
 * onContextItemSelected and pumps the harness, so the fetch and the dialog finish before the
 * latest dialog is read. A test that needs the live server starts StreamHost on port 8765 and
 * keeps it in host, so tearDown closes it even after a failed assertion. Tests that leave host
 * null find the stream URL unreachable. Row 4 of Audio450280 is the live stream at STREAM.
 */
package id.pritafen.koreansongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import streamhost.StreamHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The port must match the StreamHost.start(8765, ...) calls below.
     */
    static final String STREAM = "http://127.0.0.1:8765/stream";
    StreamHost host;

    @Before
    public void setUp() {
        HostHarness.install();
    }

    @After
    public void tearDown() {
        if (host != null) host.close();
    }

    /** Selects "Track info" (context group 6) for a row, as a long press on it does. */
    static Dialog trackInfo(Activity screen, int row) {
        // The row index goes in as the menu item id, which the screen reads as the chosen row.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Without this pump the latest dialog would be the progress dialog or none. The cancel
        // test relies on exactly that by holding the task back.
        HostHarness.pump();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section, or null when the section is hidden. */
    static String section(Dialog dialog, int textId) {
        TextView text = dialog.findViewById(textId);
        // Hidden covers both INVISIBLE and GONE. The view must exist in the dialog layout, or this
        // throws.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    static void assertTags(Dialog dialog, String title, String artist, String album, String year) {
        assertTrue(dialog.isShowing());
        assertEquals(title, section(dialog, R.id.title_text));
        assertEquals(artist, section(dialog, R.id.artist_text));
        assertEquals(album, section(dialog, R.id.album_text));
        assertEquals(year, section(dialog, R.id.year_text));
        // Dialogs built from file tags always keep the SHOUTcast section hidden.
        assertNull(section(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetAndRemoteFileInfoShowTheirTags() {
        Audio450280 screen = HostHarness.launch(Audio450280.class);
        Dialog dialog = trackInfo(screen, 0);
        assertTags(dialog, "Spring Day", "Han River Band", "Four Seasons", "2017");
        assertEquals("A gentle spring ballad", section(dialog, R.id.description_text));
        // Robolectric's showDialog prepares a managed dialog only when it creates it: a new screen.
        assertTags(trackInfo(HostHarness.launch(Audio450280.class), 3), "Remote Song", "Far Away", "Web Hits", "2023");

        Audio450290 other = HostHarness.launch(Audio450290.class);
        assertTags(trackInfo(other, 1), "song2", "Petal Trio", "Spring Road", "2021");
    }

    @Test
    public void liveInfoShowsTheHostsFigures() throws Exception {
        host = StreamHost.start(8765, HostHarness.MEDIA);
        try (InputStream listener = new URL(STREAM).openStream()) {
            // Any byte received means stream() has already counted this listener, because it
            // increments current before sending headers.
            assertTrue(listener.read(new byte[44]) > 0);
            Dialog dialog = trackInfo(HostHarness.launch(Audio450280.class), 4);
            // For a live row the row title and the host's song title are joined by a blank line,
            // and the artist section is hidden.
            assertEquals("Live Radio\n\nRemote Song", section(dialog, R.id.title_text));
            assertEquals("Status: online\nListeners: 1 (unique: 1)\nPeak listeners: 1\n"
                    + "Max listeners: 32\nBitrate: 64 kbps", section(dialog, R.id.shoutcast_text));
            assertNull(section(dialog, R.id.artist_text));
        }
    }

    @Test
    public void failedFetchKeepsTheUriAndTheNextRequestSkipsTheFetch() throws Exception {
        Audio450280 screen = HostHarness.launch(Audio450280.class);
        // No host is running, so the fetch fails, the screen records the URL in lastBadHtml, and
        // the dialog falls back to the row title alone.
        Dialog dialog = trackInfo(screen, 4);
        assertEquals(STREAM, screen.lastBadHtml);
        assertEquals("Live Radio", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // The host is reachable now, yet with the URL already in lastBadHtml the screen is
        // expected to leave trackInfoTask null.
        host = StreamHost.start(8765, HostHarness.MEDIA);
        trackInfo(screen, 4);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void unparseableStatusPageIsNoMetadata() {
        // The title keeps its commas: "Song, Part 2" spans the seventh field onward, and the sixth
        // field gives bitrate 128.
        ShoutcastMetadata metadata = ShoutcastMetadata.parse("<html><body>2,1,3,32,2,128,Song, Part 2</body></html>");
        assertEquals(128, metadata.bitrate);
        assertEquals("Song, Part 2", metadata.getTitle());
        // A body without the comma list, or with a non-numeric first field, gives null rather than
        // partial metadata.
        assertNull(ShoutcastMetadata.parse("<html><body>Not found</body></html>"));
        assertNull(ShoutcastMetadata.parse("<html><body>a,1,3,32,2,128,Song</body></html>"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is held in this list instead of running, so trackInfo returns the
        // progress dialog while the task is still pending.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Audio450280 screen = HostHarness.launch(Audio450280.class);
        Dialog progress = trackInfo(screen, 0);
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        progress.cancel();
        HostHarness.pump();
        // The queued work runs only after the cancel, checking that a cancelled task shows no
        // dialog and leaves no task on the screen.
        queued.forEach(Runnable::run);
        HostHarness.pump();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        assertFalse(progress.isShowing());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void infoDialogComesBackAfterRecreation() {
        ActivityController<Audio450280> controller = Robolectric.buildActivity(Audio450280.class).setup();
        HostHarness.pump();
        trackInfo(controller.get(), 1);
        // recreate destroys and rebuilds the activity, and row 1's tags must show again. The
        // screen therefore has to carry which row's info was open across recreation.
        controller.recreate();
        HostHarness.pump();
        assertTags(ShadowDialog.getLatestDialog(), "Blue Night", "Moonlight Duo", "Night Songs", "2018");
    }
}
