/*
 * Drives an app's services, background work and media playback inside a Robolectric test by acting
 * on what Robolectric only records. A test builds one Host, which becomes the static current
 * instance that the Binding shadow reports binds to. From then on, idle() and pass() do four
 * things in turn until nothing is left: drain the main looper, deliver recorded start intents to
 * lazily created real services, run queued AsyncTask work, and idle live worker loopers. Services
 * are kept one per class name, and bound intents are remembered so idle() does not also start
 * them. MediaPlayer sources get their duration from the WAV header at their location, cached per
 * location.
 */
package com.ixlevan.usanewyork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;

import com.ixlevan.usanewyork.stubs.StationServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Plays the device for the app under Robolectric, which only records the services the app starts
 * and binds: each recorded intent goes to the real service it names (one instance per service, as
 * on a device), a bound service's binder goes to the binding connection, background work runs, and
 * MediaPlayer opens the stand-in station server's URLs and downloaded files. Classes using it run
 * with {@code @Config(shadows = {Host.Binding.class, Host.ManagedDialogs.class})}.
 */
final class Host
{
    /**
     * The Host built most recently. Binding forwards every bindService to it and skips that step
     * while it is null.
     */
    private static Host current;

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. A service is created on its first start or bind and reused after that,
     * so a second intent for it reaches the same object.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Compared with FilterComparison equality. Each entry is consumed by one matching intent that
     * idle() finds among the started ones.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<Intent.FilterComparison>();
    /**
     * Receives AsyncTask work instead of running it. Nothing queued here runs until idle() or
     * runBackgroundTasks() calls runAll.
     */
    private final PausedExecutorService backgroundTasks = new PausedExecutorService();
    private final List<Looper> heldWorkers = new ArrayList<Looper>();
    /**
     * A null value is cached too, so a location that cannot be read is tried only once.
     */
    private final Map<String, ShadowMediaPlayer.MediaInfo> mediaInfos = new HashMap<String, ShadowMediaPlayer.MediaInfo>();
    /**
     * Shared by all services: the first start gets 1 and each later start the next number.
     */
    private int startId;

    Host() throws IOException
    {
        // Replaces any earlier Host, so the Binding shadow reports to this one from now on.
        current = this;
        StationServer.ensureStarted();
        // From here on, AsyncTasks queue in backgroundTasks instead of running by themselves.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        ShadowMediaPlayer.setMediaInfoProvider(this::getMediaInfo);
    }

    /** The running instance of a service, or null before anything started or bound it. */
    <T extends Service> T getService(Class<T> type)
    {
        // Uses the same class-name key the private getService(ComponentName) stores under. Casting
        // null succeeds, so a service that was never created gives null.
        return type.cast(services.get(type.getName()));
    }

    /**
     * Runs what is due now: the main thread's messages, the started services, the background
     * tasks and the worker threads, until all of them are idle.
     */
    void idle()
    {
        boolean busy;
        do
        {
            // Main-thread messages run first because they may start or bind services, which the
            // loop below then handles.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null)
            {
                // bindService records its intent among the started ones too.
                if (!bindIntents.remove(new Intent.FilterComparison(intent)))
                {
                    Service service = getService(intent.getComponent());
                    // The worker threads wait until the recorded intents are all delivered.
                    holdWorkers();
                    service.onStartCommand(intent, 0, ++startId);
                }
                busy = true;
            }
            for (Looper looper : heldWorkers)
            {
                // Releases the workers held during delivery; the idle step below runs their queued
                // messages.
                shadowOf(looper).unPause();
            }
            heldWorkers.clear();
            // runAll returns how many tasks it ran. Any task run forces another pass, because it
            // may have posted results to the main thread.
            busy |= backgroundTasks.runAll() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                // Only live worker loopers with due messages are idled. The main looper is handled
                // at the top of the loop, and dead threads are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
        }
        while (busy);
    }

    /** Runs the queued background tasks only; their results wait on the main thread. */
    void runBackgroundTasks()
    {
        // Unlike idle(), this does not run the main looper, so results posted there stay queued
        // until idle() is called.
        backgroundTasks.runAll();
    }

