package streamhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet host of the app's remote file and live stream (a web server plus a
 * SHOUTcast v1 radio server). It runs on localhost: each file of the media folder is served at
 * /&lt;name&gt; with its audio content type, /stream plays the first .wav of the folder to every
 * listener in a loop, in real time, and /7.html reports the real listener counts, the bitrate and
 * the song title as "current,status,peak,max,unique,bitrate,songtitle".
 */
public final class StreamHost implements Closeable {
    /** The most listeners the stand-in claims to take (reported as max). */
    static final int CAPACITY = 32;

    private final HttpServer server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final File mediaDir;
    private final Wav wav;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int current, peak;

    private StreamHost(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        File[] wavs = mediaDir.listFiles((dir, name) -> name.endsWith(".wav"));
        Arrays.sort(wavs);
        wav = new Wav(wavs[0]);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(workers);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public static StreamHost start(int port, File mediaDir) throws IOException {
        return new StreamHost(port, mediaDir);
    }

    @Override
    public void close() {
        server.stop(0);
        workers.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(mediaDir, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    /** Sends the wav header (sizes unbounded), then its audio data over and over, a second a time. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peak = Math.max(peak, ++current);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        try (HttpExchange open = exchange) {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wav.streamHeader());
            for (int at = 0; ; at = (at + wav.byteRate) % wav.audio.length) {
                out.write(wav.audio, at, Math.min(wav.byteRate, wav.audio.length - at));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the host is closing.
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            body = "<html><body>" + current + ",1," + peak + "," + CAPACITY + ","
                    + listenerAddresses.size() + "," + wav.byteRate * 8 / 1000 + "," + wav.title
                    + "</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The parts of a RIFF WAVE file the host needs: header, audio data, byte rate, INAM title. */
    private static final class Wav {
        final byte[] header;
        final byte[] audio;
        final int byteRate;
        final String title;

        Wav(File file) throws IOException {
            ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 0, audioAt = 0, audioSize = 0;
            String name = file.getName();
            data.position(12);
            while (data.remaining() >= 8) {
                String id = chunkId(data);
                int size = data.getInt(), start = data.position(), next = start + size + (size & 1);
                if (id.equals("fmt ")) {
                    rate = data.getInt(start + 8);
                } else if (id.equals("data")) {
                    audioAt = start;
                    audioSize = Math.min(size, data.limit() - start);
                } else if (id.equals("LIST") && chunkId(data).equals("INFO")) {
                    while (data.position() + 8 <= start + size) {
                        String tag = chunkId(data);
                        int length = data.getInt();
                        byte[] text = new byte[length];
                        data.get(text);
                        data.position(data.position() + (length & 1));
                        if (tag.equals("INAM")) {
                            name = new String(text, StandardCharsets.UTF_8).replace("\0", "");
                        }
                    }
                }
                data.position(Math.min(next, data.limit()));
            }
            header = Arrays.copyOf(data.array(), audioAt);
            audio = Arrays.copyOfRange(data.array(), audioAt, audioAt + audioSize);
            byteRate = rate;
            title = name;
        }

        /** The header with the RIFF and data sizes set to 0xFFFFFFFF, as for a stream of no end. */
        byte[] streamHeader() {
            ByteBuffer copy = ByteBuffer.wrap(header.clone()).order(ByteOrder.LITTLE_ENDIAN);
            copy.putInt(4, -1).putInt(header.length - 4, -1);
            return copy.array();
        }

        private static String chunkId(ByteBuffer data) {
            byte[] id = new byte[4];
            data.get(id);
            return new String(id, StandardCharsets.US_ASCII);
        }
    }
}
