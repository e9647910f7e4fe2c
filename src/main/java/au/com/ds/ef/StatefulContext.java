package au.com.ds.ef;

import au.com.ds.fsm.err.FsmException;

/**
 * A flow's context: the state it is in and the last event fired on it. Once a final state is
 * entered the context has ended, and later events change nothing.
 */
public class StatefulContext extends Context2 {
    Flow flow;
    StateHolder state;
    EventHolder lastEvent;
    boolean ended;
    boolean logging;

    public StatefulContext(String id) {
        super(id);
    }

    public StatefulContext() {
        this("context");
    }

    /**
     * Fires the event; throws when the current state has no transition for it.
     */
    public void trigger(EventHolder event) throws FsmException {
        if (flow == null) {
            throw new FsmException("context " + getId() + " is not started");
        }
        flow.fire(this, event, true);
    }

    /**
     * Fires the event; returns false instead of throwing when it can't be fired.
     */
    public boolean safeTrigger(EventHolder event) {
        try {
            return flow != null && flow.fire(this, event, false);
        } catch (FsmException impossible) {
            return false;
        }
    }

    /**
     * The current state.
     */
    public StateHolder getState() {
        return state;
    }

    /**
     * The last event fired.
     */
    public EventHolder getLastEvent() {
        return lastEvent;
    }

    @Override
    public String toString() {
        return getId() + "[" + state + "]";
    }
}
