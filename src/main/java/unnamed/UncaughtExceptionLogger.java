/*
 * Reports an uncaught exception by handing the stored name and the throwable to a call chain on
 * service. The constructor rejects an empty name. The synchronized handler serializes reports from
 * concurrent threads.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.zzgz;

public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    public final String threadName;
    public final zzgz service;

    public UncaughtExceptionLogger(zzgz service, String name) {
        this.service = service;
        Preconditions.checkNotEmpty(name);
        this.threadName = name;
    }

    @Override
    public final synchronized void uncaughtException(Thread t, Throwable e) {
        this.service.zzj().B().b(this.threadName, e);
    }
}
