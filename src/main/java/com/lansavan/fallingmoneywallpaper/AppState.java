/*
 * Holds the wallpaper's settings and the flags that the settings screens, the renderer and the
 * coins share, all as static fields. AppState.create builds the single instance, wraps the default
 * SharedPreferences and passes every stored key to LiveWallpaperSettings.applySetting. After that
 * it restores the pack density and the background choice. The settings activities write a
 * preference, set the matching static value and raise a flag such as reloadTextures or
 * densityChanged. CoinRenderer clears that flag and acts on it on its next frame, on the GL
 * thread.
 */
package com.lansavan.fallingmoneywallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppServices;
import unnamed.Analytics;
import unnamed.Billing;
import unnamed.CoinSprite;
import unnamed.Review;

/**
 * The wallpaper's state: the stored settings, the values they give and what the renderer shares
 * with the coins. The wallpaper service creates the one instance.
 */
public class AppState {
    /**
     * These are the preference keys; the Settings getters below read them whether a key was stored
     * as a string or as a number.
     */
    public static final String keyCount = "count";
    public static final String keyFps = "fps";
    public static final String keyDpi = "dpi";
    public static final String keyBrightness = "brightness";
    public static final String keyQuality = "quality";
    public static final String keyTouchEffects = "touchEffects";
    public static final String keyWind = "wind";
    public static final String keyShadows = "shadows";
    public static final String keyParallax = "parallax";
    public static final String keyBlur = "blur";
    public static final String keyLighting = "lighting";
    public static final String keySpeed = "speed";
    public static final String keySize = "size";
    public static final String keyRotation = "rotation";
    public static final String keyBackground = "background";
    public static final String keyBackgroundImage = "backgroundImage";
    public static final String keyBuiltInBackground = "builtInBackground";
    public static final String keyPacks = "packs";
    public static final String keyHelp = "help";
    public static final String keyVote = "vote";
    public static final String keyShare = "share";
    public static final String keyOtherApps = "otherApps";
    public static final String keyPrivacy = "privacy";
    public static final String keyFullVersion = "fullVersion";

    public enum Screen {SETTINGS}

    public static Analytics analytics = new Analytics();
    public static ActivityTracker activityTracker = new ActivityTracker();
    /**
     * currentScreen, activeContext and settingsActivity are only declared here; other code fills
     * them.
     */
    public static Screen currentScreen;
    public static Context activeContext;
    public static Activity settingsActivity;

    // the settings' values; the defaults are those of res/xml/settings.xml
    public static int coinCount = 20;
    /**
     * frameDelay is the pause the renderer keeps between frames, in milliseconds; at 30 fps, 1000
     * / 30 = 33.3, kept as 33.
     */
    public static float fps = 30f;
    public static long frameDelay = 33;
    public static int dpi;
    public static float brightness = 1f;
    public static int quality = 1;
    public static boolean touchEffects = true;
    public static boolean shadows = true;
    public static boolean parallax = true;
    public static boolean blur = false;
    public static boolean lighting = true;
    /**
     * An empty path makes CoinRenderer.loadTextures use the built-in background at
     * backgroundSettings.index.
     */
    public static String backgroundImagePath = "";
    public static BackgroundSettings backgroundSettings = new BackgroundSettings();

    // shared by the renderer and the coins
    public static boolean reloadObjects;
    /**
     * ChooseBackgroundActivity sets this; the renderer clears it and reloads both textures on the
     * GL thread, where the upload has to happen.
     */
    public static boolean reloadTextures;
    /**
     * PacksSelectionActivity sets this after changing the density; the renderer then gives every
     * coin a new random atlas cell.
     */
    public static boolean densityChanged;
    public static boolean shadowsEnabled = true;
    /**
     * The renderer sets this to true around the shadow draw and to false before the normal draw,
     * so each coin knows which pass it is drawing.
     */
    public static boolean shadowPass;
    public static boolean isCollisionAllowed = true;
    /**
     * The uptime in milliseconds of the frame being drawn, set once per frame before the coins
     * update.
     */
    public static long currentTime;
    /**
     * The renderer recomputes this every frame as CoinSprite.wind * 0.002.
     */
    public static float horizontalVelocity;
    /**
     * createCoins replaces this list with 2 * coinCount null slots; only the first collisionCount
     * entries are in use.
     */
    public static List<Point> collisionPoints = new ArrayList<Point>();
    public static int collisionCount;

