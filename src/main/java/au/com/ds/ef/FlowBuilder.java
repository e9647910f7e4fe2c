package au.com.ds.ef;

/**
 * Starts flow definitions and transitions.
 */
public class FlowBuilder {

    /**
     * Starts a definition from its initial state.
     */
    public static Flow from(StateHolder initial) {
        return new Flow(initial);
    }

    /**
     * Starts a transition on the event.
     */
    public static Transition on(EventHolder event) {
        return new Transition(event);
    }
}
