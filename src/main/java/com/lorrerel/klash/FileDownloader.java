/*
 * Requests run one after another on the IntentService's single worker thread, while cancels are
 * recorded on the main thread in cancelTimes and polled by the worker before it connects and after
 * every buffer read. Each request builds one result intent holding its identifying extras; every
 * broadcast is a copy of it with the action set, so error messages, progress counts and autoplay
 * extras always travel alongside the uri, path, cache filename and timestamp. The bytes go to a
 * separate .part file that is renamed onto the target only after a complete, uncancelled read, and
 * is deleted on cancel or failure.
 */
package com.lorrerel.klash;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a remote file over HTTP to a local path, one request after another in the
 * background. The file is written to the path plus PART_SUFFIX and renamed when complete. It
 * reports with local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry
 * the request's EXTRA_FROM_URI, EXTRA_TO_PATH, EXTRA_AUDIO_CACHE_FILENAME and EXTRA_TIMESTAMP;
 * DOWNLOADED hands back EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT for the receiver to fire.
 * ACTION_CANCEL stops the downloads of its uri requested up to its timestamp, running or queued.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.lorrerel.klash.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.lorrerel.klash.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS    = "com.lorrerel.klash.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED  = "com.lorrerel.klash.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED   = "com.lorrerel.klash.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR       = "com.lorrerel.klash.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_ACCEPT_HEADER            = "com.lorrerel.klash.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY                 = "com.lorrerel.klash.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT          = "com.lorrerel.klash.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME     = "com.lorrerel.klash.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP                = "com.lorrerel.klash.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE                = "com.lorrerel.klash.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES  = "com.lorrerel.klash.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES           = "com.lorrerel.klash.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES              = "com.lorrerel.klash.extra.TOTAL_BYTES";

    /**
     * Ends the name of a file still being downloaded.
     */
    public static final String PART_SUFFIX = ".part";

    /**
     * Connecting may take up to 15 s and each read may wait up to 30 s; PROGRESS_INTERVAL_NS is
     * half a second, so progress broadcasts come at most about twice a second.
     */
    private static final int  CONNECT_TIMEOUT_MS    = 15000;
    private static final int  READ_TIMEOUT_MS       = 30000;
    private static final long PROGRESS_INTERVAL_NS  = 500000000L;

    /**
     * The time of the latest cancel request for each uri.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Asking for the app's external files folder makes the system create it; from Android 11 the
     * app cannot make that folder itself, only folders inside it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        getExternalFilesDir(null);
    }

    /**
     * A cancel is noted here, on the main thread, so that it reaches the download running on the
     * worker thread; the intent is still queued so the service stops as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null)
            {
                // A cancel without a timestamp uses the current time, so it reaches every request
                // stamped up to now. Math.max keeps the latest time: a cancel at 1000 followed by
                // one at 900 still leaves 1000, and a request stamped 950 is then cancelled.
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                Long previous = cancelTimes.get(uri);
                cancelTimes.put(uri, previous == null ? time : Math.max(previous, time));
            }
        }
        // The cancel intent is queued like any other so the service's work queue drains and stops
        // normally; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction()))
        {
            download(intent);
        }
    }

    /**
     * A request is cancelled when a cancel for its uri is stamped at or after the request's own
     * timestamp, so a request made after the cancel still runs.
     */
    private boolean isCancelled(String uri, long timestamp)
    {
        Long time = cancelTimes.get(uri);
        return time != null && time >= timestamp;
    }

    private void download(Intent request)
    {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp counts as 0, so any cancel stamped with a non-negative
        // time stops it.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        result.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        result.putExtra(EXTRA_TIMESTAMP, timestamp);
        // This check follows the building of result, so even this error broadcast carries whatever
        // uri and path were given.
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0)
        {
            sendError(result, "No uri or path given");
            return;
        }
        // Checking before connecting means a request cancelled while still queued never touches
        // the network.
        if (isCancelled(uri, timestamp))
        {
            send(result, BROADCAST_CANCELLED);
            return;
        }
        send(result, BROADCAST_DOWNLOADING);

        File target = new File(path);
        File part = new File(path + PART_SUFFIX);
        boolean overwrite = request.getBooleanExtra(EXTRA_OVERWRITE, false);
        // Receivers see DOWNLOADING and then ERROR here, since the target is checked only after
        // the DOWNLOADING broadcast.
        if (target.exists() && !overwrite)
        {
            sendError(result, "File already exists: " + target.getName());
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            URLConnection urlConnection = new URL(uri).openConnection();
            // A uri with another scheme, for example file:, yields a non-HTTP connection and is
            // refused here; a malformed uri throws MalformedURLException, which the IOException
            // handler below turns into ERROR.
            if (!(urlConnection instanceof HttpURLConnection))
            {
                sendError(result, "Not an HTTP address: " + uri);
                return;
            }
            connection = (HttpURLConnection)urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 is accepted; any other status, including other 2xx codes, ends as ERROR
            // with the code and the server's message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                sendError(result, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null)
            {
                // Parameters and case are stripped, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg"; list entries only match when they are lowercase and carry no
                // parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType))
                {
                    sendError(result, "Unacceptable content type: " + mimeType);
                    return;
                }
            }
            // getContentLengthLong gives -1 when the length is unknown; it is clamped to 0, which
            // receivers see as unknown and which also turns off the short-download check below.
            long total = Math.max(connection.getContentLengthLong(), 0);
            File directory = target.getAbsoluteFile().getParentFile();
            if (directory != null)
            {
                directory.mkdirs();
            }
            long done = 0;
            // Starting one interval in the past makes the first chunk read send a progress
            // broadcast at once.
            long lastReport = System.nanoTime() - PROGRESS_INTERVAL_NS;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    // Cancel is checked after each read and before writing, so a cancel takes
                    // effect within one read of up to 8192 bytes or one read timeout.
                    if (isCancelled(uri, timestamp))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.nanoTime();
                    if (now - lastReport >= PROGRESS_INTERVAL_NS)
                    {
                        lastReport = now;
                        sendProgress(result, done, total);
                    }
                }
            }
            if (cancelled)
            {
                // Only the partial file is removed; an existing target is left as it was.
                part.delete();
                send(result, BROADCAST_CANCELLED);
                return;
            }
            // With a declared length of 1000 bytes and a stream that ended at 600, this throws,
            // and the handler below deletes the part file and sends ERROR.
            if (total > 0 && done < total)
            {
                throw new IOException("Download ended after " + done + " of " + total + " bytes");
            }
            // A final progress is always sent so receivers see the end count even when the last
            // interval had not yet passed.
            sendProgress(result, done, total);
            if (overwrite)
            {
                // The old file is removed first so the rename does not have to replace an existing
                // file.
                target.delete();
            }
            if (!part.renameTo(target))
            {
                throw new IOException("Unable to write " + target.getName());
            }
            // The autoplay flag and intent are added only to the DOWNLOADED broadcast, for the
            // receiver to act on.
            result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
            {
                result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            send(result, BROADCAST_DOWNLOADED);
        }
        catch (IOException | SecurityException | IllegalArgumentException e)
        {
            // The part file may not exist yet when the failure came earlier; delete then simply
            // returns false.
            part.delete();
            sendError(result, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally
        {
            // Runs on the early returns inside the try as well, so every opened connection is
            // disconnected.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent result, long done, long total)
    {
        // A copy keeps the byte counts off result, so they do not leak into the later DOWNLOADED
        // or ERROR broadcasts.
        Intent progress = new Intent(result);
        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
        progress.putExtra(EXTRA_TOTAL_BYTES, total);
        send(progress, BROADCAST_PROGRESS);
    }

    private void sendError(Intent result, String message)
    {
        result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(result, BROADCAST_ERROR);
    }

    /**
     * A copy is sent, because LocalBroadcastManager delivers the intent later while this one is
     * reused.
     */
    private void send(Intent result, String action)
    {
        Intent broadcast = new Intent(result);
        broadcast.setAction(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
