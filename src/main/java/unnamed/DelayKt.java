/*
 * Provides coroutine delay support. getDelay takes the context's interceptor when it implements
 * Delay and otherwise the default executor's. delay suspends a cancellable continuation until that
 * Delay resumes it.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlinx.coroutines.DefaultExecutorKt;
import kotlinx.coroutines.Delay;

public abstract class DelayKt {
    public static final Delay getDelay(CoroutineContext coroutineContext) {
        CoroutineContext.Element element = coroutineContext.get(ContinuationInterceptor.Key);
        Delay delay = null;
        if (element instanceof Delay) {
            delay = (Delay) element;
        }
        if (delay == null) {
            delay = DefaultExecutorKt.getDefaultDelay();
        }
        return delay;
    }

    // returns the suspension marker while still waiting
    public static final Object delay(long timeMillis, Continuation continuation) {
        // Non-positive times finish at once without suspending.
        if (timeMillis <= 0) {
            return Unit.INSTANCE;
        }
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        cancellable.initCancellability();
        // Long.MAX_VALUE is never scheduled, so only cancellation ends such a wait.
        if (timeMillis < Long.MAX_VALUE) {
            getDelay(cancellable.getContext()).scheduleResumeAfterDelay(timeMillis, cancellable);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        Object result = cancellable.getResult();
        if (result == suspended) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        // If the continuation has already completed, Unit is returned in place of its result.
        return result == suspended ? result : Unit.INSTANCE;
    }
}
