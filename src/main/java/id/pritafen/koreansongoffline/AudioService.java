package id.pritafen.koreansongoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON (to be completed). */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int playerType;

    public static void onPlaylistLoaded(Playlist playlist) {}
    public static void onPlaylistExpanded(Playlist playlist) {}

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    public AudioItem getCurrentItem() { return null; }
    public int getDuration() { return 0; }
    public int getPosition() { return 0; }
    public String getNowPlayingText() { return null; }
    public String getPlayAction() { return "id.pritafen.koreansongoffline.audio.action.PLAY"; }
    public String getPauseAction() { return null; }
    public String getStopAction() { return null; }
    public String getNextAction() { return null; }
    public String getPreviousAction() { return null; }
    public PlaybackState getState() { return PlaybackState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public Playlist.RepeatMode getRepeatMode() { return null; }
    public Playlist.ShuffleMode getShuffleMode() { return null; }
    public boolean isPaused() { return false; }
    public boolean isPlaying() { return false; }
    public boolean isPrepared() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public void seekTo(int millis) {}
    public void setKeepPosition(boolean keep) {}
    public void setPlaylist(Playlist playlist) {}
    public void setRepeatMode(Playlist.RepeatMode mode) {}
}
