/*
 * Stand-in for com.gu:option's function with no result, which the directory chooser library
 * implements and hands to Option.foreach.
 */
package com.gu.option;

public interface UnitFunction<T> {

    void apply(T value);
}
