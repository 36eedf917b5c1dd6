/*
 * Opens activities from a Context. startActivity builds an explicit Intent for the given class,
 * adds the caller's flags and hands it to startIntent, which calls Context.startActivity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class IntentHelper {
    public static void startActivity(Context context, Class<?> activityClass, int flags) {
        Intent intent = new Intent(context, activityClass);
        // addFlags ORs these bits into any flags the Intent already carries.
        intent.addFlags(flags);
        startIntent(context, intent);
    }

    public static void startIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