    /** Lets the time go by, a tenth of a second at a time, running what falls due. */
    void pass(long millis)
    {
        // Time moves in 100 ms steps, each followed by a full idle(). For example, pass(250)
        // advances 300 ms in three steps, and pass(0) does nothing.
        for (long passed = 0; passed < millis; passed += 100)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }

    /**
     * The first time a component is named, Robolectric creates its service and runs onCreate; the
     * same instance is returned afterwards. A class that cannot be loaded becomes an
     * IllegalStateException, and a class that is not a Service fails in asSubclass with
     * ClassCastException.
     */
    private Service getService(ComponentName name)
    {
        Service service = services.get(name.getClassName());
        if (service == null)
        {
            try
            {
                Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, new Intent().setComponent(name)).create().get();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /**
     * Pauses every live non-main looper not already held. The contains check keeps a looper from
     * being listed twice when several intents are delivered in one pass.
     */
    private void holdWorkers()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !heldWorkers.contains(looper))
            {
                shadowOf(looper).pause();
                heldWorkers.add(looper);
            }
        }
    }

    /**
     * Creates the service if needed and calls its onBind. The binder is registered with the
     * application's shadow, which hands it to the binding connection.
     */
    private void bind(Intent intent)
    {
        ComponentName name = intent.getComponent();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                getService(name).onBind(intent));
        // Recorded so idle() skips this intent when it shows up among the started services.
        bindIntents.add(new Intent.FilterComparison(intent));
    }

    /**
     * What a player learns on opening a source: the length its WAV header gives, which for an
     * endless stream is days. A source it cannot open has none (null).
     */
    private ShadowMediaPlayer.MediaInfo getMediaInfo(DataSource source)
    {
        // The shadow provider receives only the DataSource, so the location string is read from
        // its private field.
        String location = ReflectionHelpers.getField(source, "dataSource");
        if (!mediaInfos.containsKey(location))
        {
            mediaInfos.put(location, readMediaInfo(location));
        }
        return mediaInfos.get(location);
    }

    /**
     * Reads the 44-byte header from a URL when the location contains "://", and from a file
     * otherwise. An open or read error gives null, and so does a source shorter than 44 bytes,
     * since readFully then throws EOFException.
     */
    private static ShadowMediaPlayer.MediaInfo readMediaInfo(String location)
    {
        byte[] header = new byte[44];
        try (InputStream in = location.contains("://") ? new URL(location).openStream() : new FileInputStream(location))
        {
            new DataInputStream(in).readFully(header);
        }
        catch (IOException e)
        {
            return null;
        }
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // The header is little-endian, and offsets 28 and 40 hold the byte rate and the data size.
        // The size is masked so it reads as unsigned.
        long bytesPerSecond = fields.getInt(28);
        long dataBytes = fields.getInt(40) & 0xFFFFFFFFL;
        // 1,764,000 data bytes at 176,400 bytes per second give 1,764,000 * 1000 / 176,400 =
        // 10,000 ms. The product is computed in long, so it does not overflow before the division.
        return new ShadowMediaPlayer.MediaInfo((int) (dataBytes * 1000 / bytesPerSecond), 0);
    }

    /** Hands the binder of the real service an intent names to the connection that binds it. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl
    {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
        {
            if (current != null)
            {
                // Registered before super.bindService, so the binder is already in place when
                // Robolectric handles the bind.
                current.bind(intent);
            }
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Runs an activity's managed dialogs as the platform does: Robolectric's own prepares a dialog
     * only when it creates it, and keeps it out of the activity's saved state.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected void showDialog(int id)
        {
            // Goes through the reflector so that Activity's own method runs instead of
            // ShadowActivity's.
            Reflector.reflector(ActivityDialogs.class, activity).showDialog(id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            return Reflector.reflector(ActivityDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id)
        {
            Reflector.reflector(ActivityDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id)
        {
            Reflector.reflector(ActivityDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs
    {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
