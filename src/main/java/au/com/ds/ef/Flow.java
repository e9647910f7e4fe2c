package au.com.ds.ef;

import android.util.Log;

import au.com.ds.ef.call.ContextHandler;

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
public class Flow {
    private final StateHolder initial;
    /** state -> the transitions that leave it; a (state, event) pair means the same wherever written */
    private final SetMultimap transitions = SetMultimap.create();
    private final Map<StateHolder, ContextHandler> entryActions = new HashMap<StateHolder, ContextHandler>();
    private final Executor executor = new DirectExecutor(null);
    private final ErrorCallback errorCallback = new ErrorLogger();

    Flow(StateHolder initial) {
        this.initial = initial;
    }

    /**
     * Takes the transitions that leave the initial state, with all that they nest.
     */
    public Flow transit(Transition... leaving) {
        for (Transition t : leaving) {
            add(initial, t);
        }
        return this;
    }

    private void add(StateHolder from, Transition t) {
        if (find(from, t.event) == null) {
            transitions.put(from, t);
        }
        for (Transition child : t.next) {
            add(t.to, child);
        }
    }

    private Transition find(StateHolder from, EventHolder event) {
        Collection leaving = transitions.get(from);
        if (leaving != null) {
            for (Object o : leaving) {
                if (((Transition) o).event.equals(event)) {
                    return (Transition) o;
                }
            }
        }
        return null;
    }

    /**
     * Sets what runs on entering the state.
     */
    public Flow whenEnter(StateHolder state, ContextHandler action) {
        entryActions.put(state, action);
        return this;
    }

    /**
     * Starts the context in the initial state and runs its entry action.
     */
    public void start(StatefulContext context) {
        start(false, context);
    }

    public void start(boolean enableLogging, StatefulContext context) {
        context.flow = this;
        context.logging = enableLogging;
        context.ended = false;
        context.lastEvent = null;
        enter(context, initial, false, null);
    }

    boolean fire(StatefulContext context, EventHolder event, boolean raise) throws FsmException {
        if (context.ended) {
            return false;
        }
        Transition t = find(context.state, event);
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

    private void enter(final StatefulContext context, final StateHolder state, boolean isFinal, final EventHolder event) {
        if (context.logging) {
            Log.d("FSM", context.getId() + ": " + context.state + " -> " + state + " on " + event);
        }
        context.state = state;
        context.ended = isFinal;
        final ContextHandler action = entryActions.get(state);
        if (action == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    action.call(context);
                } catch (Exception ex) {
                    errorCallback.onError(new ExecutionError(state, event, ex, "entering " + state, context), context);
                }
            }
        });
    }
}
