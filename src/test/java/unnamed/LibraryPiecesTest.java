/*
 * Robolectric tests of small helpers in package unnamed, each driven through its Java-visible API.
 * Kotlin suspend functions are called with a hand-written Continuation and a latch, so a suspended
 * call can be awaited on the test thread. The component test counts calls on the zzhc it is given.
 * The logging test reads what UncaughtExceptionLogger wrote through zzgz from ShadowLog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;

import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.gms.measurement.internal.zzgz;
import com.google.android.gms.measurement.internal.zzhc;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.DefaultExecutorKt;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void delaySuspendsThenResumesWithUnit() throws Exception {
        final CountDownLatch resumed = new CountDownLatch(1);
        final Object[] result = new Object[1];
        // Records the value it resumes with and releases the latch, so the test can wait for a
        // delay that suspended.
        Continuation<Object> continuation = new Continuation<Object>() {
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            public void resumeWith(Object value) {
                result[0] = value;
                resumed.countDown();
            }
        };
        // A zero delay returns Unit at once without suspending. A 20 ms delay returns
        // COROUTINE_SUSPENDED and later resumes the continuation with Unit, within 5 s.
        assertSame(Unit.INSTANCE, DelayKt.delay(0, continuation));
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), DelayKt.delay(20, continuation));
        assertTrue(resumed.await(5, TimeUnit.SECONDS));
        assertSame(Unit.INSTANCE, result[0]);
    }

    @Test
    public void getDelayPrefersTheInterceptor() {
        ExecutorCoroutineDispatcher dispatcher = ExecutorsKt.from(Executors.newSingleThreadScheduledExecutor());
        // When the context is the executor dispatcher itself, getDelay returns it. For an empty
        // context it returns the default delay. The dispatcher is closed afterwards to stop its
        // thread.
        assertSame(dispatcher, DelayKt.getDelay(dispatcher));
        assertSame(DefaultExecutorKt.getDefaultDelay(), DelayKt.getDelay(EmptyCoroutineContext.INSTANCE));
        dispatcher.close();
    }

    @Test
    public void addTransitionsKeepsOrderAndRejectsNull() {
        TransitionSet set = new TransitionSet();
        Transition fade = new Fade();
        Transition bounds = new ChangeBounds();
        // Transitions are added in list order; a null list throws a NullPointerException.
        TransitionSetKt.addTransitions(set, Arrays.asList(fade, bounds));
        assertEquals(2, set.getTransitionCount());
        assertSame(fade, set.getTransitionAt(0));
        assertSame(bounds, set.getTransitionAt(1));
        assertThrows(NullPointerException.class, () -> TransitionSetKt.addTransitions(set, null));
    }

    @Test
    public void tsExtractorSniffsTransportStreamsOnly() throws Exception {
        TsExtractorsFactory factory = new TsExtractorsFactory();
        Extractor[] extractors = factory.createExtractors();
        assertEquals(1, extractors.length);
        assertTrue(factory.createExtractors(Uri.parse("file:///a.ts"), Collections.emptyMap())[0] instanceof TsExtractor);

        // Six 188-byte transport-stream packets, each starting with the sync byte 0x47; sniff
        // accepts them and rejects the same length of zeros.
        byte[] stream = new byte[188 * 6];
        for (int i = 0; i < stream.length; i += 188) {
            stream[i] = 0x47;
        }
        assertTrue(extractors[0].sniff(input(stream)));
        assertFalse(extractors[0].sniff(input(new byte[188 * 6])));
    }

    private static DefaultExtractorInput input(byte[] data) {
        int[] position = {0};
        // The read position lives in a one-element array because the lambda can only capture
        // effectively final locals. Returning -1 once the data is used up signals end of input.
        return new DefaultExtractorInput((buffer, offset, length) -> {
            int n = Math.min(length, data.length - position[0]);
            System.arraycopy(data, position[0], buffer, offset, n);
            position[0] += n;
            return n == 0 ? -1 : n;
        }, 0, data.length);
    }

    @Test
    public void safeRunnableSwallowsFailures() {
        boolean[] ran = {false};
        // run() calls execute and catches what it throws. The test passes only if run returns
        // normally after execute has run.
        new SafeRunnable() {
            public void execute() {
                ran[0] = true;
                throw new IllegalStateException("boom");
            }
        }.run();
        assertTrue(ran[0]);
    }

    /**
     * While busy is true, canInitialize returns true and initializeIfNeeded leaves the component
     * uninitialized. onInitialize counts its calls in hooks.
     */
    static class Component extends InitializableComponent {
        boolean busy;
        int hooks;

        Component(zzhc host) {
            super(host);
        }

        public boolean canInitialize() {
            return busy;
        }

        public void onInitialize() {
            hooks++;
        }
    }

    @Test
    public void componentInitializesOnce() {
        zzhc host = new zzhc();
        Component component = new Component(host);
        // Constructing a component counts once in host.created, before any initialization.
        assertEquals(1, host.created);
        assertEquals("Not initialized", assertThrows(IllegalStateException.class, component::checkInitialized).getMessage());

        component.busy = true;
        component.initializeIfNeeded();
        assertFalse(component.isInitialized());
        component.busy = false;
        // With busy false, initialization happens once and is counted once in host.initialised. A
        // further initializeIfNeeded throws.
        component.initializeIfNeeded();
        component.checkInitialized();
        assertEquals(1, host.initialised);
        assertEquals("Can't initialize twice", assertThrows(IllegalStateException.class, component::initializeIfNeeded).getMessage());

        Component forced = new Component(host);
        // forceInitialize initializes without asking canInitialize and runs onInitialize once;
        // forcing a second time throws.
        forced.forceInitialize();
        assertTrue(forced.isInitialized());
        assertEquals(1, forced.hooks);
        assertThrows(IllegalStateException.class, forced::forceInitialize);
    }

    @Test
    public void uncaughtExceptionsReachTheErrorLog() throws Exception {
        RuntimeException failure = new RuntimeException("crash");
        Thread thread = new Thread(() -> {
            throw failure;
        });
        thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger(new zzgz(), "worker"));
        thread.start();
        // join returns only after the dying thread has run its handler, so the log entry already
        // exists when it is read.
        thread.join();
        // The handler logs under the "Measurement" tag, with the given name as the message and the
        // thrown exception attached.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Measurement").get(0);
        assertEquals("worker", item.msg);
        assertSame(failure, item.throwable);
        // An empty name is rejected in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new UncaughtExceptionLogger(new zzgz(), ""));
    }
}
