/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts and through a status saved in private shared
 * preferences, which static helpers read back from any context. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is older than the requested age, and stores the result
 * as the static current playlist. An expand rebuilds that current playlist with extra tracks from
 * resource string arrays and can save it afterwards, while a save writes the current playlist to a
 * file, so both depend on an earlier successful load or expand. A cancel request is handled in
 * onStartCommand on the main thread, which flags the loader and builder the worker may be using;
 * that is why those fields are volatile.
 */
package id.pritafen.koreansongoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio450280_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; a successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the running load or save so onStartCommand and onDestroy, on the main
     * thread, can mark it cancelled; volatile makes that write visible to the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The builder of a running expand, kept so a cancel request can reach it.
     */
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set only by a cancel request and never reset within this service instance, so once it is set
     * every later load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it, and the error and not-loaded
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Actions and broadcasts share the prefix from getActionPrefix; MY_PREFS_NAME is that prefix
     * without its final character, the trailing dot, and names the preferences file that getStatus
     * and saveStatus use.
     */
    private static final String
            ACTION_LOAD = Audio450280_PlaylistManager.getActionPrefix() + "action.LOAD",
            ACTION_EXPAND = Audio450280_PlaylistManager.getActionPrefix() + "action.EXPAND",
            ACTION_SAVE = Audio450280_PlaylistManager.getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = Audio450280_PlaylistManager.getActionPrefix() + "action.CANCEL",

    STATUS_PREF_KEY = "STATUS",

    MY_PREFS_NAME = Audio450280_PlaylistManager.getActionPrefix().substring(0, Audio450280_PlaylistManager.getActionPrefix().length() - 1),

    EXTRA_FILENAME = "id.pritafen.koreansongoffline.PlaylistManager.extra.FILENAME",

    EXTRA_FILES_RES_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.FILES_RES_ID",

    EXTRA_TITLES_RES_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.TITLES_RES_ID",

    EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",

    EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",

    EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.koreansongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

    EXTRA_STATUS = "id.pritafen.koreansongoffline.PlaylistManager.extra.STATUS",

    EXTRA_MAX_AGE_MILLISECS = "id.pritafen.koreansongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",

    EXTRA_PLAYLIST_ID = "id.pritafen.koreansongoffline.PlaylistManager.extra.PLAYLIST_ID",

    BROADCAST_PLAYLIST_LOADED = Audio450280_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",

    BROADCAST_PLAYLIST_NOT_LOADED = Audio450280_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",

    BROADCAST_PLAYLIST_SAVED = Audio450280_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",

    BROADCAST_PLAYLIST_EXPANDED = Audio450280_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",

    BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public Audio450280_PlaylistManager() {
        super("Audio450280_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which makes loadPlaylist accept the file
     * whatever its saved time.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio450280_PlaylistManager.ACTION_LOAD, null, context, Audio450280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file, unless the file is older than maxAgeMillisecs
     *
     * @return the playlist or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null unless the file loads and passes the age check; a missing file sets
        // NOT_FOUND, other I/O errors set ERROR_LOADING and a too-old file sets STALE, while a
        // load that fails or is cancelled without an exception leaves the status unchanged.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // started.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.loadFromFile(this, filename);
                if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
                    // Example: currentTime 1,000,000 and savedTimeMillis 400,000 give an age of 600,000
                    // ms, which is within a one-day limit of 86,400,000 ms.
                    final long age = currentTime - playlistLoader.savedTimeMillis;
                    // A negative age (savedTimeMillis in the future) is rejected unless the check is
                    // disabled with maxAgeMillisecs <= 0.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // as current and broadcasts it.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // XXX running on the Handler thread from the Service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, so any context can check progress without a
     * service instance; it is UNKNOWN if nothing was stored, and a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(Audio450280_PlaylistManager.MY_PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(Audio450280_PlaylistManager.STATUS_PREF_KEY)) {
            final String sStatus = settings.getString(Audio450280_PlaylistManager.STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(sStatus);
        }
        return result;
    }

    public static String getActionPrefix() {
        return "id.pritafen.koreansongoffline.Audio450280.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio450280_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename writes nothing; those cases and any IOException
     * end in ERROR_SAVING plus an error broadcast, so callers receive either a saved or an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if (playlist != null && filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field, so onDestroy can see the save in progress, and the
            // SAVING status keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.saveToFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes to both the field and shared preferences, so getStatus and the
     * EXTRA_STATUS of later broadcasts agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(Audio450280_PlaylistManager.STATUS_PREF_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audio450280_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio450280_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the status in the shared preferences so it can be read by getStatus
     */
    private void saveStatus(final String key,
                            final PlaylistStatus status) {
        // commit writes synchronously on the calling thread, which is the worker thread for every
        // shown caller, so getStatus sees the new value once setStatus returns.
        final SharedPreferences settings = getSharedPreferences(Audio450280_PlaylistManager.MY_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The current status goes into EXTRA_STATUS, which lets receivers tell load, expand, save
        // and cancellation errors apart; filename and playlist id are added only when they are
        // non-null.
        final Intent intent = new Intent();
        intent.setAction(Audio450280_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio450280_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio450280_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio450280_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status through getStatus rather than the field, so they
     * work from any ContextWrapper without a running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return Audio450280_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if playlist loading or expanding is in progress
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio450280_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if saving or expanding is in progress
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio450280_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't cancel the playlist loader while it is saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isScanning())) {
            // Setting the state directly marks a running load or scan cancelled; onHandleIntent
            // then sees isCancelled and reports CANCELLED_LOADING.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (
                playlistExpander.isExpanding() || playlistExpander.isScanning())) {
            // An expand that is still building or scanning is cancelled too, so the worker reports
            // CANCELLED_EXPANDING.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio450280_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio450280_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the limit is one day. createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(Audio450280_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is reported as CANCELLED_LOADING and is not made current.
                    if (cancelled || (
                            playlistLoader != null && playlistLoader.isCancelled()) || (
                            playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio450280_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist find it.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(Audio450280_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio450280_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached with no playlist and no cancellation; EXTRA_STATUS carries the
                        // reason loadPlaylist set, such as STALE or NOT_FOUND.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio450280_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio450280_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio450280_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (Audio450280_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // get the resource ids of the arrays from the intent
                final Playlist oldPlaylist = Audio450280_PlaylistManager.getCurrentPlaylist();
                // Expansion needs a current playlist from an earlier load or expand; without one
                // the request ends with ERROR_EXPANDING and no playlist id.
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so callers
                    // must supply all four.
                    final int files_res_id = intent.getIntExtra(Audio450280_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(Audio450280_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(Audio450280_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(Audio450280_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio450280_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing filename is null, not empty,
                    // so with the flag set savePlaylist is still reached and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio450280_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        // expand the playlist with the string arrays from the resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the old playlist's id and title.
                            playlistExpander = new Playlist.Builder(oldPlaylist.id,
                                    oldPlaylist.title
                            );
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(files_res_id),
                                        titles = resources.getStringArray(titles_res_id),
                                        descriptions = resources.getStringArray(descriptions_res_id),
                                        trackTypes = resources.getStringArray(track_types_res_id);
                                // The old playlist's entries go into the builder before the
                                // resource arrays are passed to addTracks.
                                playlistExpander.fileNames = oldPlaylist.fileNames;
                                playlistExpander.titles = oldPlaylist.titles;
                                playlistExpander.descriptions = oldPlaylist.descriptions;
                                playlistExpander.trackTypes = oldPlaylist.trackTypes;

                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is reported as
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService gets the new playlist before it becomes current and before
                        // the expanded broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio450280_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(Audio450280_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving happens only after the expanded broadcast, and its SAVING status
                        // replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio450280_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist it reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio450280_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio450280_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio450280_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // nothing, just needed to cancel. see onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once and does not wait behind the running request.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio450280_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop; the cancel intent is still handed to
                // super.onStartCommand, and onHandleIntent does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
