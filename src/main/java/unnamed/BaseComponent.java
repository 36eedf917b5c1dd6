/*
 * Base for components that share one zzhc, set at construction and never reassigned.
 */
package unnamed;

import com.google.android.gms.measurement.internal.zzhc;

public abstract class BaseComponent {
    public final zzhc host;

    public BaseComponent(zzhc host) {
        this.host = host;
    }
}
