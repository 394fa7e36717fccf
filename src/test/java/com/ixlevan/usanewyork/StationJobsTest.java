/*
 * Runs each test once for every station activity class returned by stations(). Each test builds
 * the screen with an ActivityController, drives it as a user would through clicks, option items,
 * context items and dialog rows, then reads back views, dialogs, toasts and the intents it
 * started. Host is made fresh for every test and gives access to the running services and to the
 * passing of time; every helper action ends with host.idle() so results reach the screen before
 * assertions run. Station resources are found by name, prefixed with the class's simple name, so
 * one test body fits every station. tearDown drops the LocalBroadcastManager singleton between
 * tests.
 */
package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlevan.usanewyork.stubs.StationServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * One test per job of a station screen, driven through the activity as a user would, with the
 * stand-in station server behind it. Each runs over every station class in stations().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.ManagedDialogs.class})
public class StationJobsTest
{
    /** The station activities that have joined the build; later stations add theirs. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations()
    {
        // Each inner array is one parameter set, passed to the constructor. The name pattern "{0}"
        // labels each run with its station class.
        return Arrays.asList(new Object[][] {{Radio98270.class}, {Radio98271.class}, {Radio98272.class}, {Radio98273.class}, {Radio98274.class},
                {Radio98275.class}, {Radio98276.class}, {Radio98277.class}, {Radio98278.class}, {Radio98279.class}, {Radio98280.class},
                {Radio98281.class}, {Radio98282.class}, {Radio98283.class}, {Radio98284.class}});
    }

    /** The toast of a station whose code gives one when a track-info lookup is lost; the others give none. */
    private static final Map<Class<?>, Integer> LOST_LOOKUP_TOASTS = new HashMap<Class<?>, Integer>();
    static
    {
        // Only these two stations have an entry. get() returns null for the rest, and the
        // lost-lookup test then expects no toast at all.
        LOST_LOOKUP_TOASTS.put(Radio98270.class, R.string.unable_to_get_track_info);
        LOST_LOOKUP_TOASTS.put(Radio98276.class, R.string.error_could_not_get_downloaded_file);
    }

    private final Class<? extends AndromoActivity> station;
    private final Application application = RuntimeEnvironment.getApplication();
    private Host host;
    // launch and recreate both replace controller and activity, so the helpers always act on the
    // newest screen.
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;

    public StationJobsTest(Class<? extends AndromoActivity> station)
    {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
    }

