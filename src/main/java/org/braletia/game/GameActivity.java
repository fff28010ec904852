/*
 * Runs the game through SDLActivity and keeps the native side told whether a real mouse is
 * connected. The check runs on each resume and on every device add, remove or change event while
 * the activity is resumed. On Android 13 and later, Back is passed to the game as a key press.
 */
package org.braletia.game;

import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.window.OnBackInvokedDispatcher;

import org.libsdl.app.SDLActivity;

/**
 * Запускает игру через SDL и сообщает нативной части, подключена ли мышь.
 */
public class GameActivity extends SDLActivity implements InputManager.InputDeviceListener {

    private static native void nativeMouseAttached(boolean attached);

    @Override
    protected String[] getLibraries() {
        // SDL loads these native libraries in this order, SDL2 before main.
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back передаём игре как нажатие клавиши.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        // Sending down and then up gives the game one complete Back press.
                        onNativeKeyDown(KeyEvent.KEYCODE_BACK);
                        onNativeKeyUp(KeyEvent.KEYCODE_BACK);
                    });
    }

    // Процесс завершается вместе с активностью.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between resume and pause, so no device events arrive
        // while the game is paused.
        inputs().registerInputDeviceListener(this, null);
        reportMouse();
    }

    @Override
    protected void onPause() {
        inputs().unregisterInputDeviceListener(this);
        super.onPause();
    }

    @Override public void onInputDeviceAdded(int deviceId) { reportMouse(); }
    @Override public void onInputDeviceRemoved(int deviceId) { reportMouse(); }
    @Override public void onInputDeviceChanged(int deviceId) { reportMouse(); }

    private InputManager inputs() {
        return (InputManager)getSystemService(INPUT_SERVICE);
    }

    private void reportMouse() {
        boolean attached = false;
        // Every current device is scanned on each call, not just the one that changed, and any
        // single non-virtual mouse source is enough for attached.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // виртуальные устройства мышью не считаем
            if (device != null && !device.isVirtual()
                    && device.supportsSource(InputDevice.SOURCE_MOUSE))
                attached = true;
        }
        try { nativeMouseAttached(attached); }
        // нет нативного метода — молча пропускаем
        catch (UnsatisfiedLinkError e) {}
    }
}
