package au.com.ds.ef;

import au.com.ds.fsm.err.FsmException;

/**
 * A flow's context: the state it is in and the last event fired on it. Once a final state is
 * entered the context has ended, and later events change nothing.
 */
public class k extends Context2 {
    b flow;
    j state;
    e lastEvent;
    boolean ended;
    boolean logging;

    public k(String id) {
        super(id);
    }

    public k() {
        this("context");
    }

    /**
     * Fires the event; throws when the current state has no transition for it.
     */
    public void b(e event) throws FsmException {
        if (flow == null) {
            throw new FsmException("context " + getId() + " is not started");
        }
        flow.fire(this, event, true);
    }

    /**
     * Fires the event; returns false instead of throwing when it can't be fired.
     */
    public boolean a(e event) {
        try {
            return flow != null && flow.fire(this, event, false);
        } catch (FsmException impossible) {
            return false;
        }
    }

    /**
     * The current state.
     */
    public j b() {
        return state;
    }

    /**
     * The last event fired.
     */
    public e h() {
        return lastEvent;
    }

    @Override
    public String toString() {
        return getId() + "[" + state + "]";
    }
}
