// Stand-in for Play Games' annotated data: a loaded value.
package com.google.android.gms.games;

public class AnnotatedData<T> {

    private final T value;

    AnnotatedData(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
