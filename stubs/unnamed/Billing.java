// Stand-in for the app store's billing service: nothing is bought here, so it answers unpaid and a
// purchase ends without one. Only a test's own call to setPaid makes it answer paid.
package unnamed;

import android.app.Activity;
import android.widget.Toast;

public final class Billing {
    private static boolean paid = false;

    public static boolean isPaid() {
        return paid;
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void purchase(Activity activity) {
        Toast.makeText(activity, "Billing is not available: the full version was not bought", Toast.LENGTH_LONG).show();
    }
}
