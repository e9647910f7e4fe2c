package au.com.ds.ef;

import android.util.Log;

import au.com.ds.fsm.call.ErrorCallback;
import au.com.ds.fsm.call.ErrorLogger;
import au.com.ds.fsm.err.ExecutionError;
import au.com.ds.fsm.err.FsmException;

import com.altemex.edu.oraleval.sdk.sep15.utils.DirectExecutor;
import com.altemex.edu.oraleval.sdk.sep15.utils.googlebase.SetMultimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A flow: its transitions and the actions run on entering states. Everything runs at once on the
 * calling thread; an event fired inside an entry action is handled then and there.
 */
public class b {
    private final j initial;
    /** state -> the transitions that leave it; a (state, event) pair means the same wherever written */
    private final SetMultimap transitions = SetMultimap.create();
    private final Map<j, au.com.ds.ef.call.a> entryActions = new HashMap<j, au.com.ds.ef.call.a>();
    private final Executor executor = new DirectExecutor(null);
    private final ErrorCallback errorCallback = new ErrorLogger();

    b(j initial) {
        this.initial = initial;
    }

    /**
     * Takes the transitions that leave the initial state, with all that they nest.
     */
    public b a(m... leaving) {
        for (m t : leaving) {
            add(initial, t);
        }
        return this;
    }

    private void add(j from, m t) {
        if (find(from, t.event) == null) {
            transitions.put(from, t);
        }
        for (m child : t.next) {
            add(t.to, child);
        }
    }

    private m find(j from, e event) {
        Collection leaving = transitions.get(from);
        if (leaving != null) {
            for (Object o : leaving) {
                if (((m) o).event.equals(event)) {
                    return (m) o;
                }
            }
        }
        return null;
    }

    /**
     * Sets what runs on entering the state.
     */
    public b a(j state, au.com.ds.ef.call.a action) {
        entryActions.put(state, action);
        return this;
    }

    /**
     * Starts the context in the initial state and runs its entry action.
     */
    public void a(k context) {
        a(false, context);
    }

    public void a(boolean enableLogging, k context) {
        context.flow = this;
        context.logging = enableLogging;
        context.ended = false;
        context.lastEvent = null;
        enter(context, initial, false, null);
    }

    boolean fire(k context, e event, boolean raise) throws FsmException {
        if (context.ended) {
            return false;
        }
        m t = find(context.state, event);
        if (t == null) {
            if (raise) {
                throw new FsmException("no transition from " + context.state + " on " + event + " in " + context.getId());
            }
            return false;
        }
        context.lastEvent = event;
        enter(context, t.to, t.isFinal, event);
        return true;
    }

    private void enter(final k context, final j state, boolean isFinal, final e event) {
        if (context.logging) {
            Log.d("FSM", context.getId() + ": " + context.state + " -> " + state + " on " + event);
        }
        context.state = state;
        context.ended = isFinal;
        final au.com.ds.ef.call.a action = entryActions.get(state);
        if (action == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    action.a(context);
                } catch (Exception ex) {
                    errorCallback.onError(new ExecutionError(state, event, ex, "entering " + state, context), context);
                }
            }
        });
    }
}
