/*
 * Shows one fixed song list in a RecyclerView, drives a bound AudioService through start-service
 * intents and mirrors its state in a control bar with play, pause, previous, next, a seek bar,
 * time labels and shuffle and repeat indicators. The playlist is either built straight from
 * resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio450290_PlaylistManager, which answers with local broadcasts. onStart binds the service and
 * registers the receivers, and onStop undoes both, so service broadcasts reach the controls only
 * between those calls. Playlist, audioService, the bind flags, the auto-play flags and the pending
 * ringtone request are shared fields that callbacks read in whatever order the framework delivers
 * them. Shuffle and repeat modes persist in a named preferences file, and the context menu,
 * permission flow and track info dialogs share the pending fields.
 */
package id.pritafen.koreansongoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself three times to AudioListAdapter in refreshPlaylistView, so row
 * clicks, row context menus and control-bar button clicks all arrive in this class.
 */
public class Audio450290 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * -1 means not yet resolved; onCreate fills it from AppDefaults, and the share paths use it to
     * look up the app name.
     */
    int themeId = -1;
    /**
     * Static, so every instance of this activity shares one checker, used by isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView, saved in onSaveInstanceState and
     * reapplied by onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings hold the contents of the track info dialog (id 2); they go into the
     * saved instance state so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched: set by context-menu group 6 before showDialog(3),
     * read by onPrepareDialog, and cleared by showTrackInfo, by cancelling the progress dialog, by
     * a failed asset open and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup for pendingItem; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * A uri compared by isDifferentFromLastBad; when a live stream's uri equals it,
     * onPrepareDialog skips the remote lookup. Being volatile, a write from any thread is seen by
     * the others.
     */
    volatile String lastBadHtml;
    /**
     * pendingRequestCode (1, 2 or 3) and pendingTrackIndex carry a context-menu choice through the
     * rationale dialog, the write-settings screen and the permission result; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the track list comes from Audio450290_PlaylistManager; it decides whether
     * onRestart reloads and onStop saves, and it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set by onCreate only on a fresh launch not started from the notification;
     * refreshPlaylistView or onServiceConnected consumes it and starts track 0 when the service is
     * free.
     */
    private boolean autoPlayPending;
    /**
     * The list this activity shows. onServiceConnected may replace it with the service's own
     * object when isSameAs says they are the same, so later changes reach what the service plays.
     */
    private Playlist playlist;
    /**
     * Precedence is saved preference, then this playlist, then the service, then OFF. Since
     * loadSavedRepeatMode supplies OFF as default whenever the preferences exist, the playlist and
     * service fallbacks only apply when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same precedence as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL; the
     * stored default makes the later fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio450290_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that showRefreshProgress ran before the options menu existed, so
     * onCreateOptionsMenu can put the spinner on the refresh item once it is inflated; saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists and kept
     * in the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; closing or cancelling it clears the flag, and
     * onCreate treats a restored true as a reason not to limit the playlist load by age.
     */
    boolean showingTrackInfo;
    private SharedPreferences getPrefs() {
        // The repeat and shuffle modes live in this named file. The scroll position and player
        // state go to the per-activity getPreferences file instead.
        return this.getSharedPreferences("id.pritafen.koreansongoffline.AudioActivity", Context.MODE_PRIVATE);
    }
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant;
        // for example "ONE_TRACK" maps to ONE_TRACK, and a missing key yields OFF.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    /**
     * Reads the row index written by saveScrollPosition; with no saved value it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the first fully visible row and, when a playlist exists, its player state and current
     * index, in the activity's own preferences; called from onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible, such as an empty list or a row
            // taller than the screen, and is stored as 0 so restoreScrollPosition gets a valid
            // index.
            if (index == RecyclerView.NO_POSITION) { index = 0; }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        String state = this.playlist.playerState.name();
                        editor.putString("playerState", state);
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    /**
     * Builds the share sentence for a track. The parenthesised part lists the non-empty album,
     * artist and year in that order, separated by ", ". Example: title "T", no album, artist "B",
     * year "Y" gives "T (B, Y)"; with a web url, " " and the uri follow.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                // The web url is appended only to titled items; an untitled item already shows its
                // uri through the branch below.
                if (item.hasWebUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // Without a title the uri alone describes the track; a null or empty uri leaves
                // desc as "".
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // Every path, a null item included, formats desc into the listening_to string, so the
        // caller gets that sentence rather than the bare desc.
        return this.getString(R.string.listening_to, desc);
    }
    /**
     * Creates the adapter on first use with this activity as all three listeners, or hands the new
     * playlist to the existing adapter, then restores the scroll position and handles any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) { return; }
        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio450290);
            this.recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // An explicit AutoPlayTrack from the launching intent wins over the generic auto-play
            // of track 0. Playback starts only when the service is stopped, or paused on a
            // different playlist, so a running or paused session of this list is left alone.
            if (this.autoPlayTrack >= 0) {
                Playlist currentPlaylist = this.audioService.getPlaylist();
                boolean isSame = this.playlist.isSameAs(currentPlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it cannot
                // fire again on a later refresh.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                Playlist currentPlaylist = this.audioService.getPlaylist();
                boolean isSame = this.playlist.isSameAs(currentPlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    this.playTrack(0);
                }
            } else { return; }
            // Reached after either auto-play branch, so the launch auto-play is consumed once
            // whether or not it played.
            this.autoPlayPending = false;
        }
    }
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested stops onStart and playTrack
     * from binding twice while a connection is pending. onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Taken from the binder's serviceRef when the connection arrives; null before that, and set to
     * null again in onDestroy. Most controls check it before sending intents.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection; cache-related context-menu actions call it directly when present and
     * fall back to intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheManager cacheManager;
    /**
     * Background reconciliation of cache entries; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True only when the service exists and its playlist isSameAs this one; AudioServiceReceiver
     * drops every broadcast otherwise, and the prev/next buttons decide between the service and
     * local cursor moves with it.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the control bar background.
     */
    private int toolbarColor;
    /**
     * activeColor tints play, pause, prev, next, times and title and marks an enabled indicator;
     * inactiveColor marks a disabled one. applyThemeColors recomputes both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to move
     * track info results and fallback messages onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Null or empty messages are ignored, so callers can pass an optional message directly.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }
    /**
     * Before API 23 the check always passes; from API 23 on, Settings.System.canWrite reports
     * whether the user allowed this app to change system settings, which setting a sound needs.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }
    /**
     * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager is
     * treated as having telephony. Decides whether the ringtone entry is offered and whether
     * applySound accepts TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }
    /**
     * trackIndex is the row picked from the context menu, and requestCode is 1, 2 or 3. Both are
     * stored first so that a rationale dialog, a permission result or the
     * settings screen can finish the action later.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        // Both values are stored even when the permission is already granted; the switch below
        // then applies the sound at once and clears them again.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Only the storage permission is checked here; the write-settings check happens before
        // this method is reached.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier denial; then an explanatory dialog runs
            // first and its OK button makes the request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog
                                    .BUTTON_POSITIVE
                                    :
                                String[] permissions = new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // Uses pendingRequestCode so the result returns to
                                // onRequestPermissionsResult under the same 1, 2 or 3.
                                ActivityCompat
                                        .requestPermissions(Audio450290.this, permissions, Audio450290.this.
                                                pendingRequestCode);
                                break;
                            case Dialog
                                    .BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending choice so a later, unrelated
                                // permission result cannot apply a stale track.
                                Audio450290.this.pendingRequestCode = -1;
                                Audio450290.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio450290.this.pendingRequestCode = -1;
                        Audio450290.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(msg, onClickListener, onCancelListener);
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The request code stays 1, 2 or 3, which onRequestPermissionsResult maps back to
                // a ringtone type.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
            // Nothing is applied yet; onRequestPermissionsResult finishes the job with
            // pendingTrackIndex once the user answers.
            return;
        }
        // 1 maps to ringtone, 2 to notification sound and 3 to alarm sound; any other code applies
        // nothing but still clears the pending choice.
        switch (requestCode) {
            case 1:
                this.applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    /**
     * Shows an explanation first; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult rechecks the permission and resumes through
     * applySoundWithPermission with the stored values.
     */
    private void requestWriteSettingsFor(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String msg = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri has to name this app's package, or the settings screen
                        // would open for a different app.
                        Uri packageUri = Uri.parse("package:id.pritafen.koreansongoffline");
                        settings.setData(packageUri);
                        Audio450290.this.startActivityForResult(settings, 50);
                        // pendingRequestCode/TrackIndex left in place; checked in onActivityResult
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio450290.this.pendingRequestCode = -1;
                        Audio450290.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio450290.this.pendingRequestCode = -1;
                Audio450290.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(msg, onClickListener, onCancelListener);
    }
    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing with back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface
            .OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }
    /**
     * statusText is updated even when the view is missing, so the text is still saved in
     * onSaveInstanceState and compared against no_track elsewhere. The view is looked up lazily;
     * playTrack and onStop clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    /**
     * Sets the mode on this playlist, reshuffling it for SHUFFLE, then on the service's playlist,
     * which is reshuffled only when hasSameOrder reports a different order from this one or this
     * activity has no playlist. The mode is stored under PLAYLIST_MODE and a toast shows only for
     * a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serviceCurrent = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (serviceCurrent != null) {
            serviceCurrent.shuffleMode = mode;
            boolean isDifferent = this.playlist != null ? !serviceCurrent.hasSameOrder(this.playlist) : true;
            if (mode == Playlist.ShuffleMode.SHUFFLE && isDifferent) {
                serviceCurrent.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }
    /**
     * The service, this playlist, the indicator and the REPEAT_MODE preference all get the new
     * mode; the menu path passes a null message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }
    /**
     * -1 means derive the active colour from the toolbar theme's control colour; any other value
     * is used as the colour itself. Because -1 equals 0xFFFFFFFF as an int, passing that colour
     * also takes the theme path.
     */
    private void applyThemeColors(int activeIcon) {
        if (activeIcon == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getControlColor(ThemeUtils.applyTheme(this, toolbarTheme));
            }
        } else {
            this.activeColor = activeIcon;
        }
        // inactiveColor starts equal to activeColor and is only changed when a toolbar theme
        // exists; without one the indicators show both states in one colour.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.applyTheme(this, toolbarTheme), this.activeColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator recolour them once the modes are known.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE switches only the tint to
     * the active colour and keeps the current icon. A missing indicator view makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    color = this.inactiveColor;
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
     * repeat icon active, so the icon tells the two repeat modes apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    color = this.inactiveColor;
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = this.activeColor;
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = this.activeColor;
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    int col = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(col);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    // Stops the blinking of the current time and leaves it visible.
    private void stopTimeBlink() {
        // Both objects must exist; resetting the visibility matters because the last blink tick
        // may have left the time hidden.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Each tick toggles the time label; started when playback of this playlist is paused and
     * stopped by stopTimeBlink when playing, preparing or stopping.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (Audio450290.this.currentTimeView != null) {
                int visibility = Audio450290.this.blinkOn ? View.VISIBLE : View.INVISIBLE;
                Audio450290.this.currentTimeView.setVisibility(visibility);
                Audio450290.this.blinkOn = !Audio450290.this.blinkOn;
            }
        }

    });
    /**
     * The requested state is combined with isPlayingCurrent, so while the service plays another
     * playlist the play button stays visible. Exactly one of play and pause is shown; the other is
     * GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && this.isPlayingCurrent()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Reads the service position, shows 0:00 when it reports -1, and reposts itself every 1000 ms
     * only while the service is playing, so the loop ends on its own after pause or stop;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio450290.this.audioService != null) {
                if (Audio450290.this.progressBar != null) {
                    final int seekPosition = Audio450290.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Audio450290.this.progressBar.setProgress(seekPosition);
                        final String seekText = TimeFormatter.format(seekPosition);
                        Audio450290.this.setCurrentTimeText(seekText);
                    } else {
                        Audio450290.this.progressBar.setProgress(seekPosition);
                        Audio450290.this.setCurrentTimeText("0:00");
                    }
                    if (Audio450290.this.audioService.isPlaying()) {
                        long delayMillisecs = 1000L;
                        Audio450290.this.progressBar.postDelayed(Audio450290.this.progressUpdater, delayMillisecs);
                    }
                }
            }
        }
    };
    /**
     * Last text passed to setTrackTitle; saved as StatusText and compared against no_track to
     * decide whether a new now-playing title should replace it.
     */
    private String statusText;
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    /**
     * Row requested through the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Marks the row current, hands this playlist to the service and starts it with the play action
     * and the row index; starting the service keeps it running after this activity unbinds. When
     * the service is not bound yet or the adapter returns no item, only the current index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Dereferences recyclerView, so this must only run after onCreate has set it up.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                this.audioService.setKeepPosition(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("id.pritafen.koreansongoffline.extra.TRACK_INDEX", index);

                this.startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again.
                this.trackTitleView = null;
                // When not yet bound, the connection callback calls refreshPlaybackUi; when bound,
                // the UI is refreshed right away.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }
    /**
     * Stores the service, refreshes the controls, starts the blink if this list is paused,
     * reconciles playlists, handles launch auto-play and finally paints the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio450290.this.audioService = (AudioService) binder.serviceRef.get();
            Audio450290.this.serviceBound = true;
            Audio450290.this.refreshPlaybackUi();
            if (Audio450290.this.audioService != null && Audio450290.this.isPlayingCurrent() && Audio450290
                    .this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio450290.this.blinkTimer != null) {
                    Audio450290.this.blinkTimer.start();
                }
            }
            if (Audio450290.this.playlist != null && Audio450290.this.audioService != null) {
                Playlist servicePlaylist = Audio450290.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this list, the activity adopts the service's
                    // object so both share one current index and order, and the adapter is
                    // switched to it.
                    if (Audio450290.this.playlist.isSameAs(servicePlaylist)) {
                        Audio450290.this.playlist = servicePlaylist;
                        Audio450290.this.audioService.playerType = 0;
                        Audio450290.this.audioService.setKeepPosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio450290.this.recyclerView.
                                getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no or an empty playlist receives this one, so play and next
                    // work before any row is tapped. A non-empty, different service playlist is
                    // left in place.
                    Audio450290.this.audioService.setPlaylist(Audio450290.this.playlist);
                    Audio450290.this.audioService.playerType = 0;
                    Audio450290.this.audioService.setKeepPosition(false);
                }
                // Auto-play requested at launch runs here when the playlist was ready before the
                // binding; otherwise refreshPlaylistView runs it once the playlist arrives. As
                // there, a service that plays, or is paused on this list, is left alone.
                AudioService audioService = Audio450290.this.audioService;
                // audioService is non-null here because of the outer check; mayPlay uses the same
                // rule as refreshPlaylistView.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused()
                        && !Audio450290.this.playlist.isSameAs(audioService.getPlaylist()));
                if (Audio450290.this.autoPlayTrack >= 0) {
                    if (mayPlay) Audio450290.this.playTrack(Audio450290.this.autoPlayTrack);
                    Audio450290.this.autoPlayTrack = -1;
                    Audio450290.this.autoPlayPending = false;
                } else if (Audio450290.this.autoPlayPending) {
                    if (mayPlay) Audio450290.this.playTrack(0);
                    Audio450290.this.autoPlayPending = false;
                }
            }
            // Indicators are painted after the playlist reconciliation because getShuffleMode and
            // getRepeatMode can fall back to the playlist or the service.
            Playlist.ShuffleMode shuffleMode = Audio450290.this.getShuffleMode();
            Audio450290.this.updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio450290.this.getRepeatMode();
            Audio450290.this.updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The framework calls this when the service's process is lost, not after
            // unbindService; only serviceBound is reset here.
            Audio450290.this.serviceBound = false;
        }
    };
    /**
     * Stores the cache service, sets its current file name to the shared cache file, then calls
     * mergeAndDelete with the older activity-named file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio450290.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio450290.this.cacheBound = true;
            String cacheFile = "audio_cache.dat";
            Audio450290.this.audioCacheService.setCurrentFile(cacheFile);
            String oldCacheFile = "Audio450290_cache.dat";
            Audio450290.this.audioCacheService.mergeAndDelete(oldCacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio450290.this.cacheBound = false;
            // The cache manager is dropped along with the binding flag.
            Audio450290.this.cacheManager = null;
        }
    };
    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream and, for ringtones, the device has telephony; each failure
     * shows a long toast naming the problem. On success SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void applySound(int trackIndex, int ringtoneType) {
        if (Audio450290.isStorageMounted()) {
            AudioItem audioItem;
            if (this.playlist != null) {
                // An invalid index leads to the could-not-get-item toast.
                audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams are refused with a message that names the sound type, such as
                    // the alarm sound.
                    if (audioItem.type.isLiveStream()) {
                        String typeName = this.getSoundTypeName(ringtoneType);
                        String msg = this.getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String msg = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.pritafen.koreansongoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The folder travels with the item; onPrepareDialog likewise joins folder and
                    // uri to open an asset.
                    intent.putExtra("id.pritafen.koreansongoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("id.pritafen.koreansongoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                String errMsg = this.getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            } else {
                String errMsg = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getSoundTypeName(ringtoneType);
            String msg = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types are known; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = null;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            default:
                String errMsg = "Invalid type: " + soundType;
                throw new IllegalArgumentException(errMsg);
        }
        return typeName;
    }
    /**
     * These flags gate both the context-menu entries offered and the actions taken when one is
     * picked; shareMenuVisible governs the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Only MEDIA_MOUNTED counts; a read-only or removed card makes applySound refuse.
     */
    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }
    /**
     * False for a null or empty name or an unbound cache service; otherwise checks the disk for
     * the path the cache service builds from the name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.koreansongoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("id.pritafen.koreansongoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }
    /**
     * Applies results from Audio450290_PlaylistManager: a loaded or expanded playlist replaces the
     * current one, a failed load triggers expansion, and an expansion error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the same one. With no service it stays false, so the service calls
                // below are never reached with a null service.
                boolean doPlay = false;
                if (Audio450290.this.audioService != null) {
                    Playlist servicePlaylist = Audio450290.this.audioService.getPlaylist();
                    doPlay = servicePlaylist == null || servicePlaylist.isSameAs(Audio450290.this.playlist);
                }
                // The modes are read before the swap so the stored choices override the ones the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = Audio450290.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio450290.this.getShuffleMode();
                Playlist currentPlaylist = Audio450290_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio450290.this.playlist = currentPlaylist;
                    Audio450290.this.playlist.repeatMode = repeatMode;
                    Audio450290.this.playlist.shuffleMode = shuffleMode;
                    // This aligns the current index and player state with the service before the
                    // list is redrawn, so the row shown as current matches playback.
                    Audio450290.this.syncWithServicePlaylist(Audio450290.this.playlist);
                    Audio450290.this.refreshPlaylistView();
                    // Read again because, after the swap, the fallbacks of getShuffleMode and
                    // getRepeatMode see the new playlist.
                    shuffleMode = Audio450290.this.getShuffleMode();
                    Audio450290.this.updateShuffleIndicator(shuffleMode);
                    repeatMode = Audio450290.this.getRepeatMode();
                    Audio450290.this.updateRepeatIndicator(repeatMode);
                    // Hands the loaded list back to the manager and saves it to the json file.
                    Audio450290.this.savePlaylist();
                    if (doPlay) {
                        Audio450290.this.audioService.setPlaylist(Audio450290.this.playlist);
                        Audio450290.this.audioService.playerType = 0;
                    }
                    Audio450290.this.refreshPlaybackUi();
                    if (Audio450290.this.audioService != null && Audio450290.this.isPlayingCurrent() &&
                            Audio450290.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio450290.this.blinkTimer != null) {
                            Audio450290.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                Audio450290.this.expandPlaylist();
            } else if ("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except no save is requested, since expandPlaylist
                // already asked the manager to save after expanding; the spinner is hidden even
                // when no playlist arrived.
                boolean playTrack = false;
                if (Audio450290.this.audioService != null) {
                    Playlist servicePlaylist = Audio450290.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(Audio450290.this.playlist)) {
                        playTrack = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Audio450290.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio450290.this.getShuffleMode();
                Playlist currentPlaylist = Audio450290_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio450290.this.playlist = currentPlaylist;
                    Audio450290.this.playlist.repeatMode = repeatMode;
                    Audio450290.this.playlist.shuffleMode = shuffleMode;
                    Audio450290.this.syncWithServicePlaylist(Audio450290.this.playlist);
                    Audio450290.this.refreshPlaylistView();
                    shuffleMode = Audio450290.this.getShuffleMode();
                    Audio450290.this.updateShuffleIndicator(shuffleMode);
                    repeatMode = Audio450290.this.getRepeatMode();
                    Audio450290.this.updateRepeatIndicator(repeatMode);
                    if (playTrack) {
                        Audio450290.this.audioService.setPlaylist(Audio450290.this.playlist);
                        Audio450290.this.audioService.playerType = 0;
                    }
                }
                Audio450290.this.hideRefreshProgress();
            } else if ("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has an effect, hiding the spinner.
                String statusName = intent.getStringExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio450290.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
    /**
     * Mirrors service broadcasts in the controls; every broadcast is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio450290.this.isPlayingCurrent()) {
                return;
            }
            if ("id.pritafen.koreansongoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("id.pritafen.koreansongoffline.extra.STATE");
                // valueOf throws if the STATE extra is missing or not a PlaybackState name, so
                // senders must always include a valid state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the now-playing title and the pause button and resets
                    // position and time, so the previous track's progress disappears at once.
                    case Preparing:
                        if (Audio450290.this.audioService != null) {
                            String nowPlaying = Audio450290.this.audioService.getNowPlayingText();
                            Audio450290.this.setTrackTitle(nowPlaying);
                        }
                        Audio450290.this.updatePlayPauseButtons(true);
                        Audio450290.this.stopTimeBlink();
                        if (Audio450290.this.progressBar != null) {
                            Audio450290.this.progressBar.setProgress(0);
                        }
                        Audio450290.this.setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop cleared the cached reference.
                    case Stopped:
                        if (Audio450290.this.progressBar == null) {
                            Audio450290.this.progressBar = (SeekBar) Audio450290.this.findViewById(R.id.seekbar);
                        }
                        if (Audio450290.this.progressBar != null) {
                            Audio450290.this.progressBar.setProgress(0);
                        }

                        Audio450290.this.setCurrentTimeText("0:00");
                        Audio450290.this.updatePlayPauseButtons(false);
                        Audio450290.this.stopTimeBlink();
                        // A null title or the no_track text stays as it is; any other title is
                        // blanked when playback stops.
                        if (Audio450290.this.statusText == null || Audio450290.this.statusText.equals
                                (Audio450290.this.getString(R.string.no_track))) {
                            break;
                        }
                        Audio450290.this.setTrackTitle("");
                        break;
                    case Playing:
                        // Playing needs refreshPlaybackUi to set the seek bar range and duration
                        // and to restart the once-a-second progress loop.
                        Audio450290.this.refreshPlaybackUi();
                        Audio450290.this.updatePlayPauseButtons(true);
                        Audio450290.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio450290.this.updatePlayPauseButtons(false);
                        // While paused the current time blinks until another state stops the
                        // timer.
                        if (Audio450290.this.blinkTimer != null) {
                            Audio450290.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = Audio450290.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.koreansongoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio450290.this.progressBar != null) {
                    // A missing extra counts as position 0.
                    int positionMillisecs = intent.getIntExtra("id.pritafen.koreansongoffline.extra.SEEK_POSITION", 0);
                    Audio450290.this.progressBar.setProgress(positionMillisecs);
                    String posText = TimeFormatter.format(positionMillisecs);
                    Audio450290.this.setCurrentTimeText(posText);
                }
            } else if ("id.pritafen.koreansongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing title becomes the no_track text. While the service is
                // stopped, a title other than no_track is blanked instead, matching what the
                // Stopped state shows.
                String title = intent.getStringExtra("id.pritafen.koreansongoffline.extra.NOW_PLAYING_TEXT");

                if (title != null && title.length() != 0) {
                    if (Audio450290.this.audioService != null && Audio450290.this.audioService
                            .getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio450290.this.statusText != null && !Audio450290.this.statusText.equals
                                (Audio450290.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = Audio450290.this.getString(R.string.no_track);
                }
                Audio450290.this.setTrackTitle(title);
            } else if ("id.pritafen.koreansongoffline.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("id.pritafen.koreansongoffline.extra.ERROR_MESSAGE");
                // A playback error replaces the title line with the service's message; a null
                // message leaves the title as it is.
                if (msg != null) {
                    Audio450290.this.setTrackTitle(msg);
                }
            }
        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
    /**
     * Reconciles cache entries of every track with the files on disk and with what the service is
     * playing, off the main thread. The activity field must be set before execute, as
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio450290 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean cacheItemsChanged = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // With caching disabled no file counts as present, so pinned entries get unpinned
                // and DOWNLOADED entries fall back to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // playlist is read through activity.playlist here rather than the local copy;
                    // both refer to the same object unless the activity swaps lists meanwhile.
                    boolean isPlayingCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() stands in for the current track.
                    // isCurrentTrack only counts together with isPlayingCurrent.
                    AudioItem currentTrack = isPlayingCurrent ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int numTracks = this.activity.playlist.size();

                    for (int index = 0; index < numTracks; index++) {
                        // cancel(true) from onStop ends the loop at the next track.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String itemFileName = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (this.activity.audioCacheService.isInCache(itemFileName)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemFileName);
                                // A pinned entry whose file is gone is unpinned; a DOWNLOADED
                                // entry is pinned when its file exists and reset to NONE when it
                                // does not. Each such change sets the redraw flag.
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemPinned(itemFileName, false);
                                        cacheItemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemPinned(itemFileName, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemFileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                    cacheItemsChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are sent for download only with auto-download on
                                // and only for downloadable, non-live items.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // Any entry marked PLAYING or STREAMING that is not the
                                    // service's current track of this list is set to STOPPED, so
                                    // at most one row shows as playing.
                                    if (!isPlayingCurrent || !isCurrentTrack) {
                                        this.activity.audioCacheService.setItemStatus(itemFileName,
                                                CacheItem.CacheState.STOPPED);
                                        cacheItemsChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state, whether or not it was in the cache before.
                            if (isPlayingCurrent && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(itemFileName,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemFileName,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheItemsChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(itemFileName,
                                            CacheItem.CacheState.PAUSED);
                                    cacheItemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; continue skips the redraw
                    // flag when an entry needs no change.
                    final int numTracks = this.activity.playlist.size();
                    for (int index = 0; index < numTracks; index++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String itemFileName = item.uri;
                            if (this.activity.audioCacheService.isInCache(itemFileName)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemFileName);
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemPinned(itemFileName, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemPinned(itemFileName, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemFileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                cacheItemsChanged = true;
                            }
                        }
                    }
                }
            }
            // The result is autoboxed to Boolean for onPostExecute.
            return cacheItemsChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when an entry changed and the task
            // was not cancelled.
            Boolean listChanged = (Boolean) result;
            if (!this.isCancelled()) {
                if (listChanged.booleanValue() && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }
    /**
     * The seek bar is looked up on every call. For this playlist's playback it sets range, title,
     * position and total time and restarts the progress loop; otherwise it resets everything to
     * the no-track state.
     */
    private void refreshPlaybackUi() {
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingCurrent()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    final int duration = this.audioService.getDuration();
                    this.progressBar.setMax(duration);

                    // The now-playing text replaces the title only when no title is set yet or the
                    // title shows no_track, so an error message set earlier stays.
                    if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R
                            .string.no_track))) {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        this.setTrackTitle(nowPlaying);
                    }

                    final int seekPosition = this.audioService.getPosition();
                    String seekText;
                    // A position of -1 means the service has none; the bar and label then show the
                    // start.
                    if (seekPosition != -1) {
                        this.progressBar.setProgress(seekPosition);
                        seekText = TimeFormatter.format(seekPosition);
                    } else {
                        this.progressBar.setProgress(0);

                        seekText = "0:00";
                    }
                    this.setCurrentTimeText(seekText);

                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }
                    this.setTotalTimeText(totalText);

                    if (this.audioService.isPlaying()) {
                        // Restarts the once-a-second progressUpdater loop, which keeps going only
                        // while the service plays.
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }
                // The listener is replaced on every call. Only drags by the user seek, and only
                // while the service plays this playlist; the time label follows the drag either
                // way.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio450290.this.audioService != null) {
                            if (Audio450290.this.isPlayingCurrent()) {
                                Audio450290.this.audioService.seekTo(progress);
                            }

                            String posText = TimeFormatter.format(progress);
                            Audio450290.this.setCurrentTimeText(posText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // The service's isPlaying passes through updatePlayPauseButtons, which again
                // requires this playlist to be the one playing.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                String seekText = "0:00";
                this.setCurrentTimeText(seekText);
                this.setTotalTimeText(seekText);
                String title = this.getString(R.string.no_track);
                this.setTrackTitle(title);
                this.stopTimeBlink();
                // Dereferences recyclerView, so this path also needs onCreate to have run.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The playlist travels through the manager's static setCurrentPlaylist, since the intent
     * carries only the file name; it must be set before the service starts.
     */
    private void savePlaylist() {
        String fileName = "Audio450290_playlist.json";
        Intent intent = new Intent("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.action.SAVE", null, this, Audio450290_PlaylistManager.class);
        intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.FILENAME", fileName);

        Audio450290_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    /**
     * The age limit is passed on unchanged; onCreate sends 0 while track info is being restored
     * and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.action.LOAD", null, this, Audio450290_PlaylistManager.class);
        String fileName = "Audio450290_playlist.json";
        intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }
    /**
     * Installs an interim playlist with no tracks added but the current modes as the manager's
     * current playlist, then asks the manager to build the list from the four resource arrays and
     * save it to the json file. The answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio450290_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio450290/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist interimPlaylist = builder.build();
        Audio450290_PlaylistManager.setCurrentPlaylist(interimPlaylist);
        intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450290_track_files);
        intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450290_track_titles);
        intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450290_track_descriptions);
        intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450290_track_types);
        intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.FILENAME", "Audio450290_playlist.json");
        intent.putExtra("id.pritafen.koreansongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }
    /**
     * Replaces the refresh item with a spinner layout when the menu exists; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean delay = true;
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.refresh_progress);
            delay = false;
        }
        this.startProgressWhenReady = delay;
    }
    /**
     * Also clears the deferred request, so a menu created later does not show a stale spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    // Moves the new playlist to the service's current track and player state.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign this.playlist before calling, so this.playlist and newPlaylist are
        // the same object here. When the service's list does not match it but isSameAs it, the
        // service's current track is located in the new list and its state copied; then the
        // service receives the new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different playlist keeps it; the new list is not
                        // handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by uri. Example: the playing track now sits at row 2 instead
                    // of 4, so indexOfItem returns 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfFile(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }
    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return Audio450290.parentChecker.isReachable(this, "material");
    }
    /**
     * Rotation read from the default display at the end of onCreate.
     */
    private int displayRotation = -1;
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
    }
    /**
     * The group id encodes the action and the item id the row, which onContextItemSelected
     * decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid rows get no menu
     * entries; a null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well, matching the check applySound makes.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Inflates the control bar and wires its buttons, sets up the list, restores saved state,
     * reads the launch extras, decides on auto-play and then obtains the playlist in one of three
     * ways before colours and ads are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio450290_activity_title);
        // Controls come from a ViewStub, so the button lookups below only succeed after inflate.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID leaves the inflated root with the id it has in its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with its content, letting it skip relayout
        // on item changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean trackInfoRestored = false;
        boolean fromNotification = false;
        if (this.themeId == -1) {
            this.themeId = AppDefaults.getThemeId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (this.showingTrackInfo) {
                trackInfoRestored = true;
            }
            // This key must stay identical to the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoRestored = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no explicit row.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh launch: recreation after rotation and opening from the
        // notification leave playback alone.
        boolean shouldAutoPlayOnCreate = true;
        if (savedInstanceState != null) {
            shouldAutoPlayOnCreate = false;
        }
        if (fromNotification) {
            shouldAutoPlayOnCreate = false;
        }
        this.autoPlayPending = shouldAutoPlayOnCreate;
        // While the manager is still loading or expanding, no new request is sent; its result
        // arrives as a broadcast once onStart registers the receiver. A fresh start computes
        // expandability itself, since there is no saved flag.
        if (Audio450290_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean customList = Playlist.isExpandable(this,
                        R.array.Audio450290_track_types, R.array.Audio450290_track_files);
                this.needRefreshAction = customList;
                this.playlistExpandable = customList;
            }

            if (Audio450290_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            // Expandable lists load from the saved json file; fixed lists are built synchronously
            // from resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio450290_track_types, R.array.Audio450290_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The one-day age limit applies only when no track info is open or being restored.
                boolean useMaxAge = !this.showingTrackInfo && !(trackInfoRestored);
                long maxAgeMillisecs = useMaxAge ? Audio450290_PlaylistManager.ONE_DAY_MILLISECS : 0;
                this.loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio450290/playlist_1";
                Playlist.Builder tracksBuilder = builder.addTracks(this,
                        R.array.Audio450290_track_files,
                        R.array.Audio450290_track_titles,
                        R.array.Audio450290_track_descriptions,
                        R.array.Audio450290_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                // audioService is still null in onCreate because binding happens in onStart, so
                // any auto-play waits for onServiceConnected.
                this.refreshPlaylistView();

            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Theme-derived colours apply until onToolbarSwatchReady supplies a palette colour.
        this.applyThemeColors(-1);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row, player state and current index each time the activity leaves the
        // foreground.
        this.saveScrollPosition();
        this.retainingConfig = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: EXPANDED status re-expands, SAVED reloads
        // with the one-day limit, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio450290_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(Audio450290_PlaylistManager.ONE_DAY_MILLISECS);
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action only when neither bound nor already binding;
        // BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("id.pritafen.koreansongoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.koreansongoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields, so
        // start and stop stay paired.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.koreansongoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.pritafen.koreansongoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.koreansongoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.koreansongoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.koreansongoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.koreansongoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.koreansongoffline.SetRingtoneService.ERROR");
            String category = "android.intent.category.DEFAULT";
            filter.addCategory(category);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.koreansongoffline.Audio450290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver,
                        filter);
            }
        }
        // Shows the idle state until the service connects and refreshes again.
        this.refreshPlaybackUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio450290_PlaylistManager.isSavingOrExpanding
                (this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views are dropped so they are looked up fresh after the next start.
        this.trackTitleView = null;
        this.progressBar = null;
        this.hideRefreshProgress();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists; a spinner requested before the menu
        // existed is shown now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each menu display and checks the shuffle and repeat items that match the
        // current modes.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int itemResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeSubMenu.findItem(itemResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatModeSubMenu.findItem(itemResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave handled false, so the superclass also receives them after the
        // mode is set.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                handled = true;
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                // A prepared service's now-playing text is shared first, even when it plays
                // another list, followed by the current item's web uri. Failing that the
                // playlist's current track is described, and an empty text falls back to the app
                // name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem current = this.playlist.getCurrentItem();
                    shareText = this.describeTrack(current);
                }

                if (shareText.length() == 0) {
                    String appName = AppDefaults.getAppName(this, this.themeId);
                    shareText = this.getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(sendIntent);
                break;
            case R.id.refresh:
                handled = true;
                // The scroll row is saved before the list is rebuilt, so refreshPlaylistView can
                // restore it.
                this.saveScrollPosition();
                this.expandPlaylist();
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service every time, so pressing play
                    // switches the service to this list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    // With no playlist the index sent is 0.
                    int extraTrackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("id.pritafen.koreansongoffline.extra.TRACK_INDEX", extraTrackIndex);
                    playIntent.putExtra("id.pritafen.koreansongoffline.extra.PLAYER_TYPE", 0);

                    this.startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this list; otherwise the
                // playlist cursor moves locally and the rows are redrawn, with no playback
                // started.
                if (this.isPlayingCurrent()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, this.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrent()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, this.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes with a toast.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Dialog 2 is the track info view, built once around trackInfoView; dialog 3 is the progress
     * dialog shown while details are fetched. onPrepareDialog fills both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog clears the flag so it is not restored after
                        // rotation.
                        Audio450290.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio450290.this.showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(cancelListener).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = this.getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds it afresh and onPrepareDialog starts a new lookup.
                        if (Audio450290.this.infoTask != null) {
                            Audio450290.this.infoTask.cancel(true);
                            Audio450290.this.infoTask = null;
                            Audio450290.this.pendingItem = null;
                            Audio450290.this.removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * For dialog 2 fills each section, hiding a section's heading, line and text when its value is
     * empty; for dialog 3 starts the lookup that suits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only when showingTrackInfo is set are the views refilled; otherwise the dialog keeps
            // its earlier content.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String trackTitle = this.trackInfoTitle;
                    // An empty title shows the track_has_no_title text.
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleView.setText(trackTitle);
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the new
                            // description text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio450290.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            // Without a pending item, for example after a cancelled lookup, a toast is posted
            // instead.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams query remote metadata unless their uri equals lastBadHtml, in
                    // which case the dialog opens at once with empty metadata.
                    if (this.isDifferentFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        RemoteTrackInfoTask.Callback listener = new TrackInfoCallback(this, item);
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        this.infoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    } else {
                        ShoutcastMetadata metadata = ShoutcastMetadata.empty();
                        this.showTrackInfo(item, metadata);
                    }
                } else {
                    this.pendingItem = item;
                    TrackDetailsListener listener = new TrackDetailsReceiver(this, item);
                    // Asset tracks are opened through the AssetManager, with the playlist folder
                    // prefixed; for example folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.infoTask = assetInfoTask;
                        try {
                            String folder = this.playlist.folder;
                            String filePath = item.uri;
                            if (folder != null && (!"".equals(folder))) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowFallbackTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Other non-live items are looked up from their uri.
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
                        this.infoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new UnableToGetTrackInfoToast(this));
                }
            }
        }
    }
    /**
     * Called with a lookup result; clears the task and pending item at once and posts the dialog
     * work to the handler, so it runs on the handler's thread even when called from a background
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String description;
                    Audio450290.this.removeDialog(3);
                    // Metadata counts as present unless it is null or the same reference as
                    // ShoutcastMetadata.empty(). The stream's title goes below the track title
                    // after a blank line, and the description lists status, listeners, peak,
                    // maximum and bitrate, one per line.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title;
                        if (metadata.getTitle().length() > 0) {
                            title = item.title + newline + newline + metadata.getTitle();
                        } else {
                            title = item.title;
                        }
                        Audio450290.this.trackInfoTitle = title;
                        int statusStringResId;
                        // A non-zero status shows the online text, zero the offline text.
                        if (metadata.status != 0) {
                            statusStringResId = R.string.metadata_status_online;
                        } else {
                            statusStringResId = R.string.metadata_status_offline;
                        }
                        String statusString = Audio450290.this.getString(statusStringResId);
                        description = statusString + newline;

                        int currentListenersResId = R.string.metadata_current_listeners;
                        int listeners = metadata.currentListeners;
                        int uniqueListeners = metadata.uniqueListeners;
                        statusString = Audio450290.this.getString(currentListenersResId, listeners, uniqueListeners);
                        description += statusString + newline;

                        int peakListenersResId = R.string.metadata_peak_listeners;
                        int peak = metadata.peakListeners;
                        statusString = Audio450290.this.getString(peakListenersResId, peak);
                        description += statusString + newline;

                        int maxListenersResId = R.string.metadata_max_listeners;
                        int maxListenersValue = metadata.maxListeners;
                        statusString = Audio450290.this.getString(maxListenersResId, maxListenersValue);
                        description += statusString + newline;

                        int bitrateResId = R.string.metadata_bitrate;
                        int bitrate = metadata.bitrate;
                        statusString = Audio450290.this.getString(bitrateResId, bitrate);
                        description += statusString;
                    } else {
                        Audio450290.this.trackInfoTitle = item.title;
                        description = "";
                    }
                    Audio450290.this.trackInfoShoutcast = description;

                    // Artist, album and year are emptied so onPrepareDialog hides those sections,
                    // and the scroll offset restarts at the top.
                    Audio450290.this.trackInfoArtist = "";
                    Audio450290.this.trackInfoAlbum = "";
                    Audio450290.this.trackInfoYear = "";
                    Audio450290.this.trackInfoDescription = item.description;
                    Audio450290.this.trackInfoScrollY = 0;
                    Audio450290.this.showingTrackInfo = true;

                    Audio450290.this.showDialog(2);
                }
            });
        }
    }
    /**
     * A null url returns false, so a live stream with no uri never gets a remote lookup.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean differentFromLastBad = false;
        if (url != null) {
            differentFromLastBad = !url.equals(this.lastBadHtml);
        }
        return differentFromLastBad;
    }
    /**
     * The item id is the row and the group id the action. Groups 1 to 3 need write-settings access
     * before the storage check, 4 shares, 6 shows info, 11 to 13 and 19 manage downloads, 14 to 18
     * control playback; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent resultIntent = null;
            switch (groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        int requestCode = 1;
                        // Without write-settings access the settings route runs first;
                        // onActivityResult later resumes with the storage permission step.
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(requestCode, trackIndex);
                        } else {
                            this.requestWriteSettingsFor(requestCode, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        int requestCode = 2;
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(requestCode, trackIndex);
                        } else {
                            this.requestWriteSettingsFor(requestCode, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        int requestCode = 3;
                        if (this.canWriteSettings()) {
                            this.applySoundWithPermission(requestCode, trackIndex);
                        } else {
                            this.requestWriteSettingsFor(requestCode, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Shares the describeTrack sentence for the chosen row, not for
                                // the playing one.
                                String shareText = this.describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = AppDefaults.getAppName(this, this.themeId);
                                    shareText = this.getString(R.string.listening_to,
                                            appName);
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                resultIntent = sendIntent;
                            } else {
                                Toast.makeText(this, this.getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, this.getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                        if (resultIntent != null) {
                            this.startActivity(resultIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes keep the play and load PendingIntents
                            // distinct.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("id.pritafen.koreansongoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("id.pritafen.koreansongoffline.extra.TRACK_INDEX",
                                    trackIndex);

                            playIntent.putExtra("id.pritafen.koreansongoffline.extra.PLAYER_TYPE",
                                    0);

                            if (playlist != null) {
                                String playlistId = playlist.id;
                                playIntent.putExtra("id.pritafen.koreansongoffline.extra.PLAYLIST_ID",
                                        playlistId);
                            }
                            String actionPrefix = Audio450290_PlaylistManager
                                    .getActionPrefix();
                            playIntent.putExtra("id.pritafen.koreansongoffline.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                            // The title extra is added only when the item has a non-empty title.
                            if (title != null && (!title.isEmpty())) {
                                playIntent.putExtra("id.pritafen.koreansongoffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio450290_PlaylistManager.createLoadIntent(this, "Audio450290_playlist.json");
                            int playlistRequestCode = RequestCodes.next();
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, playlistRequestCode, loadIntent, 0);
                            playIntent.putExtra("id.pritafen.koreansongoffline.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri, the auto-play flag and
                            // the play PendingIntent to AudioCacheService.
                            if (playPendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    String fileName = audioItem.uri;
                                    boolean wifiOnly = false;
                                    boolean autoPlay = true;
                                    this.audioCacheService.download(fileName, wifiOnly, autoPlay, playPendingIntent);
                                } else {
                                    Intent downloadIntent
                                            = new Intent("id.pritafen.koreansongoffline.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    String fileName = audioItem.uri;
                                    downloadIntent
                                            .putExtra("id.pritafen.koreansongoffline.extra.FROM_URI", fileName);
                                    boolean autoPlay = true;
                                    downloadIntent
                                            .putExtra("id.pritafen.koreansongoffline.extra.AUTOPLAY", autoPlay);
                                    downloadIntent
                                            .putExtra("id.pritafen.koreansongoffline.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // Same preconditions as group 11, but the download is queued without
                        // auto-play.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("id.pritafen.koreansongoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService
                                                .class);
                                String fileName = audioItem.uri;
                                cacheIntent.putExtra("id.pritafen.koreansongoffline.extra.FROM_URI", fileName);
                                boolean autoPlayAfter = false;
                                cacheIntent.putExtra("id.pritafen.koreansongoffline.extra.AUTOPLAY", autoPlayAfter);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the choice has no
                    // effect.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(
                                    audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    break;
                case 16:
                    // Pause and stop act only when the row is the service's current track on this
                    // playlist.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 0;
                        this.audioService.setKeepPosition(false);
                        resultIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.
                                getClass());
                        this.startService(resultIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 0;
                        this.audioService.setKeepPosition(false);
                        resultIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.
                                getClass());
                        this.startService(resultIntent);
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean doRefresh = false;
                        // For the row being played, playback seeks to the start and the stored
                        // progress resets; for any other row only the stored progress resets, and
                        // only with a bound cache service.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex
                                (trackIndex)) {
                            this.audioService.playerType = 0;
                            this.audioService.setKeepPosition(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                String fileName = this.playlist.getFileName(trackIndex);
                                this.audioCacheService.setItemProgress(fileName, 0);
                            }
                            doRefresh = true;
                        } else if (this.audioCacheService != null) {
                            String fileName = this.playlist.getFileName(trackIndex);
                            this.audioCacheService.setItemProgress(fileName, 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE intent.
                            if (this.audioCacheService != null) {
                                String fileName = audioItem.uri;
                                this.audioCacheService.deleteItem(fileName);
                            } else {
                                Intent cacheIntent = new Intent("id.pritafen.koreansongoffline.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                        AudioCacheService
                                                .class);
                                String fileName = audioItem.uri;
                                cacheIntent.putExtra("id.pritafen.koreansongoffline.extra.FROM_URI", fileName);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Codes 1 to 3 map to ringtone, notification and alarm; a grant applies the sound to
     * pendingTrackIndex, a denial does nothing. Example: code 2 granted gives TYPE_NOTIFICATION.
     * The pending choice is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int soundType = requestCode;
                    switch (requestCode) {
                        case 1:
                            soundType = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            soundType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            soundType = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    // If pendingTrackIndex is -1, isValidIndex fails in applySound and the
                    // could-not-get-item toast appears.
                    this.applySound(this.pendingTrackIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsFor; resultCode is not consulted and the
        // permission is queried again, continuing to the storage permission step when it is now
        // granted.
        if (requestCode == 50) {
            boolean canSet = this.canWriteSettings();
            if (canSet) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.applySoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch equal to 0xFFFFFFFF leaves the controls' background unchanged; any other swatch
        // becomes their background.
        if (swatchColor != 0xFFFFFFFF) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing bodyTextColor means a value of -1 makes applyThemeColors derive colours from the
        // theme instead.
        this.applyThemeColors(bodyTextColor);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is saved only when a lookup is in progress; onCreate treats its presence as
        // restored track info.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read live from the open dialog; when no dialog is showing the key
        // is absent and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        // Cancels a running lookup so its results do not arrive after the activity is gone, and
        // drops the service reference before the superclass finishes destruction.
        TrackInfoTask task = this.infoTask;
        if (task != null) {
            task.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
}
