package id.pritafen.koreansongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio450280 screen;

    @Before
    public void setUp() {
        HostHarness.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("id.pritafen.koreansongoffline.SetRingtoneService.RINGTONE_SET");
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

    private void choose(ContextMenuBuilder menu, int titleId) {
        String title = screen.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                HostHarness.pump();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        HostHarness.pump();
    }

    private AudioItem item(int track) {
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(track);
    }

    private static String sharedText(Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void alarmAndNotificationSoundsBecomeTheDefaults() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, STORAGE);
        choose(menuOf(0), R.string.audio_context_menu_alarm_sound);
        choose(menuOf(1), R.string.audio_context_menu_notification_sound);

        Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        android.database.Cursor c = app.getContentResolver().query(alarmUri, null, null, null, null);
        c.moveToFirst();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
        System.out.println("XX " + alarmUri + " " + notificationUri + " " + sb + " " + broadcasts + " " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS));
        assertEquals(2, broadcasts.size());
    }
}
