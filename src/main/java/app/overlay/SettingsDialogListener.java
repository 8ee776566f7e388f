package app.overlay;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.solsarex.port.LauncherActivity;

/**
 * Dialog button handler that is chosen by kind. Kind 0 opens the system "install unknown apps"
 * screen for this package; any other kind clears the owner's pendingApk.
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final UpdateChecker owner;
    public SettingsDialogListener(UpdateChecker owner, int kind) { this.kind = kind; this.owner = owner; }
    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0: {
                LauncherActivity c = owner.activity;
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + c.getPackageName()));
                c.startActivity(i);
                break;
            }
            default:
                owner.pendingApk = null;
                break;
        }
    }
}
