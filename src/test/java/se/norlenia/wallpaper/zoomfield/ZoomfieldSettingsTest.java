/*
 * Checks that entries changed on the settings screen reach a wallpaper engine that is already
 * running. Each test starts an engine with ZoomfieldHost.start and opens ZoomfieldSettings, which
 * uses the same preferences file. It then changes entries through their preference objects,
 * renders frames into a 480 x 800 bitmap, and judges the result by counting pixels with the colour
 * tests from ZoomfieldWallpaperTest.
 */
package se.norlenia.wallpaper.zoomfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.norlenia.wallpaper.zoomfield.ZoomfieldWallpaperTest.BLACK;
import static se.norlenia.wallpaper.zoomfield.ZoomfieldWallpaperTest.BLUE;
import static se.norlenia.wallpaper.zoomfield.ZoomfieldWallpaperTest.RED;
import static se.norlenia.wallpaper.zoomfield.ZoomfieldWallpaperTest.count;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomfieldSettingsTest {
    private ZoomfieldWallpaper.CubeEngine engine;
    private ZoomfieldSettings settings;
    private IntEditTextPreference balls;
    /**
     * JUnit makes a new instance per test method, so every test gets a fresh, fully transparent
     * bitmap.
     */
    private final Bitmap screen = ZoomfieldHost.screen();
    private final Canvas canvas = new Canvas(screen);

    @Before
    public void openSettingsOnRunningWallpaper() {
        engine = ZoomfieldHost.start();
        // setup() takes the activity through create, start and resume, so the entries are inflated
        // and findPreference can find them.
        settings = Robolectric.buildActivity(ZoomfieldSettings.class).setup().get();
        balls = (IntEditTextPreference) settings.findPreference("balls");
    }

    private SharedPreferences prefs() {
        return settings.getSharedPreferences(ZoomfieldWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void chosenColourAndCountShowOnTheRunningWallpaper() {
        // Pins the values stored in the file once the screen is built; the TreeMap sorts the keys
        // so the printed string has a fixed order.
        assertEquals("{balls=25, drawLines=false, fadeCenter=true, leaveTrails=false, "
            + "object=Blue ball, reverseCenterMovement=false}", new TreeMap<>(prefs().getAll()).toString());

        balls.setText("0");
        ZoomfieldHost.run(engine, canvas, 5);
        // With zero balls, five frames must leave all 480 x 800 = 384000 pixels pure opaque black.
        assertEquals(screen.getWidth() * screen.getHeight(), count(screen, BLACK));

        ((ListPreference) settings.findPreference("object")).setValue("Red ball");
        balls.setText("40");
        // Fifty ticks (two seconds) after switching to Red ball with 40 balls, over 200 reddish
        // pixels and no bluish ones must show.
        ZoomfieldHost.run(engine, canvas, 50);
        assertTrue(count(screen, RED) > 200);
        assertEquals(0, count(screen, BLUE));
    }

    @Test
    public void emptyOrNonNumberCountKeepsTheStoredCount() {
        balls.setText("12");
        // Both this entry and the next fail Integer.parseInt in persistString, which then returns
        // false, so the stored 12 stays.
        balls.setText("");
        balls.setText("many");
        assertEquals(12, prefs().getInt("balls", 0));
    }

    @Test
    public void drawLinesDrawsWhiteLinesAndNoBalls() {
        ((CheckBoxPreference) settings.findPreference("drawLines")).setChecked(true);
        ZoomfieldHost.run(engine, canvas, 50);
        // Counts non-black pixels whose red, green and blue bytes are equal, that is white or grey
        // line pixels.
        int grey = count(screen, p -> p != 0xff000000 && (p & 0xff) == (p >> 8 & 0xff) && (p & 0xff) == (p >> 16 & 0xff));
        assertTrue(grey > 20);
        assertEquals(0, count(screen, BLUE));
    }

    @Test
    public void leaveTrailsKeepsTheEarlierFrame() {
        ((CheckBoxPreference) settings.findPreference("leaveTrails")).setChecked(true);
        screen.eraseColor(Color.WHITE);
        engine.drawGraphics(canvas);
        // The bitmap was painted white before one frame was drawn; with trails on, over half the
        // pixels must still have red and blue above 200, showing the frame did not clear it.
        assertTrue(count(screen, p -> (p & 0xff) > 200 && (p >> 16 & 0xff) > 200) > screen.getWidth() * screen.getHeight() / 2);
    }
}
