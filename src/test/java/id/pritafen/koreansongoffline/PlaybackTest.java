/*
 * Drives AudioService through the Audio450280 and Audio450290 screens and checks that the
 * service's state, its current item and the visible controls agree after each action. setUp
 * installs HostHarness and keeps the one service instance that every test reads. Each test
 * launches a screen and acts through small helpers (click, tapRow, advance), each of which ends
 * with HostHarness.pump. The test then compares the service getters with the view text. Time moves
 * only through advance, so track ends, repeat and shuffle are reached by idling the main looper
 * past a track's remaining duration.
 */
package id.pritafen.koreansongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through AudioService as the screens drive it: play, pause, seek, next, repeat, shuffle. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The service that the screens talk to, fetched once per test after the harness is installed;
     * the asserts read its state, position and modes directly.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Installed before the service lookup below, which comes from the same harness.
        HostHarness.install();
        service = HostHarness.service(AudioService.class);
    }

    /**
     * Casts the found view to TextView, so the id must name a text view or the cast throws.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden, which is how the
     * blinking time and the swapped play/pause buttons are checked.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        HostHarness.pump();
    }

    /**
     * Measuring and laying out at a fixed 480 by 2000 size makes the RecyclerView create its row
     * views. getChildAt indexes laid-out children, so the row must fit inside that height.
     */
    private static void tapRow(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(row).performClick();
        HostHarness.pump();
    }

    /**
     * idleFor moves the main looper clock forward, so every callback due within millis runs,
     * including track-end and progress updates.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        HostHarness.pump();
    }

    /**
     * Throws if the service has no current item, so it is only called while a track is loaded.
     */
    private String playing() { return service.getCurrentItem().title; }

    @Test
    public void playsATappedRowAndTheControlsFollowTheService() {
        Audio450280 screen = HostHarness.launch(Audio450280.class);
        // The first start plays the first track.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Spring Day", text(screen, R.id.track_title));

        tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Blue Night", playing());
        assertEquals("Blue Night", text(screen, R.id.track_title));
        // The total time shows as minutes and two-digit seconds, here a three-second track.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        // 1100 ms into the track shows 0:01 because the display drops the part of a second.
        advance(1100);
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        advance(600);
        assertFalse(shown(screen, R.id.time_current)); // the time blinks while paused
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Blue Night", playing());
        assertTrue(service.getPosition() >= 1000); // resumed, not started over
        assertTrue(shown(screen, R.id.time_current) && shown(screen, R.id.pause));
        click(screen, R.id.pause);
        tapRow(screen, 1); // a tapped row starts over, even the paused track
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // A position under 500 ms shows the track restarted rather than resumed from past 1000 ms.
        assertTrue(service.getPosition() < 500);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would report it.
        // 2500 ms then shows as 0:02, since whole seconds are shown.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        HostHarness.pump();
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        // Next goes from track 1 to track 2, whose title and four-second length replace the old
        // ones; prev returns to track 1.
        click(screen, R.id.next);
        assertEquals("Seoul Rain", text(screen, R.id.track_title));
        assertEquals("0:04", text(screen, R.id.time_total));
        click(screen, R.id.prev);
        assertEquals("Blue Night", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        HostHarness.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // A stopped service leaves the title empty and the play button showing.
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackWithANotificationBackToTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // AutoPlayTrack 2 picks the third track, Seoul Rain, instead of the first one that a plain
        // launch plays.
        Audio450280 screen = HostHarness.launch(new Intent(app, Audio450280.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Seoul Rain", text(screen, R.id.track_title));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Seoul Rain", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent targets Audio450280 and carries fromNotification true;
        // launching it checks that the flag keeps the current track.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio450280.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // A screen opened from the notification does not start another track.
        Audio450280 reopened = HostHarness.launch(tap);
        assertEquals("Seoul Rain", text(reopened, R.id.track_title));
        assertEquals("Seoul Rain", playing());
    }

    @Test
    public void aScreenOpenedAgainOrRecreatedLeavesTheTrackThatPlays() {
        Application app = RuntimeEnvironment.getApplication();
        // setup runs the screen through create, start and resume with AutoPlayTrack 2; prev then
        // moves playback to Blue Night before the recreate.
        ActivityController<Audio450280> controller = Robolectric.buildActivity(Audio450280.class,
                new Intent(app, Audio450280.class).putExtra("AutoPlayTrack", 2)).setup();
        HostHarness.pump();
        click(controller.get(), R.id.prev);
        controller.recreate();
        HostHarness.pump();
        // Neither recreating the screen nor launching it again without extras may restart playback
        // at another track.
        assertEquals("Blue Night", playing());
        HostHarness.launch(Audio450280.class);
        assertEquals("Blue Night", playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void repeatOneRepeatsAtTrackEndAndRepeatAllWraps() {
        Audio450290 screen = HostHarness.launch(Audio450290.class);
        // One tap moves repeat from off to ONE_TRACK, as the toast text confirms.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("song1", playing());
        // 2100 ms runs past the end of song1, so the asserts see it restarted (position under 500)
        // instead of advancing.
        advance(2100);
        assertEquals("song1", playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getPosition() < 500);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        HostHarness.pump();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Row 2 is song3, the last track; with ALL_TRACKS, next wraps to song1, and the end of
        // song1 then moves on to song2.
        tapRow(screen, 2);
        click(screen, R.id.next);
        assertEquals("song1", playing());
        advance(2100);
        assertEquals("song2", playing());

        // Without repeat, the end of the last track stops playback.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // Starting song3 with repeat off and advancing 4100 ms runs past its end; with no later
        // track, the state becomes Stopped.
        tapRow(screen, 2);
        advance(4100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // The choice is saved: a new screen cycles on from it.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.finish();
        // The saved mode is ALL_TRACKS, and one tap on a fresh screen gives OFF. Together with the
        // first tap this shows the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
        click(HostHarness.launch(Audio450290.class), R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        // The first start plays song1; shuffle orders the others after it.
        Audio450290 screen = HostHarness.launch(Audio450290.class);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // A three-entry list in unshuffled order; only its order is compared, so its entries are
        // left empty.
        Playlist inOrder = new Playlist.Builder("id", "name").addTracks(new String[3], new String[0], new String[0], new String[0]).build();
        while (service.getPlaylist().hasSameOrder(inOrder)) { // shuffle again until the order differs
            // Toggling shuffle off and on draws a new order; the loop repeats until the order is
            // not the natural one, so the later inequality check cannot fail by chance.
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_shuffle);
        }
        List<String> played = new ArrayList<>();
        while (service.isPlaying()) {
            played.add(playing());
            // Jumps to 50 ms past the current track's end, so each pass plays exactly one track;
            // the loop ends when the service stops after the last one.
            advance(service.getDuration() - service.getPosition() + 50);
        }
        assertEquals("song1", played.get(0)); // the order starts at the current track
        assertFalse(played.equals(Arrays.asList("song1", "song2", "song3")));
        played.sort(null);
        // After sorting, the played list must equal the three titles, so each track played exactly
        // once.
        assertEquals(Arrays.asList("song1", "song2", "song3"), played);
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsAndShowsTheError() {
        Audio450280 screen = HostHarness.launch(Audio450280.class);
        // Replaces the playlist with one asset entry whose file does not exist, then sends the
        // play action for it.
        service.setPlaylist(new Playlist.Builder(Audio450280.class.getName(), "Audio450280/playlist_0").addTracks(
                new String[] {"missing.wav"}, new String[] {"Missing"}, new String[0], new String[] {"asset"}).build());
        screen.startService(new Intent(service.getPlayAction(), null, screen, AudioService.class));
        HostHarness.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The failed open stops playback and puts the error, with the track's title, in the title
        // view.
        assertEquals("Unable to play Missing", text(screen, R.id.track_title));
    }

    @Test
    public void playForAListItDoesNotHoldWaitsForItToLoadOrExpand() {
        HostHarness.launch(Audio450280.class);
        Application app = RuntimeEnvironment.getApplication();
        // The play intent names Audio450290's list, which the service does not hold. It carries
        // track index 2 and a PendingIntent that asks the list's manager to load the saved file.
        Intent load = Audio450290_PlaylistManager.createLoadIntent(app, "Audio450290_playlist.json");
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("id.pritafen.koreansongoffline.extra.TRACK_INDEX", 2)
                .putExtra("id.pritafen.koreansongoffline.extra.PLAYLIST_ID", Audio450290.class.getName())
                .putExtra("id.pritafen.koreansongoffline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        HostHarness.pump();
        // Nothing is saved yet: the load fails and the service plays on.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio450290_PlaylistManager.getStatus(app));
        assertEquals("Spring Day", playing());

        // The list's screen expands it, and the service plays the track of the expanded list.
        Audio450290 other = HostHarness.launch(Audio450290.class);
        // Launching Audio450290 expands its folder; the waiting play then switches the service to
        // that list's track 2, song3.
        assertEquals(Audio450290.class.getName(), service.getPlaylist().id);
        assertEquals("song3", playing());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("song3", text(other, R.id.track_title));
    }
}
