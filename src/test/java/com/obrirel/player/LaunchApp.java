package com.obrirel.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): runs the station replacement and MainActivity under Robolectric,
 * doing only the host's part, then prints what the first screen shows and writes it as a PNG.
 * Run with: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LaunchApp extends StationTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        waitUntil(() -> shownFragment(activity) != null);
        System.out.println("Station server: " + server.host());
        System.out.println("Toolbar title: " + activity.<Toolbar>findViewById(R.id.toolBar).getTitle());
        System.out.println("Drawer entries: " + menuTitles(activity));
        System.out.println("Screen shown: " + shownFragment(activity).getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: target/screen.png");
    }
}
