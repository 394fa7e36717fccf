/*
 * Runs the same checks on every station's PlaylistManager class, found by name, calling its static
 * helpers by reflection. Statuses are written straight into the manager's shared preferences and
 * read back through getStatus and the is* helpers. One test runs onHandleIntent with a SAVE and no
 * playlist; another inspects the intent createLoadIntent builds.
 */
package com.ixlevan.usanewyork;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The static helpers each station's manager has written in its own way, read as the activities read them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerStatusTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static Collection<Object[]> stations() {
        // One run per station from 98270 to 98284 inclusive, fifteen in all, each named like
        // Radio98270.
        List<Object[]> stations = new ArrayList<>();
        for (int station = 98270; station <= 98284; station++) {
            stations.add(new Object[] {station});
        }
        return stations;
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final Class<?> manager;
    private final String prefix;

    public PlaylistManagerStatusTest(int station) throws Exception {
        manager = Class.forName("com.ixlevan.usanewyork.Radio" + station + "_PlaylistManager");
        // Ends with a dot so action names can be appended. The preferences file name is this
        // prefix without the final dot.
        prefix = "com.ixlevan.usanewyork.Radio" + station + ".PlaylistManager.";
    }

    private Object call(String name, Object... args) throws Exception {
        // Matches by name and parameter count only, never by types, and invokes the method as
        // static. If two overloads share both, whichever getDeclaredMethods lists first is used.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Each stored status reads back, and the is* checks follow it; nothing stored reads as UNKNOWN. */
    @Test
    public void statusHelpersFollowTheStoredStatus() throws Exception {
        // Fresh preferences hold no STATUS, and that must read as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call("getStatus", (ContextWrapper) context));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit writes synchronously, so getStatus sees the enum name at once.
            context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, call("getStatus", (ContextWrapper) context));
            // The status name serves as the message, so a failure shows which status broke the
            // check.
            assertEquals(status.name(), status == PlaylistStatus.EXPANDING, call("isExpanding", (ContextWrapper) context));
            assertEquals(status.name(), EnumSet.of(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING).contains(status),
                    call("isLoadingOrExpanding", (ContextWrapper) context));
            assertEquals(status.name(), EnumSet.of(PlaylistStatus.SAVING, PlaylistStatus.EXPANDING).contains(status),
                    call("isSavingOrExpanding", (ContextWrapper) context));
        }
    }

    /** The status the manager itself stores is the one getStatus reads. */
    @Test
    public void managerStoresWhatGetStatusReads() throws Exception {
        // The cast makes null a single argument. A bare null would be passed as the varargs array
        // itself, and args.length would then throw.
        call("setCurrentPlaylist", (Playlist) null);
        Intent save = new Intent(prefix + "action.SAVE").putExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME", "x.json");
        IntentService service = Robolectric.buildIntentService(manager.asSubclass(IntentService.class)).create().get();
        // onHandleIntent is protected, so it is fetched and made accessible by reflection.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Runs on the test thread, so the status it stores is in place for the next assertion.
        handle.invoke(service, save);
        assertEquals(PlaylistStatus.ERROR_SAVING, call("getStatus", (ContextWrapper) context));
    }

    /** The load intent the download play carries: LOAD of the file with the age check off. */
    @Test
    public void loadIntentLoadsTheFileWhateverItsAge() throws Exception {
        assertEquals(prefix, call("getActionPrefix"));
        Intent load = (Intent) call("createLoadIntent", (Context) context, "station.json");
        assertEquals(prefix + "action.LOAD", load.getAction());
        assertEquals(manager.getName(), load.getComponent().getClassName());
        assertEquals("station.json", load.getStringExtra("com.ixlevan.usanewyork.PlaylistManager.extra.FILENAME"));
        // With -1 as the default, a missing extra fails the check; 0 means the age check is off.
        assertEquals(0L, load.getLongExtra("com.ixlevan.usanewyork.PlaylistManager.extra.MAX_AGE_MILLISECS", -1L));
    }
}
