package com.lorrerel.klash;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server: the page /7.html at the stream URL's
 * scheme://host:port, whose body is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. On the main
 * thread it gives the LoadListener the parsed status; on failure it first reports onError with the
 * stream URL and ERROR_CONNECTION or ERROR_FORMAT, then onLoaded(TrackInfo2.empty()) so the screen
 * still opens its info dialog with the track's own title and description.
 */
public class MetadataTask2 extends MetadataTask<String, TrackInfo2>
{
    /** The server could not be reached or did not answer 200. */
    public static final int ERROR_CONNECTION = -1;
    /** The server's reply is not a SHOUTcast v1 status line. */
    public static final int ERROR_FORMAT     = -3;

    private static final int TIMEOUT_MS = 15000;

    /**
     * Receives the lookup's outcome on the main thread.
     */
    public interface LoadListener
    {
        void onLoaded(TrackInfo2 info);

        void onError(String url, int errorCode);
    }

    private final LoadListener listener;
    private String url;
    private int    errorCode;

    public MetadataTask2(LoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls)
    {
        url = urls[0];
        String page;
        try
        {
            page = fetch(new URL(url));
        }
        catch (IOException | RuntimeException e)
        {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        TrackInfo2 info = parse(page);
        if (info == null)
        {
            errorCode = ERROR_FORMAT;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info)
    {
        if (info == null)
        {
            listener.onError(url, errorCode);
            info = TrackInfo2.empty();
        }
        listener.onLoaded(info);
    }

    /**
     * Reads scheme://host:port/7.html of the stream. SHOUTcast servers send the status page only to
     * a browser's user agent; to others they send the stream.
     */
    private static String fetch(URL stream) throws IOException
    {
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection)status.openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + status);
            }
            InputStream in = connection.getInputStream();
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Parses the page's text, e.g. "3,1,10,100,2,128,Artist - Song" (the song may hold commas).
     * Returns null when the six numbers are not there.
     */
    private static TrackInfo2 parse(String page)
    {
        String[] parts = Html.fromHtml(page).toString().trim().split(",", 7);
        if (parts.length < 6)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
            {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        String title = parts.length == 7 ? parts[6].trim() : "";
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}
