package au.com.ds.ef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Log;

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
    enum S implements j { idle, running, waiting, stopped }

    enum E implements e { start, stop, result, pause }

    final List<String> entered = new ArrayList<String>();

    /** Written as the handlers write theirs: waiting's leaving transitions stand under one path only. */
    b flow() {
        b flow = f.a(S.idle).a(
                f.a(E.start).a(S.running).a(
                        f.a(E.stop).a(S.waiting).a(
                                f.a(E.result).b(S.stopped),
                                f.a(E.start).a(S.running))),
                f.a(E.stop).a(S.waiting));
        for (final S s : S.values()) {
            flow.a(s, new au.com.ds.ef.call.a<k>() {
                @Override
                public void a(k context) {
                    entered.add(s.name());
                }
            });
        }
        return flow;
    }

    @Test
    public void nestedTransitionsApplyWhereverTheStateIsReached() throws Exception {
        k context = new k("test");
        flow().a(context);
        assertSame(S.idle, context.b());
        // waiting reached straight from idle still has the transitions written under running
        context.b(E.stop);
        context.b(E.start);
        context.b(E.stop);
        assertSame(E.stop, context.h());
        context.b(E.result);
        assertSame(S.stopped, context.b());
        assertEquals("[idle, waiting, running, waiting, stopped]", entered.toString());
    }

    @Test
    public void aFinalStateEndsTheContext() throws Exception {
        k context = new k("test");
        b flow = f.a(S.idle).a(f.a(E.stop).b(S.stopped), f.a(E.start).a(S.running));
        flow.a(context);
        context.b(E.stop);
        context.b(E.start);
        assertFalse(context.a(E.start));
        assertSame(S.stopped, context.b());
        assertSame(E.stop, context.h());
    }

    @Test
    public void anEventWithoutTransitionThrowsFromBAndIsRefusedByA() throws Exception {
        k context = new k("test");
        flow().a(context);
        try {
            context.b(E.result);
            fail("no transition from idle on result");
        } catch (FsmException expected) {
        }
        assertFalse(context.a(E.pause));
        assertTrue(context.a(E.start));
        assertSame(S.running, context.b());
    }

    @Test
    public void anEventFiredInsideAnEntryActionIsHandledThenAndThere() throws Exception {
        final k context = new k("test");
        b flow = flow();
        flow.a(S.running, new au.com.ds.ef.call.a<k>() {
            @Override
            public void a(k c) throws Exception {
                c.b(E.stop);
                entered.add("after stop in " + c.b());
            }
        });
        flow.a(context);
        context.b(E.start);
        assertEquals("[idle, waiting, after stop in waiting]", entered.toString());
    }

    @Test
    public void anEntryActionsExceptionReachesTheErrorCallback() throws Exception {
        ShadowLog.clear();
        k context = new k("ctx");
        b flow = flow();
        final IllegalStateException boom = new IllegalStateException("boom");
        flow.a(S.running, new au.com.ds.ef.call.a<k>() {
            @Override
            public void a(k c) {
                throw boom;
            }
        });
        flow.a(context);
        context.b(E.start);
        assertSame(S.running, context.b());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FSM");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        ExecutionError error = (ExecutionError) logs.get(0).throwable.getCause();
        assertSame(boom, error.getCause());
        assertSame(S.running, error.getState());
        assertSame(E.start, error.getEvent());
        assertSame(context, error.getContext());
    }
}
