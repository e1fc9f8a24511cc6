/*
 * Serves commands sent with startService by dispatching on the action string. A PLAY for a
 * playlist the service already holds plays at once. A PLAY for any other playlist records the
 * request and fires the caller's load PendingIntent, and the static onPlaylistLoaded later starts
 * it on the main thread. Playing releases any old MediaPlayer, sets the data source and prepares
 * asynchronously; onPrepared starts playback, onCompletion advances through the playlist, and
 * errors stop the service. Every state change goes through setState, which moves the service in
 * and out of the foreground and broadcasts the new state.
 */
package id.pritafen.koreansongoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with the platform media player: asset tracks from the playlist's
 * assets folder, remote files and live streams from their uri. Screens bind to it and send it
 * actions; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing and Playing keep the service in the foreground; Paused and Stopped leave it.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "id.pritafen.koreansongoffline.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, reached by the playlist managers' static callbacks. */
    private static AudioService instance;

    /** The kind of player the screens ask for; sent back with every state change. */
    public int playerType;

    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean keepPosition = true;
    // A PLAY for a list the service does not hold waits here for the list to load.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Sent so the playlist's owner loads it. If the intent has been cancelled, the waiting request
     * is dropped.
     */
    private PendingIntent pendingLoad;

    /** A playlist manager loaded a list (on its worker thread): a play waiting for it starts. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper so the service's fields change on the same thread that runs
        // onStartCommand and the player callbacks.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = waitingFor(playlist);
            if (service != null) {
                // Cleared before playing, so a second load of the same list does not start it
                // again.
                service.pendingPlaylistId = null;
                service.setPlaylist(playlist);
                service.play(service.pendingTrackIndex);
            }
        });
    }

    /** A playlist manager expanded this list instead of loading it: a play waiting for it starts. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** The running service if a play in it waits for this playlist, else null. */
    private static AudioService waitingFor(Playlist playlist) {
        AudioService service = instance;
        // Matching is by playlist id; a list with a different id leaves the waiting play
        // untouched.
        return service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)
                ? service : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still points here, so a newer service's reference is not
        // wiped.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The previous player type is kept when the extra is absent.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
            String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAY with no id, or with the id of the list already held, plays from the current
            // list; any other id waits for that list to load.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                pendingPlaylistId = id;
                pendingTrackIndex = index;
                pendingLoad = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                sendPendingLoad();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause while preparing or stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Next and previous prepare a new track only when the playlist reports that it moved.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) prepare();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) prepare();
        }
        // The system does not restart the service after killing it, and the playback fields are
        // lost with it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION + "PLAY"; }

    public String getPauseAction() { return ACTION + "PAUSE"; }

    public String getStopAction() { return ACTION + "STOP"; }

    public String getNextAction() { return ACTION + "NEXT"; }

    public String getPreviousAction() { return ACTION + "PREVIOUS"; }

    public PlaybackState getState() { return state; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** True once the player has prepared the track, while it plays or is paused. */
    public boolean isPrepared() { return isPlaying() || isPaused(); }

    /** True for a remote file or a live stream, which play from the web. */
    public boolean isStreaming() { return currentItem != null && !currentItem.isAsset(); }

    /** The position in milliseconds, or -1 with no prepared track. */
    public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    /** The track's length in milliseconds, or -1 when unknown (a live stream, no prepared track). */
    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    public void seekTo(int millis) {
        // Seeks are ignored while preparing or stopped, and the broadcast follows only an accepted
        // seek.
        if (!isPrepared()) return;
        player.seekTo(millis);
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
    }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getNowPlayingText() { return currentItem != null ? currentItem.title : ""; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether the next PLAY of the paused track resumes where it paused (true) or starts it over.
     * It holds for that one PLAY only; afterwards a PLAY resumes again.
     */
    public void setKeepPosition(boolean keep) { keepPosition = keep; }

    /** Plays the playlist's track at index, or resumes it when it is the paused track. */
    private void play(int index) {
        // A resume needs keepPosition, a paused player and the same uri and type at index. For
        // example, with track 2 paused, index 2 resumes it, while index 3 prepares track 3 from
        // its start.
        boolean resume = keepPosition && isPaused() && playlist != null
                && AudioItem.areSame(currentItem, playlist.getItem(index));
        // Reset before branching, so a one-time false is used up even when the index turns out
        // invalid.
        keepPosition = true;
        if (resume) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            prepare();
        }
    }

    /** Starts preparing the playlist's current track; onPrepared plays it. */
    private void prepare() {
        // The old player is released first, so at most one MediaPlayer exists and the old one's
        // listeners can no longer fire.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Sent before the data source is set, so screens update even if preparing then fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Asset uris are relative to the playlist's folder: folder "songs" with uri "a.mp3" opens
        // "songs/a.mp3". The descriptor may be closed once setDataSource returns. The
        // RuntimeException catch also takes the player's illegal-state and illegal-argument
        // errors.
        try {
            if (currentItem.isAsset()) {
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set before prepareAsync, so it always comes before the Playing that
            // onPrepared sets.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on (repeat, shuffle), or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished player stays in place until prepare or stop releases it.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) prepare();
        else stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then reports the error, so the screen shows it after the stop. */
    private void fail() {
        // currentItem survives stop, so the message still names the track that failed.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to play " + getNowPlayingText()));
    }

    private void stop() {
        releasePlayer();
        // Guarded so a repeated stop does not broadcast Stopped twice.
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
        // stopSelf ends the service only after no client is still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // In the foreground while a track prepares or plays; a pause keeps the notification.
        if (newState == PlaybackState.Paused || newState == PlaybackState.Stopped) {
            stopForeground(newState == PlaybackState.Stopped);
        } else {
            // Re-posted on every Preparing and Playing, so the notification title follows the
            // current track.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // Sent after the foreground change, carrying the state's enum name and the current
        // playerType.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    private void sendPendingLoad() {
        try {
            // With no load intent nothing is asked for, and the play waits until onPlaylistLoaded
            // is called for that id.
            if (pendingLoad != null) pendingLoad.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
        }
    }

    /** The now-playing notification; a tap reopens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        // Channels exist only from Android O; creating the channel again on each call leaves an
        // existing one in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // playlist.id serves as the screen's class name. The playlist is set here, since a track
        // is only ever prepared from one.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        // With request code 0, FLAG_UPDATE_CURRENT refreshes the extras of the one shared
        // PendingIntent, and FLAG_IMMUTABLE stops the receiver from filling it in.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers inside this app. The DEFAULT category is added to
        // every one.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
