package au.com.ds.ef;

/**
 * The event type that the handlers' event enums implement.
 */
public interface e extends EventHolder {
}
