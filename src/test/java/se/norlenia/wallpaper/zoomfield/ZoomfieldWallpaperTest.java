/*
 * Runs the wallpaper on its own and checks what it draws and when it stops scheduling frames. The
 * pixel predicates and count are shared with ZoomfieldSettingsTest.
 */
package se.norlenia.wallpaper.zoomfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomfieldWallpaperTest {
    /**
     * Pixels are packed ARGB ints as getPixels returns them: blue in bits 0 to 7, green 8 to 15,
     * red 16 to 23. BLUE and RED need their channel strictly largest, so black, grey and white
     * match neither.
     */
    static final IntPredicate BLACK = p -> p == 0xff000000;
    static final IntPredicate BLUE = p -> (p & 0xff) > (p >> 8 & 0xff) && (p & 0xff) > (p >> 16 & 0xff);
    static final IntPredicate RED = p -> (p >> 16 & 0xff) > (p >> 8 & 0xff) && (p >> 16 & 0xff) > (p & 0xff);

    static int count(Bitmap screen, IntPredicate kind) {
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        // The stride equals the width, so row y starts at index y * width; 480 x 800 fills 384000
        // entries.
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int n = 0;
        for (int pixel : pixels) {
            n += kind.test(pixel) ? 1 : 0;
        }
        return n;
    }

    static Duration nextFrame() {
        // Time of the next task queued on the paused main looper; Duration.ZERO means nothing is
        // queued, which the test reads as no frame pending.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
    }

    @Test
    public void drawsBlueBallsOnBlackUntilHiddenOrDestroyed() {
        ZoomfieldWallpaper.CubeEngine engine = ZoomfieldHost.start();
        Bitmap screen = ZoomfieldHost.screen();
        ZoomfieldHost.run(engine, new Canvas(screen), 50);

        assertTrue(count(screen, BLUE) > 200);
        assertEquals(0, count(screen, RED));
        assertTrue(count(screen, BLACK) > screen.getWidth() * screen.getHeight() / 2);

        assertNotEquals(Duration.ZERO, nextFrame());
        // Hiding the engine must leave no task queued, and so must destroying the surface while it
        // is visible.
        engine.onVisibilityChanged(false);
        assertEquals(Duration.ZERO, nextFrame());

        engine.onVisibilityChanged(true);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(Duration.ZERO, nextFrame());

        engine.onDestroy();
        RuntimeEnvironment.getApplication().getSharedPreferences(ZoomfieldWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt("balls", 0).commit();
        // After onDestroy the stored count is set to 0, yet a direct draw must still show over 200
        // bluish pixels, so the destroyed engine is expected to ignore later preference changes.
        engine.drawGraphics(new Canvas(screen));
        assertTrue(count(screen, BLUE) > 200);
    }
}
