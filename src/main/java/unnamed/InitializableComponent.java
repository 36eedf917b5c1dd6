/*
 * A component that may initialize at most once, with both paths throwing if initialized is already
 * set. initializeIfNeeded marks it done, after calling host.M(), only when canInitialize returns
 * false, and does nothing when it returns true. forceInitialize first runs the onInitialize hook.
 * checkInitialized throws until one of these paths has run.
 */
package unnamed;

import com.google.android.gms.measurement.internal.zzhc;

public abstract class InitializableComponent extends BaseComponent {
    public boolean initialized;

    public InitializableComponent(zzhc host) {
        super(host);
        host.i();
    }

    public abstract boolean canInitialize();

    public final void checkInitialized() {
        if (!isInitialized()) {
            throw new IllegalStateException("Not initialized");
        }
    }

    public final void initializeIfNeeded() {
        if (this.initialized) {
            throw new IllegalStateException("Can't initialize twice");
        } else if (!canInitialize()) {
            host.M();
            this.initialized = true;
        }
    }

    public void onInitialize() {
    }

    public final void forceInitialize() {
        if (this.initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        onInitialize();
        host.M();
        this.initialized = true;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }
}
