/*
 * Stand-in for the remote side of the app, which cannot be had here (no network).
 *
 * A small HTTP server bound to 127.0.0.1 (port: system property stub.port, default 8765) that
 * serves a folder (system property stub.root, default stubs/www from the project root):
 *   /any/path   the file under the folder (feed.xml, playlist.m3u, audio/NAME.mp3, ...) with
 *               Content-Type by extension, Content-Length and single "Range: bytes=a-b" (206);
 *               404 for a missing file; GET and HEAD.
 *   /live       a live stream: the first .mp3 under audio/, looped endlessly at its bitrate,
 *               Content-Type audio/mpeg, icy-name and icy-br headers, no Content-Length.
 *   /7.html     the SHOUTcast v1 status page of that stream, computed from its listeners:
 *               <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *               (SONGTITLE from live.title, else the streamed file's name).
 *
 * Start: java stubs/StubServer.java        (tests: StubServer.start(port, folder))
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local stand-in server for remote feeds, playlists, audio files and a live stream with its
 * SHOUTcast v1 status page.
 */
public class StubServer
{
    /** Most listeners the status page reports the stream to allow. */
    private static final int MAX_LISTENERS = 32;

    /** Bitrate (kbps) reported when the streamed file's first frame cannot be read. */
    private static final int DEFAULT_BITRATE = 128;

    private static final String STREAM_NAME = "Klash stand-in live stream";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Kbps of MPEG-1 and MPEG-2/2.5 layer III frames, by the header's bitrate index. */
    private static final int[] MPEG1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private static final Map<Integer, StubServer> RUNNING = new HashMap<>();

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;
    private volatile boolean running = true;

    private int current;
    private int peak;
    private final Set<String> unique = ConcurrentHashMap.newKeySet();

    private StubServer(HttpServer server, ExecutorService executor, File root)
    {
        this.server = server;
        this.executor = executor;
        this.root = root;
    }

    /**
     * Starts a server on 127.0.0.1:port serving root, or returns the one this JVM already runs on
     * that port. Port 0 picks a free port (see {@link #port()}).
     */
    public static synchronized StubServer start(int port, File root)
    {
        StubServer existing = RUNNING.get(port);
        if (existing != null)
        {
            return existing;
        }
        try
        {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(task ->
            {
                Thread thread = new Thread(task, "stub-server");
                thread.setDaemon(true);
                return thread;
            });
            StubServer stub = new StubServer(http, executor, root.getCanonicalFile());
            http.createContext("/", stub::handle);
            http.setExecutor(executor);
            // started from a daemon thread, the server's dispatcher thread is a daemon too and
            // does not keep a test JVM alive
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            RUNNING.put(stub.port(), stub);
            return stub;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("cannot start the stub server on port " + port, e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting the stub server", e);
        }
    }

    /** Stops the server and ends its open connections, live streams included. */
    public void stop()
    {
        synchronized (StubServer.class)
        {
            if (!running)
            {
                return;
            }
            running = false;
            RUNNING.remove(port());
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port the server listens on. */
    public int port()
    {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.getInteger("stub.port", 8765);
        File root = new File(System.getProperty("stub.root", "stubs/www"));
        StubServer stub = start(port, root);
        System.out.println("Stub server: serving " + stub.root + " on http://127.0.0.1:" + stub.port() + "/");
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod();
            boolean head = method.equals("HEAD");
            String path = exchange.getRequestURI().getPath();
            if (!head && !method.equals("GET"))
            {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
            }
            else if (path.equals("/live"))
            {
                live(exchange, head);
            }
            else if (path.equals("/7.html"))
            {
                status(exchange, head);
            }
            else
            {
                file(exchange, path, head);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /** Sends the file at path under the root, whole or the requested byte range. */
    private void file(HttpExchange exchange, String path, boolean head) throws IOException
    {
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator))
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty()))
        {
            if (matcher.group(1).isEmpty())
            {
                start = Math.max(0, length - Long.parseLong(matcher.group(2)));
            }
            else
            {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty())
                {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
            }
            if (start > end)
            {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (head || count == 0)
        {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody())
        {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0)
            {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0)
                {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    /** Streams the live file's audio frames in a loop, at its bitrate, until the client leaves. */
    private void live(HttpExchange exchange, boolean head) throws IOException
    {
        File file = liveFile();
        if (file == null)
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] audio = frames(Files.readAllBytes(file.toPath()));
        int bitrate = bitrate(audio);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", STREAM_NAME);
        exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if (head || audio.length == 0)
        {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this)
        {
            current++;
            peak = Math.max(peak, current);
            unique.add(address);
        }
        try
        {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            int position = 0;
            while (running && !Thread.currentThread().isInterrupted())
            {
                int count = Math.min(chunk, audio.length - position);
                out.write(audio, position, count);
                out.flush();
                position = (position + count) % audio.length;
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client left or the server stops
        }
        finally
        {
            synchronized (this)
            {
                current--;
            }
        }
    }

    /** The SHOUTcast v1 status line of the live stream. */
    private void status(HttpExchange exchange, boolean head) throws IOException
    {
        File file = liveFile();
        int bitrate = file == null ? DEFAULT_BITRATE : bitrate(frames(Files.readAllBytes(file.toPath())));
        String line;
        synchronized (this)
        {
            line = current + "," + (running ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                    + unique.size() + "," + bitrate + "," + songTitle(file);
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
        if (head)
        {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** The first .mp3 file (by name) in the root's audio folder, or null. */
    private File liveFile()
    {
        File[] files = new File(root, "audio").listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".mp3"));
        if (files == null || files.length == 0)
        {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    /** The title in live.title, else the streamed file's name without its extension. */
    private String songTitle(File file) throws IOException
    {
        File title = new File(root, "live.title");
        if (title.isFile())
        {
            String text = new String(Files.readAllBytes(title.toPath()), StandardCharsets.UTF_8).trim();
            if (!text.isEmpty())
            {
                return text.split("\\R", 2)[0];
            }
        }
        if (file == null)
        {
            return "";
        }
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.'));
    }

    /** The audio frames of an MP3 file: without its leading ID3v2 tag and trailing ID3v1 tag. */
    private static byte[] frames(byte[] mp3)
    {
        int start = 0;
        int end = mp3.length;
        if (end >= 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3')
        {
            start = Math.min(end, 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f)));
        }
        if (end - start >= 128 && mp3[end - 128] == 'T' && mp3[end - 127] == 'A' && mp3[end - 126] == 'G')
        {
            end -= 128;
        }
        return Arrays.copyOfRange(mp3, start, end);
    }

    /** The bitrate (kbps) in the first layer III frame header of the frames, or the default. */
    private static int bitrate(byte[] frames)
    {
        for (int i = 0; i + 2 < frames.length; i++)
        {
            if ((frames[i] & 0xff) == 0xff && (frames[i + 1] & 0xe0) == 0xe0 && (frames[i + 1] & 0x06) == 0x02)
            {
                int index = (frames[i + 2] & 0xf0) >> 4;
                boolean mpeg1 = (frames[i + 1] & 0x18) == 0x18;
                if (index > 0 && index < 15)
                {
                    return mpeg1 ? MPEG1_L3[index] : MPEG2_L3[index];
                }
            }
        }
        return DEFAULT_BITRATE;
    }

    private static String contentType(String name)
    {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension)
        {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "xml":
                return "application/rss+xml";
            case "m3u":
                return "audio/x-mpegurl";
            case "html":
                return "text/html";
            default:
                return "application/octet-stream";
        }
    }
}
