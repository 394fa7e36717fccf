/*
 * Opens HTTP connections and streams response bodies to files. openConnection returns a connection
 * only when the server answered 2xx. The caller can then reject the response by MIME type with
 * hasUnacceptableContentType. downloadToFile copies the body in chunks the size of the callback's
 * buffer. It reports progress and lets the callback cancel, and it always disconnects.
 */
package com.ixlevan.usanewyork;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP downloads for FileDownloader.
 */
public final class DownloadUtils
{
    /**
     * Told how a download goes; onProgress returns true to cancel it.
     */
    public interface DownloadCallback
    {
        /**
         * The number of bytes read between two onProgress calls.
         */
        int getBufferSize();

        boolean onProgress(long bytesSoFar);

        /**
         * The length the server gives, or -1; called before any progress.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils()
    {
    }

    /**
     * Connects to an http or https URI and checks the response code.
     *
     * @throws IOException when the URI is not http or https, when the connection fails or when
     *                     the server answers with an error code
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        // An unknown protocol fails here with MalformedURLException, which is an IOException.
        // https passes the check below because its connection is a subclass of HttpURLConnection.
        URLConnection urlConnection = new URL(uri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection))
        {
            throw new IOException("Not an http URI: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null)
        {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request. Any code outside 200 to 299 (a 304 or 404, for
        // example) disconnects and throws, so a returned connection always has a body to read.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
    {
        String contentType = connection.getContentType();
        if (contentType == null)
        {
            return false;
        }
        int end = contentType.indexOf(';');
        // For example "Audio/MPEG; charset=x" becomes "audio/mpeg". It is lower-cased, so entries
        // in mimeTypes must be lower case to match.
        String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase();
        return mimeTypes.contains(mimeType);
    }

    /**
     * Writes the response body to the file, calling the callback after each buffer full and at the
     * end. A cancelled or failed download leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback)
            throws IOException
    {
        boolean complete = false;
        try
        {
            // The value is -1 when the header is missing, or when the length does not fit in an
            // int.
            callback.setTotalBytes(connection.getContentLength());
            // The buffer size also sets how often progress is reported.
            byte[] buffer = new byte[callback.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                long soFar = 0;
                int filled = 0;
                int count;
                do
                {
                    // A read may return fewer bytes than asked for. filled carries them over, so
                    // the next read continues at the same place in the buffer.
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0)
                    {
                        filled += count;
                    }
                    // Only full buffers are written, plus the partial one at end of stream. With a
                    // 4096-byte buffer and a 10000-byte body, onProgress sees 4096, 8192 and then
                    // 10000. An empty body never calls onProgress.
                    if (filled == buffer.length || (count < 0 && filled > 0))
                    {
                        out.write(buffer, 0, filled);
                        soFar += filled;
                        filled = 0;
                        if (callback.onProgress(soFar))
                        {
                            // Returning leaves complete false, so the outer finally deletes the
                            // partial file.
                            return;
                        }
                    }
                }
                while (count >= 0);
                complete = true;
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
            // Any exception or a cancel reaches here with complete false, so the file is removed.
            if (!complete)
            {
                file.delete();
            }
        }
    }
}
