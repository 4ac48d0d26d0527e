/*
 * Builds a DataList for an element type through two DataType.Registry tables filled in the static
 * initializer. create looks up a CreateList functor by element type. String, blob, timestamp and
 * bool elements are conformance-checked and wrapped in a PrimitiveList. Int, long and double
 * elements first go through the CoercePrimitive registry, which converts boxed Integer, Long or
 * Double values to the element type's class, and are then checked and wrapped. Tuple, list,
 * capture and function elements are checked and wrapped in a CloneableList with their element
 * type.
 */
package com.melnodor.sb.internal;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Creates DataLists for a given element type, coercing numeric elements
 * where needed.
 */
public class DataListFactory {
    private interface CreateList extends DataType.Registry.Functor {
        public DataList<?> createList(CompleteDataType elementType,
                                      List<?> elements);
    }
    private interface CoercePrimitive extends DataType.Registry.Functor {
        public List<?> coercePrimitive(List<?> elements);
    }
	/**
	 *  checks the elements list to ensure that every element is in the domain of elementType
	 */
	public static void checkElements(List<?> elements, CompleteDataType elementType){
		// Every element, null included, goes to conformanceCheck; an empty list passes with no
		// calls.
		for (Object element : elements){
            elementType.conformanceCheck(element);
        }
	}

    private static final DataType.Registry<CreateList> createList;
    private static final DataType.Registry<CoercePrimitive> coercePrimitive;

    static {
        createList = new DataType.Registry<>();
        createList.register(EnumSet.of(DataType.STRING, DataType.BLOB, DataType.TIMESTAMP, DataType.BOOL), new CreateList() {
            @Override public DataList<?> createList(CompleteDataType elementType,
                                        List<?> elements) {
                checkElements(elements, elementType);
                return new PrimitiveList<>(elements);
            }
        });
        createList.register(EnumSet.of(DataType.INT, DataType.DOUBLE, DataType.LONG), new CreateList() {
            @Override public DataList<?> createList(CompleteDataType elementType,
                                        List<?> elements) {
                // coercePrimitive is read when the functor runs, not when it is registered, so it
                // is already assigned even though the assignment comes later in this static block.
                List<?> newElements = coercePrimitive.get(elementType).coercePrimitive(elements);
                checkElements(newElements, elementType);
                return new PrimitiveList<>(newElements);
            }
        });
        createList.register(EnumSet.of(DataType.TUPLE, DataType.LIST, DataType.CAPTURE, DataType.FUNCTION), new CreateList() {
            @Override public DataList<?> createList(CompleteDataType elementType,
                                        List<?> elements) {
                checkElements(elements, elementType);
                return new CloneableList<>(elementType, elements);
            }
        });
        createList.finishedRegistering();

        coercePrimitive = new DataType.Registry<>();
        coercePrimitive.register(DataType.INT, new CoercePrimitive() {
            @Override public List<?> coercePrimitive(List<?> elements) {
                // Only the first element's class decides: a list led by a Long is converted
                // element by element and nulls are kept, so [5L, null, 7L] becomes [5, null, 7].
                // Any other list is returned unchanged.
                if (elements.size() == 0 || !(elements.get(0) instanceof Long)) {
                    return elements;
                }
                List<Integer> intElements = new ArrayList<>(elements.size());
                for (Object element : elements) {
                    if (element == null) {
                        intElements.add(null);
                    } else {
                        long longElement = ((Long)element).longValue();
                        // A value outside the int range, for example 3000000000L, throws instead
                        // of being truncated by the cast.
                        if ((longElement > Integer.MAX_VALUE) || (longElement < Integer.MIN_VALUE)) {
                            throw new IllegalArgumentException(Msg.format("Long list value ({0}) is out of range for conversion to an element of a list(int)", longElement));
                        } else {
                            intElements.add(Integer.valueOf((int) longElement));
                        }
                    }
                }
                return intElements;
            }
        });
        coercePrimitive.register(DataType.LONG, new CoercePrimitive() {
            @Override public List<?> coercePrimitive(List<?> elements) {
                // A list led by an Integer is widened to Long; the cast to Number also lets later
                // Long elements through, so [1, 2L] becomes [1L, 2L].
                if (elements.size() == 0 || !(elements.get(0) instanceof Integer)) {
                    return elements;
                }
                List<Long> intElements = new ArrayList<>(elements.size());
                for (Object element : elements) {
                    intElements.add(element == null ? null : Long.valueOf(((Number)element).longValue()));
                }
                return intElements;
            }
        });
        coercePrimitive.register(DataType.DOUBLE, new CoercePrimitive() {
            @Override public List<?> coercePrimitive(List<?> elements) {
                // A list led by an Integer or a Long becomes Doubles, so [1, 2L] becomes [1.0,
                // 2.0]. A list led by a Double is returned as it is.
                if (elements.size() == 0 || !((elements.get(0) instanceof Integer) || (elements.get(0) instanceof Long))) {
                    return elements;
                }
                List<Double> intElements = new ArrayList<>(elements.size());
                for (Object element : elements) {
                    intElements.add(element == null ? null : Double.valueOf(((Number)element).doubleValue()));
                }
                return intElements;
            }
        });
        // Non-numeric types are registered only so that every type has an entry. The numeric
        // CreateList is the only caller of coercePrimitive, so reaching this entry throws an
        // internal error.
        coercePrimitive.register(EnumSet.of(DataType.STRING, DataType.BLOB, DataType.TIMESTAMP, DataType.BOOL, DataType.TUPLE, DataType.LIST, DataType.CAPTURE, DataType.FUNCTION), new CoercePrimitive() {
            @Override public List<?> coercePrimitive(List<?> elements) {
                throw new RuntimeException("Internal error:  Unexpected call to coerce a list type element");
            }
        });
        coercePrimitive.finishedRegistering();
    }

	public static DataList<?> create(CompleteDataType elementType,
									List<?> elements)
	{
        // The element type selects both the creation functor and, for numeric types, the coercion
        // applied before the conformance check.
        return createList.get(elementType).createList(elementType, elements);
	}
}
