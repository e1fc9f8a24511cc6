/*
 * Drives the per-track context menu of the Audio450280 screen: setting alarm, notification and
 * ring sounds, the permission dialogs in front of them, the refusal toasts, and sharing. setUp
 * mounts external storage, records SetRingtoneService's RINGTONE_SET and ERROR local broadcasts,
 * and launches the screen. menuOf builds the menu that a long press builds, and choose selects an
 * entry by its string resource title. Results are read back from RingtoneManager's default URIs,
 * MediaStore columns, dialogs, toasts and the intents of started activities.
 */
package id.pritafen.koreansongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Sent once for each sound that is set, so the broadcast list counts successful sets.
     */
    private static final String RINGTONE_SET = "id.pritafen.koreansongoffline.SetRingtoneService.RINGTONE_SET";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio450280 screen;

    @Before
    public void setUp() {
        HostHarness.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction("id.pritafen.koreansongoffline.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
        }, filter);
        screen = HostHarness.launch(Audio450280.class);
    }

    /** The track's context menu, as a long press on its row builds it. */
    private ContextMenuBuilder menuOf(int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, track);
        return menu;
    }

    private static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * indexOf returns -1 when the title is absent, so the entry must exist in the menu or getItem
     * fails.
     */
    private void choose(ContextMenuBuilder menu, int titleId) {
        screen.onContextItemSelected(menu.getItem(titles(menu).indexOf(screen.getString(titleId))));
        HostHarness.pump();
    }

    /**
     * The latest dialog must be an AlertDialog; its positive button continues the permission flow.
     */
    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        HostHarness.pump();
    }

    private AudioItem item(int track) {
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(track);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads one column from the first row of the URI's query; the URI must resolve to at least one
     * row.
     */
    private String column(Uri uri, String name) {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {name}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Asserts the intent is a plain-text send before returning its text.
     */
    private static String sharedText(Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void alarmAndNotificationSoundsBecomeTheDefaults() {
        // Writing settings is allowed by default on the host; storage is granted here.
        shadowOf(app).grantPermissions(STORAGE);
        // Track 0 becomes the alarm sound and track 1 the notification sound; each choice sends
        // one RINGTONE_SET.
        choose(menuOf(0), R.string.audio_context_menu_alarm_sound);
        choose(menuOf(1), R.string.audio_context_menu_notification_sound);

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        // The stored alarm file has the same length as the track's asset, so the whole file was
        // copied.
        assertEquals(new File(HostHarness.ASSETS, "Audio450280/playlist_0/track1.wav").length(),
                new File(column(alarm, MediaStore.MediaColumns.DATA)).length());
        assertTrue(new File(column(notification, MediaStore.MediaColumns.DATA)).isFile());
        // The relative path, title and alarm flag are joined with slashes, giving Alarms/Spring
        // Day/1 for track 0.
        assertEquals("Alarms/Spring Day/1", column(alarm, MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                + column(alarm, MediaStore.MediaColumns.TITLE) + "/" + column(alarm, MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("Notifications/Blue Night/1", column(notification, MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                + column(notification, MediaStore.MediaColumns.TITLE) + "/" + column(notification, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The ringtone default stays unset because only the alarm and notification sounds were
        // chosen.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Arrays.asList(RINGTONE_SET, RINGTONE_SET), broadcasts);
    }

    @Test
    public void writeSettingsThenStorageRationaleAndADenialLeavesNothingPending() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Denying WRITE_SETTINGS makes the choice first explain itself, then open the system
        // settings screen with request code 50.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(menuOf(0), R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogMessage());
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the settings now allowed and a storage rationale due, the settings result leads to
        // the storage explanation and then a permission request with code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.file_save_permission_request), dialogMessage());
        clickOk();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        // After the denial, the later grant has no pending track, so it only shows the
        // could-not-get-item toast and sets nothing.
        screen.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // The denial cleared the pending track: a late grant has nothing to set.
        screen.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        HostHarness.pump();
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void refusalsShowTheirToasts() {
        shadowOf(app).grantPermissions(STORAGE);
        // Track 4 is refused as a live stream before anything is stored.
        choose(menuOf(4), R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        ContextMenuBuilder menu = menuOf(0);
        // The phone type changes after the menu was built, so the ringtone entry is still there to
        // choose. Choosing it is refused with the Wi-Fi toast, and a newly built menu no longer
        // offers it.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(titles(menuOf(0)).contains(screen.getString(R.string.audio_context_menu_ringtone)));

        // With external storage removed, a notification sound is refused with a toast and no
        // broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(menuOf(0), R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void shareSendsTheDescribedTrack() {
        // Artist, album and year set on the adapter's item appear in parentheses after the title
        // in the shared text.
        AudioItem track = item(1);
        track.artist = "IU";
        track.album = "Palette";
        track.year = "2017";
        choose(menuOf(1), R.string.audio_context_menu_share);
        assertEquals("Listening to Blue Night (IU, Palette, 2017)", sharedText(shadowOf(screen).getNextStartedActivity()));

        shadowOf(screen).clickMenuItem(R.id.share);
        // Track 0 plays from the start: the options menu describes what plays.
        assertEquals("Listening to Spring Day", sharedText(shadowOf(screen).getNextStartedActivity()));
    }
}
