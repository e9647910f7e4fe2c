/*
 * Checked exception carrying only a message, with no cause.
 */
package au.com.ds.fsm.err;

public class FsmException extends Exception {
    private static final long serialVersionUID = 904045792722645067L;

    public FsmException(String s) {
        super(s);
    }
}
