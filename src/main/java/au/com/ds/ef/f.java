package au.com.ds.ef;

/**
 * Starts flow definitions and transitions.
 */
public class f {

    /**
     * Starts a definition from its initial state.
     */
    public static b a(j initial) {
        return new b(initial);
    }

    /**
     * Starts a transition on the event.
     */
    public static m a(e event) {
        return new m(event);
    }
}
