/*
 * Declares a single test, apply, that accepts or rejects one object.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.googlebase;

public interface Predicate {
    boolean apply(Object obj);

    @Override
    boolean equals(Object obj);
}
