// Stand-in for a platform-internal interface that Android no longer ships and that ACRA 4.9.2 reads logs with.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
