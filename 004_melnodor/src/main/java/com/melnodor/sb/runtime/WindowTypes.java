package com.melnodor.sb.runtime;

import com.melnodor.sb.internal.AltNamedEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Defines the types of windows that can be defined.
 */
public enum WindowTypes implements AltNamedEnum
{
    /** Window on a count of how many input tuples */
    TUPLE,
    /** Window on a time measurement */
    TIME,
    /** Window on a tuple field value */
    VALUE
    {
        @Override
        public List<String> altNames()
        {
            // VALUE is also accepted under the alternate name "field"; the other constants have
            // none.
            return Arrays.asList("field");
        }
    },
    /** Window based on the truth of a boolean predicate from a tuple */
    PREDICATE;

    @Override
    public String toString() { return name().toLowerCase(); }

    @Override
    public List<String> altNames()
    {
        return Collections.emptyList();
    }

}
