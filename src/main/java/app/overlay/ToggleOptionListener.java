/*
 * Reacts to a launcher toggle switch being flipped, with kind picking which option it is. Kinds 0
 * and 1 and the default case store a boolean preference, move the cursor to the switch with a
 * style chosen by the new state, pulse the container and show a status line. Kind 2 stores nothing
 * and shows no status here. It ends any running process whose name ends in ":game" and passes the
 * new state to SaveToggleTask on a new thread.
 */
package app.overlay;

import android.app.ActivityManager;
import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

public final class ToggleOptionListener implements ToggleListener {
    public final int kind;
    public final LauncherActivity activity;
    public final ToggleSwitch owner;
    public final LinearLayout container;
    public ToggleOptionListener(LauncherActivity a, ToggleSwitch t, LinearLayout l, int kind) { this.kind = kind; this.activity = a; this.owner = t; this.container = l; }
    @Override
    public final void onToggled(boolean on) {
        switch (kind) {
            case 0: {
                activity.prefs.edit().putBoolean("menu_ptbr", on).apply();
                activity.moveCursorTo(owner, 0.5f, on ? 12 : 11);
                LauncherActivity.pulseView(container);
                activity.showStatus(on
                        ? "PT-BR on: Portuguese menus and subtitles (the game's console language is set to Portuguese)."
                        : "PT-BR off: the game uses English.");
                break;
            }
            case 1: {
                activity.prefs.edit().putBoolean("menu_stats", on).apply();
                activity.moveCursorTo(owner, 0.5f, on ? 14 : 16);
                LauncherActivity.pulseView(container);
                activity.showStatus(on ? "FPS panel ON: shows FPS, CPU and RAM during gameplay." : "FPS panel OFF.");
                break;
            }
            case 2: {
                activity.moveCursorTo(owner, 0.5f, on ? 15 : 11);
                LauncherActivity.pulseView(container);
                // Stop a running game process before the change is applied.
                ActivityManager am = activity.getSystemService(ActivityManager.class);
                // Both the service and the process list can be null, so each is checked before
                // iterating.
                if (am != null && am.getRunningAppProcesses() != null) {
                    for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                        if (info.processName.endsWith(":game")) android.os.Process.killProcess(info.pid);
                    }
                }
                // The task runs off the UI thread and starts only after the kill loop has
                // finished.
                new Thread(new SaveToggleTask(activity, on, owner)).start();
                break;
            }
            // Any kind other than 0, 1 and 2 controls performance mode.
            default: {
                activity.prefs.edit().putBoolean("menu_performance", on).apply();
                activity.moveCursorTo(owner, 0.5f, on ? 1 : 2);
                LauncherActivity.pulseView(container);
                activity.showStatus(on
                        ? "Performance mode ON (Chidori!)."
                        : "Performance mode OFF: your selected resolution and effects are used.");
                break;
            }
        }
    }
}
