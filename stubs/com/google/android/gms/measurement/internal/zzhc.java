// Stand-in for the measurement service that hosts InitializableComponent: no served package has it.
// It counts the components created and the ones initialised.
package com.google.android.gms.measurement.internal;

public class zzhc {
    public int created;
    public int initialised;

    public void i() {
        created++;
    }

    public void M() {
        initialised++;
    }
}
