/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, asset
 * folder and sound type from extras and inserts a media store row first. It then streams the
 * track's bytes into the uri that the insert returned. Only after the copy has finished does it
 * make that uri the default sound. Any IOException on the way switches the answer to ERROR, and a
 * broadcast is sent in both cases.
 */
package id.pritafen.koreansongoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of the playlist folder, or a remote file) into the public ringtones,
 * notifications or alarms folder, adds it to the media store and makes it the default sound of
 * the given RingtoneManager type. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key and broadcast action here, so callers must build their strings
     * from the same text.
     */
    private static final String PREFIX = "id.pritafen.koreansongoffline.SetRingtoneService.";

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the phone ringtone is set.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try {
            // The file name is what follows the last slash, e.g. "songs/a.mp3" gives "a.mp3"; a
            // uri without a slash is used whole, as lastIndexOf gives -1 and substring starts at
            // 0.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the name's extension alone.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Any type other than notification or alarm goes to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Android 10 the media store takes the file's path; the copy below writes it.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // Each flag is true only when type equals its own constant.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // Assets are looked up inside the folder when one is given, e.g. folder "playlist" and
            // uri "a.mp3" open "playlist/a.mp3"; web urls ignore the folder.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            // Both streams are closed when the copy ends or fails, and an IOException from opening
            // either one also ends up as ERROR.
            try (InputStream in = item.hasWebUrl() ? new URL(item.uri).openStream() : getAssets().open(path);
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only when the whole copy succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            action = PREFIX + "ERROR";
        }
        Intent result = new Intent(action);
        // A receiver's filter must list the default category to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
