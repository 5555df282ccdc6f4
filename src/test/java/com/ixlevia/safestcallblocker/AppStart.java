package com.ixlevia.safestcallblocker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixlevia.safestcallblocker.UserInterface.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): runs the app from its launcher intent, as the phone does, accepts the
 * EULA as a user would, and writes the screen to target/screen.png. It asserts nothing, so its name
 * keeps it out of the default test run: mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = startAccepted().get();
        View screen = activity.getWindow().getDecorView();
        // The qualifiers give a 360 by 640 dp screen at xhdpi, twice the pixels: 720 by 1280.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing real pixels needs the NATIVE graphics mode set on the class.
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory, which under Maven is the project directory.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
