// Stand-in for the analytics service: it sends nothing and logs each event.
package unnamed;

import android.os.Bundle;
import android.util.Log;

public class Analytics {
    public void logEvent(String event, Bundle params) {
        Log.i("Analytics", event + " " + params);
    }
}
