/*
 * Picks the activity, makes every media source report 30 000 ms, and registers AudioService's
 * binder before the activity is built. It then drains started services and lets one second of
 * looper time pass before printing visible text and drawing the decor view to a PNG. Binding comes
 * first so that bindService calls made during the activity's setup already find the real instance.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host: launches the manifest's launcher activity, or the
 * one -Dactivity names, and does the host's part for the services it binds and starts (the media
 * player treats every track as 30 s long). Then it prints the text the screen shows and writes a
 * picture of it to target/NAME.png. Surefire's suite leaves the class out (its name is no test's);
 * the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity");
        if (name == null) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // get(0) throws if the package declares no launcher activity.
            name = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        } else if (!name.contains(".")) {
            // A name without a dot, say X, becomes the package name + ".X". Names containing a dot
            // are used as given.
            name = app.getPackageName() + "." + name;
        }

        // MediaInfo(30000, 0) gives every data source a duration of 30 000 ms and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        Host host = new Host();
        host.bind(new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, app, AudioService.class));
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().visible().get();
        // Runs the services the activity started during setup, idling after each.
        host.runStartedServices();
        // One second of looper time lets delayed work run, such as the clock of a playing track.
        Host.idleFor(1000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        print(screen);
        // The size comes from the decor view laid out by visible(). A width or height of 0 makes
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Named after the class's simple name, so com.a.B gives target/B.png. The target directory
        // must already exist.
        File file = new File("target", name.substring(name.lastIndexOf('.') + 1) + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown also checks the view's ancestors. Hidden subtrees are skipped entirely.
        if (!view.isShown()) {
            return;
        }
        // Non-empty texts print in depth-first order of the view tree.
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
