package com.melnodor.sb.ir;

/**
 * Sort priority categories, in priority order.
 */
public enum SortPriority {
	/**
	 * Declaration order is the priority order; reordering the constants changes any ordinal or
	 * compareTo sort.
	 */
	DATA,
	INPUT,
	OUTPUT,
	REFERENCE,
	OPERATOR,
	OTHER
}
