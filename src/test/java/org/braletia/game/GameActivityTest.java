/*
 * Robolectric tests of GameActivity, run against an SDLActivity that logs, under the tag "SDL",
 * each library asked for and each key handed on; sdl reads those lines back. One test uses a
 * shadow to record what GameActivity reports about mice. Another installs a security manager that
 * turns System.exit into an exception carrying the status.
 */
package org.braletia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** What SDL's stand-in logged, but for the given prefix. */
    private static List<String> sdl(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL"))
            if (item.msg.startsWith(prefix))
                found.add(item.msg.substring(prefix.length()));
        return found;
    }

    @Test
    public void sdlLoadsTheNamedLibrariesInOrder() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(Arrays.asList("SDL2", "main"), sdl("loadLibrary "));
        // The libraries are not on the test machine, but that failure is only logged, so the
        // activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backReachesTheGameAsKeyDownAndUp() {
        // Phone.back calls the top predictive-back callback, so the platform must be told to use
        // such callbacks; the 4 below is KeyEvent.KEYCODE_BACK.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        Phone.back(Robolectric.buildActivity(GameActivity.class).setup().get());
        assertEquals(Arrays.asList("down 4", "up 4"), sdl("key "));
    }

    /**
     * The shadow replaces GameActivity's static nativeMouseAttached with a recorder;
     * instrumentedPackages in the test's Config lets Robolectric shadow a class of the app itself.
     */
    @Implements(GameActivity.class)
    public static class ShadowGameActivity extends ShadowActivity {
        static final List<Boolean> reports = new ArrayList<>();

        @Implementation
        protected static void nativeMouseAttached(boolean attached) {
            reports.add(attached);
        }
    }

    /** A device added, as the system tells the listeners registered with InputManager. */
    private static void added(InputManager inputs, int id, int source) {
        shadowOf(inputs).addInputDevice(InputDeviceBuilder.newBuilder().setId(id).setSources(source).build());
        // This calls, by reflection, InputManagerGlobal's own dispatch to the registered device
        // listeners. The listeners run from the main looper, so it is idled before the reports are
        // read.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(),
                "sendMessageToInputDeviceListenersLocked", ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(instrumentedPackages = "org.braletia.game", shadows = ShadowGameActivity.class)
    public void tellsTheGameWhetherARealMouseIsAttachedWhileResumed() {
        ShadowGameActivity.reports.clear();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        InputManager inputs = (InputManager)game.get().getSystemService(Context.INPUT_SERVICE);
        added(inputs, -3, InputDevice.SOURCE_MOUSE);
        added(inputs, 5, InputDevice.SOURCE_KEYBOARD);
        added(inputs, 7, InputDevice.SOURCE_MOUSE);
        game.pause();
        added(inputs, 8, InputDevice.SOURCE_MOUSE);
        // The one true comes from the mouse with id 7 while the activity is resumed. The device
        // with id -3 leaves the earlier reports false, and the mouse with id 8, added after pause,
        // adds nothing.
        assertEquals(Arrays.asList(false, false, false, true), ShadowGameActivity.reports);
    }

    /**
     * It is a SecurityException so that checkExit can throw it out of System.exit with the status.
     */
    private static final class Exit extends SecurityException {
        final int status;
        Exit(int status) { this.status = status; }
    }

    @Test
    @SuppressWarnings("removal")
    public void closingTheGameEndsTheProcess() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission permission) {}
            @Override public void checkExit(int status) { throw new Exit(status); }
        });
        Throwable thrown = null;
        try {
            game.pause().stop().destroy();
        } catch (Throwable e) {
            thrown = e;
        } finally {
            // The manager is removed in any case, so it does not outlive this test.
            System.setSecurityManager(null);
        }
        // The lifecycle calls may wrap the Exit, so causes are unwrapped; if none is an Exit,
        // thrown ends null and the cast below fails with a NullPointerException.
        while (thrown != null && !(thrown instanceof Exit))
            thrown = thrown.getCause();
        assertEquals(0, ((Exit)thrown).status);
    }
}
