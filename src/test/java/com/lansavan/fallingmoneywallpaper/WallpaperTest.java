/*
 * Robolectric tests of the wallpaper engine and its renderer, run on the test thread instead of a
 * GL thread. start() creates the service and engine and makes the surface calls for a 480x800
 * surface. frames() moves the shadow clock 50 ms before each onDrawFrame. Tests change the static
 * fields of AppState or CoinSprite and check that the next frame applies them, then reset what
 * they changed.
 */
package com.lansavan.fallingmoneywallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.CoinSprite;
import unnamed.MoneyState;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /** The host creates the service and its engine; the GL thread's calls are made here. */
    static OpenGLES2WallpaperService.GLEngine start() {
        // Clearing the instance makes service creation build a fresh AppState from the current
        // preferences; storedSettingsAreAppliedAtStart relies on this.
        AppState.instance = null;
        OpenGLES2WallpaperService service = Robolectric.buildService(OpenGLES2WallpaperService.class).create().get();
        OpenGLES2WallpaperService.GLEngine engine = (OpenGLES2WallpaperService.GLEngine) service.onCreateEngine();
        // The order follows a real start: engine created, then surface created, then sized to
        // 480x800. Touch coordinates are later checked against that size.
        engine.onCreate(engine.getSurfaceHolder());
        engine.renderer.onSurfaceCreated(null, null);
        engine.renderer.onSurfaceChanged(null, 480, 800);
        return engine;
    }

    static void frames(CoinRenderer renderer, int count) {
        for (int i = 0; i < count; i++) {
            // Moving the clock first makes each frame see 50 ms pass; AppState.currentTime then
            // equals SystemClock.uptimeMillis.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            renderer.onDrawFrame(null);
        }
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedSettingsAreAppliedAtStart() {
        // The values are written before start(), because the stored settings are read when the
        // wallpaper is created.
        preferences().edit().putString(AppState.keyCount, "10").putString(AppState.keyWind, "1").putString(AppState.keyPacks, "3").apply();
        CoinRenderer renderer = start().renderer;
        assertEquals(10, AppState.coinCount);
        assertEquals(1, CoinSprite.wind);
        assertEquals(3, CoinSprite.density);
        assertEquals(10, renderer.coins.size());
        // 20 collision points for 10 coins is twice the coin count, the same bound checked in the
        // falling test.
        assertEquals(20, AppState.collisionPoints.size());
    }

    @Test
    public void coinsFallLandFadeAndWaitAgain() {
        CoinRenderer renderer = start().renderer;
        CoinSprite coin = renderer.coins.get(0);
        // Only changes of state are recorded. The loop ends after six states or 200 frames, which
        // is 10 s of clock time.
        List<Integer> states = new ArrayList<Integer>(Arrays.asList(coin.state));
        // Starting at Float.MAX_VALUE lets the first check pass. After that the height must never
        // rise while the coin is falling or alive.
        float height = Float.MAX_VALUE;
        for (int i = 0; i < 200 && states.size() < 6; i++) {
            frames(renderer, 1);
            assertEquals(SystemClock.uptimeMillis(), AppState.currentTime);
            if (coin.state == MoneyState.FALL || coin.state == MoneyState.ALIVE) {
                assertTrue(coin.height <= height);
                height = coin.height;
            }
            if (coin.state != states.get(states.size() - 1)) {
                states.add(coin.state);
            }
            assertTrue(AppState.collisionCount <= 2 * AppState.coinCount);
        }
        // The coin goes through one full cycle and comes back to WAIT.
        assertEquals(Arrays.asList(MoneyState.WAIT, MoneyState.FALL, MoneyState.ALIVE, MoneyState.COLLISION, MoneyState.FADE_OUT, MoneyState.WAIT), states);
        assertTrue(AppState.collisionCount > 0);
    }

    @Test
    public void trimmingDropsTheOldestCollisions() {
        Point[] points = {new Point(1, 1), new Point(2, 2), new Point(3, 3), new Point(4, 4)};
        AppState.collisionPoints = new ArrayList<Point>(Arrays.asList(points));
        AppState.collisionCount = 4;
        // Trimming 3 of 4 points leaves 1, and it is the newest: points[3] moves to index 0, so
        // the oldest are dropped first.
        AppState.trimCollisions(3);
        assertEquals(1, AppState.collisionCount);
        assertSame(points[3], AppState.collisionPoints.get(0));
    }

    @Test
    public void scrollingMovesTheSceneOnlyWithParallax() {
        OpenGLES2WallpaperService.GLEngine engine = start();
        AppState.parallax = true;
        // With parallax on, scrollOffset follows xOffset (0.75). With it off, the offset stays at
        // 0.5 even for xOffset 1.
        engine.onOffsetsChanged(0.75f, 0f, 0.25f, 0f, -360, 0);
        assertEquals(0.75f, OpenGLES2WallpaperService.scrollOffset, 0f);
        AppState.parallax = false;
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -480, 0);
        assertEquals(0.5f, OpenGLES2WallpaperService.scrollOffset, 0f);
        AppState.parallax = true;
    }

    @Test
    public void touchSendsNearCoinsAwayWithTheWind() {
        OpenGLES2WallpaperService.GLEngine engine = start();
        CoinRenderer renderer = engine.renderer;
        CoinSprite coin = renderer.coins.get(0);
        // Setting x to 0 keeps the coin on screen. Waiting for FALL and then 5 more frames puts
        // its screenPosition inside 480x800.
        coin.position[0] = 0f;
        while (coin.state != MoneyState.FALL) {
            frames(renderer, 1);
        }
        frames(renderer, 5);
        Point at = new Point(coin.screenPosition);
        assertTrue(at.x > 0 && at.x < 480 && at.y > 0 && at.y < 800);
        CoinSprite.wind = 3;

        AppState.touchEffects = false;
        // With touchEffects off, a touch right on the coin leaves it out of VANISH.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        frames(renderer, 1);
        assertNotEquals(MoneyState.VANISH, coin.state);

        AppState.touchEffects = true;
        // The coin moved during the last frame, so the touch uses its current screenPosition.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, coin.screenPosition.x, coin.screenPosition.y, 0));
        frames(renderer, 1);
        assertEquals(MoneyState.VANISH, coin.state);
        // A touched coin gets velocity 0.006. Wind 3 then pushes position[0] higher over the next
        // 10 frames.
        assertEquals(0.006f, coin.velocity, 1e-6f);
        float x = coin.position[0];
        frames(renderer, 10);
        assertTrue(coin.position[0] > x);
        CoinSprite.wind = 0;
    }

    @Test
    public void changedSettingsArePickedUpOnTheNextFrame() {
        CoinRenderer renderer = start().renderer;
        AppState.coinCount = 5;
        AppState.reloadObjects = true;
        AppState.brightness = 0.5f;
        AppState.reloadTextures = true;
        frames(renderer, 1);
        assertEquals(5, renderer.coins.size());
        // Five coins and a red value of 115 at (32, 32) show that both reload flags were handled
        // in one frame.
        assertEquals(115, Color.red(renderer.coinBitmap.getPixel(32, 32)));

        AppState.frameDelay = 200;
        long before = System.nanoTime();
        renderer.onDrawFrame(null);
        // The delay is measured with System.nanoTime, which the shadow clock does not move, so
        // onDrawFrame really blocks for at least 200 ms.
        assertTrue(System.nanoTime() - before >= 200_000_000L);
        AppState.frameDelay = 33;
        AppState.brightness = 1f;
    }

    @Test
    public void ownBackgroundImageIsDrawnAndBlurred() {
        CoinRenderer renderer = start().renderer;
        // The image is loaded from a resource Uri of the coins drawable once reloadTextures is
        // set; the resulting bitmap is 128 pixels wide.
        AppState.backgroundImagePath = "android.resource://com.lansavan.fallingmoneywallpaper/" + R.drawable.coins;
        AppState.reloadTextures = true;
        frames(renderer, 1);
        assertEquals(128, renderer.backgroundBitmap.getWidth());
        int sharp = renderer.backgroundBitmap.getPixel(4, 32);

        AppState.blur = true;
        AppState.reloadTextures = true;
        frames(renderer, 1);
        // Blurring changes the pixel at (4, 32) compared with the sharp load.
        assertNotEquals(sharp, renderer.backgroundBitmap.getPixel(4, 32));
        AppState.blur = false;
        AppState.backgroundImagePath = "";
    }
}
