/*
 * Runs as a test only to print what the wallpaper does. It starts the engine through
 * WallpaperTest.start, then draws 60 frames. Before each frame the shadow clock moves 100 ms, so 6
 * s of wallpaper time pass. Each frame prints the state and height of the first five coins.
 * Finally it builds the settings screen and prints its preference tree.
 */
package com.lansavan.fallingmoneywallpaper;

import android.preference.Preference;
import android.preference.PreferenceGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.CoinSprite;

/**
 * The README's start command: Robolectric stands in for Android. The host creates the wallpaper
 * service and its engine, the renderer draws frames, then the host opens the settings screen; this
 * prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
    /**
     * These names are indexed by the MoneyState codes, so their order must match those constants.
     */
    private static final String[] STATES = {"WAIT", "FALL", "ALIVE", "COLLISION", "FADE_OUT", "VANISH"};

    @Test
    public void start() {
        CoinRenderer renderer = WallpaperTest.start().renderer;
        System.out.println("Wallpaper: " + renderer.coins.size() + " coins; each frame: state/height of the first 5");
        for (int frame = 1; frame <= 60; frame++) {
            // Robolectric's clock does not move by itself; without this step the renderer would
            // see no time pass between frames.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            renderer.onDrawFrame(null);
            StringBuilder line = new StringBuilder(String.format("frame %2d:", frame));
            // subList(0, 5) throws if fewer than five coins exist.
            for (CoinSprite coin : renderer.coins.subList(0, 5)) {
                line.append(String.format(" %9s/%5.1f", STATES[coin.state], coin.height));
            }
            System.out.println(line);
        }

        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
        System.out.println("Settings screen:");
        print(settings.getPreferenceScreen(), "  ");
    }

    /**
     * Prints depth-first, adding two spaces of indent for each nested group. The summary is shown
     * in parentheses only when it is not null.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println(indent + preference.getTitle() + (preference.getSummary() == null ? "" : " (" + preference.getSummary() + ")"));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
