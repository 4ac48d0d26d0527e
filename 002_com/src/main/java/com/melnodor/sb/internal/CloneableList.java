package com.melnodor.sb.internal;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Tuple;

import java.util.Collection;
import java.util.List;

/**
 * A list of mutable values (tuples, lists, captures, functions); each element is copied, so later
 * changes to the source elements do not show in this list.
 */
public class CloneableList<T> extends DataList<T> {

    private static final long serialVersionUID = 1L;

    private final CompleteDataType elementType;

    public CloneableList(CompleteDataType elementType, Collection<?> source) {
        super(copyElements(elementType, source));
        this.elementType = elementType;
    }

    public CompleteDataType getElementType() {
        return elementType;
    }

    private static Object[] copyElements(CompleteDataType elementType, Collection<?> source) {
        Object[] ret = new Object[source.size()];
        int i = 0;
        for (Object e : source) {
            ret[i++] = copyElement(elementType, e);
        }
        return ret;
    }

    private static Object copyElement(CompleteDataType elementType, Object element) {
        if (element instanceof Tuple) {
            return ((Tuple) element).createWritableTuple();
        } else if (element instanceof List && !(element instanceof DataList)) {
            return DataListFactory.create(elementType.getElementType(), (List<?>) element);
        } else if (element instanceof CloneableData) {
            try {
                return ((CloneableData) element).clone_3();
            } catch (CloneNotSupportedException e) {
                throw new IllegalArgumentException("Cannot copy list element " + element, e);
            }
        }
        // null, immutable lists and other immutable values are shared
        return element;
    }
}
