/*
 * Stand-in for com.gu:option, which the directory chooser library calls and no registry here
 * serves: a value that may be absent. Only the members that the library's bytecode calls.
 */
package com.gu.option;

public final class Option<T> {

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    public static <T> Option<T> some(T value) {
        return new Option<T>(value);
    }

    /** none() for null, else some(value). */
    public static <T> Option<T> option(T value) {
        return new Option<T>(value);
    }

    public T get() {
        return value;
    }

    /** Runs the function on the value, if there is one. */
    public void foreach(UnitFunction<T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
