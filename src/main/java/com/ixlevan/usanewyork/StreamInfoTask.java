/*
 * Fetches a stream host's /7.html status page on a background thread and turns its single
 * comma-separated line into a TrackInfo2 that the listener receives on the main thread. lookUp
 * stores the URL in url. Every time it returns null, it first stores one of the negative codes in
 * error. onPostExecute reads both fields afterwards, so the listener hears onError(url, error)
 * before onTrackInfo. A fetch that succeeds reaches parse, which strips the HTML, decodes entities
 * and splits the text into six integers and a title.
 */
package com.ixlevan.usanewyork;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up the status of a live stream on the SHOUTcast page 7.html of the stream's host and port,
 * whose body is the line "current listeners,status,peak,max,unique listeners,bitrate,song title".
 * A failure is reported to onError first, then the lookup ends with TrackInfo2.empty() like any
 * other, so the listener always closes its progress dialog.
 */
class StreamInfoTask extends TrackInfoTask<String, TrackInfo2>
{
    /** The page is no 7.html status line. */
    private static final int BAD_PAGE = -1;
    /** The server could not be reached or read; a later lookup may do better. */
    private static final int UNREACHABLE = -2;
    /** The server has no 7.html, as Icecast servers have none. */
    private static final int NO_PAGE = -3;
    /**
     * Applies separately to opening the connection and to each read, so a slow server can take
     * longer than 15 s in total as long as no single wait goes over this limit.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final StreamInfoListener listener;
    private String url;
    /**
     * Holds BAD_PAGE, UNREACHABLE or NO_PAGE. It is meaningful only when lookUp returned null.
     */
    private int error;

    StreamInfoTask(StreamInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    TrackInfo2 lookUp(String url)
    {
        this.url = url;
        String page;
        try
        {
            // A malformed url throws MalformedURLException, which is an IOException, so it ends as
            // UNREACHABLE.
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast serves its status pages to browsers only, and audio to the rest.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try
            {
                // Any status other than 200 counts as NO_PAGE. If getResponseCode itself throws,
                // the outer catch records UNREACHABLE instead.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    error = NO_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            }
            finally
            {
                // Runs on the early NO_PAGE return and on read failures as well as on success.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            error = UNREACHABLE;
            return null;
        }
        // Parsing happens after the connection is closed, so only the downloaded text is involved.
        TrackInfo2 info = parse(page);
        if (info == null)
        {
            error = BAD_PAGE;
        }
        return info;
    }

    /**
     * Reads the stream to its end in 1 KB chunks and decodes the bytes as UTF-8. The stream is
     * closed even when a read throws.
     */
    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; )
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

    /**
     * Parses the text of the page's body, tags stripped and entities decoded; null unless it holds
     * at least the six numbers. The song title, last, may itself hold commas.
     */
    private static TrackInfo2 parse(String page)
    {
        String lower = page.toLowerCase(Locale.US);
        // Searches a lower-cased copy so that <BODY> and <body> are both found. The offsets are
        // then applied to the original text so the title keeps its case.
        int body = lower.indexOf("<body");
        if (body >= 0)
        {
            int end = lower.indexOf("</body>", body);
            // Keeps the text after the body tag's closing '>' up to </body>, or to the end when
            // </body> is absent. For example, "<html><body>3,1,5,32,4,128,Song</body></html>"
            // gives "3,1,5,32,4,128,Song". Text without a body tag is parsed whole.
            page = page.substring(page.indexOf('>', body) + 1, end >= 0 ? end : page.length());
        }
        // The limit of 7 leaves every comma after the sixth inside the title. "3,1,5,32,4,128,A,
        // B" gives the title "A, B", while "3,1,5,32,4,128" gives six fields and an empty title.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < numbers.length; i++)
            {
                // Surrounding spaces are allowed. A field such as "1.5" or "" throws, and the page
                // is then treated as BAD_PAGE.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields.length == 7 ? fields[6] : "");
    }

    @Override
    protected void onPostExecute(TrackInfo2 info)
    {
        if (info == null)
        {
            // The listener sees the failure code before the empty result, which always follows.
            listener.onError(url, error);
            info = TrackInfo2.empty();
        }
        listener.onTrackInfo(info);
    }
}
