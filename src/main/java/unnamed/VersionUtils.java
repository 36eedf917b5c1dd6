/*
 * Reports the full version exactly when Billing.isPaid() returns true, and keeps no state of its
 * own.
 */
package unnamed;

public final class VersionUtils {
    public static boolean isFullVersion() {
        return Billing.isPaid();
    }
}
