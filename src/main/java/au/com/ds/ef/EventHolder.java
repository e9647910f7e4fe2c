package au.com.ds.ef;

/**
 * An event that moves a flow from one state to another.
 */
public interface EventHolder {
}
