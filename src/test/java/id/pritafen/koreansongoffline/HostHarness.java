/*
 * Installs Robolectric shadows and hooks so that the app's services, bindings, async tasks and
 * media reads behave as they would on a device. install must run first in each test: it clears the
 * service map, resets LocalBroadcastManager, runs AsyncTasks inline and registers WAV metadata.
 * pump alternates idling the main looper with delivering queued service starts to one lasting
 * instance per service class. describeWav, mediaInfo and registerTags all use the same key built
 * from a WAV's duration and tags, so the player and the retriever agree on every file.
 */
package id.pritafen.koreansongoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for the app under Robolectric, and no more: it runs the services that the
 * app starts, answers bindService with the real AudioService's binder, runs AsyncTasks as soon as
 * they are executed, has its external storage mounted, and gives the platform media player and metadata retriever the duration and
 * tags that a device would read from each WAV file.
 */
public final class HostHarness {
    /**
     * Files served by the test host; a host url's last path segment names one of them.
     */
    static final File MEDIA = new File("stubs/media");
    /**
     * Registered by content key, which describeWav rebuilds from any opened file descriptor.
     */
    static final File ASSETS = new File("src/main/assets");

    /**
     * One instance per service class for the whole test, so repeated starts reach the same object.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Grows with every delivery, so each onStartCommand gets a new start id.
     */
    private static int startId;

    private HostHarness() {}

    public static void install() {
        services.clear();
        forget(LocalBroadcastManager.class, "mInstance");
        // doInBackground runs on the calling thread as soon as a task is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every file descriptor that the player or retriever opens is turned into its WAV key, so
        // registered metadata is found by content.
        DataSource.setFileDescriptorTransform(HostHarness::describeWav);
        ShadowMediaPlayer.setMediaInfoProvider(HostHarness::mediaInfo);
        registerTags(ASSETS, null);
        registerTags(MEDIA, "http://127.0.0.1:8765/");
        Application app = RuntimeEnvironment.getApplication();
        // bindService for AudioService gets the binder of the harness's single AudioService, so
        // bound clients and delivered starts share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    public static <T extends Activity> T launch(Class<T> screen) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The activity class comes from the intent's component, which must be set.
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Delivers whatever the activity started during setup before it is returned.
            pump();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the main looper and every started service's intents until nothing is left. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            // Idling first lets posted work start services; the loop stops only after a pass that
            // finds no started service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        // Built and created on first use only.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    private static void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so it is called by reflection on the test thread;
                // it is looked up on the concrete class, which must declare it.
                Method handler = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handler.setAccessible(true);
                handler.invoke(service, intent);
            } else {
                // Every other service gets a normal start with a fresh id.
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Duration and tags of a WAV file, as a device reads them from its header and INFO chunk. */
    static final class Wav {
        int durationMillis;
        int byteRate;
        final Map<String, String> tags = new HashMap<>();

        /**
         * Key shared by describeWav, mediaInfo and registerTags, e.g. a 2500 ms file titled "A"
         * with no other tags gives "wav|2500|A|null|null|null".
         */
        String key() {
            return "wav|" + durationMillis + "|" + tags.get("INAM") + "|" + tags.get("IART") + "|"
                    + tags.get("IPRD") + "|" + tags.get("ICRD");
        }
    }

    static Wav parseWav(ByteBuffer data) {
        // Bytes 4 to 7 hold the RIFF size counted after the first 8 bytes, so the limit is 8 plus
        // that size, capped by what was read. Parsing starts at 12, the first chunk.
        data.order(ByteOrder.LITTLE_ENDIAN).limit(Math.min(data.limit(), 8 + data.getInt(4))).position(12);
        Wav wav = new Wav();
        while (data.remaining() >= 8) {
            String id = chunkId(data);
            int size = data.getInt();
            // Chunks are padded to an even length, e.g. size 5 moves on 6 bytes, and the result is
            // clamped to the limit for cut-off data.
            int next = Math.min(data.limit(), data.position() + size + (size & 1));
            if (id.equals("fmt ")) {
                // The byte rate sits 8 bytes into fmt, after the format, channel count and sample
                // rate.
                wav.byteRate = data.getInt(data.position() + 8);
            } else if (id.equals("data") && wav.byteRate > 0) {
                // Data bytes over bytes per second, e.g. 441000 bytes at 176400 per second give
                // 2500 ms; a data chunk seen before fmt gives no duration.
                wav.durationMillis = (int) (size * 1000L / wav.byteRate);
            } else if (id.equals("LIST") && chunkId(data).equals("INFO")) {
                while (data.position() + 8 <= next) {
                    String tag = chunkId(data);
                    int length = data.getInt();
                    byte[] text = new byte[length];
                    data.get(text);
                    // Skips the pad byte that follows an odd-length text.
                    if ((length & 1) == 1 && data.position() < next) data.get();
                    // NUL terminators are removed from the text.
                    wav.tags.put(tag, new String(text).replace("\0", ""));
                }
            }
            // Moves to the next chunk whatever was read inside this one.
            data.position(next);
        }
        return wav;
    }

    private static String chunkId(ByteBuffer data) {
        byte[] id = new byte[4];
        data.get(id);
        return new String(id);
    }

    private static String describeWav(java.io.FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            // Reads from the offset, at most 1 MiB; parseWav then clamps itself to what was read.
            ByteBuffer data = ByteBuffer.allocate((int) Math.min(channel.size() - offset, 1 << 20));
            channel.read(data, offset);
            data.flip();
            return parseWav(data).key();
        } catch (IOException e) {
            // An unreadable descriptor gets a key that no registered source uses.
            return "unreadable";
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = nameOf(source);
        if (name.startsWith("wav|")) {
            // A content key holds the duration as its second field, e.g. "wav|2500|..." gives 2500
            // ms.
            return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(name.split("\\|")[1]), 0);
        }
        File file = new File(MEDIA, name.substring(name.lastIndexOf('/') + 1));
        // A host url naming a file in MEDIA gets that file's duration.
        if (name.startsWith("http") && file.isFile()) {
            return new ShadowMediaPlayer.MediaInfo(read(file).durationMillis, 0);
        }
        // A live stream has no end.
        return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
    }

