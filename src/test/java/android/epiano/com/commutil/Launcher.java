package android.epiano.com.commutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Starts MusicScore under Robolectric, as the host would, and writes a picture of its window to
 * target/musicscore.png: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        MusicScore ms = Robolectric.buildActivity(MusicScore.class).setup().get();
        View root = ms.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        // The host composes the falling-key surface into the window.
        int[] at = new int[2];
        ms.mFallingKeyView.getLocationInWindow(at);
        canvas.translate(at[0], at[1]);
        ms.mFallingKeyView.draw(canvas);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        File out = new File("target/musicscore.png");
        Files.write(out.toPath(), png.toByteArray());
        System.out.println("MusicScore window: " + out.getAbsolutePath());
    }
}
