/*
 * Exercises Audio450290_PlaylistManager and Audio450280_PlaylistManager as started services. Each
 * test sends action intents with prefixed extras and records every local broadcast the managers
 * post. It then checks the heard sequence and getStatus. The status lives in shared preferences
 * named after the manager's prefix without its trailing dot, so busy states outlast a single call.
 * EXPAND reads a screen's resource arrays of files, titles, descriptions and types into the
 * current playlist and, when asked, saves it to a file that LOAD later reads, reporting fresh,
 * stale, missing, unreadable or cancelled outcomes.
 */
package id.pritafen.koreansongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * M90 and M80 are the action and broadcast prefixes of the two managers; X prefixes every
     * extra name, so send can take bare names such as FILENAME.
     */
    static final String M90 = "id.pritafen.koreansongoffline.Audio450290.PlaylistManager.";
    static final String M80 = "id.pritafen.koreansongoffline.Audio450280.PlaylistManager.";
    static final String X = "id.pritafen.koreansongoffline.PlaylistManager.extra.";
    static final String FILE = "Audio450290_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the broadcast's last name segment, followed by its STATUS extra when one is
     * present, in arrival order.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        HostHarness.install();
        IntentFilter filter = new IntentFilter();
        // Two prefixes times five broadcast names register ten actions on one receiver.
        for (String prefix : new String[] {M90, M80}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                // The greedy pattern strips everything up to the last dot:
                // ...broadcast.PLAYLIST_NOT_LOADED with STATUS STALE is recorded as
                // "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * extras alternate name and value, so an odd count overruns the array. The value's type picks
     * the putExtra overload, and any type other than Long, Integer or Boolean is cast to String.
     * The target manager is chosen from the action's prefix, and Audio450290's is the default.
     */
    private void send(String action, Object... extras) {
        Class<?> manager = action.startsWith(M80) ? Audio450280_PlaylistManager.class : Audio450290_PlaylistManager.class;
        Intent intent = new Intent(action, null, app, manager);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Long) intent.putExtra(X + extras[i], (Long) value);
            else if (value instanceof Integer) intent.putExtra(X + extras[i], (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(X + extras[i], (Boolean) value);
            else intent.putExtra(X + extras[i], (String) value);
        }
        app.startService(intent);
        HostHarness.pump();
    }

    /**
     * Sets a playlist with Audio450290's folder name and id as current, then asks for an expand
     * from its four resource arrays followed by a save to FILE.
     */
    private void expandAndSave() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio450290/playlist_1";
        builder.id = Audio450290.class.getName();
        Audio450290_PlaylistManager.setCurrentPlaylist(builder.build());
        send(M90 + "action.EXPAND", "FILES_RES_ID", R.array.Audio450290_track_files, "TITLES_RES_ID", R.array.Audio450290_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio450290_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio450290_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
    }

    private PlaylistStatus status() { return Audio450290_PlaylistManager.getStatus(app); }

    @Test
    public void expandsTheFolderSavesAndLoadsTheFreshList() {
        expandAndSave();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio450290_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The expanded entries keep their resource order: index 1 maps to song2's file under
        // songs/.
        assertEquals("songs/song2.wav", expanded.getItem(1).uri);

        Audio450290_PlaylistManager.setCurrentPlaylist(null);
        // With a 60-second max age, the file just saved counts as FRESH, and the loaded list must
        // match the expanded one, folder included.
        send(M90 + "action.LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 60_000L);
        assertEquals(heard.toString(), PlaylistStatus.FRESH, status());
        Playlist loaded = Audio450290_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals("Audio450290/playlist_1", loaded.folder);
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        // Before anything is saved, LOAD finds no file and reports NOT_FOUND.
        send(M90 + "action.LOAD", "FILENAME", FILE);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        expandAndSave();
        heard.clear();
        // Sleeping 5 ms makes the saved file older than the 1 ms max age, so it loads as STALE.
        Thread.sleep(5);
        send(M90 + "action.LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 1L);
        assertEquals(PlaylistStatus.STALE, status());
        // Overwriting the file with non-playlist text makes the next LOAD report
        // PLAYLIST_NOT_LOADED with LOADING still as its status.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes());
        }
        send(M90 + "action.LOAD", "FILENAME", FILE);
        assertEquals(PlaylistStatus.LOADING, status());
        // An empty file name yields the ERROR broadcast with ERROR_LOADING instead of a NOT_LOADED
        // one.
        send(M90 + "action.LOAD", "FILENAME", "");
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED LOADING", "ERROR ERROR_LOADING"), heard);
    }

    @Test
    public void audio450280ManagerExpandsForAWaitingPlayAndLoadsWhatItSaved() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio450280/playlist_0";
        builder.id = Audio450280.class.getName();
        Audio450280_PlaylistManager.setCurrentPlaylist(builder.build());
        AudioService service = HostHarness.service(AudioService.class);
        // A play for track 1 of a list the service does not hold is started directly; it must wait
        // until the expand below finishes and then play Blue Night.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("id.pritafen.koreansongoffline.extra.TRACK_INDEX", 1)
                .putExtra("id.pritafen.koreansongoffline.extra.PLAYLIST_ID", builder.id), 0, 1);
        send(M80 + "action.EXPAND", "FILES_RES_ID", R.array.Audio450280_track_files, "TITLES_RES_ID", R.array.Audio450280_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio450280_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio450280_track_types,
                "FILENAME", "Audio450280_playlist.json", "SAVE_AFTER_EXPANDING", true);
        // The play that waited for the list starts on the expanded list.
        assertEquals("Blue Night", service.getCurrentItem().title);
        Audio450280_PlaylistManager.setCurrentPlaylist(null);
        send(M80 + "action.LOAD", "FILENAME", "Audio450280_playlist.json");
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        // Loading what the expand saved gives all five of Audio450280's tracks.
        assertEquals(5, Audio450280_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void saveWithoutAListOrAFileNameFails() {
        Audio450290_PlaylistManager.setCurrentPlaylist(null);
        // The first SAVE has no current playlist; the saved file comes only from expandAndSave.
        // The cleared list then catches only the nameless SAVE's error.
        send(M90 + "action.SAVE", "FILENAME", FILE);
        expandAndSave();
        heard.clear();
        send(M90 + "action.SAVE");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals(List.of("ERROR ERROR_SAVING"), heard);
        // No file named "null" may appear from the missing file name.
        assertFalse(new File(app.getFilesDir(), "null").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        expandAndSave();
        Audio450290_PlaylistManager manager = HostHarness.service(Audio450290_PlaylistManager.class);
        // CANCEL is delivered straight to onStartCommand, without the send helper's pump. The next
        // LOAD and EXPAND then end with the cancelled statuses.
        manager.onStartCommand(new Intent(M90 + "action.CANCEL"), 0, 1);
        heard.clear();
        send(M90 + "action.LOAD", "FILENAME", FILE);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        expandAndSave();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Only the first two broadcasts are checked, because more may follow the cancelled expand.
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard.subList(0, 2));
    }

    @Test
    public void busyStatusesSurviveInPreferences() {
        // Writes the status straight into the manager's preferences, whose name is M90 without its
        // trailing dot; commit writes before the reads below.
        app.getSharedPreferences(M90.substring(0, M90.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as both loading and saving work, while LOADING counts only as loading.
        assertTrue(Audio450290_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio450290_PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences(M90.substring(0, M90.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
        assertFalse(Audio450290_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void refreshExpandsAgainWithASpinner() {
        Audio450290 screen = HostHarness.launch(Audio450290.class);
        File saved = new File(screen.getFilesDir(), FILE);
        // A modification time of 0 makes the saved file look old before the options menu is
        // rebuilt.
        saved.setLastModified(0);
        screen.invalidateOptionsMenu();
        HostHarness.pump();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While the refresh runs, the item shows an action view as a spinner; after the pump it is
        // gone again and the last two broadcasts are an expand and a save.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        HostHarness.pump();
        assertNull(refresh.getActionView());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard.subList(heard.size() - 2, heard.size()));
        assertTrue(saved.lastModified() > 0);
        // Reuses ScreensTest.rowTitles to count the rows the refreshed list shows.
        assertEquals(3, ScreensTest.rowTitles(screen).size());
    }
}
