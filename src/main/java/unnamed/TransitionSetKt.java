/*
 * Adds every transition from an iterable to a TransitionSet, in iteration order.
 */
package unnamed;

import androidx.transition.Transition;
import androidx.transition.TransitionSet;

import kotlin.jvm.internal.Intrinsics;

public abstract class TransitionSetKt {
    public static final void addTransitions(TransitionSet set, Iterable<? extends Transition> transitions) {
        // Both arguments are checked for null before the loop.
        Intrinsics.checkNotNullParameter(set, "<this>");
        Intrinsics.checkNotNullParameter(transitions, "transitions");
        for (Transition transition : transitions) {
            set.addTransition(transition);
        }
    }
}
