package com.melnodor.sb.ir.util;

import com.melnodor.sb.DataType;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;

import java.util.Deque;
import java.util.List;

/**
 * Utilities for Ir
 */
public class IrUtil {
    /**
     * Convert a List<LocatedString> to a ParamMap
     * @param valueName  the name of the ParamMap
     * @param list  a list of strings to convert to keys and values in order in a ParamMap
     * @return a properly created ParamMap from the LocaledStrings
     */
    public static ParamMap getParamMap(String valueName, List<LocatedString> list) {
        // Keys are the decimal indexes, each carrying its value's location, so ["a", "b"] becomes
        // "0" -> "a", "1" -> "b".
        LocatedString[] keys = new LocatedString[list.size()];
         LocatedString[] values = new LocatedString[list.size()];
         for (int i = 0; i < list.size(); i++) {
              values[i] = list.get(i);
             keys[i] = LocatedString.wrap(("" + i).intern(), values[i]);
         }
        //Note: ParamMap here isn't matched to the original key/values but with index values
        return new ParamMap(valueName, keys, values, null);
    }

	/**
	 * Find topmost parent of this type on the stack.
	 */
	public static <T extends IrObj> T topItemOfType(Class<T> clazz, Deque<? super IrObj> visitStack) {
		// Scans from the deque's tail toward its head and returns the first match; subclasses of
		// clazz match too. Null when nothing matches.
		for (Object item : Util.iter(visitStack.descendingIterator())) {
		    if(clazz.isAssignableFrom(item.getClass()))
		        return (T)item;
		}
		return null;
	}

	/**
	 * Find the lowest matching parent of this type on the stack.
	 */
    public static <T extends IrObj> T bottomItemOfType(Class<T> clazz, Deque<? super IrObj> visitStack) {
        // Same test as topItemOfType but scans from head to tail.
        for (Object item : Util.iter(visitStack.iterator())) {
            if(clazz.isAssignableFrom(item.getClass()))
                return (T)item;
        }
        return null;
    }

    /**
     * Clone a given operator.
     */
    public static<Ir extends IrObj> Ir clone(Ir src) throws CloneNotSupportedException {
        return (Ir)src.clone();
    }

	/**
	 * Deep clone which sets all it's location to a Location object at the given location.
	 */
	public static<Ir extends IrObj> Ir clone(Ir src, LocatedItem location) throws CloneNotSupportedException {
        return (Ir)src.clone(location);
	}

	/**
	 * Clone a given operator and change its name at the same time.
	 */
    public static<Ir extends NamedIrObj> Ir clone(Ir src, String newName) {
        // The new name is set on the object returned by Util.clone, and that object is what this
        // returns.
        Ir ret = (Ir) Util.clone(src);
        ret.name().set(newName);
        return ret;
    }

	/**
	 * True if the two given objects have all matching children values.
	 */
	public static boolean isEquals(BaseIr lhs, BaseIr rhs) {
	    // check sizes
	    if (lhs.getChildren().size() != rhs.getChildren().size()) {
	        // Different child counts are unequal without looking at any child.
	        Msg.debug("Composed params size diff " +
	            lhs.getChildren() + ": " +  rhs.getChildren());
	        return false;
	    }

	    if (lhs.getChildren().size() > 0) {
	        for (int i=0; i<lhs.getChildren().size(); i++) {
	            // Children are compared pairwise by index. When the left child is a BaseIr, the
	            // right child at that index must also be one, or the cast fails.
	            Object lhsChild =  lhs.getChildren().get(i);
	            Object rhsChild =  rhs.getChildren().get(i);
	            boolean good;
	            // Compare all IrObjects as objects to ensure proper equality.
	            if (lhsChild instanceof BaseIr) {
	                good = isEquals((BaseIr) lhsChild, (BaseIr) rhsChild);
	            } else {
	                good = compare(lhsChild,  rhsChild);
	            }
	            if (! good) {
	                return good;
	            }
	        }
	        return true; // All must have been equals.
	    } else {
	        // A node with no children is compared with equals on the nodes themselves.
	        return compare(lhs, rhs);
	    }
	}
	private static boolean compare(Object lhs, Object rhs) {
	    // lhs must not be null.
	    if (!lhs.equals(rhs)) {
            Msg.debug("-- Compare failure --\n" +
	                "lhs: " + lhs + "\n" +
	                "rhs: " + rhs);
            return false;
	    }
	    return true;
	}

	/**
	 * Returns (field count, depth). A tuple or list field counts itself plus its subfields. Plain
	 * top-level fields add no level. Example: {a int, t tuple{b int, c int}} gives fields 1 + 3 =
	 * 4 and levels 2.
	 */
	public static Pair<Integer, Integer> countLevelsAndLeafFields(SchemaIr schema) {
        int fields = 0;
        int levels = 0;
        for (SchemaFieldIr field : schema.fields()) {
            if (field.getDataType() == DataType.TUPLE || field.getDataType() == DataType.LIST) {
                int[] count = countLevelsAndLeafFields(field);
                fields += count[0];
                levels = Math.max(levels, count[1]);
            } else {
                ++fields;
            }
        }
        return Pair.create(fields, levels);
    }

    private static int[] countLevelsAndLeafFields(SchemaFieldIr field) {
        // Starts at one field for this field itself. The level is added at the end, so a plain
        // subfield returns {1, 1}.
        final int[] result = { 1, 0 };
        if (field.getDataType() == DataType.TUPLE || field.getDataType() == DataType.LIST) {
            IrVisitor<RuntimeException> visitor = new BaseVisitorIr<RuntimeException>() {
                @Override
                public void acceptSchemaField(SchemaFieldIr schemaField) throws RuntimeException {
                    int[] count = countLevelsAndLeafFields(schemaField);
                    assert(count.length == 2);
                    result[0] += count[0];
                    // notice the difference here -- we're looking for the max NUMBER of levels, rather than the sum
                    result[1] = Math.max(result[1], count[1]);
                }
            };
            field.fieldType().visit(visitor);
        }
        ++result[1];
        return result;
    }
}
