package com.android.support;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Routes both click and run callbacks to one native handler, passing the context and dialog given
 * at construction.
 */
public class NativeProxy implements View.OnClickListener, Runnable {
    private final Context ctx;
    private final Dialog dialog;

    public NativeProxy(Context context, Dialog dialog) {
        this.ctx = context;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        this.onAction(0, ctx, dialog);
    }

    public void run() {
        this.onAction(1, ctx, dialog);
    }

    // Native handler; the first argument is 0 for a click and 1 for a run.
    private native void onAction(int i, Context context, Dialog dialog);
}
