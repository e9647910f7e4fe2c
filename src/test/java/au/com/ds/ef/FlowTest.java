/*
 * Exercises Flow through StatefulContext with four states and four events, where every entry
 * action records its state's name in entered. The definition from flow() writes waiting's outgoing
 * transitions under one path only. The first test checks that Flow.add registers them against the
 * state, so they apply however waiting is reached. The other tests cover final states, trigger
 * versus safeTrigger, firing from inside an entry action, and exceptions reaching the FSM error
 * log.
 */
package au.com.ds.ef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

import au.com.ds.ef.call.ContextHandler;
import au.com.ds.fsm.err.ExecutionError;
import au.com.ds.fsm.err.FsmException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {
    enum S implements StateHolder { idle, running, waiting, stopped }

    enum E implements EventHolder { start, stop, result, pause }

    /**
     * JUnit builds a fresh instance per test, so this list starts empty in each one.
     */
    final List<String> entered = new ArrayList<String>();

    /** Written as the handlers write theirs: waiting's leaving transitions stand under one path only. */
    Flow flow() {
        // add walks this tree depth first. Idle gets start and stop, running gets stop, and
        // waiting gets result and start. The later idle-stop-waiting branch has no children, so it
        // adds nothing to waiting.
        Flow flow = FlowBuilder.from(S.idle).transit(
                FlowBuilder.on(E.start).to(S.running).transit(
                        FlowBuilder.on(E.stop).to(S.waiting).transit(
                                FlowBuilder.on(E.result).finish(S.stopped),
                                FlowBuilder.on(E.start).to(S.running))),
                FlowBuilder.on(E.stop).to(S.waiting));
        // whenEnter replaces any earlier action for a state, which later tests use to override
        // running's recorder.
        for (final S s : S.values()) {
            flow.whenEnter(s, new ContextHandler<StatefulContext>() {
                @Override
                public void call(StatefulContext context) {
                    entered.add(s.name());
                }
            });
        }
        return flow;
    }

    @Test
    public void nestedTransitionsApplyWhereverTheStateIsReached() throws Exception {
        StatefulContext context = new StatefulContext("test");
        flow().start(context);
        assertSame(S.idle, context.getState());
        // waiting reached straight from idle still has the transitions written under running
        context.trigger(E.stop);
        context.trigger(E.start);
        context.trigger(E.stop);
        assertSame(E.stop, context.getLastEvent());
        context.trigger(E.result);
        assertSame(S.stopped, context.getState());
        assertEquals("[idle, waiting, running, waiting, stopped]", entered.toString());
    }

    @Test
    public void aFinalStateEndsTheContext() throws Exception {
        StatefulContext context = new StatefulContext("test");
        Flow flow = FlowBuilder.from(S.idle).transit(FlowBuilder.on(E.stop).finish(S.stopped), FlowBuilder.on(E.start).to(S.running));
        flow.start(context);
        context.trigger(E.stop);
        // After stop reaches the final state, fire returns false at once, so this trigger throws
        // nothing and leaves state and lastEvent as they were.
        context.trigger(E.start);
        assertFalse(context.safeTrigger(E.start));
        assertSame(S.stopped, context.getState());
        assertSame(E.stop, context.getLastEvent());
    }

    @Test
    public void anEventWithoutTransitionThrowsFromTriggerAndIsRefusedBySafeTrigger() throws Exception {
        StatefulContext context = new StatefulContext("test");
        flow().start(context);
        try {
            // With raise true, a missing transition throws FsmException. safeTrigger returns false
            // instead and leaves idle, so start still succeeds afterwards.
            context.trigger(E.result);
            fail("no transition from idle on result");
        } catch (FsmException expected) {
        }
        assertFalse(context.safeTrigger(E.pause));
        assertTrue(context.safeTrigger(E.start));
        assertSame(S.running, context.getState());
    }

    @Test
    public void anEventFiredInsideAnEntryActionIsHandledThenAndThere() throws Exception {
        final StatefulContext context = new StatefulContext("test");
        Flow flow = flow();
        flow.whenEnter(S.running, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext c) throws Exception {
                // Entry actions run synchronously inside enter, so this nested trigger has already
                // entered waiting, and recorded it, before the next line reads the state. Running
                // is never recorded because this action replaced its recorder.
                c.trigger(E.stop);
                entered.add("after stop in " + c.getState());
            }
        });
        flow.start(context);
        context.trigger(E.start);
        assertEquals("[idle, waiting, after stop in waiting]", entered.toString());
    }

    @Test
    public void anEntryActionsExceptionReachesTheErrorCallback() throws Exception {
        ShadowLog.clear();
        StatefulContext context = new StatefulContext("ctx");
        Flow flow = flow();
        final IllegalStateException boom = new IllegalStateException("boom");
        flow.whenEnter(S.running, new ContextHandler<StatefulContext>() {
            @Override
            public void call(StatefulContext c) {
                throw boom;
            }
        });
        flow.start(context);
        context.trigger(E.start);
        assertSame(S.running, context.getState());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FSM");
        // Logging was not enabled at start, so the only FSM entry is the error callback's. Its
        // throwable wraps the ExecutionError carrying the exception, state, event and context.
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        ExecutionError error = (ExecutionError) logs.get(0).throwable.getCause();
        assertSame(boom, error.getCause());
        assertSame(S.running, error.getState());
        assertSame(E.start, error.getEvent());
        assertSame(context, error.getContext());
    }
}
