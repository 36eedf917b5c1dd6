/*
 * A plain preference that always shows the system view-menu icon.
 */
package com.lansavan.opengleslivewallpaper.core;

import android.content.Context;
import android.preference.Preference;

/**
 * A link preference, shown with an icon.
 */
public class IconPreference extends Preference {
    public IconPreference(Context context) {
        super(context);
        setIcon(android.R.drawable.ic_menu_view);
    }
}
