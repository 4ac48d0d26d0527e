/*
 * Checks the type rules of CompleteDataType through its public factories: which types can be
 * assigned from which, how two types combine into a common super type, and how costly a coercion
 * is rated. It also checks how DataType maps names and Java classes to types, and how a
 * DataType.Registry answers for registered and unregistered types. The tests use the shared number
 * and string constants, and the tuple helper to build tuple types.
 */
package com.melnodor.sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The assignment and promotion rules of the data types.
 */
public class CompleteDataTypeTest {

    private static final CompleteDataType INT = CompleteDataType.forInt();
    private static final CompleteDataType LONG = CompleteDataType.forLong();
    private static final CompleteDataType DOUBLE = CompleteDataType.forDouble();
    private static final CompleteDataType STRING = CompleteDataType.forString();

    /**
     * Wraps the fields in a schema with a null name and makes a tuple type of it, so the tuple
     * types here differ only in their fields.
     */
    private static CompleteDataType tuple(Schema.Field... fields) {
        return CompleteDataType.forTuple(new Schema(null, fields));
    }

    @Test
    public void numbersWidenButDoNotNarrow() {
        assertTrue(LONG.canAssignFrom(INT));
        assertTrue(DOUBLE.canAssignFrom(LONG));
        assertFalse(INT.canAssignFrom(LONG));
        assertFalse(STRING.canAssignFrom(INT));
        // Widening also holds element by element inside lists: list(double) takes list(int), but
        // list(int) does not take list(double).
        assertTrue(CompleteDataType.forList(DOUBLE).canAssignFrom(CompleteDataType.forIntList()));
        assertFalse(CompleteDataType.forIntList().canAssignFrom(CompleteDataType.forDoubleList()));
    }

    @Test
    public void tupleAcceptsSubsetOfItsFieldsByName() {
        CompleteDataType wide = tuple(new Schema.Field("a", LONG), new Schema.Field("b", STRING));
        // A tuple with a int fits the wider tuple: a matches by name, int widens to long, and the
        // absent b is allowed. A field c that the target lacks fails, and the narrower tuple
        // cannot take the wider one.
        assertTrue(wide.canAssignFrom(tuple(new Schema.Field("a", INT))));
        assertFalse(wide.canAssignFrom(tuple(new Schema.Field("c", INT))));
        assertFalse(tuple(new Schema.Field("a", INT)).canAssignFrom(wide));
    }

    @Test
    public void functionArgumentsAreContravariantAndResultCovariant() {
        CompleteDataType takesLongGivesInt = CompleteDataType.forFunction(new Schema(null, new Schema.Field("x", LONG)), INT);
        CompleteDataType takesIntGivesLong = CompleteDataType.forFunction(new Schema(null, new Schema.Field("y", INT)), LONG);
        // The target takes int and gives long. The source takes long, which accepts any int, and
        // gives int, which widens to long, so it fits. The argument names differ (x and y), and
        // that does not block the match.
        assertTrue(takesIntGivesLong.canAssignFrom(takesLongGivesInt));
        assertFalse(takesLongGivesInt.canAssignFrom(takesIntGivesLong));
    }

    @Test
    public void superTypes() {
        assertEquals(LONG, CompleteDataType.findSuperType(INT, LONG));
        assertEquals(CompleteDataType.forDoubleList(), CompleteDataType.findSuperType(CompleteDataType.forLongList(),
                CompleteDataType.forDoubleList()));
        // For tuples the super type is found field by field: a int and a double give a tuple with
        // a double.
        assertEquals(tuple(new Schema.Field("a", DOUBLE)),
                CompleteDataType.findSuperType(tuple(new Schema.Field("a", INT)), tuple(new Schema.Field("a", DOUBLE))));
        // Where no common type exists, the result is null rather than an exception. This holds for
        // string and int, and for two captures with different names.
        assertNull(CompleteDataType.findSuperType(STRING, INT));
        assertNull(CompleteDataType.findSuperType(CompleteDataType.forCapture("c1"), CompleteDataType.forCapture("c2")));
    }

    @Test
    public void coercionRatings() {
        // A type rated against itself costs 0. Narrowing long to int is rated Long.MAX_VALUE, and
        // a list coercion is rated the same as its element coercion.
        assertEquals(0, CompleteDataType.rateCoercion(INT, INT));
        assertTrue(INT.rateCoercion(LONG) < INT.rateCoercion(DOUBLE));
        assertEquals(Long.MAX_VALUE, LONG.rateCoercion(INT));
        assertEquals(INT.rateCoercion(LONG), CompleteDataType.forIntList().rateCoercion(CompleteDataType.forLongList()));
    }

    @Test
    public void equalTypesIgnoresFieldNamesButEqualsDoesNot() {
        CompleteDataType a = tuple(new Schema.Field("a", INT));
        CompleteDataType b = tuple(new Schema.Field("b", INT));
        // equalTypes compares only field types, so a and b, both int, match. equals also compares
        // field names, so they differ. The int and long pair fails equalTypes.
        assertTrue(a.equalTypes(b));
        assertFalse(a.equals(b));
        assertFalse(a.equalTypes(tuple(new Schema.Field("a", LONG))));
    }

    @Test
    public void dataTypeLookups() {
        // forName accepts both the lowercase name boolean and the uppercase LIST. An unknown name
        // such as float gives null, and so does a class with no mapping, such as Float.
        assertEquals(DataType.BOOL, DataType.forName("boolean"));
        assertEquals(DataType.LIST, DataType.forName("LIST"));
        assertNull(DataType.forName("float"));
        assertEquals(DataType.LONG, DataType.forType(long.class));
        assertEquals(DataType.TUPLE, DataType.forType(TupleRep.class));
        assertNull(DataType.forType(Float.class));
    }

    @Test(expected = IllegalArgumentException.class)
    public void registryRejectsUnregisteredType() {
        // The registry holds one value for the types passed after it, here only INT. After
        // finishedRegistering, get on INT returns that value, and get on the never-registered
        // STRING throws the expected IllegalArgumentException.
        DataType.Registry<DataType.Registry.Value<Boolean>> r = new DataType.Registry<DataType.Registry.Value<Boolean>>(
                new DataType.Registry.Value<Boolean>(true), DataType.INT);
        r.finishedRegistering();
        assertTrue(r.get(DataType.INT).val);
        r.get(DataType.STRING);
    }
}
