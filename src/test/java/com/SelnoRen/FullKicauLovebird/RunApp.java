/*
 * run picks the activity in one of two ways: it resolves the launcher through the PackageManager
 * and builds it with its launch intent, or it hands a -Dscreen name to AppHost.open. It then idles
 * the main looper and forces the decor view to an exact 480x800 layout. The visible texts are
 * printed depth first, and the same view is drawn into an equally sized bitmap that is compressed
 * to PNG.
 */
package com.SelnoRen.FullKicauLovebird;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: the launcher found through the manifest's MAIN/LAUNCHER
 * intent, or the screen named by -Dscreen=AudioNNNNNN. Prints the texts on screen and writes
 * a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen");
        Activity activity;
        if (screen == null || screen.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(main, 0).activityInfo;
            // The simple class name, after the last dot, labels the output and names the PNG.
            screen = info.name.substring(info.name.lastIndexOf('.') + 1);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            // setup() carries the activity through create, start, resume and visible. The main
            // intent gets an explicit component so the activity receives it as its launch intent.
            activity = Robolectric.buildActivity(type, main.setClassName(info.packageName, info.name)).setup().get();
        } else {
            activity = new AppHost().open(screen);
        }
        // Posted work runs first, so the layout and texts reflect it.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs fix the size whatever the configured display, so the layout matches the
        // 480x800 bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + screen);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + ".png");
        // The directory is created relative to the working directory.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== wrote " + file);
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Buttons are TextViews, so their labels print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
