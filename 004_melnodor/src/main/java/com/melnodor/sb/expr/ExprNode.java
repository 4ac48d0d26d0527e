/*
 * Declares an empty public class that adds no fields or methods of its own.
 */
package com.melnodor.sb.expr;

public class ExprNode {

}