    private static String nameOf(DataSource source) {
        // Reads the private string that the DataSource was built from.
        return (String) field(DataSource.class, "dataSource", source, false);
    }

    /** A new test is a new process: the support library's singletons start again. */
    private static void forget(Class<?> type, String name) {
        // Nulls the static field, so the next getInstance builds a new instance.
        field(type, name, null, true);
    }

    private static Object field(Class<?> type, String name, Object owner, boolean clear) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // With clear set, the field is nulled and null is returned; owner is null for static
            // fields.
            if (clear) field.set(owner, null);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Wav read(File file) {
        try {
            return parseWav(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the retriever the tags of every WAV under dir: by content, or by url under urlBase. */
    private static void registerTags(File dir, String urlBase) {
        File[] files = dir.listFiles();
        // A missing or unlistable folder registers nothing.
        for (File file : files != null ? files : new File[0]) {
            if (file.isDirectory()) {
                registerTags(file, urlBase);
            } else if (file.getName().endsWith(".wav")) {
                Wav wav = read(file);
                // Host files are keyed by url and assets by content; only the file name is
                // appended, so a host file in a subfolder is keyed as if it were at the root.
                DataSource source = DataSource.toDataSource(urlBase != null ? urlBase + file.getName() : wav.key());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, wav.tags.get("INAM"));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, wav.tags.get("IART"));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, wav.tags.get("IPRD"));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, wav.tags.get("ICRD"));
                // The duration is registered as text, the form in which the retriever returns it.
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(wav.durationMillis));
            }
        }
    }
}
