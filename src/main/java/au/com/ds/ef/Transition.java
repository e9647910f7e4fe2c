package au.com.ds.ef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A transition on an event to a state, with the transitions that leave that state.
 */
public class Transition {
    final EventHolder event;
    StateHolder to;
    boolean isFinal;
    final List<Transition> next = new ArrayList<Transition>();

    Transition(EventHolder event) {
        this.event = event;
    }

    /**
     * Goes to the state.
     */
    public Transition to(StateHolder state) {
        to = state;
        return this;
    }

    /**
     * Goes to a final state.
     */
    public Transition finish(StateHolder state) {
        to = state;
        isFinal = true;
        return this;
    }

    /**
     * Adds the transitions that leave the state this one goes to.
     */
    public Transition transit(Transition... transitions) {
        next.addAll(Arrays.asList(transitions));
        return this;
    }
}
