/*
 * Calls NarutoActivity.updateControllerMode whenever an input device is added, changed or removed,
 * ignoring the device id, so the controller mode can be re-evaluated on each hot-plug event.
 */
package app.overlay;

import android.hardware.input.InputManager;

import com.solsarex.port.NarutoActivity;

public final class ControllerDeviceListener implements InputManager.InputDeviceListener {
    public final NarutoActivity activity;

    public ControllerDeviceListener(NarutoActivity activity) { this.activity = activity; }

    @Override public final void onInputDeviceAdded(int id) { activity.updateControllerMode(); }
    @Override public final void onInputDeviceChanged(int id) { activity.updateControllerMode(); }
    @Override public final void onInputDeviceRemoved(int id) { activity.updateControllerMode(); }
}
