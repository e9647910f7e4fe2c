/*
 * Callback told of a transition with its EventHolder, old and new StateHolder, and Context2; may
 * throw.
 */
package au.com.ds.fsm.call;

import au.com.ds.ef.EventHolder;
import au.com.ds.ef.StateHolder;
import au.com.ds.ef.Context2;

public interface TransitionAction extends Callback {

    void onTransition(EventHolder event, StateHolder oldState, StateHolder newState, Context2 context) throws Exception;
}
