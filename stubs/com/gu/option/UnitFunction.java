// Stand-in for com.gu:option's UnitFunction: see Option.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
