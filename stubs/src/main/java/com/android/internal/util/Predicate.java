// Stand-in for the platform interface com.android.internal.util.Predicate, which ACRA 4.9.1 (the
// served version whose API the code calls) reads log output with, and which Android no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
