/*
 * Keeps one application Context in a static field for global access.
 */
package com.lansavan.fallingmoneywallpaper;

import android.content.Context;

public class AppContext {
    public static Context appContext;
}