    /**
     * The screens a test opened stay registered with the process-wide LocalBroadcastManager; a new
     * one keeps their receivers from answering the broadcasts of later tests.
     */
    @After
    public void tearDown()
    {
        // Clearing the static instance makes the next getInstance call build a fresh manager, one
        // with no receivers left over from earlier screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The screen shows the station's title and a row for each of its tracks, the playing one marked. */
    @Test
    public void showsTheStationAndItsRows()
    {
        launch(new Intent());

        assertEquals(getStationString("activity_title"), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The set comparison ignores row order and repeated titles. getRows reads only attached
        // children, so every track's row must be laid out.
        assertEquals(new HashSet<String>(Arrays.asList(getStationArray("track_titles"))), new HashSet<String>(getRows()));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The first row is marked as playing because a fresh launch starts it, as
        // autoPlaysButNotFromTheNotification checks.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.now_playing).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.now_playing).getVisibility());
    }

    /**
     * Play, pause, stop, next and previous drive the service, and the controls follow it: the
     * now-playing text, the time, the seek bar, and the time blinking while paused.
     */
    @Test
    public void playsPausesStopsAndSteps()
    {
        launch(new Intent());
        List<String> rows = getRows();
        // host.pass takes milliseconds here: 3000 of them show as "0:03" on the playing first
        // track.
        host.pass(3000);
        assertEquals(rows.get(0), getText(R.id.track_title));
        assertEquals("0:03", getText(R.id.time_current));

        click(R.id.pause);
        assertTrue(isShown(R.id.play) && !isShown(R.id.pause));
        // Six samples 300 ms apart span 1800 ms. Both VISIBLE and INVISIBLE must appear, so the
        // paused time has to change visibility at least once in that span.
        List<Integer> blinks = new ArrayList<Integer>();
        for (int i = 0; i < 6; i++)
        {
            host.pass(300);
            blinks.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(blinks.toString(), blinks.contains(View.VISIBLE) && blinks.contains(View.INVISIBLE));

        click(R.id.stop);
        // Stop clears the now-playing title and resets both the time and the seek bar to zero.
        assertEquals("", getText(R.id.track_title));
        assertEquals("0:00", getText(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());

        click(R.id.play);
        host.pass(2000);
        // After play, the pause control replaces play. The time is visible again and has counted
        // 2000 ms from zero.
        assertTrue(isShown(R.id.pause) && !isShown(R.id.play));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:02", getText(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);

        // From the first row, rows.size() - 1 presses of next reach the last row; with five rows,
        // that is four presses.
        for (int i = 1; i < rows.size(); i++)
        {
            click(R.id.next);
        }
        assertEquals(rows.get(rows.size() - 1), getText(R.id.track_title));
        click(R.id.prev);
        assertEquals(rows.get(rows.size() - 2), getText(R.id.track_title));
    }

    /**
     * A fresh launch starts the first row, but leaves another row that already plays alone; opening
     * the station from the playback notification leaves the paused playback alone.
     */
    @Test
    public void autoPlaysButNotFromTheNotification()
    {
        launch(new Intent());
        List<String> rows = getRows();
        assertEquals(rows.get(0), getText(R.id.track_title));
        assertTrue(isShown(R.id.pause));
        click(R.id.next);
        // The second launch finds row 1 already playing and must leave it playing rather than
        // restart row 0.
        launch(new Intent());
        assertEquals(rows.get(1), getText(R.id.track_title));
        // Pausing first lets the notification launch prove it does not resume playback.
        click(R.id.pause);

        Notification notification = shadowOf(host.getService(AudioService.class)).getLastForegroundNotification();
        // The notification's content intent is the one the service last put in the foreground.
        // Launching its saved intent must open this same station class.
        launch(shadowOf(notification.contentIntent).getSavedIntent());

        assertEquals(station.getName(), activity.getComponentName().getClassName());
        assertTrue(isShown(R.id.play) && !isShown(R.id.pause));
    }

    /**
     * Track info of the live stream shows the station's 7.html status and song; that of the recorded
     * programme its title and description.
     */
    @Test
    public void showsTrackInfoOfTheStreamAndTheProgramme() throws Exception
    {
        // The request sets the stream's current song. "Morning+Show" arrives decoded as "Morning
        // Show", which the info dialog shows after the row title and two line separators.
        new URL("http://localhost:" + StationServer.PORT + "/admin.cgi?mode=updinfo&song=Morning+Show").openStream().close();
        launch(new Intent());
        List<String> rows = getRows();
        // The recorded programme is the last row on screen.
        int programme = rows.size() - 1;

        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        // Idling lets the lookup finish before the latest dialog is read.
        host.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(rows.get(0) + System.getProperty("line.separator") + System.getProperty("line.separator") + "Morning Show",
                getText(info, R.id.title_text));
        assertTrue(getText(info, R.id.shoutcast_text).startsWith(application.getString(R.string.metadata_status_online)));
        // button1 is the positive button. Pressing it closes this dialog before the programme's
        // info is opened.
        info.findViewById(android.R.id.button1).performClick();

        chooseFromRowMenu(programme, R.string.audio_context_menu_track_info);
        host.idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Radio98272 and Radio98276 show the file's title tag alone, and the programme has none.
        boolean tagTitle = station == Radio98272.class || station == Radio98276.class;
        assertEquals(tagTitle ? application.getString(R.string.track_has_no_title) : rows.get(programme), getText(info, R.id.title_text));
        // In the station's arrays the programme is entry 1, though it is the last row on screen.
        assertEquals(getStationArray("track_descriptions")[1], getText(info, R.id.description_text));
        // Only the live stream's info shows the shoutcast status. For the programme that view is
        // GONE, not just empty.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Share sends the now-playing text with the stream's address. */
    @Test
    public void sharesWhatIsPlaying()
    {
        launch(new Intent());

        selectMenuItem(R.id.share);

        Intent share = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is listening_to filled in with the first row's title, then a space and
        // the stream's address.
        assertTrue(text, text.startsWith(application.getString(R.string.listening_to, getRows().get(0)) + " http://localhost:"));
    }

    /** Go to current track says that no track is playing. */
    @Test
    public void goesToTheCurrentTrack()
    {
        launch(new Intent());

        selectMenuItem(R.id.goto_current_track);

        assertEquals(application.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** A rotation keeps the open track info and the list's scroll position. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void rotationKeepsTheTrackInfoAndTheListPosition()
    {
        launch(new Intent());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        int last = list.getAdapter().getItemCount() - 1;
        // Context commands are told apart by group id, and the row by item id. Menu.FIRST is 1, so
        // group 6 here is the track info command.
        selectContextItem(Menu.FIRST + 5, last);
        String title = getText(ShadowDialog.getLatestDialog(), R.id.title_text);
        list.scrollToPosition(last);
        // The pause lets the list lay out after the scroll before its first fully shown row is
        // read.
        host.pass(100);
        int position = getFirstShownRow();
        assertTrue(position > 0);

        // recreate() stands in for a rotation: the old screen is destroyed and a new one built
        // from its saved state. The field is updated to the new screen.
        controller.recreate();
        activity = controller.get();
        host.pass(100);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The restored dialog must belong to the new screen and still show the same title.
        assertEquals(activity, info.getOwnerActivity());
        assertEquals(title, getText(info, R.id.title_text));
        assertEquals(position, getFirstShownRow());
    }

    /**
     * A lookup that ends just as the screen turns leaves the restored progress dialog nothing to look
     * up: it closes, with the station's own toast if it has one.
     */
    @Test
    public void saysWhenTheTrackInfoLookupIsLost()
    {
        launch(new Intent());
        // Group Menu.FIRST + 5 opens track info for row 0, the item id. The call goes straight to
        // the activity, so nothing idles after it.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(Menu.FIRST + 5);
        activity.onContextItemSelected(trackInfo);
        // The order matters. Idling the main looper shows the progress dialog, the background
        // lookup is then run, and runOneTask runs just the next main-thread task, leaving the rest
        // queued while the screen is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        host.runBackgroundTasks();
        shadowOf(Looper.getMainLooper()).runOneTask();

        controller.recreate();
        activity = controller.get();
        host.idle();

        // The new screen's last dialog is its restored progress dialog, now closed.
        Dialog restored = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // Ends with the last shown dialog owned by the new screen, if there is one, because
            // later dialogs overwrite earlier matches.
            restored = dialog.getOwnerActivity() == activity ? dialog : restored;
        }
        assertTrue(restored instanceof ProgressDialog && !restored.isShowing());
        Integer toast = LOST_LOOKUP_TOASTS.get(station);
        // Expects the station's mapped toast, or no toast at all when the station has no entry.
        assertEquals(toast == null ? null : application.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /** Shuffle and repeat set the playing order: a repeated programme starts again, else it ends. */
    @Test
    public void shufflesAndRepeats()
    {
        launch(new Intent());
        AudioService player = host.getService(AudioService.class);
        selectMenuItem(R.id.shuffle_mode_on);
        // The menu items must reach the service itself, so its shuffle mode is read from the
        // AudioService rather than from the screen.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        selectMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        List<String> rows = getRows();
        for (int i = 1; i < rows.size(); i++)
        {
            click(R.id.next);
        }
        // On the last row with repeat-one, the same track is still playing after 4000 ms.
        selectMenuItem(R.id.repeat_mode_single);
        host.pass(4000);
        assertEquals(rows.get(rows.size() - 1), getText(R.id.track_title));
        assertTrue(isShown(R.id.pause));

        selectMenuItem(R.id.repeat_mode_off);
        // With repeat off, the same 4000 ms ends playback and play is shown again.
        host.pass(4000);
        assertTrue(isShown(R.id.play) && !isShown(R.id.pause));
    }

    /** Picking another station in the drawer opens it in place of this one; picking this one keeps it. */
    @Test
    public void picksAnotherStationInTheDrawer()
    {
        launch(new Intent());
        String[] stations = activity.getParentClassNamesArray();
        int current = Arrays.asList(stations).indexOf(station.getName());
        // Picks the next station in the drawer; from the last entry it wraps to index 0.
        int other = (current + 1) % stations.length;
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);

        shadowOf(drawer).performItemClick(current);
        // Picking the current station starts no activity and leaves this screen open.
        assertEquals(null, shadowOf(application).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        shadowOf(drawer).performItemClick(other);

        assertEquals(stations[other], shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        // Picking another station starts that class and finishes this screen.
        assertTrue(activity.isFinishing());
    }

    /**
     * The recorded programme downloads into the cache, stays kept there when the station is opened
     * again off Wi-Fi, and is deleted from it again.
     */
    @Test
    public void downloadsAndDeletesTheProgramme()
    {
        launch(new Intent());
        int programme = getRows().size() - 1;
        // The programme's file URI, entry 1 of track_files, is the key the cache uses for it.
        String uri = getStationArray("track_files")[1];
        AudioCacheService cache = host.getService(AudioCacheService.class);

        // Group Menu.FIRST + 11 downloads the programme. The download is complete once
        // selectContextItem has idled.
        selectContextItem(Menu.FIRST + 11, programme);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // The active network becomes a connected mobile one, not Wi-Fi, before the second launch.
        // The downloaded programme must still be pinned after it.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        launch(new Intent());
        assertTrue(cache.getItem(uri).pinned);

        // Group Menu.FIRST + 18 deletes the programme: the file goes and the item is no longer
        // pinned.
        selectContextItem(Menu.FIRST + 18, programme);
        assertFalse(file.exists());
        assertFalse(cache.getItem(uri).pinned);
    }

    /** Download and play plays the programme once it is in the cache. */
    @Test
    public void downloadsAndPlaysTheProgramme()
    {
        launch(new Intent());
        List<String> rows = getRows();
        int programme = rows.size() - 1;

        // Group Menu.FIRST + 10 downloads the programme and then plays it. After the idle the file
        // is cached, and the programme is the now-playing track.
        selectContextItem(Menu.FIRST + 10, programme);

        assertEquals(CacheItem.CacheState.DOWNLOADED, host.getService(AudioCacheService.class).getItem(getStationArray("track_files")[1]).state);
        assertEquals(rows.get(programme), getText(R.id.track_title));
        assertTrue(isShown(R.id.pause));
    }

    /** Cancel stops the programme's download. */
    @Test
    public void cancelsADownload()
    {
        launch(new Intent());
        int programme = getRows().size() - 1;
        String uri = getStationArray("track_files")[1];
        AudioCacheService cache = host.getService(AudioCacheService.class);

        RoboMenuItem download = new RoboMenuItem(programme);
        download.setGroupId(Menu.FIRST + 11);
        // The download is started without idling, so it is still under way when the cancel, group
        // Menu.FIRST + 12, is chosen. Only that later call idles.
        activity.onContextItemSelected(download);
        selectContextItem(Menu.FIRST + 12, programme);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
    }

    /**
     * Refresh expands the station's playlist again, with the refresh action spinning meanwhile; on the
     * next visit the saved playlist is reloaded, even with the station server down.
     */
    @Test
    public void refreshesAndReloadsTheSavedPlaylist() throws Exception
    {
        launch(new Intent());
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Only a station whose list holds playlist links offers a refresh.
        assertEquals(Playlist.isExpandable(application, getStationResource("track_types", "array"),
                getStationResource("track_files", "array")), refresh != null);
        if (refresh == null)
        {
            return;
        }
        List<String> rows = getRows();

        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the item's action view is expanded; it collapses once idling has
        // let the refresh finish with the same rows.
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows, getRows());

        // The screen is torn down in full so the next launch has nothing kept in memory. The
        // server is stopped, and the finally block restarts it so later tests find it running.
        controller.pause().stop().destroy();
        host.idle();
        StationServer.ensureStarted().stop();
        try
        {
            launch(new Intent());
            assertEquals(rows, getRows());
        }
        finally
        {
            StationServer.ensureStarted();
        }
    }

    /**
     * With the station's option for system sounds switched on, the recorded programme goes to
     * SetRingtoneService as ringtone, notification or alarm sound; the live stream is refused.
     */
    @Test
    public void setsTheProgrammeAsRingtoneNotificationOrAlarmButNotTheStream()
    {
        launch(new Intent());
        offerSystemSounds();
        // Granting external storage writing and mounting storage lets the ringtone commands reach
        // the service for the programme.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int programme = getRows().size() - 1;
        // Each pair holds a context-menu title and the RingtoneManager type expected in the
        // resulting service request.
        int[][] sounds = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        for (int[] sound : sounds)
        {
            chooseFromRowMenu(programme, sound[0]);
            // getNextStartedService hands out started services in order, so each pass reads the
            // request its own choice started.
            Intent request = shadowOf(application).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
            assertEquals(sound[1], request.getIntExtra("com.ixlevan.usanewyork.SetRingtoneService.RINGTONE_TYPE", 0));
            AudioItem item = request.getParcelableExtra("com.ixlevan.usanewyork.SetRingtoneService.AUDIO_ITEM");
            assertEquals(getStationArray("track_files")[1], item.uri);
        }

        // Row 0 is the live stream. Choosing it as ringtone starts no service and shows a toast
        // naming the sound type.
        chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        host.idle();
        assertEquals(application.getString(R.string.unable_to_set_live_stream, application.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    private void launch(Intent intent)
    {
        // setup() takes the screen through create, start and resume and makes it visible. The idle
        // then lets the services answer it.
        controller = Robolectric.buildActivity(station, intent).setup();
        activity = controller.get();
        host.idle();
    }

    private String getStationString(String name)
    {
        return application.getString(getStationResource(name, "string"));
    }

    private String[] getStationArray(String name)
    {
        return application.getResources().getStringArray(getStationResource(name, "array"));
    }

    private int getStationResource(String name, String type)
    {
        // For Radio98271, the name "track_files" and type "array" give Radio98271_track_files.
        // getIdentifier returns 0 when no such resource exists.
        return application.getResources().getIdentifier(station.getSimpleName() + "_" + name, type, application.getPackageName());
    }

    /** The titles of the list's rows, top to bottom. */
    private List<String> getRows()
    {
        // Only attached child views are read, so the list holds just the rows currently laid out,
        // in screen order.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Clicks the control with this id; next and previous have no view, so they go to the listener. */
    private void click(int id)
    {
        View view = activity.findViewById(id);
        if (view != null)
        {
            // performClick must return true, meaning a listener handled the click.
            assertTrue(view.performClick());
        }
        else
        {
            // A bare View carrying only the id is handed to the activity's onClick. The cast
            // throws ClassCastException if the activity is not a click listener.
            view = new View(activity);
            view.setId(id);
            ((View.OnClickListener) activity).onClick(view);
        }
        host.idle();
    }

    private boolean isShown(int id)
    {
        // Both INVISIBLE and GONE count as not shown. An id missing from the layout throws
        // NullPointerException.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void selectContextItem(int group, int position)
    {
        // The row goes in the item id and the command in the group id, matching what the
        // activity's onContextItemSelected reads. It must return true, meaning it handled the
        // item.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        host.idle();
    }

    private void selectMenuItem(int id)
    {
        // A fresh menu is filled by onCreateOptionsMenu each time, so it reflects the screen's
        // current state. findItem returns null for an item the screen does not offer.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        host.idle();
    }

    private static String getText(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int getFirstShownRow()
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Returns -1 when no row is fully shown.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /**
     * Switches on the station's option to offer its tracks as ringtone, notification and alarm
     * sounds, which every station ships switched off.
     */
    private void offerSystemSounds()
    {
        // Only fields declared on the station class itself are scanned, not inherited ones.
        // Locale.US keeps lower-casing independent of the device locale.
        for (Field field : station.getDeclaredFields())
        {
            String name = field.getName().toLowerCase(Locale.US);
            if (field.getType() == boolean.class && (name.contains("ringtone") || name.contains("notification") || name.contains("alarm")))
            {
                // The fields are set on this activity instance, so a later launch builds a screen
                // with them off again.
                ReflectionHelpers.setField(activity, field.getName(), true);
            }
        }
    }

    /** Long-presses the row at position and picks the context menu item with that title. */
    private void chooseFromRowMenu(int position, int titleId)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The long press must be handled, returning true. Its context menu then shows as the
        // latest AlertDialog, whose list is searched.
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        host.idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = application.getString(titleId);
        // Rows are matched by the toString of each adapter item. The first match is clicked, and a
        // title not found fails the test.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
        {
            if (title.equals(items.getAdapter().getItem(i).toString()))
            {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(title + " is not offered");
    }

    private String getText(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
