package au.com.ds.ef;

/**
 * The state type that the handlers' state enums implement.
 */
public interface j extends StateHolder {
}
