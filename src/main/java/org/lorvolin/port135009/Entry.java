package org.lorvolin.port135009;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        // Only RuntimeException is caught, so Errors thrown by s.g still reach the caller.
        try {
            // Runs the update check; failures are logged and ignored
            s.g(activity);
        } catch (RuntimeException raw) {
            // Logged at warning level so show returns normally.
            Log.w("AV-PORT-135009", "Update check unavailable", raw);
        }
    }
}
