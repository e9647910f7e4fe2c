/*
 * Keeps values per key in a HashMap of HashSets, so each key holds every distinct value once.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.googlebase;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class SetMultimap implements Multimap {
    HashMap map = new HashMap();

    @Override
    public void put(Object key, Object value) {
        // The first put for a key creates and stores its set; later puts add to that same set,
        // where an equal value is ignored.
        Collection values = get(key);
        if (values == null) {
            values = new HashSet();
            this.map.put(key, values);
        }
        values.add(value);
    }

    @Override
    public Collection get(Object key) {
        return (Collection) this.map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return this.map.containsKey(key);
    }

    public static SetMultimap create() {
        return new SetMultimap();
    }
}
