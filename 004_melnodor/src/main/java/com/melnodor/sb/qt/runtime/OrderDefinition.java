package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Ordered list of field and direction elements. The string lists and comma-joined strings are
 * derived from the same elements and are not kept in step with any later change to the shared
 * array.
 */
public class OrderDefinition
{
	/**
	 * Empty definition with zero elements, so isEmpty() is true. prefix(0) returns this shared
	 * instance, and getFieldsAsString() on it returns null.
	 */
	public static final OrderDefinition NONE = new OrderDefinition(new String[0]);

    public enum Options {
        IS_METADATA,
        IS_NORMAL,
    }

	/**
	 * Parses a comma-delimited list of "field direction" pairs. A direction
	 * starting with "a" (case-insensitive) is ascending, anything else is
	 * descending.
	 * 
	 * @return An OrderDefinition made from the comma-delimited <code>rep</code>
	 * @throws NullPointerException if rep is null
	 */
	public static OrderDefinition fromStringRep(String rep) 
	{
		// Each comma-separated element must hold a field and a direction separated by whitespace.
		// For example, "a asc, b Desc" gives fields [a, b] and directions [ASCENDING, DESCENDING].
		// An element with no direction word throws ArrayIndexOutOfBoundsException. Any words after
		// the direction are ignored.
		String[] elements = rep.split(","); 
		Direction dirs[] = new Direction[elements.length]; 
		String[] fields = new String[elements.length]; 
		for (int i = 0; i < elements.length; i++) {
			// Trimming first keeps the space after a comma from becoming an empty first token.
			String[] parts = elements[i].trim().split("\\s+");
			fields[i] = parts[0]; 
			dirs[i] = (parts[1].toLowerCase().startsWith("a") ? Direction.ASCENDING : Direction.DESCENDING); 
		}
		return new OrderDefinition(fields, dirs);
	}
	
	public static class OrderElement
	{
		public OrderElement(String field, Direction direction)
		{
		    Path fieldPath = new Path(field);
		    // isMetadata takes part in equals, so a metadata field and a plain field with the same
		    // stored name are different elements.
		    isMetadata = fieldPath.startsWith(new Path("metadata"));
		    final String fieldName;
		    if (isMetadata) {
		        // metadata fields are stored by their last path component only
		        fieldName = fieldPath.getLastComponent();
		    } else {
		        fieldName = field;
		    }
		    this.field = fieldName;
			this.direction = direction;
		}
		
        /**
         * Stores the field name as given, without path parsing. reverse() relies on this, because
         * passing an already-shortened metadata name back through the other constructor would drop
         * the metadata flag.
         */
        public OrderElement(String field, EnumSet<Options> options, Direction direction) {
            this.isMetadata = options.contains(Options.IS_METADATA);
            this.field = field;
            this.direction = direction;
        }

		public boolean isMetadata() {
		    return isMetadata;
		}

		@Override
		public boolean equals(Object o)
		{
			OrderElement other   = (OrderElement)o;
			return field.equals(other.field) &&
			       direction == other.direction && isMetadata == other.isMetadata;
		}

		public String     getField()     { return field;     }
		public Direction  getDirection() { return direction; }

		@Override
		public String toString()
		{
			return field + " " + direction.toString();
		}
		
	    /**
	     * Returns a reversed form of this element
	     */
	    public OrderElement reverse() {
	        EnumSet<Options> options = getOptions();
	        return new OrderElement(field, options, direction.reverse());
	    }

	    public EnumSet<Options> getOptions() {
	        // IS_NORMAL is always present. The options constructor reads only IS_METADATA.
	        EnumSet<Options> options = EnumSet.of(Options.IS_NORMAL);
	        if (isMetadata) {
	            options.add(Options.IS_METADATA);
	        }
	        return options;
	    }

		private final String    field;
		private final boolean   isMetadata;
		private final Direction direction;
	}

    /**
     * The array is kept as passed in and returned as-is by getElements(), so callers share it.
     */
    private final OrderElement[] elements;

    // These two are built eagerly by the toListOfStrings constructor;
    // otherwise they are created lazily by makeDirectionsAndFieldsLists()
    private List<String> fields, 
                         directions;

    // These less efficient, comma-delimited strings are provided for convenient printing
    private String fieldsString,
                   directionsString;

	public OrderDefinition(OrderElement...elements)
	{
		this.elements = elements;
		this.fields = null;
		this.directions = null;
	}

	/**
	 * Only this constructor fills fieldsString and directionsString. For elements a and b, the
	 * fields string is "a, b". With zero elements, both strings are "".
	 */
	public OrderDefinition(boolean toListOfStrings, OrderElement...elements)
	{
		this.elements = elements;
		
		if (toListOfStrings) {
			this.fields = new ArrayList<String>(elements.length);
			this.directions = new ArrayList<String>(elements.length);
			
			StringBuilder dir = new StringBuilder();
			StringBuilder f = new StringBuilder();
			for (OrderElement e : elements) {
				this.fields.add(e.field);
				this.directions.add(e.direction.toString());
				f.append(e.field).append(", ");
				dir.append(e.direction.toString()).append(", ");
			}
			// Both builders got one ", " per element, so both are trimmed together once at least
			// one element was appended.
			if (dir.length() > 1 &&
					dir.charAt(dir.length()-2) == ',' &&
					dir.charAt(dir.length()-1) == ' ') {
				dir = dir.delete(dir.length()-2, dir.length());
				f = f.delete(f.length()-2, f.length());
			}
			
			fieldsString = f.toString();
			directionsString = dir.toString();

		} else {
			this.fields = null;
			this.directions = null;
		}
	}
	