    /**
     * Null until create runs, so getInstance returns null before then.
     */
    static AppState instance;

    public final Settings settings;
    private final AppServices services = new AppServices();

    private AppState(Context context) {
        settings = new Settings(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static AppState getInstance() {
        return instance;
    }

    /**
     * Creates the instance and applies the stored settings.
     */
    public static void create(Context context) {
        // The instance is assigned before the loop because applySetting may reach it through
        // getInstance.
        instance = new AppState(context);
        for (String key : instance.settings.preferences.getAll().keySet()) {
            LiveWallpaperSettings.applySetting(key);
        }
        // The pack is stored as a string such as "3"; getInt parses it and keeps the current
        // density when the key is absent.
        CoinSprite.setDensity(instance.settings.getInt(keyPacks, CoinSprite.density));
        backgroundImagePath = instance.settings.preferences.getString(keyBackgroundImage, "");
        // The built-in background index goes through getInt for the same reason, because
        // ChooseBackgroundActivity stores it as a string.
        backgroundSettings.index = instance.settings.getInt(keyBuiltInBackground, 0);
    }

    public AppServices getServices() {
        return services;
    }

    public static void purchaseFullVersion(Activity activity) {
        Billing.purchase(activity);
    }

    public static void requestReview() {
        Review.request();
    }

    public static void setDpi(int value, boolean notify) {
        dpi = value;
        CoinSprite.updateDensity(value, notify);
    }

    /**
     * The shadow pass is drawn when shadows are on and the quality is above low.
     */
    public static void updateRendering() {
        // With shadows on and quality 0 this gives false, so the renderer skips the whole shadow
        // pass.
        shadowsEnabled = shadows && quality > 0;
    }

    /**
     * Drops the oldest n collision points.
     */
    public static void trimCollisions(int n) {
        // Moves the entries from index n on to the front in order. For example, with count 5 and n
        // 2, entries 2, 3 and 4 become 0, 1 and 2 and the count drops to 3. Slots past the new
        // count keep their old points.
        for (int i = n; i < collisionCount; i++) {
            collisionPoints.set(i - n, collisionPoints.get(i));
        }
        collisionCount -= n;
    }

    /**
     * CoinRenderer scales the background quad by scale; index picks an entry of
     * R.array.backgrounds.
     */
    public static class BackgroundSettings {
        public float scale = 1.0f;
        public int index;
    }

    public static class ActivityTracker {
        public Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * The default SharedPreferences, which the preference screen writes. List preferences store
     * strings, so the number getters read strings as well as numbers.
     */
    public static class Settings {
        public final SharedPreferences preferences;

        public Settings(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void putBoolean(String key, boolean value) {
            // apply() writes asynchronously, so a reader in the same process sees the new value at
            // once but the disk write may finish later.
            preferences.edit().putBoolean(key, value).apply();
        }

        public void putString(String key, String value) {
            preferences.edit().putString(key, value).apply();
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return preferences.getBoolean(key, defaultValue);
        }

        public float getFloat(String key, float defaultValue) {
            // Reads the raw value through getAll so that a String such as "2.5" and a stored
            // number both parse. A missing key gives the default, and a value that is not numeric
            // throws NumberFormatException.
            Object value = preferences.getAll().get(key);
            return value == null ? defaultValue : Float.parseFloat(value.toString());
        }

        public int getInt(String key, int defaultValue) {
            // The float result is truncated toward zero, so "2.7" gives 2.
            return (int) getFloat(key, defaultValue);
        }

        public long getLong(String key, long defaultValue) {
            // The value passes through a float, so only magnitudes up to 2^24 come back exact.
            return (long) getFloat(key, defaultValue);
        }

        public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }

        public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
            preferences.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }
}
