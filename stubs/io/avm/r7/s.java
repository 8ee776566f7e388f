/*
 * Stand-in for an outside SDK that is not here: its update check, which
 * org.lorvolin.port135009.Entry.show runs at the launcher's start. It checks nothing and shows
 * nothing, so the launcher goes on as it does when that check is unavailable.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    public static void g(Activity activity) {
    }
}
