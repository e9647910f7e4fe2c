package au.com.ds.ef.call;

import au.com.ds.ef.StatefulContext;
import au.com.ds.fsm.call.Callback;

/**
 * Runs on entering a state; an exception goes to the flow's error callback.
 */
public interface ContextHandler<C extends StatefulContext> extends Callback {
    void call(C context) throws Exception;
}
