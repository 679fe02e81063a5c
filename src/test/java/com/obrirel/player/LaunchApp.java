package com.obrirel.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start (README): runs the station replacement and MainActivity under Robolectric,
 * doing only the host's part, lets the start sequence run until live plays, then prints what the
 * first screen shows and writes it as a PNG.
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
        if (shownFragment(activity) instanceof FragmentHome) {
            untilLivePlays(activity);
            runUntil(() -> !activity.getString(R.string.live_stream).equals(activity.<TextView>findViewById(R.id.song_title).getText().toString()));
            System.out.println("Now playing: " + activity.<TextView>findViewById(R.id.song_title).getText()
                    + " - " + activity.<TextView>findViewById(R.id.song_artist).getText());
        }
        System.out.println("Station server: " + server.host());
        System.out.println("Toolbar title: " + activity.<Toolbar>findViewById(R.id.toolBar).getTitle());
        System.out.println("Drawer entries: " + menuTitles(activity));
        System.out.println("Screen shown: " + shownFragment(activity).getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // A display draws each frame at the looper's time, which animations such as the splash's fade follow.
        ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: target/screen.png");
    }
}
