/*
 * Answers the app's HTTP calls from this process: handle routes each exchange by path, and
 * exchange threads share the song title, peak and open-stream addresses under the instance lock.
 * ensureStarted keeps one server per JVM. When the port is already held by another copy that
 * answers 7.html, the new copy has no HttpServer and the other one serves.
 */
package com.ixlevan.usanewyork.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a SHOUTcast-style station server, which can't be had here. It serves the stations
 * 98270 to 98284 on http://localhost:8765/ and does the real work behind each call the app makes:
 * <pre>
 * /NNNNN/stream, /NNNNN/relay        the station's live stream: a tone it generates (WAV, 8 kHz 8-bit
 *                                    mono, 64 kbit/s) in real time until the client closes
 * /NNNNN/listen.pls, /NNNNN/listen.m3u  playlists listing both streams
 * /NNNNN/programme.wav               a recorded programme: a three-second generated tone
 * /7.html                            SHOUTcast v1 status line: CURRENTLISTENERS,STREAMSTATUS,
 *                                    PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * /admin.cgi?mode=updinfo&amp;song=T     sets the song title
 * </pre>
 * Listeners are the open stream connections, at most MAX_LISTENERS; unique listeners are the
 * distinct client addresses among them. Anything else is 404. Tests start it in-process with
 * ensureStarted(); main runs it until killed.
 */
public class StationServer
{
    public static final int PORT = 8765;
    static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE = SAMPLE_RATE * 8 / 1000;
    private static final Pattern STATION_PATH =
            Pattern.compile("/(982(?:7\\d|8[0-4]))/(stream|relay|listen\\.pls|listen\\.m3u|programme\\.wav)");
    private static final String SERVER_PROPERTY = StationServer.class.getName() + ".server";

    private static StationServer running;

    /** Null when another copy of this server already served the port. */
    private final HttpServer server;
    private final ExecutorService executor;
    /** The client address of each open stream connection. */
    private final List<String> listenerAddresses = new ArrayList<String>();
    private int peakListeners;
    private String songTitle = "";
    private volatile boolean stopped;

    /**
     * Starts the server on localhost:PORT unless it already runs in this JVM; returns it.
     * Robolectric loads this class once per sandbox, so the port may already be served by another
     * copy of it (or by the start command): then that one serves. The copy holding the port leaves
     * its HttpServer in the system properties, so that any copy can stop it.
     */
    public static synchronized StationServer ensureStarted() throws IOException
    {
        if (running == null || System.getProperties().get(SERVER_PROPERTY) == null)
        {
            running = new StationServer();
        }
        return running;
    }

    public static void main(String[] args) throws Exception
    {
        ensureStarted();
        System.out.println("Stand-in station server on http://localhost:" + PORT + "/");
        Thread.currentThread().join();
    }

    private StationServer() throws IOException
    {
        HttpServer created = null;
        try
        {
            created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        }
        catch (BindException e)
        {
            if (!isServedAlready())
            {
                throw e;
            }
        }
        server = created;
        if (server != null)
        {
            System.getProperties().put(SERVER_PROPERTY, server);
        }
        // A thread per exchange, as streams never end; daemons, so a test JVM can exit.
        executor = Executors.newCachedThreadPool(runnable ->
        {
            Thread thread = new Thread(runnable, "StationServer");
            thread.setDaemon(true);
            return thread;
        });
        if (server != null)
        {
            server.setExecutor(executor);
            server.createContext("/", this::handle);
            server.start();
        }
    }

    /** Whether a stand-in answers on the port. */
    private static boolean isServedAlready() throws IOException
    {
        HttpURLConnection status = (HttpURLConnection) new URL("http://localhost:" + PORT + "/7.html").openConnection();
        try
        {
            return status.getResponseCode() == 200;
        }
        finally
        {
            status.disconnect();
        }
    }

