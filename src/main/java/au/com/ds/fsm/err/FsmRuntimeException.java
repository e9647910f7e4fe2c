/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package au.com.ds.fsm.err;

public class FsmRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 2660004392130947539L;

  public FsmRuntimeException(String message) {
    super(message);
  }
}
