/*
 * Test steps that act as the phone's user. launch builds the activity from the manifest's launch
 * intent; screen and press read and click the visible TextViews that shown collects. choose
 * answers the system folder picker with a tree URI that StorageProvider serves, copy runs the main
 * looper until the copy ends, and back fires the predictive-back callback. choose must come before
 * copy, on the same activity.
 */
package org.braletia.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import phone.StorageProvider;

/**
 * The phone's part, started by the README's command {@code mvn test -Dtest=Phone [-Ddata=DIR]}: it
 * launches the activity that the manifest names as the launcher and prints its screen; given a
 * folder, it chooses it in the system picker (the storage stand-in answers), prints the screen while
 * the copy runs and, when the app starts GameActivity, starts it from that intent, presses Back and
 * prints what SDL's stand-in reports. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /**
     * This authority is used both to register StorageProvider and in the tree URI that choose
     * hands back.
     */
    static final String STORAGE = "phone.storage";

    @Test
    public void start() throws Exception {
        // The system enables predictive back for an app that opts in; Debian's aapt cannot opt in.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        Activity screen = launch();
        System.out.println("Screen: " + screen(screen));
        String data = System.getProperty("data");
        // A launcher that is already finishing has moved on with the data it had, so no folder is
        // chosen.
        if (data != null && !screen.isFinishing()) {
            choose(screen, new File(data));
            copy(screen, shown -> System.out.println("Screen: " + shown));
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        // If nothing was started, the app stayed on its own screen and there is no game to start.
        if (next == null)
            return;
        System.out.println("Started " + next.getComponent().getClassName());
        // The game is built from the app's own intent, so whatever the app put in that intent
        // reaches GameActivity.
        back(Robolectric.buildActivity(GameActivity.class, next).setup().get());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL"))
            System.out.println("SDL: " + item.msg);
    }

    /** Starts the app as the launcher does. */
    static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The texts that the screen shows, buttons included, top to bottom. */
    static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(activity.findViewById(android.R.id.content), new ArrayList<>()))
            texts.add(view.getText().toString());
        return texts;
    }

    private static List<TextView> shown(View view, List<TextView> found) {
        // A view that is not visible hides its whole subtree. The walk is depth first in child
        // order, and buttons count because Button is a TextView.
        if (view.getVisibility() != View.VISIBLE)
            return found;
        if (view instanceof TextView)
            found.add((TextView)view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                shown(((ViewGroup)view).getChildAt(i), found);
        return found;
    }

    static void press(Activity activity, String button) {
        // Every visible view with exactly that text is clicked; if there is none, nothing happens
        // and nothing fails.
        for (TextView view : shown(activity.findViewById(android.R.id.content), new ArrayList<>()))
            if (view.getText().toString().equals(button))
                view.performClick();
    }

    /** Presses "Choose folder" and picks the folder in the system picker. */
    static void choose(Activity activity, File folder) {
        Robolectric.setupContentProvider(StorageProvider.class, STORAGE);
        press(activity, "Choose folder");
        // The picker's intent is taken from the started-activity queue and answered with OK and a
        // tree URI under phone.storage whose document id is the folder's absolute path.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(
                        DocumentsContract.buildTreeDocumentUri(STORAGE, folder.getAbsolutePath())));
    }

    /** Runs the copy until the app moves on or offers the folder choice again, handing on each new screen. */
    static void copy(Activity activity, Consumer<List<String>> seen) throws InterruptedException {
        List<String> last = null;
        // The deadline is 60 seconds of wall time; the 10 ms sleep lets work that is not on the
        // main looper move on between polls.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> now = screen(activity);
            // Only changes are handed on; the first screen always is, since last starts null.
            if (!now.equals(last))
                seen.accept(last = now);
            // Choose folder is hidden while a copy runs, as the tests' progress screen shows, so
            // its return means the copy was refused or ended.
            if (activity.isFinishing() || now.contains("Choose folder"))
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("The copy did not end: " + last);
    }

    /** Back as the system hands it to a predictive-back callback. */
    static void back(Activity activity) {
        // This goes straight to the most recently registered predictive-back callback rather than
        // through key dispatch, so the callbacks must be enabled first, as start does.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
    }
}
