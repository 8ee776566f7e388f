package com.solsarex.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does: the activity that the manifest names MAIN/LAUNCHER, with
 * the extras given as -Dstart.extra.NAME=VALUE (and, with -Dstart.allowInstalls=true, on a device
 * where the user allowed this app to install packages), then taps the texts given as -Dstart.tap=A,B,...
 * (in a dialog when one is open), following any activity of the app that a tap starts. After each
 * step it saves a screenshot under target/ and prints the texts on the screen and the intents
 * that left the app. Run: mvn -q test -Dtest=StartApp (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    int step;

    @Test
    public void start() throws Exception {
        Host.grantFiles();
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("start.allowInstalls"));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        ResolveInfo launcher = Host.app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet())
            if (property.getKey().toString().startsWith("start.extra."))
                intent.putExtra(property.getKey().toString().substring("start.extra.".length()), property.getValue().toString());
        Activity activity = launch(launcher.activityInfo.name, intent);
        for (String text : System.getProperty("start.tap", "").split(",")) {
            if (text.isEmpty()) continue;
            Dialog dialog = Host.dialog();
            TextView target = Host.find(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), text);
            System.out.println("== tap \"" + text + "\"" + (target == null ? ": not on the screen" : ""));
            if (target == null) break;
            target.performClick();
            Host.settle(1500);
            Intent started = shadowOf(activity).getNextStartedActivity();
            while (started != null) {
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(Host.app().getPackageName())) {
                    activity = launch(started.getComponent().getClassName(), started);
                } else {
                    System.out.println("intent sent: " + started.getAction() + " " + started.toUri(0));
                }
                started = shadowOf(activity).getNextStartedActivity();
            }
            show(activity);
        }
    }

    Activity launch(String className, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
        Host.settle(3000);
        System.out.println("== started " + className);
        show(activity);
        return activity;
    }

    void show(Activity activity) throws Exception {
        shot(activity.getWindow().getDecorView(), "screen");
        Dialog dialog = Host.dialog();
        if (dialog != null) shot(dialog.getWindow().getDecorView(), "dialog");
    }

    void shot(View view, String what) throws Exception {
        File file = new File("target", "start-" + (++step) + "-" + what + ".png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(what + " (" + file + "): " + String.join(" | ", Host.texts(view)));
    }
}
