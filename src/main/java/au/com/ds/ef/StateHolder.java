package au.com.ds.ef;

/**
 * A state of a flow.
 */
public interface StateHolder {
}
