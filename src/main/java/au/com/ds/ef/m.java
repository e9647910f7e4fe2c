package au.com.ds.ef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A transition on an event to a state, with the transitions that leave that state.
 */
public class m {
    final e event;
    j to;
    boolean isFinal;
    final List<m> next = new ArrayList<m>();

    m(e event) {
        this.event = event;
    }

    /**
     * Goes to the state.
     */
    public m a(j state) {
        to = state;
        return this;
    }

    /**
     * Goes to a final state.
     */
    public m b(j state) {
        to = state;
        isFinal = true;
        return this;
    }

    /**
     * Adds the transitions that leave the state this one goes to.
     */
    public m a(m... transitions) {
        next.addAll(Arrays.asList(transitions));
        return this;
    }
}
