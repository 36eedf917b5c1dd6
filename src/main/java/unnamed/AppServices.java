/*
 * Opens links and share sheets from any context. Short store links are expanded to Play Store
 * addresses and everything goes through IntentHelper.startIntent. The version field holds the app
 * version as a number.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppServices {
    public static float version = 3.4f;

    /**
     * Store links are "details?id=<package>" or "developer?id=<name>"; any other link is an address.
     */
    public void openLink(String link, Context context) {
        if (link.startsWith("details?id=") || link.startsWith("developer?id=")) {
            // For example "details?id=" followed by a package name becomes the store page of that
            // app.
            link = "https://play.google.com/store/apps/" + link;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK lets a context that is not an activity, such as the wallpaper service, start
        // the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentHelper.startIntent(context, intent);
    }

    public void rateApp(Context context) {
        // Rating opens this app's own store page through the short details form.
        openLink("details?id=" + context.getPackageName(), context);
    }

    public void shareApp(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser uses the subject as its title and also needs NEW_TASK when started from a
        // context that is not an activity.
        Intent chooser = Intent.createChooser(intent, subject);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentHelper.startIntent(context, chooser);
    }

    public void attach(Activity activity) {
    }
}
