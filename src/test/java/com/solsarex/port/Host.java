package com.solsarex.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The host's device state and the user's hands, for the tests and the start. */
public final class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** External storage with all-files access, as a device where the user allowed it. */
    public static void grantFiles() {
        ShadowEnvironment.addExternalDir("sdcard");
        // Maps this process's uid to the app's package so lookups by uid resolve to this app.
        shadowOf(app().getPackageManager()).setPackagesForUid(Process.myUid(), app().getPackageName());
    }

    /** A physical gamepad plugged in (connected true) or pulled out, as the input system lists it. */
    public static InputDevice pad(int id, String name, boolean connected) {
        // Listing the ids first makes the input manager fill its device table, which is then
        // edited in place.
        InputDevice.getDeviceIds();
        SparseArray<InputDevice> devices = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDevices");
        InputDevice pad = new InputDevice.Builder().setId(id).setName(name)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        ((ShadowInputDevice) Shadow.extract(pad)).setDeviceName(name);
        // Removing an id that is not listed changes nothing.
        if (connected) devices.put(id, pad); else devices.remove(id);
        return pad;
    }

    /** Lets background threads finish and the main thread run what they posted. */
    public static void settle(long millis) {
        // Real sleeps give other threads time; each 50 ms slice also advances the main looper by
        // 50 ms. Time is rounded up to whole slices, so 120 runs 150 ms, and 0 or less does
        // nothing.
        for (long waited = 0; waited < millis; waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so null covers both none shown and latest dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts a person sees under the view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Anything not VISIBLE, including INVISIBLE, hides its whole subtree; empty texts are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The visible view under root showing exactly that text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters against any CharSequence. The first match in
        // depth-first order wins.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** A finger put down and lifted at (x, y) of the view. */
    public static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so it reads as a tap rather than a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
