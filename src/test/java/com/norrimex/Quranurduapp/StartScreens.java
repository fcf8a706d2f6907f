package com.norrimex.Quranurduapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start in its host: opens each of the five screens as the launcher does and saves what
 * it shows as a PNG under target/screens. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @Test
    public void openEachScreen() throws IOException {
        Host.bindable(AudioService.class);
        Host.bindable(AudioCacheService.class);
        File folder = new File("target/screens");
        folder.mkdirs();
        for (Class<? extends Activity> screen : ScreensTest.SCREENS) {
            View view = Host.open(screen).get().getWindow().getDecorView();
            // Measure and layout at the bitmap's exact size must precede draw, so the decor view
            // fills the 720x1280 canvas.
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 720, 1280);
            // ARGB_8888 uses 4 bytes per pixel: 720*1280*4 = 3,686,400 bytes per screen.
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Named by simple class name, so screens sharing one overwrite each other's file.
            File png = new File(folder, screen.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless; the quality 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + png.getPath());
        }
        Host.close();
    }
}
