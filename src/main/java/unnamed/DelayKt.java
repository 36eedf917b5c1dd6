package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.Delay;

public abstract class DelayKt {
    public static final Delay getDelay(CoroutineContext coroutineContext) {
        // Prefers the interceptor when it implements Delay; otherwise uses the default.
        CoroutineContext.Element element = coroutineContext.a(CoroutineKeys.INTERCEPTOR);
        Delay delay = null;
        if (element instanceof Delay) {
            delay = (Delay) element;
        }
        if (delay == null) {
            delay = DelayDefaults.defaultDelay();
        }
        return delay;
    }

    // returns the suspension marker while still waiting
    public static final Object delay(long timeMillis, Continuation continuation) {
        // Zero or negative delays return at once without suspending.
        if (timeMillis <= 0) {
            return UnitValue.INSTANCE;
        }
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(CoroutineSuspend.intercepted(continuation), 1);
        cancellable.w();
        // Long.MAX_VALUE schedules no resumption, so the continuation waits until cancelled.
        if (timeMillis < Long.MAX_VALUE) {
            getDelay(cancellable.getContext()).scheduleResumeAfterDelay(timeMillis, cancellable);
        }
        Object suspended = CoroutineSuspend.suspendedMarker();
        Object result = cancellable.t();
        if (result == suspended) {
            CoroutineProbes.probeSuspended(continuation);
        }
        // Returns the marker while suspended; Unit if the continuation already completed.
        return result == suspended ? result : UnitValue.INSTANCE;
    }
}