    /** Closes the port and ends the open streams. */
    public void stop()
    {
        synchronized (StationServer.class)
        {
            if (running == this)
            {
                running = null;
            }
        }
        stopped = true;
        Object holder = System.getProperties().remove(SERVER_PROPERTY);
        if (holder != null)
        {
            ((HttpServer) holder).stop(0);
        }
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            Matcher station = STATION_PATH.matcher(path);
            if (path.equals("/7.html"))
            {
                send(exchange, 200, "text/html", "<html><body>" + getStatusLine() + "</body></html>");
            }
            else if (path.equals("/admin.cgi"))
            {
                updateInfo(exchange);
            }
            else if (station.matches())
            {
                String number = station.group(1);
                String base = "http://localhost:" + PORT + "/" + number + "/";
                switch (station.group(2))
                {
                    case "listen.pls":
                        send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
                                + "File1=" + base + "stream\nTitle1=Station " + number + "\nLength1=-1\n"
                                + "File2=" + base + "relay\nTitle2=Station " + number + " relay\nLength2=-1\n"
                                + "Version=2\n");
                        break;
                    case "listen.m3u":
                        send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n"
                                + "#EXTINF:-1,Station " + number + "\n" + base + "stream\n"
                                + "#EXTINF:-1,Station " + number + " relay\n" + base + "relay\n");
                        break;
                    case "programme.wav":
                        sendProgramme(exchange, getFrequency(number));
                        break;
                    default:
                        sendStream(exchange, number);
                        break;
                }
            }
            else
            {
                send(exchange, 404, "text/plain", "Not found");
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private synchronized String getStatusLine()
    {
        String title = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The stream status field is always 1 here, whereas SHOUTcast reports 0 there while no
        // source is connected.
        return listenerAddresses.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<String>(listenerAddresses).size() + ","
                + BITRATE + "," + title;
    }

    /** admin.cgi: mode=updinfo with song=the new song title, URL-encoded. */
    private void updateInfo(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        String mode = null;
        String song = null;
        for (String parameter : query == null ? new String[0] : query.split("&"))
        {
            int equals = parameter.indexOf('=');
            String name = equals < 0 ? parameter : parameter.substring(0, equals);
            String value = equals < 0 ? "" : URLDecoder.decode(parameter.substring(equals + 1), "UTF-8");
            if (name.equals("mode"))
            {
                mode = value;
            }
            else if (name.equals("song"))
            {
                song = value;
            }
        }
        // No password is checked here, whereas SHOUTcast's admin.cgi requires a pass parameter.
        if (!"updinfo".equals(mode) || song == null)
        {
            send(exchange, 400, "text/plain", "Expected mode=updinfo&song=...");
            return;
        }
        synchronized (this)
        {
            songTitle = song;
        }
        send(exchange, 200, "text/html", "<html><body>Song title updated</body></html>");
    }

    /** The tone, without end, paced in real time; counts as a listener while open. */
    private void sendStream(HttpExchange exchange, String number) throws IOException
    {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this)
        {
            if (listenerAddresses.size() >= MAX_LISTENERS)
            {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            listenerAddresses.add(address);
            peakListeners = Math.max(peakListeners, listenerAddresses.size());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Station " + number);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The audio is a WAV tone generated here, whereas a SHOUTcast server relays the
            // encoded audio its source sends.
            out.write(getWavHeader(0xFFFFFFFFL - 36));
            // A tenth of a second holds whole cycles of the tone, so the pieces join up.
            byte[] tenth = getTone(getFrequency(number), SAMPLE_RATE / 10);
            while (!stopped)
            {
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener went, or the server stops.
        }
        finally
        {
            synchronized (this)
            {
                listenerAddresses.remove(address);
            }
        }
    }

    private void sendProgramme(HttpExchange exchange, int frequency) throws IOException
    {
        byte[] tone = getTone(frequency, 3 * SAMPLE_RATE);
        byte[] header = getWavHeader(tone.length);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, header.length + tone.length);
        OutputStream out = exchange.getResponseBody();
        out.write(header);
        out.write(tone);
    }

    /** Each station its own pitch, a multiple of 10 Hz. */
    private static int getFrequency(String number)
    {
        return 300 + 20 * (Integer.parseInt(number) - 98270);
    }

    /** samples of a sine tone, 8-bit unsigned. */
    private static byte[] getTone(int frequency, int samples)
    {
        byte[] tone = new byte[samples];
        for (int i = 0; i < samples; i++)
        {
            tone[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return tone;
    }

    /** RIFF header of 8 kHz 8-bit mono PCM with dataBytes of samples. */
    private static byte[] getWavHeader(long dataBytes)
    {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (dataBytes + 36));
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        header.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
        header.putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        return header.array();
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
