/*
 * Boots the app the way the launcher does and checks that the first screen offers both ways in,
 * saving a picture of it. The application object comes from the manifest, the launch intent is
 * resolved from the package, and the activity class is loaded by name from that intent, so a
 * change to the manifest's launcher is followed without editing the test.
 */
package com.renrezo.qeepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the manifest's application class, then its launcher activity,
 * and writes what it shows to target/start.png (README: "See the app start").
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsTheWaysIn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        View screen = splash.getWindow().getDecorView();
        // The decor view has been measured and laid out by setup, so its width and height give the
        // bitmap size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, since FileOutputStream throws
        // FileNotFoundException otherwise.
        FileOutputStream out = new FileOutputStream(new File("target", "start.png"));
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_btnLogin).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_btnSignUp).getVisibility());
    }
}
