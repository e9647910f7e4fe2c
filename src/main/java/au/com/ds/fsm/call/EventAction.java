/*
 * Callback given a source StateHolder and the Context2; implementations may throw.
 */
package au.com.ds.fsm.call;

import au.com.ds.ef.StateHolder;
import au.com.ds.ef.Context2;

public interface EventAction extends Callback {

    void execute(StateHolder from, Context2 context) throws Exception;
}
