/*
 * Checks the tuple view that the factory generates over data class instances of OUTER, whose
 * single field n is a tuple holding the int a. withNested builds an ordinary OUTER tuple. Each
 * test brings that tuple into a view, either by copying it with assign or by pointing the view at
 * another data class with setDataClass, and then reads n.a back through the view.
 */
package com.melnodor.sb.dataclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.runtime.RuntimeEnv;

import org.junit.Test;

/**
 * The generated tuple classes over data class instances.
 */
public class DataClassTupleGenTest {

    private static final Schema INNER = new Schema(null, new Schema.Field("a", CompleteDataType.forInt()));
    private static final Schema OUTER = new Schema(null, new Schema.Field("n", CompleteDataType.forTuple(INNER)));
    private final DataClassTupleFactory factory;

    public DataClassTupleGenTest() throws Exception {
        factory = DataClassFactories.getTupleFactory(OUTER, new RuntimeEnv());
    }

    /** A tuple of OUTER whose nested tuple has a. */
    private static Tuple withNested(int a) throws Exception {
        Tuple nested = INNER.createTuple();
        nested.setInt("a", a);
        Tuple t = OUTER.createTuple();
        t.setTuple("n", nested);
        return t;
    }

    @Test
    public void aNestedTupleAssignedAfterANullOneIsNotNull() throws Exception {
        DataClassTupleBase target = factory.newDataClassTuple();
        Tuple withNested = withNested(7);

        target.assign(withNested);
        // A freshly created OUTER tuple has n null, so this assign nulls the nested tuple, and the
        // next assign must bring it back instead of leaving the view reporting null.
        target.assign(OUTER.createTuple());
        target.assign(withNested);
        assertFalse(target.isNull("n"));
        assertEquals(7, target.getTuple("n").getInt("a"));
    }

    @Test
    public void aTupleMovedToAnotherDataClassShowsItsNestedTuple() throws Exception {
        DataClassTupleBase view = factory.newDataClassTuple();
        view.setDataClass(factory.fromTuple(withNested(1)));
        assertEquals(1, view.getTuple("n").getInt("a"));
        // The view now sits on a second data class, so reading 2 shows it does not keep presenting
        // the first data class's nested tuple.
        view.setDataClass(factory.fromTuple(withNested(2)));
        assertEquals(2, view.getTuple("n").getInt("a"));
    }
}
