/*
 * Declares keyed storage where get returns a collection of values for each key.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.googlebase;

import java.util.Collection;

public interface Multimap {
    boolean containsKey(Object obj);

    Collection get(Object obj);

    void put(Object obj, Object obj2);
}
