/*
 * Robolectric tests of the LiveWallpaperSettings screen. Before each test, open() creates the
 * wallpaper service so AppState exists before the activity is built. Tests then call preference
 * listeners directly through change and click, or call SeekBarPreference.setValue. They check the
 * static fields of AppState and CoinSprite, the stored shared preferences, toasts, and the Intents
 * the screen started. restore resets every static that a test may have changed.
 */
package com.lansavan.fallingmoneywallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansavan.opengleslivewallpaper.core.SeekBarPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Billing;
import unnamed.CoinSprite;
import unnamed.VersionUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so that a test can pause and resume the same activity and watch onResume react.
     */
    private ActivityController<LiveWallpaperSettings> controller;
    private LiveWallpaperSettings screen;

    /** The host starts the wallpaper, which creates AppState, then opens the settings screen. */
    static LiveWallpaperSettings open(ActivityController<LiveWallpaperSettings> controller) {
        // Clearing the instance means the service creation below builds a fresh AppState from the
        // stored preferences.
        AppState.instance = null;
        Robolectric.buildService(OpenGLES2WallpaperService.class).create();
        // setup() runs the activity through create, start, postCreate, resume and visible.
        return controller.setup().get();
    }

    @Before
    public void openScreen() {
        controller = Robolectric.buildActivity(LiveWallpaperSettings.class);
        screen = open(controller);
    }

    /** The settings' values are static: the next test starts from the defaults again. */
    @After
    public void restore() {
        Billing.setPaid(false);
        AppState.coinCount = 20;
        AppState.frameDelay = 33;
        AppState.brightness = 1f;
        AppState.quality = 1;
        AppState.touchEffects = AppState.shadows = AppState.shadowsEnabled = AppState.parallax = AppState.lighting = true;
        AppState.blur = false;
        CoinSprite.wind = 0;
        CoinSprite.baseScale = 1f;
        CoinSprite.setSpeed(1f);
        CoinSprite.setSpinScale(1f);
    }

    /**
     * Mimics what the framework does on a user change: the listener decides, and only an accepted
     * value is written into the preference. The result is the listener's verdict, so tests can see
     * a locked setting being refused. It assumes a change listener exists and that the preference
     * is a ListPreference or CheckBoxPreference; any other type fails the cast.
     */
    private static boolean change(Preference preference, Object value) {
        if (!preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            return false;
        }
        // For a persistent preference, setValue or setChecked also writes the value to the shared
        // preferences, as Android does after an accepted change.
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        }
        return true;
    }

    /**
     * Calls the click listener directly; it fails with a NullPointerException if the key is
     * unknown or has no listener.
     */
    private void click(String key) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Each call removes one Intent from the shadow's queue of started activities and gives null
     * when none is left.
     */
    private Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensWithTheTreeLinksAndVersion() {
        for (String key : new String[]{AppState.keyFullVersion, AppState.keyCount, AppState.keyPacks, AppState.keyBackground,
                AppState.keyFps, AppState.keyBrightness, AppState.keyWind, AppState.keyQuality, AppState.keySpeed,
                AppState.keySize, AppState.keyRotation, AppState.keyTouchEffects, AppState.keyShadows, AppState.keyParallax,
                AppState.keyBlur, AppState.keyLighting, AppState.keyHelp, AppState.keyVote, AppState.keyShare,
                AppState.keyOtherApps, AppState.keyPrivacy}) {
            // Using the key as the message makes a failure name the missing preference.
            assertNotNull(key, screen.findPreference(key));
        }
        PreferenceCategory recommended = (PreferenceCategory) screen.findPreference("recommended");
        assertEquals(2, recommended.getPreferenceCount());
        assertEquals("Falling Leaves", recommended.getPreference(0).getTitle());
        assertEquals("Version 3.4.3", screen.findPreference(AppState.keyVote).getSummary());
        // In the lite version the ads container holds one child;
        // fullVersionHidesAdsAndUnlocksPaidSettings checks the paid case.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.adsLayout)).getChildCount());
    }

    @Test
    public void withoutWallpaperItAsksToWaitAndCloses() {
        // The screen opened in setup is finished and AppState cleared, so the new activity sees no
        // wallpaper. Only create() runs, because the activity finishes itself there with a toast.
        screen.finish();
        AppState.instance = null;
        Activity waiting = Robolectric.buildActivity(LiveWallpaperSettings.class).create().get();
        assertTrue(waiting.isFinishing());
        assertEquals("Please wait until wallpaper loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedSettingsAreStoredAndApplied() {
        AppState.Settings settings = AppState.getInstance().settings;
        assertTrue(change(screen.findPreference(AppState.keyCount), "30"));
        assertEquals(30, AppState.coinCount);
        // A new coin count also sets reloadObjects, so the renderer rebuilds its coin list on the
        // next frame.
        assertTrue(AppState.reloadObjects);
        assertEquals("30", settings.preferences.getString(AppState.keyCount, null));

        for (String key : new String[]{AppState.keyTouchEffects, AppState.keyShadows, AppState.keyParallax, AppState.keyLighting}) {
            assertTrue(change(screen.findPreference(key), false));
        }
        assertTrue(change(screen.findPreference(AppState.keyBlur), true));
        // Turning shadows off clears both shadows and shadowsEnabled.
        assertFalse(AppState.touchEffects || AppState.shadows || AppState.shadowsEnabled || AppState.parallax || AppState.lighting);
        assertTrue(AppState.blur);
        // The default true passed here shows that false really was stored.
        assertFalse(settings.getBoolean(AppState.keyShadows, true));
    }

    @Test
    public void liteVersionLocksPaidSettings() {
        assertFalse(VersionUtils.isFullVersion());
        // fps is saved first, so the assertion below proves that the refused change left it
        // untouched.
        float fps = AppState.fps;
        assertFalse(change(screen.findPreference(AppState.keyFps), "60"));
        assertEquals(fps, AppState.fps, 0f);
        assertEquals(screen.getString(R.string.full_required), ShadowToast.getTextOfLatestToast());
        // In the lite version, setValue on a seek bar returns false and writes nothing under
        // keySpeed.
        assertFalse(((SeekBarPreference) screen.findPreference(AppState.keySpeed)).setValue(3f));
        assertFalse(AppState.getInstance().settings.preferences.contains(AppState.keySpeed));
    }

    @Test
    public void buyingThroughTheStandInLeavesTheAppLite() {
        // Clicking the full-version entry tries to buy, gets the failure toast below, and leaves
        // Billing unpaid.
        click(AppState.keyFullVersion);
        assertEquals("Billing is not available: the full version was not bought", ShadowToast.getTextOfLatestToast());
        assertFalse(VersionUtils.isFullVersion());
    }

    @Test
    public void fullVersionHidesAdsAndUnlocksPaidSettings() {
        View ads = screen.findViewById(R.id.adsLayout);
        int preferences = screen.getPreferenceScreen().getPreferenceCount();
        Billing.setPaid(true);
        // After the version is switched to paid, pause and resume make onResume check it again.
        // The ads layout is set GONE and leaves the view tree, yet the preference count stays the
        // same, so no preference is removed.
        controller.pause().resume();
        assertEquals(View.GONE, ads.getVisibility());
        assertNull(screen.findViewById(R.id.adsLayout));
        assertEquals(preferences, screen.getPreferenceScreen().getPreferenceCount());

        assertTrue(change(screen.findPreference(AppState.keyFps), "60"));
        // 60 fps gives a frame delay of 16 ms, consistent with 1000 / 60 under integer division.
        assertEquals(16, AppState.frameDelay);
        assertTrue(change(screen.findPreference(AppState.keyBrightness), "0.8"));
        assertEquals(0.8f, AppState.brightness, 1e-6f);
        // A brightness change sets reloadTextures, so the textures are rebuilt with the new value.
        assertTrue(AppState.reloadTextures);
        assertTrue(change(screen.findPreference(AppState.keyWind), "3"));
        assertEquals(3, CoinSprite.wind);
        assertTrue(change(screen.findPreference(AppState.keyQuality), "0"));
        // Quality 0 clears shadowsEnabled without going through the shadows preference.
        assertFalse(AppState.shadowsEnabled);

        assertTrue(((SeekBarPreference) screen.findPreference(AppState.keySpeed)).setValue(3.2f));
        assertEquals(3.2f, CoinSprite.speedFactor, 1e-6f);
        // Setting the speed through the seek bar updates both speedFactor and fallDuration.
        assertEquals(627, CoinSprite.fallDuration);
        assertTrue(((SeekBarPreference) screen.findPreference(AppState.keySize)).setValue(2f));
        assertEquals(2f, CoinSprite.baseScale, 0f);
        assertTrue(((SeekBarPreference) screen.findPreference(AppState.keyRotation)).setValue(0.5f));
        assertEquals(0.5f, CoinSprite.spinFactor, 0f);
    }

    @Test
    public void backgroundListOpensTheChooserOrThePicker() {
        // An old image path is set so that choosing the built-in entry "0" can be seen to clear it
        // to "" as well as start the chooser.
        AppState.backgroundImagePath = "content://images/old";
        assertTrue(change(screen.findPreference(AppState.keyBackground), "0"));
        assertEquals(ChooseBackgroundActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("", AppState.backgroundImagePath);

        assertTrue(change(screen.findPreference(AppState.keyBackground), "1"));
        // Entry "1" starts a chooser for a result with request code 200. Its EXTRA_INTENT is an
        // ACTION_OPEN_DOCUMENT request for any image type.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(200, chooser.requestCode);
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
    }

    @Test
    public void pickedImageIsStoredAndCancelledOrEmptyOnesAreNot() {
        // Known values are set first, so the asserts show that neither result below changed them.
        AppState.backgroundImagePath = "";
        AppState.reloadTextures = false;
        // A cancelled result is ignored even when it carries a Uri, and an OK result without data
        // is ignored too.
        screen.onActivityResult(200, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://images/1")));
        screen.onActivityResult(200, Activity.RESULT_OK, new Intent());
        assertEquals("", AppState.backgroundImagePath);
        assertFalse(AppState.reloadTextures);

        // An OK result with a Uri stores the path both in AppState and under keyBackgroundImage,
        // and sets reloadTextures so the next frame loads it.
        screen.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        assertEquals("content://images/1", AppState.backgroundImagePath);
        assertEquals("content://images/1", AppState.getInstance().settings.preferences.getString(AppState.keyBackgroundImage, null));
        assertTrue(AppState.reloadTextures);
    }

    @Test
    public void packsOpensItsScreen() {
        click(AppState.keyPacks);
        assertEquals(PacksSelectionActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void helpShowsTheLiteDescription() {
        click(AppState.keyHelp);
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String text = ((TextView) view.findViewById(R.id.helpTextView)).getText().toString();
        // Because Billing is unpaid, " (lite)" follows the description, then a blank line, then
        // the help text.
        assertEquals(screen.getString(R.string.description) + " (lite)\n\n" + screen.getString(R.string.help_text), text);
    }

    @Test
    public void linksOpenTheirAddresses() {
        // Each link click starts an Intent whose data is the address; only vote also shows a
        // toast.
        click(AppState.keyVote);
        assertEquals("https://play.google.com/store/apps/details?id=com.lansavan.fallingmoneywallpaper", started().getDataString());
        assertEquals(screen.getString(R.string.vote_string), ShadowToast.getTextOfLatestToast());
        click(AppState.keyOtherApps);
        assertEquals("https://play.google.com/store/apps/developer?id=example", started().getDataString());
        click(AppState.keyPrivacy);
        assertEquals(screen.getString(R.string.privacy_link), started().getDataString());
        click("prefLink2");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.snowfall", started().getDataString());
    }

    @Test
    public void shareSendsTextWithTheLink() {
        click(AppState.keyShare);
        // Share starts a chooser wrapping an ACTION_SEND Intent. Its text is shared_text, a space
        // and a store link.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.shared_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(screen.getString(R.string.shared_text) + " https://play.google.com/store/apps/details?id=com.example.fallingleaveslivewallpaperlite",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backClosesTheScreen() {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Back finishes the screen and starts no other activity.
        assertNull(started());
    }
}
