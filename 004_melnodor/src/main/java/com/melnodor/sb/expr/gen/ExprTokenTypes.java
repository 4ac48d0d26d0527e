/*
 * Holds integer token-type codes as constants of an interface, so any class implementing it can
 * use the names without qualification. Each name maps to one unique code. The codes run from 1 to
 * 78, with 2 left unassigned. They cover end of input, tree markers, punctuation, operators,
 * keywords, literal forms, comments, whitespace and lexer fragments such as digits and escapes.
 * The file declares no methods, so it has no state and no call order.
 */
package com.melnodor.sb.expr.gen;

public interface ExprTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int DOUBLE = 4;
	int UNARY = 5;
	int FUNCTIONCALL = 6;
	int CAPTURENULL = 7;
	int STAR = 8;
	int AS_STAR = 9;
	int NO_FIX = 10;
	int PREFIX = 11;
	int SUFFIX = 12;
	int QUALIFIER = 13;
	int GENERAL_INFIX = 14;
	int LITERAL_LIST = 15;
	int SCHEMA_DEFINITION = 16;
	int TIMES = 17;
	int IDENTIFIER = 18;
	int DOT = 19;
	int AS = 20;
	int COMMA = 21;
	int AT = 22;
	int DEFINE = 23;
	int LPAREN = 24;
	int RPAREN = 25;
	int SEMICOLON = 26;
	int OR = 27;
	int AND = 28;
	int NE = 29;
	int EQ = 30;
	int EQ1 = 31;
	int EQ3 = 32;
	int LANGLE = 33;
	int LE = 34;
	int RANGLE = 35;
	int GE = 36;
	int BETWEEN = 37;
	int PLUS = 38;
	int MINUS = 39;
	int DIV = 40;
	int MOD = 41;
	int LBRACKET = 42;
	int RBRACKET = 43;
	int NOT = 44;
	int INTEGER = 45;
	int LONG = 46;
	int STRING_LITERAL = 47;
	int TOKEN_TRUE = 48;
	int TOKEN_FALSE = 49;
	int NULL = 50;
	int IF = 51;
	int THEN = 52;
	int ELSE = 53;
	int FUNCTION = 54;
	int CACHEABLE = 55;
	int LCURLY = 56;
	int RCURLY = 57;
	int DOLLARCURLY = 58;
	int EXTENDS = 59;
	int SL_COMMENT = 60;
	int ML_COMMENT = 61;
	int WS = 62;
	int THEN_ARROW = 63;
	int CLIKE_AND = 64;
	int CLIKE_OR = 65;
	int CLIKE_NOT = 66;
	int DIGIT = 67;
	int HEX_DIGIT = 68;
	int HEX_INTEGER_LITERAL = 69;
	int BIN_INTEGER_LITERAL = 70;
	int OCT_INTEGER_LITERAL = 71;
	int DEC_INTEGER_LITERAL = 72;
	int LITERAL_SUFFIX = 73;
	int LITERAL_CONTENTS = 74;
	int NEWLINE_IN_STRING = 75;
	int ESCAPED_CHAR = 76;
	int ALPHA = 77;
	int EXPONENT = 78;
}
