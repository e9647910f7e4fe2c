package au.com.ds.ef;

/**
 * What a flow's callbacks receive: a named context.
 */
public class Context2 {
    private final String id;

    public Context2(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
