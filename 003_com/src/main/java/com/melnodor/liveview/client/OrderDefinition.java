/*
 * Keeps an ordering over named fields as two parallel lists, one of field names and one of
 * directions, where index i in each describes the same column. The add overloads append to both
 * lists together, so they stay the same length. That list of pairs can be printed as joined names,
 * as joined directions, or as "field DIR" pairs, passed to a visitor, or flipped into a new
 * reversed definition. NONE is a shared instance with no fields.
 */
package com.melnodor.liveview.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the direction of each column in an order definition.
 *
 */
public class OrderDefinition {

	public static final OrderDefinition NONE = new OrderDefinition();
	
	/**
	 * Each constant overrides reverse to return the other one, and toString gives the short form,
	 * ASC or DESC, which the string methods below print.
	 */
	public static enum Direction {
		ASCENDING	("ASC")  { @Override public Direction reverse() { return DESCENDING; } },
		DESCENDING	("DESC") { @Override public Direction reverse() { return ASCENDING; } }
		;
		
		private final String rep;
		
		Direction(String shortHand) { rep = shortHand; }
		public abstract Direction reverse();
		
		@Override public String toString() { return rep; }
	}
	
	/**
	 * Parallel to fields: every add appends the same count to both lists, and later methods index
	 * both lists by the same position.
	 */
	List<Direction> directions = new ArrayList<Direction>();
	List<String> fields = new ArrayList<String>();
	
	
	/** Add a list of fields to this definition with the default ordering of ASCENDING */
	public OrderDefinition add(String ... flds) {
		fields.addAll(Arrays.asList(flds));
		directions.addAll(makeDirections(Direction.ASCENDING, flds.length));
		return this;
	}
	
	/** Add a list of fields to this definition, with each field having the given Direction */
	public OrderDefinition add(Direction dir, String... flds) {
		fields.addAll(Arrays.asList(flds));
		directions.addAll(makeDirections(dir, flds.length));
		return this;
	}
	
	/** Add a list of fields to this definition, with a Direction for each field specified. */
	public OrderDefinition add(Direction[] dir, String... flds) {
		// Both lists are checked before either one is touched; for example, 2 directions with 3
		// fields throws and leaves the definition unchanged.
		if (dir.length != flds.length) {
			throw new IllegalArgumentException("Number of Directions and fields must be equal.");
		}
		fields.addAll(Arrays.asList(flds));
		directions.addAll(Arrays.asList(dir));
		return this;
	}

	private static List<Direction> makeDirections(Direction direction, int size) {
		List<Direction> dirs = new ArrayList<Direction>();

		for (int i = 0; i < size; i++) {
			dirs.add(direction);
		}

		return dirs;
	}
	
	/**
	 * Joins the names with ", ", so fields a and b give "a, b"; with no fields the result is "".
	 */
	public String getFieldsString() {
		StringBuilder ret = new StringBuilder();
		Iterator<String> iter = fields.iterator();
		
		if (iter.hasNext()) {
			ret.append(iter.next());
		}
		
		while (iter.hasNext()) {
			ret.append(", ").append(iter.next());
		}
		
		return ret.toString();
	}
	
	public String getDirectionsString() {
		StringBuilder ret = new StringBuilder();
		Iterator<Direction> iter = directions.iterator();
		
		if (iter.hasNext()) {
			ret.append(iter.next());
		}
		
		while (iter.hasNext()) {
			ret.append(", ").append(iter.next());
		}
		
		return ret.toString();
	}
	
	/**
	 * Pairs each field with the direction at the same index; add("a").add(Direction.DESCENDING,
	 * "b") prints "a ASC, b DESC".
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		
		int i = 0;
		for (String f : fields) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(f).append(" ").append(directions.get(i++));
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds a new definition with every direction flipped and leaves this one as it is; "a ASC, b
	 * DESC" becomes "a DESC, b ASC".
	 */
	public OrderDefinition reverse() {
		Direction[] newDirections = new Direction[directions.size()];
		
		for (int i = 0; i < directions.size(); i++) {
			newDirections[i] = directions.get(i).reverse();
		}
		
		return new OrderDefinition().add(newDirections, fields.toArray(new String[0]));
	}
	
	/**
	 * Hands over the pairs in the order they were added; the loop follows the directions list and
	 * relies on fields having the same length.
	 */
	public void traverseOrderDefinition(OrderDefinitionVisitor v) {
		Iterator<Direction> dirIter = directions.iterator();
		Iterator<String> fieldIter = fields.iterator();
		
		while (dirIter.hasNext()) {
			v.accept(fieldIter.next(), dirIter.next());
		}
	}
	
	public interface OrderDefinitionVisitor {
		public void accept(String field, Direction dir);
	}
}
