/*
 * Gives the settings activity static lifecycle hooks: init sets the layout and onCreate adds an ad
 * view when the full version is not owned. registerLockedPreference names the full-version
 * preference and the message for locked settings. lockPreference makes a preference refuse every
 * change with that message and keeps the purchase listener. onPreferencesAdded attaches that
 * listener to the full-version preference. The static fields are shared between these calls, so
 * register and lock must come before onPreferencesAdded.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lansavan.fallingmoneywallpaper.R;

/**
 * Lifecycle hooks of the settings screen: the lite version's ad and its locked settings.
 */
public final class ActivityHooks {
    public static String lockedKey;
    public static String lockedMessage;
    public static Preference.OnPreferenceClickListener purchaseListener;

    /**
     * key names the preference that buys the full version; message is shown when a locked one is changed.
     */
    public static void registerLockedPreference(String key, String message) {
        lockedKey = key;
        lockedMessage = message;
    }

    public static void lockPreference(Preference preference, Preference.OnPreferenceClickListener listener) {
        // Only one purchase listener is kept; each call replaces the one before.
        purchaseListener = listener;
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Every change is refused with the registered message, so a SeekBarPreference with
                // this listener snaps its bar back.
                Toast.makeText(preference.getContext(), lockedMessage, Toast.LENGTH_LONG).show();
                return false;
            }
        });
    }

    /**
     * A tap on the full-version preference buys through the listener that lockPreference was given.
     */
    public static void onPreferencesAdded(Activity activity, Context context) {
        // Runs after the preferences are added, because findPreference returns nothing earlier.
        Preference preference = ((PreferenceActivity) activity).findPreference(lockedKey);
        if (preference != null) {
            preference.setOnPreferenceClickListener(purchaseListener);
            // The purchase entry is disabled once the full version is owned.
            preference.setEnabled(!VersionUtils.isFullVersion());
        }
    }

    public static void init(Activity activity) {
        // Has to run before onCreate, which looks up R.id.adsLayout in this layout.
        activity.setContentView(R.layout.settings);
    }

    public static void onCreate(Activity activity) {
        if (!VersionUtils.isFullVersion()) {
            ViewGroup ads = (ViewGroup) activity.findViewById(R.id.adsLayout);
            ads.addView(new AdPlaceholder(activity));
        }
    }

    public static boolean handleBackPressed(Activity activity) {
        // Returning false leaves the back press to the activity.
        return false;
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
