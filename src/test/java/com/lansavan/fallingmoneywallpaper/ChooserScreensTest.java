/*
 * Robolectric tests of the two chooser screens that the settings screen opens. Each test first
 * starts the wallpaper, so AppState and a renderer exist. It then fires a preference listener by
 * hand and builds the chooser activity from the Intent that settings started. After clicking a
 * list row, it draws one frame to show that the renderer picked up the choice. The tests share the
 * AppState singleton and the static CoinSprite density.
 */
package com.lansavan.fallingmoneywallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.graphics.Color;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.CoinSprite;

@RunWith(RobolectricTestRunner.class)
public class ChooserScreensTest {
    @Test
    public void chosenBackgroundIsDrawn() {
        CoinRenderer renderer = WallpaperTest.start().renderer;
        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
        Preference background = settings.findPreference(AppState.keyBackground);
        // Calling the change listener with "0" picks the built-in background entry, which makes
        // settings start ChooseBackgroundActivity; getNextStartedActivity hands that Intent to the
        // chooser below.
        background.getOnPreferenceChangeListener().onPreferenceChange(background, "0");

        ListActivity chooser = Robolectric.buildActivity(ChooseBackgroundActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(3, chooser.getListAdapter().getCount());
        // Clicking row 1 stores "1" under keyBuiltInBackground and finishes the chooser; the
        // stored value is read back from the shared preferences.
        shadowOf(chooser.getListView()).performItemClick(1);
        assertTrue(chooser.isFinishing());
        assertEquals("1", AppState.getInstance().settings.preferences.getString(AppState.keyBuiltInBackground, null));

        // The new background appears only after the renderer draws, so one frame runs before the
        // pixel at 0,0 is compared with that background's colour.
        WallpaperTest.frames(renderer, 1);
        assertEquals(Color.rgb(20, 40, 90), renderer.backgroundBitmap.getPixel(0, 0));
    }

    @Test
    public void chosenPackPicksTheCoinsAndStaysChosen() {
        CoinRenderer renderer = WallpaperTest.start().renderer;
        LiveWallpaperSettings settings = Robolectric.buildActivity(LiveWallpaperSettings.class).setup().get();
        Preference packs = settings.findPreference(AppState.keyPacks);
        packs.getOnPreferenceClickListener().onPreferenceClick(packs);

        ListActivity chooser = Robolectric.buildActivity(PacksSelectionActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(6, chooser.getListAdapter().getCount());
        // Clicking row 2 of the six packs finishes the chooser; one frame later every coin's
        // texOffset[1] is 0.75.
        shadowOf(chooser.getListView()).performItemClick(2);
        assertTrue(chooser.isFinishing());

        WallpaperTest.frames(renderer, 1);
        for (CoinSprite coin : renderer.coins) {
            assertEquals(0.75f, coin.texOffset[1], 0f);
        }
        assertTrue(!AppState.densityChanged);

        // Zeroing density and starting the wallpaper again shows that the pack was stored: start
        // reads it back and sets density to 3.
        CoinSprite.setDensity(0);
        WallpaperTest.start();
        assertEquals(3, CoinSprite.density);
    }
}
