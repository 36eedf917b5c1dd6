// Stand-in for the measurement service whose error log UncaughtExceptionLogger reports to: no served
// package has it. zzj() gives its monitor, whose B() gives the error log, which writes to android.util.Log.
package com.google.android.gms.measurement.internal;

import android.util.Log;

public class zzgz {
    private final Monitor monitor = new Monitor();

    public Monitor zzj() {
        return monitor;
    }

    public static class Monitor {
        private final ErrorLog errorLog = new ErrorLog();

        public ErrorLog B() {
            return errorLog;
        }
    }

    public static class ErrorLog {
        public void b(String message, Object value) {
            Log.e("Measurement", message, value instanceof Throwable ? (Throwable) value : null);
        }
    }
}
