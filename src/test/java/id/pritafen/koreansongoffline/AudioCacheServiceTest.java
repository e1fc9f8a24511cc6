/*
 * Robolectric tests of AudioCacheService against a StreamHost on port 8765, started with the media
 * folder. Each test starts or binds the service, asks for downloads, deletes or cache-file
 * switches, and then checks broadcasts, file bytes, item states and saved cache files. setUp
 * installs HostHarness first and then registers one receiver. That receiver records AudioCache
 * broadcasts in heard, notes the download notification's progress when the downloader finishes,
 * and catches the autoplay start. await pumps the harness until the wanted broadcast appears and
 * removes it, so each call consumes one broadcast.
 */
package id.pritafen.koreansongoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import streamhost.StreamHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name that the tests send or read.
     */
    static final String PREFIX = "id.pritafen.koreansongoffline.";
    /**
     * Served by the host started in setUp; the harness registers this file's tags under the same
     * base url.
     */
    static final String SONG = "http://127.0.0.1:8765/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts that have arrived and that await has not yet consumed, in arrival order.
     */
    private final List<Intent> heard = new ArrayList<>();
    private StreamHost host;
    /**
     * The AudioService intent that was started when DOWNLOADED arrived, or null.
     */
    private Intent startedOnDownload;
    /**
     * The notification's progress and maximum at the moment the downloader's DOWNLOADED broadcast
     * arrived.
     */
    private int progress, progressMax;

    @Before
    public void setUp() throws Exception {
        // Must run before the receiver is registered: install resets the LocalBroadcastManager
        // singleton, which would drop any receiver registered earlier.
        HostHarness.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Closed in tearDown, so the next test can open the same port again.
        host = StreamHost.start(8765, HostHarness.MEDIA);
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        for (String event : new String[] {"ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        // A broadcast carrying the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Downloader broadcasts only record progress and are never added to heard.
                if (intent.getAction().startsWith(PREFIX + "FileDownloader")) {
                    // Heard before the service (registered later) takes it: it has shown the last progress report.
                    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progress = shown.extras.getInt(Notification.EXTRA_PROGRESS);
                    progressMax = shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                    return;
                }
                // A fired autoplay intent is the next service started; taken here, so no player runs.
                Intent next = shadowOf(app).peekNextStartedService();
                // Only an AudioService start is taken, so any other started service stays queued
                // for pump to deliver.
                if (intent.getAction().endsWith("DOWNLOADED") && next != null
                        && next.getComponent().getClassName().equals(AudioService.class.getName()))
                    startedOnDownload = shadowOf(app).getNextStartedService();
                // Added after the check, so by the time await sees DOWNLOADED, startedOnDownload
                // is already set.
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    static AudioCacheService create() {
        // Built directly rather than through HostHarness.service, so each call gives a new
        // instance.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** The service as a bound client reaches it. */
    static AudioCacheManager bind(AudioCacheService service) {
        // Reaches the service through onBind and the weak serviceRef, as a client would. The
        // caller's strong reference keeps the referent alive, and the cast expects it to implement
        // AudioCacheManager.
        return (AudioCacheManager) ((ServiceBinder<?>) service.onBind(null)).serviceRef.get();
    }

    static Intent request(String action, String url) {
        // E.g. request("DOWNLOAD", SONG) has the action ending in "AudioCache.action.DOWNLOAD" and
        // the song in FROM_URI.
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra.FROM_URI", url);
    }

    /** Runs the host until the service broadcasts event, and takes that broadcast. */
    Intent await(String event) throws InterruptedException {
        // Polls every 10 ms for up to 15 s, pumping each time so that started services and posted
        // work can produce broadcasts.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            HostHarness.pump();
            for (Intent intent : heard) {
                if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + event)) {
                    // Returns right after removing, so the loop's iterator is not used again after
                    // the list has changed.
                    heard.remove(intent);
                    return intent;
                }
            }
        }
        // fail throws, so null is never returned.
        fail("no " + event + " broadcast");
        return null;
    }

    /**
     * Checks without pumping or consuming, so it sees only what has already arrived.
     */
    boolean heard(String event) {
        for (Intent intent : heard)
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + event))
                return true;
        return false;
    }

    /** Downloads the song while cacheFile is current, so it is saved there, then forgets the map as a new process would. */
    void downloadInto(String cacheFile) throws InterruptedException {
        AudioCacheManager cache = bind(create());
        cache.setCurrentFile(cacheFile);
        cache.download(SONG, false, false, null);
        await("DOWNLOADED");
        // SAVED follows DOWNLOADED; waiting for it makes sure the cache file is written before the
        // map is dropped.
        await("SAVED");
        AudioCacheService.registerCache(cacheFile, null);
    }

    @Test
    public void downloadStoresTheFileAndFiresTheAutoplayIntent() throws Exception {
        AudioCacheService service = create();
        // Built as the screens build it for their download item.
        PendingIntent play = PendingIntent.getService(app, 7,
                new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 1), 0);
        service.onStartCommand(request("DOWNLOAD", SONG).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play), 0, 1);

        Intent downloaded = await("DOWNLOADED");
        File file = new File(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(SONG, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        // The stored file must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(HostHarness.MEDIA, "remote.wav").toPath()), Files.readAllBytes(file.toPath()));
        AudioCacheManager cache = bind(service);
        assertTrue(cache.isDownloaded(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(SONG).state);
        assertEquals(file.getPath(), cache.getFilePath(SONG));
        assertEquals(PREFIX + "audio.action.PLAY", startedOnDownload.getAction());
        assertEquals(AudioService.class.getName(), startedOnDownload.getComponent().getClassName());
        assertEquals(1, startedOnDownload.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0));
        // Both values equal the file size, so the last progress report showed a complete download.
        assertEquals((int) file.length(), progressMax);
        assertEquals((int) file.length(), progress);
        // Once the download ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSecondRequestIsAlreadyInCacheAndDeleteRemovesTheFile() throws Exception {
        AudioCacheService service = create();
        service.onStartCommand(request("DOWNLOAD", SONG), 0, 1);
        File file = new File(await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));

        // Cleared so that the DOWNLOADING check below covers only the second request.
        heard.clear();
        service.onStartCommand(request("DOWNLOAD", SONG), 0, 2);
        // A cached url is answered with its existing path instead of a new download.
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(heard("DOWNLOADING"));
        // No download runs, so the service is not left in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(request("DELETE", SONG), 0, 3);
        assertEquals(file.getPath(), await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(bind(service).isDownloaded(SONG));
        // After the delete, the item is still known but back in the READY state.
        assertEquals(CacheItem.CacheState.READY, bind(service).getItem(SONG).state);
    }

    @Test
    public void aWebPageIsRefusedAndCancelStopsARunningDownload() throws Exception {
        AudioCacheManager cache = bind(create());
        // This page is served as HTML, and the service refuses it by its content type, naming
        // text/html in the error.
        cache.download("http://127.0.0.1:8765/7.html", false, false, null);
        assertTrue(await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://127.0.0.1:8765/7.html").state);
        // No partial file is left behind for the refused url.
        assertFalse(new File(cache.getFilePath("http://127.0.0.1:8765/7.html")).exists());

        // This path never ends, so the download is still running when it is cancelled.
        String live = "http://127.0.0.1:8765/stream";
        cache.download(live, false, false, null);
        await("DOWNLOADING");
        cache.cancelDownload(live);
        // Several STATUS_CHANGE broadcasts may come before CANCELLED; each await consumes one and
        // then the state is checked again.
        while (cache.getItem(live).state != CacheItem.CacheState.CANCELLED)
            await("STATUS_CHANGE");
        assertFalse(new File(cache.getFilePath(live)).exists());
        // A cancelled download never reports DOWNLOADED.
        assertFalse(heard("DOWNLOADED"));
    }

    @Test
    public void theSavedCacheReloadsInANewService() throws Exception {
        downloadInto("first.json");

        // A new service whose current file is first.json has to read it back from storage.
        AudioCacheManager cache = bind(create());
        cache.setCurrentFile("first.json");
        // LOADED names the file that was read.
        assertEquals("first.json", await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(cache.isDownloaded(SONG));
        assertTrue(new File(cache.getFilePath(SONG)).isFile());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIn() throws Exception {
        downloadInto("old.json");

        AudioCacheService service = create();
        AudioCacheManager cache = bind(service);
        cache.setCurrentFile("new.json");
        // The switch to a file that does not exist yet reports ERROR, which is consumed here so
        // that the later awaits see only what follows.
        await("ERROR"); // new.json is not there yet
        // Afterwards the old file's entries are in the current map and the old file itself is
        // gone.
        cache.mergeAndDelete("old.json");
        assertEquals("old.json", await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(cache.isDownloaded(SONG));
        assertFalse(app.getFileStreamPath("old.json").exists());

        // Destroying the service must write the merged map to new.json; pump then runs any work
        // that was left queued.
        service.onDestroy();
        HostHarness.pump();
        assertTrue(AudioCacheMap.readFrom(app, "new.json").isDownloaded(SONG));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheManager cache = bind(create());
        cache.setCurrentFile("a.json");
        PendingIntent play = PendingIntent.getService(app, 8, new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class), 0);
        cache.download(SONG, false, true, play);
        // The switch comes while the download is still running; the song must still be recorded in
        // a.json, the file that was current when it began.
        cache.setCurrentFile("b.json");

        await("DOWNLOADED");
        assertEquals(PREFIX + "audio.action.PLAY", startedOnDownload.getAction());
        assertTrue(AudioCacheMap.readFrom(app, "a.json").isDownloaded(SONG));
        // b.json holds no record of the song.
        assertFalse(cache.isInCache(SONG));
    }
}
