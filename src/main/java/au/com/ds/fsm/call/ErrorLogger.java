/*
 * Logs an ExecutionError to the Android error log under tag FSM, naming state, event only when
 * present, and context.
 */
package au.com.ds.fsm.call;

import android.util.Log;

import au.com.ds.ef.Context2;
import au.com.ds.fsm.err.ExecutionError;

public class ErrorLogger implements ErrorCallback {

  @Override
  public void onError(ExecutionError error, Context2 context) {
    String msg = "Execution Error in StateHolder [" + error.getState() + "] ";
    if (error.getEvent() != null) {
      msg += "on EventHolder [" + error.getEvent() + "] ";
    }
    msg += "with Context [" + error.getContext() + "] ";
    // Wrapping in a new Exception keeps the error as cause, so its stack trace is logged too.
    Log.e("FSM", "error", new Exception(msg, error));
  }
}
