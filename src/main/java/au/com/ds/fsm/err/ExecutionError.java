/*
 * Checked exception that records the StateHolder, EventHolder and Context2 of a failure; message
 * and cause go to Exception, the rest to getters. ErrorLogger reads all three getters and allows a
 * null event.
 */
package au.com.ds.fsm.err;

import au.com.ds.ef.EventHolder;
import au.com.ds.ef.StateHolder;
import au.com.ds.ef.Context2;

 public class ExecutionError extends Exception {

    private static final long serialVersionUID = 4362053831847081229L;

    private StateHolder state;
    private EventHolder event;
    private Context2 context;

    public ExecutionError(StateHolder state, EventHolder event, Exception e, String msg, Context2 context) {
      super(msg, e);
      this.state = state;
      this.event = event;
      this.context = context;
    }

    public StateHolder getState() {
      return state;
    }

    public EventHolder getEvent() {
      return event;
    }

    public Context2 getContext() {
      return context;
    }
  }
