/*
 * Runs the wallpaper off a device with Robolectric. The run test first prints the label,
 * description and settings activity of every installed wallpaper service. It then has start build
 * a ZoomfieldWallpaper engine and take it through creation, surface setup and visibility.
 * run(engine, canvas, ticks) advances the main looper one tick at a time and draws each frame into
 * a bitmap. After 125 ticks of 40 ms, five seconds in all, the last frame is saved as
 * target/zoomfield.png, and the other tests reuse screen, start and run.
 */
package se.norlenia.wallpaper.zoomfield;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the wallpaper's host: does what the wallpaper chooser and the window system do,
 * under Robolectric. Run it with: mvn -q test -Dtest=ZoomfieldHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomfieldHost {
    /**
     * Used both as the size given to onSurfaceChanged and as the size of the bitmap, so the frame
     * the engine is told about matches the pixels the tests count.
     */
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent chooser = new Intent(WallpaperService.SERVICE_INTERFACE);
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(chooser,
            PackageManager.GET_META_DATA)) {
            // WallpaperInfo parses the service's wallpaper meta-data; a matched service without it
            // makes the constructor throw and the test fail.
            WallpaperInfo info = new WallpaperInfo(context, service);
            System.out.println("Wallpaper: " + info.loadLabel(context.getPackageManager()));
            System.out.println("Description: " + info.loadDescription(context.getPackageManager()));
            System.out.println("Settings: " + info.getSettingsActivity());
        }
        Bitmap screen = screen();
        run(start(), new Canvas(screen), 125);
        File picture = new File("target/zoomfield.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }

    /** The bitmap that stands for the screen. */
    static Bitmap screen() {
        return Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }

    /** Creates the service and its engine, and shows the engine on a WIDTH x HEIGHT surface. */
    static ZoomfieldWallpaper.CubeEngine start() {
        ZoomfieldWallpaper wallpaper = Robolectric.setupService(ZoomfieldWallpaper.class);
        ZoomfieldWallpaper.CubeEngine engine = (ZoomfieldWallpaper.CubeEngine) wallpaper.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // The calls go in the order a device uses: create, surface created, size, then visible;
        // the tests rely on the engine being visible when start returns.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Runs the engine's frame loop for the given number of 40 ms ticks, drawing each onto screen. */
    static void run(ZoomfieldWallpaper.CubeEngine engine, Canvas screen, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Moves the paused looper's clock 40 ms and runs every main-thread task due by then,
            // such as posted frames; drawGraphics is then called with the test's canvas so each
            // frame lands in the bitmap.
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            engine.drawGraphics(screen);
        }
    }
}
