package au.com.ds.ef.call;

import au.com.ds.ef.k;
import au.com.ds.fsm.call.Callback;

/**
 * Runs on entering a state; an exception goes to the flow's error callback.
 */
public interface a<C extends k> extends Callback {
    void a(C context) throws Exception;
}
