package au.com.ds.fsm.call;

import au.com.ds.ef.Context2;
import au.com.ds.fsm.err.ExecutionError;

/**
 * Receives errors from event processing; declares no checked exceptions.
 */
public interface ErrorCallback extends Callback {

    /**
     * Called when an exception being thrown during EventHolder processing
     * @param executionError {@link ExecutionError}
     */
    void onError(ExecutionError executionError, Context2 context);

}