    /**
     * Fills both lists at once. Callers check for null first, because the assertion forbids a
     * second build.
     */
    public void makeDirectionsAndFieldsLists() {
        assert fields == null : "lists already created";
        fields = new ArrayList<String>(elements.length);
        directions = new ArrayList<String>(elements.length);

        for (OrderElement e : elements) {
            fields.add(e.field);
            directions.add(e.direction.toString());
        }
    }
	
    public List<String> getDirections() {
        if (directions == null) {
            makeDirectionsAndFieldsLists();
        }
        return directions;
    }
	
    public List<String> getFields() {
        // The directions check also covers fields, since the two lists are always created
        // together.
        if (directions == null) {
            makeDirectionsAndFieldsLists();
        }
        return fields;
    }

	/**
	 * Returns null unless the definition was built with toListOfStrings set to true.
	 */
	public String getDirectionsAsString() 
	{
		return directionsString;
	}

	public String getFieldsAsString() 
	{
		return fieldsString;
	}
	
    /**
     * Constructs an OrderDefinition from the given field names, all
     * with the same direction
     */
    public OrderDefinition(String[] fields, Direction direction) {
        this(fields, makeDirections(direction, fields.length));
    }

    /**
     * Constructs an OrderDefinition from the given parallel array of
     * field names and directions
     */
    public OrderDefinition(String[] fields, Direction[] directions) {
        // The two arrays are parallel and must have the same length. Field names are trimmed
        // before the metadata path check.
        this(new OrderElement[fields.length]);

        assert fields.length == directions.length;
        for (int i = 0; i < fields.length; i++) {
            elements[i] = new OrderElement(fields[i].trim(), directions[i]);
        }
    }
	
	// all fields in ascending direction
	public OrderDefinition(String...fields)
	{
	    this(fields, Direction.ASCENDING);
	}
	
	public OrderDefinition(Schema s, Direction order, String qualifier)
	{
		// Uses every schema field in schema order. For example, qualifier "t" with fields x and y
		// gives "t.x" and "t.y". When Util.isEmpty(qualifier) is true, no prefix is added.
		this(fieldsNames(s, qualifier), order);
	}
	
    public boolean isEmpty() {
        return elements == null || elements.length == 0;
    }

    private static Direction[] makeDirections(Direction direction, int size) {
        Direction[] dirs = new Direction[size];
        for (int i = 0; i < size; i++) {
            dirs[i] = direction;
        }
        return dirs;
    }
	
	private static String[] fieldsNames(Schema s, String qualifier)
	{
		String prefix = Util.isEmpty(qualifier) ? "" : qualifier + ".";
		String[] ret = new String[s.getFieldCount()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = prefix + s.getField(i).getName();
		return ret;
	}

    /**
     * Compares two order specs for compatibility.
     *
     * @param order
     *  the order to compare against
     *
     * @return True if the given order is compatible with this one.
     */
    public boolean isCompatible(OrderDefinition order) {
        // this is only valid if there are >= the number of elements 
        if (this.elements.length > order.elements.length) {
            return false;
        }
        // go through each field in order, if it doesn't have
        // a corresponding facet that is equatable, then we
        // need to verify it, otherwise we do not
        int otherIndex = 0;
        for (OrderElement e : this.elements) {
            // Skipped elements do not advance otherIndex.
            if (!order.containsEqualsElement(e.field)) {
                //we need to skip the fields that we've already "matched"
                while (otherIndex < order.elements.length &&
                        (order.elements[otherIndex].direction == Direction.EQUAL ||
                         order.elements[otherIndex].direction == Direction.EQUAL_NOT_NULL)) {
                     //skip
                    otherIndex++;
                }

                if (otherIndex == order.elements.length) {
                    return false;
                }

                OrderElement otherElement = order.elements[otherIndex];

                // Matching also requires the same direction and the same metadata flag.
                if (!e.equals(otherElement)) {
                    return false;
                }
                // Each element of the other order is matched at most once.
                otherIndex++;
            }
        }

        return true;
    }

    private boolean containsEqualsElement(String field) {
        for (int i = 0; i < elements.length; i++) {
            // Only the first element with this field name decides the result.
            if (elements[i].field.equals(field)) {
                return (elements[i].direction == Direction.EQUAL
                        || elements[i].direction == Direction.EQUAL_NOT_NULL);
            }
        }
        return false;
    }

	public OrderElement[]  getElements() { return elements; }

	@Override
	public String toString()
	{
		return Msg.format
			("OrderDefinition({0})",
			 new Object[]{Arrays.toString(getElements())});
	}
    
    /**
     * Produces "field direction" pairs joined by ", ". An empty definition gives "".
     */
    public String getStringRep() {
        if(isEmpty()) {
            return "";
        }
        
        StringBuilder bd = new StringBuilder(elements[0].toString());
        for(int i = 1; i < elements.length; i++) {
            bd.append(", ").append(elements[i]);
        }
        return bd.toString();
    }
    
    /**
     * Returns a copy of this OrderDefinition with every element reversed
     */
    public OrderDefinition reverse() {
        OrderElement[] newElements = new OrderElement[elements.length];
        for (int i = 0; i < elements.length; i++) {
            // The new definition shares no elements with this one, and its string lists are built
            // lazily.
            newElements[i] = elements[i].reverse();
        }
        return new OrderDefinition(newElements);
    }

    /**
     * Returns an OrderDefinition of the first length elements
     */
    public OrderDefinition prefix(int length) {
        // A negative length throws NegativeArraySizeException. The copied elements are the same
        // objects as in this definition.
        if (length == 0)
            return NONE;
        
        assert length <= elements.length;
        OrderElement[] newElements = new OrderElement[length];
        System.arraycopy(elements, 0, newElements, 0, length);
        return new OrderDefinition(newElements);
    }
}
