// Stand-in for the host platform's comparison operators of a range key query.
package com.kabira.platform;

public enum KeyComparisonOperator {
	EQ, GT, GTE, LT, LTE;

	/** Whether a stored value that compares {@code cmp} against the query value passes. */
	boolean accepts(int cmp) {
		switch (this) {
		case EQ:
			return cmp == 0;
		case GT:
			return cmp > 0;
		case GTE:
			return cmp >= 0;
		case LT:
			return cmp < 0;
		default:
			return cmp <= 0;
		}
	}
}
