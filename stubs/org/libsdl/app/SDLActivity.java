// Stand-in for SDL's Java side (org.libsdl.app.SDLActivity), which no registry serves; the native game
// and SDL's native side are not rebuilt. Only the members that GameActivity uses: it loads the
// libraries as SDL does and logs, under the tag "SDL", each library asked for and each key handed to
// the game.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            Log.i(TAG, "loadLibrary " + library);
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "library " + library + " is not on this machine");
            }
        }
    }

    /** Stands for the game's key input. */
    public static void onNativeKeyDown(int keycode) {
        // This only logs the key; SDL's own SDLActivity declares this method native and hands the
        // key to the game's code.
        Log.i(TAG, "key down " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "key up " + keycode);
    }
}
