/*
 * Runs an Android live wallpaper that draws balls or line streaks flying outward from a wobbling
 * screen center, faking depth from each point's z value. Each frame, drawFrame calls step to move,
 * grow and recycle every point and sort the list by depth, then drawGraphics paints them onto the
 * locked canvas and the handler schedules the next frame while the wallpaper is visible. A
 * 1024-entry cosine table drives both the flight directions and the center wobble. Preference
 * changes swap the sprite, change the flags and rebuild the point list, and the list's own monitor
 * guards rebuilding, stepping and drawing.
 */
package se.norlenia.wallpaper.zoomfield;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Collections;

public class ZoomfieldWallpaper extends WallpaperService {
    public static final String SHARED_PREFS_NAME = "ZoomfieldSettings";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new CubeEngine();
    }

    class CubeEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Masks an index into the 0..1023 range of the cosine table, which works only because its
         * size is a power of two.
         */
        private static final int SPEED_MASK = 0x3ff;
        private static final int SPEED_ARRAY_SIZE = 1024;
        /**
         * A quarter of the table (256 entries) is a 90 degree phase shift, so a lookup at index +
         * DEGREE_90 gives a sine-like companion to the cosine at index.
         */
        private static final int DEGREE_90 = SPEED_ARRAY_SIZE / 4;

        private final Handler mHandler = new Handler();
        private float[] speedArray;
        private boolean mVisible;
        private float speedMultiplier = 3;
        private float speedExpansion = 1.04f;
        private float leftEdge;
        private float rightEdge;
        private float lowerEdge;
        private float topEdge;
        private int centerX;
        private int centerY;
        private int offsetX1Index = 0;
        private int offsetX2Index = 0;
        private int offsetY1Index = 0;
        private int offsetY2Index = 0;
        /**
         * Per-frame phase steps for the four wobble oscillators; the differing values keep the
         * summed center motion from repeating quickly.
         */
        private int offsetX1IndexSpeed = 9;
        private int offsetX2IndexSpeed = 7;
        private int offsetY1IndexSpeed = 11;
        private int offsetY2IndexSpeed = 5;
        /**
         * Amplitudes of the wobble terms; with table values of at most 0.5, the horizontal shift
         * stays within about (97 + 81) * 0.5 = 89 pixels.
         */
        private float offsetX1Multiplier = 97;
        private float offsetX2Multiplier = 81;
        private float offsetY1Multiplier = 121;
        private float offsetY2Multiplier = 77;
        private BitmapDrawable ball;

        boolean drawLines = false;
        boolean fadeCenter = true;
        boolean reverseCenterMovement = false;
        boolean leaveTrails = false;
        private int rotationSpeed = 0;
        private int numberOfStars = 30;

        // Identity color matrix; the diagonal is scaled per point to fade towards the center
        float[] colorFloats = {
            1, 0, 0, 0, 0, //
                0, 1, 0, 0, 0, //
                0, 0, 1, 0, 0, //
                0, 0, 0, 1, 0};
        /**
         * The matrix and filter read and write the shared colorFloats array, so each drawn point
         * overwrites the brightness the previous point set.
         */
        ColorMatrix colorMatrix = new ColorMatrix(colorFloats);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        /**
         * Depth at which a point is recycled; it also scales size, brightness and wobble influence
         * in drawGraphics.
         */
        private static final double MAX_Z = 356;
        private ArrayList<Point3D> points = new ArrayList<Point3D>();
        /**
         * Posted to the handler to run the next frame; drawFrame removes it before reposting so
         * only one frame request is pending.
         */
        private final Runnable drawRequest = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        private SharedPreferences mPrefs;
        private final Paint paint;

        CubeEngine() {
            super();

            // Do not change order, else....
            ball = (BitmapDrawable) getResources().getDrawable(R.drawable.new_blue64);
            ball.setColorFilter(colorFilter);
            mPrefs = ZoomfieldWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            // Passing a null key loads every setting and builds the initial points before any
            // surface exists.
            onSharedPreferenceChanged(mPrefs, null);

            paint = new Paint();
            paint.setColor(0xffffffff);
        }

        /**
         * Builds the cosine table first because resetPoint indexes it, then refills the list with
         * numberOfStars points spread up to 500 steps out from the center.
         */
        private void initPoints() {
            speedArray = createSpeedArray(SPEED_ARRAY_SIZE);
            synchronized (points) {
                points.clear();
                for (int i = 0; i < numberOfStars; ++i) {
                    Point3D point = new Point3D();
                    resetPoint(point);
                    bump(point, (int) (Math.random() * 500), true);
                    points.add(point);
                }
            }
        }

        /**
         * Picks a random direction from the table: speedX is 0.5 cos and speedY is the cosine a
         * quarter turn later, so the planar speed is always 0.5 and speedZ is 2.9 * 0.5 = 1.45.
         * The multiplier starts between speedMultiplier and speedMultiplier + 5 but is first
         * applied to the speeds in step.
         */
        private void resetPoint(Point3D point) {
            int startAngleIndex = (int) (speedArray.length * Math.random());
            point.currentAngleIndex = startAngleIndex;
            point.currentMultiplier = (float) (speedMultiplier + 5 * Math.random());
            point.speedX = speedArray[startAngleIndex];
            point.speedY = speedArray[(startAngleIndex + DEGREE_90) & SPEED_MASK];
            point.speedZ = (float) (2.9 * Math.sqrt(point.speedX * point.speedX + point.speedY
                        * point.speedY));
            point.currZ = 0;
            point.currX = 0;
            point.currY = 0;
            // A zero previous position marks the point as fresh, so line mode skips drawing a
            // streak from a stale position.
            point.previousX = 0;
            point.previousY = 0;
        }

        /**
         * Places the point numberOfSteps unscaled steps along its direction and gives it a random
         * depth in [0, 50), so new points do not all appear at the center.
         */
        void bump(Point3D point, int numberOfSteps, boolean randomZ) {
            point.currX = point.speedX * numberOfSteps;
            point.currY = point.speedY * numberOfSteps;
            point.currZ = (float) (Math.random() * 50);
        }

        /**
         * Reads every setting regardless of key, picks the sprite by name (unknown names fall back
         * to blue), then rebuilds all points so a changed ball count takes effect.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            synchronized (points) {
                numberOfStars = prefs.getInt("balls", 25);
                fadeCenter = prefs.getBoolean("fadeCenter", true);
                leaveTrails = prefs.getBoolean("leaveTrails", false);
                drawLines = prefs.getBoolean("drawLines", false);
                reverseCenterMovement = prefs.getBoolean("reverseCenterMovement", false);
                String object = prefs.getString("object", "Blue ball");

                if ("Grey ball".equals(object)) {
                    ball = (BitmapDrawable) getResources().getDrawable(R.drawable.new_black64);
                } else if ("Red ball".equals(object)) {
                    ball = (BitmapDrawable) getResources().getDrawable(R.drawable.new_red64);
                } else if ("Green ball".equals(object)) {
                    ball = (BitmapDrawable) getResources().getDrawable(R.drawable.new_green64);
                } else if ("Blue ball".equals(object)) {
                    ball = (BitmapDrawable) getResources().getDrawable(R.drawable.new_blue64);
                } else if ("Purple ball".equals(object)) {
                    ball = (BitmapDrawable) getResources().getDrawable(R.drawable.new_purple64);
                } else {
                    ball = (BitmapDrawable) getResources().getDrawable(R.drawable.new_blue64);
                }
            }
            initPoints();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops the pending frame and the preference callbacks so neither reaches a dead
            // engine.
            mHandler.removeCallbacks(drawRequest);
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                // Drawing at once restarts the self-rescheduling frame loop, which stops itself
                // while mVisible is false.
                drawFrame();
            } else {
                mHandler.removeCallbacks(drawRequest);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Edges are measured from the center with a 100 pixel margin; for a 1080 wide surface
            // centerX is 540 and points reset once currX leaves -640..640.
            centerX = width / 2;
            centerY = height / 2;
            rightEdge = (float) (width / 2.0 + 100.0);
            leftEdge = -rightEdge;
            lowerEdge = (float) (height / 2.0 + 100.0);
            topEdge = -lowerEdge;
            initPoints();
            drawFrame();
        }

        /**
         * Fills the table with cos over one full turn scaled by 100 / 200, giving values from -0.5
         * to 0.5; entry 0 is 0.5 and entry 256 is about 0.
         */
        private float[] createSpeedArray(int size) {
            float radius = 100;

            float degreeAdd = (float) ((2 * Math.PI) / size);
            float degree = 0;

            float[] result = new float[size];
            for (int i = 0; i < size; i++) {
                result[i] = (float) (radius * Math.cos(degree) / 200.0);
                degree += degreeAdd;
            }
            return result;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(drawRequest);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep,
            int xPixels, int yPixels) {
            // drawFrame also clears the pending request, so redrawing here does not start a second
            // frame loop.
            drawFrame();
        }

        void step() {
            synchronized (points) {
                for (int i = 0; i < points.size(); ++i) {
                    Point3D point = points.get(i);

                    // rotationSpeed is 0 in this code, so the angle stays fixed, but the masking
                    // keeps any nonzero step inside the table.
                    point.currentAngleIndex += rotationSpeed;
                    point.currentAngleIndex &= SPEED_MASK;
                    // Growing the multiplier and speedZ by 4% per frame makes points accelerate as
                    // they near the viewer, which fakes perspective.
                    point.currentMultiplier *= speedExpansion;

                    point.speedX = speedArray[point.currentAngleIndex]
                        * point.currentMultiplier;

                    point.speedY = speedArray[(point.currentAngleIndex + DEGREE_90) & SPEED_MASK]
                        * point.currentMultiplier;

                    point.speedZ = point.speedZ * speedExpansion;

                    point.currX += point.speedX;
                    point.currY += point.speedY;
                    point.currZ += point.speedZ;

                    // A point is recycled when it passes MAX_Z or leaves the margin rectangle,
                    // starting 0 to 99 steps from the center.
                    if (point.currZ > MAX_Z || (point.currX > rightEdge)
                        || (point.currX < leftEdge) || (point.currY > lowerEdge)
                        || (point.currY < topEdge)) {
                        resetPoint(point);
                        bump(point, (int) (Math.random() * 100), true);
                    }
                }
                // Ascending depth order draws far, small points first so nearer, larger ones paint
                // over them.
                Collections.sort(points);
            }
        }

        void drawFrame() {

            step();
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null while the surface is unavailable; the finally block
                // posts the canvas only if it was locked, even when drawing throws.
                c = holder.lockCanvas();
                if (c != null) {
                    drawGraphics(c);
                }
            } finally {
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }

            mHandler.removeCallbacks(drawRequest);
            if (mVisible) {
                // A 40 ms delay aims at about 25 frames per second.
                mHandler.postDelayed(drawRequest, 40L);
            }
        }

        void drawGraphics(Canvas c) {
            c.save();
            if (leaveTrails) {
                // With trails on, a mostly transparent black (alpha 0x11 of 255) dims earlier
                // frames instead of clearing them, so moving points leave fading tails.
                c.drawColor(0x11000000);
            } else {
                c.drawColor(0xff000000);
            }
            synchronized (points) {
                offsetX1Index += offsetX1IndexSpeed;
                offsetX2Index += offsetX2IndexSpeed;
                offsetY1Index += offsetY1IndexSpeed;
                offsetY2Index += offsetY2IndexSpeed;
                offsetX1Index &= SPEED_MASK;
                offsetX2Index &= SPEED_MASK;
                offsetY1Index &= SPEED_MASK;
                offsetY2Index &= SPEED_MASK;
                // Each axis sums two table lookups at different phases, giving an irregular,
                // smooth sway of the vanishing point.
                float movementX = offsetX1Multiplier * speedArray[offsetX1Index] + offsetX2Multiplier
                    * speedArray[offsetX2Index];
                float movementY = offsetY1Multiplier * speedArray[offsetY1Index] + offsetY2Multiplier
                    * speedArray[offsetY2Index];
                Point3D point;
                float brightness;
                int alpha;
                for (int i = 0; i < points.size(); i++) {
                    point = points.get(i);
                    int radius = 64;

                    // Sprite size grows with depth, a quarter of z capped at 64; at z = 100 it is
                    // 25, so the bounds span 24 pixels after integer halving.
                    int currentRadius = (int) (point.currZ / 4.0);
                    if (currentRadius > radius) {
                        currentRadius = radius;
                    }
                    int halfRadius = currentRadius / 2;

                    // Sets how strongly the sway moves this point. Normally it becomes 3a + 0.5,
                    // so at z = 178 (a = 0.5) it is 2.0 and near points sway most; reversed it is
                    // 1 - a, so far points sway most.
                    float affect = (float) (point.currZ / MAX_Z);
                    if (reverseCenterMovement) {
                        affect = 1 - affect;
                    } else {
                        affect += affect * 2 + 0.5f;
                    }
                    if (affect < 0) {
                        affect = 0;
                    }
                    float offsetX = centerX + movementX * affect;
                    float offsetY = centerY + movementY * affect;
                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // sums.
                    int pointCenterX = (int) (point.currX + 0.5 + offsetX);
                    int pointCenterY = (int) (point.currY + 0.5 + offsetY);

                    if (!drawLines) {
                        // Brightness rises linearly with depth and saturates at 1 from z = 118.67
                        // on; at z = 59.3 it is 0.5, dimming the sprite near the center.
                        brightness = (float) (point.currZ * 3 / MAX_Z);
                        if (brightness > 1) {
                            brightness = 1;
                        }

                        if (fadeCenter) {
                            // Entries 0, 6 and 12 are the red, green and blue diagonal of the 4x5
                            // matrix; alpha at entry 18 stays 1.
                            colorFloats[0] = brightness;
                            colorFloats[6] = brightness;
                            colorFloats[12] = brightness;
                            colorMatrix.set(colorFloats);
                            colorFilter = new ColorMatrixColorFilter(colorMatrix);
                            ball.setColorFilter(colorFilter);
                        }
                        ball.setBounds(pointCenterX - halfRadius, pointCenterY
                            - halfRadius, pointCenterX + halfRadius, pointCenterY
                            + halfRadius);
                        ball.draw(c);

                    } else {
                        // Zero means the point was just reset, so no segment is drawn from its
                        // last position.
                        if (point.previousX != 0) {
                            // Streak opacity is twice the depth, fully opaque from z = 127.5.
                            alpha = (int) (point.currZ * 2);
                            if (alpha > 255) {
                                alpha = 255;
                            }
                            paint.setAlpha(alpha);
                            c.drawLine(point.previousX, point.previousY, pointCenterX,
                                pointCenterY, paint);
                        }
                    }
                    // Stored in both modes so that switching to line mode draws from the latest
                    // screen position.
                    point.previousX = pointCenterX;
                    point.previousY = pointCenterY;
                }
            }
            c.restore();
        }
    }

    private static class Point3D implements Comparable<Point3D> {
        float currX;
        float currY;
        float currZ;
        float speedX;
        float speedY;
        float speedZ;
        private float previousX;
        private float previousY;
        private int currentAngleIndex;
        private float currentMultiplier;

        /**
         * Orders points by ascending depth for the sort in step; equal depths compare as equal.
         */
        public int compareTo(Point3D another) {
            return (currZ < another.currZ ? -1 : (currZ > another.currZ ? 1 : 0));
        }
    }
}
