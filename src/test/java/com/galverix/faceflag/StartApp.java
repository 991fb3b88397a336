/*
 * Runs start-up and records what it shows rather than checking it. It launches the app, waits
 * until the splash progress bar passes 20, and captures that screen. It then waits for the splash
 * to finish and captures the MainActivity it opened. Each capture prints the visible view tree and
 * draws the decor view into a PNG; native graphics mode makes that drawing render real pixels.
 */
package com.galverix.faceflag;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galverix.faceflag.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its users do, from the launcher activity, with the server stand-in on loopback, and
 * follows start-up into MainActivity: prints what each screen shows and leaves target/screen-*.png.
 * Run: mvn -B test -Dtest=StartApp -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepare();
        Activity splash = Host.launch();
        Host.waitFor(() -> ((android.widget.ProgressBar) splash.findViewById(R.id.progressBarSplash)).getProgress() > 20);
        show("splash", splash);
        Host.waitFor(splash::isFinishing);
        show("main", Host.follow(splash, MainActivity.class));
    }

    private static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, so the target folder must exist or the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        // Returning here skips the hidden view's whole subtree, because the recursion below is
        // never reached.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id get an empty id, so only named views show one.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A line is printed only for a view with an id or a TextView. A TextView with empty text
        // still prints, as its text part is then a pair of quotes.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
