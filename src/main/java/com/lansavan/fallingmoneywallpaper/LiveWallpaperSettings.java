/*
 * Runs the wallpaper's settings screen. Each onResume rebuilds the preference tree from XML, adds
 * link entries for packages that are not installed, and binds listeners. Change listeners write
 * values into AppState's settings store. Because this activity registers itself on that store,
 * each write comes back through onSharedPreferenceChanged to applySetting, which copies the value
 * into static fields read by AppState and CoinSprite. The lifecycle methods also publish this
 * activity into static AppState fields and forward to ActivityHooks. createListeners must run
 * before bindPreferences, which does nothing while the listeners are null.
 */
package com.lansavan.fallingmoneywallpaper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lansavan.opengleslivewallpaper.core.IconPreference;
import com.lansavan.opengleslivewallpaper.core.SeekBarPreference;

import unnamed.ActivityHooks;
import unnamed.AnalyticsKeys;
import unnamed.AppServices;
import unnamed.CoinSprite;
import unnamed.IntentHelper;
import unnamed.VersionUtils;

public class LiveWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Handles taps on the action entries: background, packs, links, vote, share, privacy, help and
     * full version. bindPreferences also passes it to ActivityHooks.lockPreference for locked
     * entries in the lite build.
     */
    public Preference.OnPreferenceClickListener clickListener = null;
    /**
     * Stores Boolean or String values under the preference's own key. Any other value type returns
     * false, which makes the preference reject the change and keep its old value.
     */
    public Preference.OnPreferenceChangeListener changeListener = null;
    /**
     * Bound only to the background list in bindPreferences. Besides storing the value, it opens a
     * background chooser that depends on the selected type.
     */
    public Preference.OnPreferenceChangeListener backgroundChangeListener = null;

    /**
     * True from onPostCreate until the next onCreate or onDestroy. It is static, so it reflects
     * the latest instance rather than a particular one.
     */
    public static boolean postCreated = false;

    /**
     * Static so that a later instance can interrupt the thread started by an earlier one before
     * replacing it.
     */
    public static Thread settingsThread = null;

    /**
     * onCreate calls this once. The listener objects then outlive every preference tree that
     * onResume rebuilds and rebinds.
     */
    public void createListeners() {
        clickListener = new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Keys come from the settings XML or from addLinkPreferences.
                String key = preference.getKey();

                // Returning true tells the framework that the click is handled.
                if (key.equals(AppState.keyBackground)) {
                    IntentHelper.startActivity(getApplicationContext(), ChooseBackgroundActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    return true;
                }
                if (key.equals(AppState.keyOtherApps)) {
                    AppState.getInstance().getServices().openLink(AppContext.appContext.getString(R.string.all_apps), getApplicationContext());
                    return true;
                }

                // Matches the entries built by addLinkPreferences, keyed prefLink1, prefLink2 and
                // so on. The URL is the string resource named key plus "_url", so prefLink2
                // resolves to prefLink2_url. This branch does not return and reaches the final
                // return false.
                if (key.contains("prefLink")) {
                    String link = key + "_url";
                    int resId = getResources().getIdentifier(link, "string", getPackageName());

                    AppState.getInstance().getServices().openLink(getString(resId), getApplicationContext());
                } else if (key.equals(AppState.keyVote)) {
                    // vote
                    AppState.getInstance().getServices().rateApp(getApplicationContext());
                    // The toast is shown right after rateApp is called, whatever that call does.
                    Toast.makeText(getApplicationContext(), getString(R.string.vote_string), Toast.LENGTH_LONG).show();
                    return true;
                } else if (key.equals(AppState.keyShare)) {
                    // share

                    String sub = getString(R.string.shared_name);
                    String text = getString(R.string.shared_text);

                    String link = "https://play.google.com/store/apps/details?id=" + "com.example.fallingleaveslivewallpaperlite";

                    // The shared text is the shared_text string, then one space, then the store
                    // URL above.
                    text = text + " " + link;

                    AppState.getInstance().getServices().shareApp(getApplicationContext(), sub, text);
                    return true;
                } else if (key.equals(AppState.keyPrivacy)) {
                    // privacy policy
                    try {
                        String url = getString(R.string.privacy_link);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        IntentHelper.startIntent(getApplicationContext(), i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Bundle bp = new Bundle();
                    bp.putString(AnalyticsKeys.PARAM_ACTION, "Open privacy policy");
                    bp.putString(AnalyticsKeys.PARAM_ITEM_NAME, "Privacy");

                    AppState.analytics.logEvent(AnalyticsKeys.EVENT_ACTION, bp);
                    return true;
                } else if (key.equals(AppState.keyHelp)) {
                    // help
                    showHelpDialog();
                    return true;
                } else if (key.equals(AppState.keyFullVersion)) {
                    // buy full version

                    ListPreference listPreference = (ListPreference) preference;

                    // The full-version entry is a ListPreference, so its list dialog can be open.
                    // The dialog is closed before the purchase flow starts on this activity.
                    Dialog dialog = listPreference.getDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    AppState.purchaseFullVersion(LiveWallpaperSettings.this);
                    return true;
                } else if (key.equals(AppState.keyPacks)) {

                    // NEW_TASK is needed because the application context, not this activity,
                    // starts the picker. CLEAR_TOP reuses an existing instance of the picker.
                    IntentHelper.startActivity(getApplicationContext(), PacksSelectionActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bp = new Bundle();
                    bp.putString(AnalyticsKeys.PARAM_ITEM_NAME, "PackSelection");
                    bp.putString(AnalyticsKeys.PARAM_ITEM_ID, "PackSelection");
                    bp.putString(AnalyticsKeys.PARAM_CONTENT_TYPE, "interaction");
                    AppState.analytics.logEvent(AnalyticsKeys.EVENT_SELECT, bp);

                    return true;
                }

                return false;
            }

        };


        changeListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String key = preference.getKey();
                // Checkbox entries deliver Boolean and list entries deliver String. The store
                // write is what later triggers applySetting through onSharedPreferenceChanged.
                if (newValue instanceof Boolean) {
                    AppState.getInstance().settings.putBoolean(key, (Boolean) newValue);
                    return true;
                } else if (newValue instanceof String) {
                    AppState.getInstance().settings.putString(key, (String) newValue);
                    return true;
                }
                return false;
            }
        };


        backgroundChangeListener = new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String key = preference.getKey();
                if (newValue instanceof Boolean) {
                    AppState.getInstance().settings.putBoolean(key, (Boolean) newValue);
                    return true;
                } else if (newValue instanceof String) {

                    if (key.equals(AppState.keyBackground)) {
                        // The list value must be a decimal string, or Integer.valueOf throws
                        // NumberFormatException. Type 0 opens the built-in picker, clears the
                        // custom image path and resets the background scale to 1.0. Any other type
                        // opens a system image chooser.
                        int backgroundType = Integer.valueOf((String)newValue);

                        if (backgroundType == 0) {
                            startActivity(new Intent(AppContext.appContext, ChooseBackgroundActivity.class));
                            AppState.backgroundImagePath = "";
                            AppState.getInstance().settings.putString(AppState.keyBackgroundImage, "");


                            AppState.backgroundSettings.scale = 1.0f; // for 100%
                        } else {

                            // The permission request is asynchronous, and the chooser below is
                            // launched immediately whatever the answer. Request code 120 is the
                            // one matched in onRequestPermissionsResult.
                            if (ContextCompat.checkSelfPermission(LiveWallpaperSettings.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission(LiveWallpaperSettings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(LiveWallpaperSettings.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 120);
                            }

                            Intent intent = new Intent();
                            // On KitKat and later, ACTION_OPEN_DOCUMENT with a persistable grant
                            // lets onActivityResult take a lasting permission on the URI. Older
                            // releases fall back to ACTION_GET_CONTENT.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            } else {
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                            }
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.setType("image/*");
                            Intent chooser = Intent.createChooser(intent, getString(R.string.background));

                            // Request code 200 is one of the two codes that onActivityResult
                            // accepts.
                            startActivityForResult(chooser, 200);
                        }
                    }

                    // The type value is stored for every background choice, before the picker
                    // returns. The chosen image itself is saved later in onActivityResult.
                    AppState.getInstance().settings.putString(key, (String) newValue);
                    return true;
                }
                return false;
            }
        };
    }

    public void bindPreferences() {

        // Listeners are created in onCreate. Without them nothing is bound, and currentScreen is
        // left unchanged.
        if (changeListener == null || clickListener == null) return;

        // The cast requires the background entry to be a ListPreference in the XML, and the entry
        // must exist.
        ListPreference backgroundPreference = (ListPreference) findPreference(AppState.keyBackground);
        backgroundPreference.setOnPreferenceChangeListener(backgroundChangeListener);


        // Entries editable only in the full version. The lite build locks them, and the full build
        // binds changeListener to them.
        String[] paidSettings = new String[]{
                AppState.keyFps,
                AppState.keyBrightness,
                AppState.keyWind,
                AppState.keyQuality,
        };


        // In the full version, the ads layout's parent is emptied. The preferences stay as onResume
        // inflated them. The settings listener is unregistered meanwhile and registered again
        // afterwards.
        if (VersionUtils.isFullVersion()) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.adsLayout);
            if (layout != null && layout.getChildCount() > 0) {
                // hide
                layout.setVisibility(View.GONE);

                AppState.getInstance().settings.unregisterListener(this);

                ViewGroup vg = (ViewGroup) layout.getParent();
                if (vg != null)
                    vg.removeAllViewsInLayout();

                // to observe changes of settings
                AppState.getInstance().settings.registerListener(this);
            }


            for (String s : paidSettings) {
                Preference pref = getPreferenceScreen().findPreference(s);
                if (pref != null) {
                    pref.setOnPreferenceChangeListener(changeListener);
                }
            }

            // update fps setting if need
            ListPreference fps = (ListPreference) findPreference(AppState.keyFps);
            // Values are compared after rounding, so an in-memory 30.0 and a stored "30" count as
            // equal. With fps 60.0 and a stored "30", the entry is set to "60.0". The stored value
            // must parse as a float, or Float.valueOf throws.
            if (Math.round(AppState.fps) != Math.round(Float.valueOf(fps.getValue()))) {
                fps.setValue(String.valueOf(AppState.fps));
            }
        } else {

            for (String s : paidSettings) {
                Preference pref = getPreferenceScreen().findPreference(s);
                if (pref != null) {
                    // Only entries found on the screen are locked. Missing keys are skipped.
                    ActivityHooks.lockPreference(pref, clickListener);
                }
            }
        }

        // The three sliders are always present in the XML. They are locked in the lite build and
        // unlocked in the full build.
        SeekBarPreference p = (SeekBarPreference) findPreference(AppState.keySpeed);
        p.setLocked(!VersionUtils.isFullVersion());

        p = (SeekBarPreference) findPreference(AppState.keySize);
        p.setLocked(!VersionUtils.isFullVersion());

        p = (SeekBarPreference) findPreference(AppState.keyRotation);
        p.setLocked(!VersionUtils.isFullVersion());


        // other
        findPreference(AppState.keyCount).setOnPreferenceChangeListener(changeListener);
        findPreference(AppState.keyPacks).setOnPreferenceClickListener(clickListener);

        Preference dpiPreference = findPreference(AppState.keyDpi);
        if (dpiPreference != null) {
            dpiPreference.setOnPreferenceChangeListener(changeListener);
        }

        findPreference(AppState.keyTouchEffects).setOnPreferenceChangeListener(changeListener);
        findPreference(AppState.keyShadows).setOnPreferenceChangeListener(changeListener);
        findPreference(AppState.keyParallax).setOnPreferenceChangeListener(changeListener);
        findPreference(AppState.keyBlur).setOnPreferenceChangeListener(changeListener);
        findPreference(AppState.keyLighting).setOnPreferenceChangeListener(changeListener);

        // help
        Preference helpPreference = findPreference(AppState.keyHelp);
        helpPreference.setOnPreferenceClickListener(clickListener);

        // vote
        Preference votePreference = findPreference(AppState.keyVote);
        votePreference.setOnPreferenceClickListener(clickListener);
        // The vote entry also shows the version text as its summary.
        votePreference.setSummary(getString(R.string.version_word) + " 3.4.3");

        // share
        Preference sharedPreference = findPreference(AppState.keyShare);
        sharedPreference.setOnPreferenceClickListener(clickListener);

        // other apps
        findPreference(AppState.keyOtherApps).setOnPreferenceClickListener(clickListener);

        // privacy policy
        findPreference(AppState.keyPrivacy).setOnPreferenceClickListener(clickListener);

        // Marks the settings screen as current once binding has finished.
        AppState.currentScreen = AppState.Screen.SETTINGS;
    }

    /**
     * Reads the key's value from the settings store, using the current static value as the
     * default, so a missing key keeps the old value. Some branches also set reload flags or call
     * AppState helpers to propagate the change. Keys not listed here are ignored.
     */
    public static void applySetting(String key) {

        if (key.equals(AppState.keyCount)) {
            AppState.coinCount = AppState.getInstance().settings.getInt(key, AppState.coinCount);
            AppState.reloadObjects = true;
        } else if (key.equals(AppState.keyFps)) {
            // A negative fps means no frame delay. Otherwise the delay is 1000/fps milliseconds,
            // truncated: 30 fps gives 33 ms. Zero is not negative, so it divides to positive
            // infinity, which the long cast turns into Long.MAX_VALUE.
            AppState.fps = AppState.getInstance().settings.getFloat(key, AppState.fps);
            if (AppState.fps < 0.0f) {
                AppState.frameDelay = 0;
            } else {
                AppState.frameDelay = (long) (1000.0f / (AppState.fps));
            }
        } else if (key.equals(AppState.keyDpi)) {
            AppState.dpi = AppState.getInstance().settings.getInt(key, AppState.dpi);

            // setDpi receives the newly read value, with true as its second argument.
            AppState.setDpi(AppState.dpi, true);
        } else if (key.equals(AppState.keyBrightness)) {
            AppState.brightness = AppState.getInstance().settings.getFloat(key, AppState.brightness);
            AppState.reloadTextures = true;
        } else if (key.equals(AppState.keyQuality)) {
            AppState.quality = AppState.getInstance().settings.getInt(key, AppState.quality);

            AppState.updateRendering();
        } else if (key.equals(AppState.keyTouchEffects)) {
            AppState.touchEffects = AppState.getInstance().settings.getBoolean(key, AppState.touchEffects);
        } else if (key.equals(AppState.keyWind)) {
            // Wind is read as a long, so the stored value must be saved as a long for this read to
            // work.
            CoinSprite.wind = AppState.getInstance().settings.getLong(key, CoinSprite.wind);
        } else if (key.equals(AppState.keyShadows)) {
            AppState.shadows = AppState.getInstance().settings.getBoolean(key, AppState.shadows);

            AppState.updateRendering();
        } else if (key.equals(AppState.keyParallax)) {
            AppState.parallax = AppState.getInstance().settings.getBoolean(key, AppState.parallax);
        } else if (key.equals(AppState.keyBlur)) {
            AppState.blur = AppState.getInstance().settings.getBoolean(key, AppState.blur);
        } else if (key.equals(AppState.keyLighting)) {
            AppState.lighting = AppState.getInstance().settings.getBoolean(key, AppState.lighting);
        } else if (key.equals(AppState.keySpeed)) {
            // Speed and rotation pass through setters, while size is assigned straight to the
            // field.
            CoinSprite.setSpeed(AppState.getInstance().settings.getFloat(key, CoinSprite.speedFactor));

        } else if (key.equals(AppState.keySize)) {
            CoinSprite.baseScale = AppState.getInstance().settings.getFloat(key, CoinSprite.baseScale);

        } else if (key.equals(AppState.keyRotation)) {
            CoinSprite.setSpinScale(AppState.getInstance().settings.getFloat(key, CoinSprite.spinFactor));
        }
    }

    /**
     * Interrupts and forgets any earlier thread. The new one only assigns the static references to
     * this activity and then ends.
     */
    public void startSettingsThread() {
        if (settingsThread != null) {
            settingsThread.interrupt();
            settingsThread = null;
        }

        settingsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppState.activityTracker.setActivity(LiveWallpaperSettings.this);

                AppState.currentScreen = AppState.Screen.SETTINGS;
                AppState.activeContext = LiveWallpaperSettings.this;
                AppState.settingsActivity = LiveWallpaperSettings.this;

                // The application context is also refreshed here, matching the assignment in
                // onCreate.
                AppContext.appContext = LiveWallpaperSettings.this.getApplicationContext();
            }
        });

        settingsThread.start();
    }

    /**
     * Probes string resources prefLink1_name, prefLink2_name and so on until one is missing. Each
     * URL resource has its first 11 characters dropped, and the remainder is treated as a package
     * name. An entry is added only if that package is not installed. If resources exist for 1 and
     * 2 and package 1 is installed, only prefLink2 is added and the loop stops at 3. Each URL must
     * have at least 11 characters.
     */
    public final void addLinkPreferences(PreferenceScreen root, Context context) {
        PreferenceCategory category = (PreferenceCategory) root.findPreference("recommended");

        PackageManager pm = context.getPackageManager();

        String linkString = "prefLink";
        int linkNum = 1;

        int addedPref = 0;

        while (true) {
            String pref = linkString + String.valueOf(linkNum);
            String nameResourceId = pref + "_name";

            int resId = getResources().getIdentifier(nameResourceId, "string", getPackageName());
            if (resId == 0) {
                // When no entry was added, the whole "recommended" category is removed, so an
                // empty heading never shows.
                if (addedPref == 0)
                    root.removePreference(category);

                return;
            } else {
                String link = pref + "_url";
                int urlId = getResources().getIdentifier(link, "string", getPackageName());

                String id = getString(urlId);
                id = id.substring(11);

                boolean installed = isPackageInstalled(id, pm);
                if (installed == false) {

                    IconPreference p = new IconPreference(context);

                    p.setKey(pref);
                    p.setTitle(getString(resId));

                    p.setOnPreferenceClickListener(clickListener);

                    category.addPreference(p);

                    ++addedPref;
                }
            }

            ++linkNum;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for unknown packages, which becomes false here.
     * Only that exception is caught.
     */
    public final boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The lite build adds the lite_word text in parentheses after the description. Both builds
     * then append help_text after a blank line.
     */
    public void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.help, null);
        TextView tv = (TextView) view.findViewById(R.id.helpTextView);

        boolean fullVersion = VersionUtils.isFullVersion();
        if (fullVersion) {
            tv.setText(getString(R.string.description) + "\n\n" + getString(R.string.help_text));
        } else {
            tv.setText(getString(R.string.description) + " (" + getString(R.string.lite_word) + ")" + "\n\n" + getString(R.string.help_text));
        }

        builder.setView(view);
        builder.setTitle(getString(R.string.about_word));

        builder.show();

        Bundle bp = new Bundle();
        bp.putString(AnalyticsKeys.PARAM_ITEM_NAME, "Help");
        bp.putString(AnalyticsKeys.PARAM_ITEM_ID, "Help");
        bp.putString(AnalyticsKeys.PARAM_CONTENT_TYPE, "interaction");
        // The event is logged after the dialog is shown, on every call.
        AppState.analytics.logEvent(AnalyticsKeys.EVENT_SELECT, bp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The picker may run while this activity is paused, so the static references are restored
        // before handling the result.
        AppState.currentScreen = AppState.Screen.SETTINGS;
        AppState.activeContext = this;
        AppState.settingsActivity = this;

        // Accepts 200, the code the background chooser uses, and also 300. Cancelled results and
        // results without a URI change nothing.
        if (requestCode == 200 || requestCode == 300) {
            if (resultCode == RESULT_OK) {

                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {

                        String path = uri.toString();
                        if (path != null && !path.isEmpty()) {

                            // takePersistableUriPermission accepts only the read and write bits
                            // that were actually granted, so the result's flags are masked down to
                            // those two.
                            int takeFlags = data.getFlags();
                            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                ContentResolver resolver = this.getContentResolver();
                                if (resolver != null) {
                                    resolver.takePersistableUriPermission(uri, takeFlags);
                                }
                            }


                            path = null;
                            try {
                                path = uri.toString();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            if (path == null) {
                                Toast.makeText(getApplicationContext(), "Failed to get image", Toast.LENGTH_LONG).show();
                            } else if (path.length() > 0) {
                                // The URI string, not a file path, is saved as the background
                                // image. Setting reloadTextures makes the renderer load it.
                                AppState.backgroundImagePath = path;
                                AppState.getInstance().settings.putString(AppState.keyBackgroundImage, AppState.backgroundImagePath);


                                Bundle bp = new Bundle();
                                bp.putString(AnalyticsKeys.PARAM_ACTION, "Choose background");
                                bp.putString(AnalyticsKeys.PARAM_ITEM_NAME, "Own background image");

                                AppState.analytics.logEvent(AnalyticsKeys.EVENT_ACTION, bp);


                                AppState.reloadTextures = true;
                            } else {
                                Toast.makeText(getApplicationContext(), "Path of image has null length", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }

        // The superclass is called for every request code, after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityHooks returns true when it consumed the back press. Otherwise the default
        // behaviour finishes the activity.
        if (!ActivityHooks.handleBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LiveWallpaperSettings.postCreated = false;

        // Most of this class dereferences AppState.getInstance(), so without it the screen closes
        // at once with a message.
        if (AppState.getInstance() == null) {
            Toast.makeText(getApplicationContext(), "Please wait until wallpaper loaded", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        AppContext.appContext = this.getApplicationContext();
        if (AppState.activityTracker != null)
            AppState.activityTracker.setActivity(this);

        AppState.settingsActivity = this;
        AppState.activeContext = this;

        // The listeners must exist before the first onResume, because bindPreferences returns
        // early while they are null.
        createListeners();

        Bundle bp = new Bundle();
        bp.putString(AnalyticsKeys.PARAM_SCREEN_NAME, "Settings");
        AppState.analytics.logEvent(AnalyticsKeys.EVENT_SCREEN_VIEW, bp);

        // The locked full-version key is registered before ActivityHooks.init and
        // ActivityHooks.onCreate run.
        ActivityHooks.registerLockedPreference(AppState.keyFullVersion, getString(R.string.full_required));

        ActivityHooks.init(this);
        ActivityHooks.onCreate(this);
    }

    @Override
    public void onDestroy() {
        AppState.settingsActivity = null;
        AppState.activeContext = null;

        // Cleared so that a stale true value does not outlive this instance.
        LiveWallpaperSettings.postCreated = false;

        ActivityHooks.onDestroy(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        ActivityHooks.onPause(this);

        // Pairs with the registration in onResume. While the activity is paused, store changes do
        // not reach applySetting through this activity.
        AppState.getInstance().settings.unregisterListener(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        LiveWallpaperSettings.postCreated = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Handles the storage permission request made by backgroundChangeListener with code
            // 120.
            case 120: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                return;
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        ActivityHooks.onRestart(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the tree first stops repeated resumes from adding duplicate entries when the
        // XML is inflated again.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().removeAll();
        }

        AppState.currentScreen = AppState.Screen.SETTINGS;
        AppState.activeContext = this;
        AppState.settingsActivity = this;

        ActivityHooks.onResume(this);


        //add preferences tree
        addPreferencesFromResource(R.xml.settings);

        PreferenceScreen root = getPreferenceScreen();
        // Must run after the XML inflation, because it looks up the "recommended" category in the
        // inflated tree.
        addLinkPreferences(root, getApplicationContext());


        // Rebinds listeners on the freshly inflated preferences. Earlier bindings were lost with
        // removeAll.
        bindPreferences();


        ActivityHooks.onPreferencesAdded(this, getApplicationContext());


        // Set up a listener whenever a key changes
        if (AppState.getInstance() != null && AppState.getInstance().settings != null)
            AppState.getInstance().settings.registerListener(this);

        // Runs on every resume, replacing the thread from the previous resume.
        startSettingsThread();

        if (AppState.getInstance() != null && AppState.getInstance().getServices() != null)
            AppState.getInstance().getServices().attach(this);

        // The review request depends only on AppServices.version being above 3.9.
        if (AppServices.version > 3.9) {
            // ask for review
            AppState.requestReview();
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every change to the store, including writes made by this activity's listeners, is
        // applied to the static fields.
        applySetting(key);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only the ActivityHooks forwarding is added to the default start behaviour.
        ActivityHooks.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the ActivityHooks forwarding is added to the default stop behaviour.
        ActivityHooks.onStop(this);
    }

}
