package au.com.ds.fsm.call;

/**
 * Common supertype shared by every callback kind in this package.
 */
public interface Callback {
    // Marker interface
}
