// Stand-in for the store's in-app review: it takes the request and shows nothing.
package unnamed;

import android.app.Activity;

public final class Review {
    public static Activity activity;

    public static void request() {
    }
}
