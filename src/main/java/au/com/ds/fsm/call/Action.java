/*
 * Callback run with only the Context2; implementations may throw any Exception.
 */
package au.com.ds.fsm.call;

import au.com.ds.ef.Context2;

public interface Action extends Callback {

    void execute (Context2 context) throws Exception;
}
