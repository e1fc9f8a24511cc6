/*
 * Checks that both screens open showing their track rows. Audio450280 shows its resource title
 * array; Audio450290 expands its folder, saves the list and, on a second launch, loads that saved
 * list. rowTitles lays the RecyclerView out at a fixed size so that it binds its rows, then reads
 * each row's title; PlaylistManagerTest reuses it. filter builds an IntentFilter for Audio450290's
 * playlist manager broadcasts.
 */
package id.pritafen.koreansongoffline;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() {
        HostHarness.install();
    }

    /**
     * Only rows that fit in the fixed 480 by 2000 layout become children, so longer lists are read
     * only up to that height.
     */
    static List<String> rowTitles(android.app.Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Each name is appended to Audio450290's manager broadcast prefix, and the default category is
     * added.
     */
    static IntentFilter filter(String... broadcasts) {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : broadcasts) {
            filter.addAction("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void audio450280OpensWithItsTracks() {
        Audio450280 screen = HostHarness.launch(Audio450280.class);
        assertEquals("Korean Songs", screen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio450280_track_titles)), rowTitles(screen));
    }

    @Test
    public void audio450290ExpandsItsFolderThenLoadsTheSavedList() {
        Audio450290 screen = HostHarness.launch(Audio450290.class);
        assertEquals(Arrays.asList("song1", "song2", "song3"), rowTitles(screen));
        // The first launch leaves the manager at SAVED after expanding the folder.
        assertEquals(PlaylistStatus.SAVED, Audio450290_PlaylistManager.getStatus(screen));
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"));
        // A second launch loads the saved list: only PLAYLIST_LOADED is heard, with no new
        // PLAYLIST_EXPANDED.
        Audio450290 again = HostHarness.launch(Audio450290.class);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        assertEquals(Arrays.asList("song1", "song2", "song3"), rowTitles(again));
    }
}
