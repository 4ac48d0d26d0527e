/*
 * Gives each lexer and parser token type a fixed integer, used as the type of ANTLR tokens and
 * tree nodes. Interface int fields are compile-time constants that other classes copy in, so
 * renumbering one means rebuilding all the code that uses it.
 */
package com.melnodor.sb.streamsql.gen;

public interface StreamSQLLexerTokenTypes {
	/**
	 * ANTLR 2 reserves 1 for end of input and 3 for null tree lookahead. Value 2 is left unused,
	 * and ordinary types start at 4.
	 */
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
	/**
	 * EQ, EQ1 and EQ3 are separate types, so a rule that matches one of them does not match the
	 * others.
	 */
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
	/**
	 * Comments and whitespace also have token types of their own.
	 */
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
	/**
	 * From here to VJOIN the keyword tokens run mostly in alphabetical order, and each keyword has
	 * its own type.
	 */
	int ADVANCE = 79;
	int ALWAYS = 80;
	int APPLY = 81;
	int ASC = 82;
	int BSORT = 83;
	int BY = 84;
	int CREATE = 85;
	int CONSTANT = 86;
	int DECLARE = 87;
	int DEFAULT = 88;
	int DELETE = 89;
	int DESC = 90;
	int DUPLICATE = 91;
	int ERROR = 92;
	int EVERY = 93;
	int EXCEPT = 94;
	int FOREACH = 95;
	int FROM = 96;
	int GATHER = 97;
	int GROUP = 98;
	int HAVING = 99;
	int HEARTBEAT = 100;
	int IMPLEMENTS = 101;
	int IMPORT = 102;
	int INDEX = 103;
	int INPUT = 104;
	int INSERT = 105;
	int INTO = 106;
	int JOIN = 107;
	int LIMIT = 108;
	int LOCK = 109;
	int LOCKSET = 110;
	int KEY = 111;
	int MATERIALIZED = 112;
	int MERGE = 113;
	int METRONOME = 114;
	int OFFSET = 115;
	int ON = 116;
	int ORDER = 117;
	int OUTER = 118;
	int OUTPUT = 119;
	int PARALLEL = 120;
	int PARAMETERS = 121;
	int PARTITION = 122;
	int PATTERN = 123;
	int PRIMARY = 124;
	int SECONDARY = 125;
	int PREDICATE = 126;
	int PRIVATE = 127;
	int PUBLIC = 128;
	int REPLACE = 129;
	int RETURNING = 130;
	int SCHEMA = 131;
	int SELECT = 132;
	int SET = 133;
	int SIZE = 134;
	int SLACK = 135;
	int STREAM = 136;
	int TABLE = 137;
	int TIMEOUT = 138;
	int TRUNCATE = 139;
	int TUPLES = 140;
	int UNION = 141;
	int UNLOCK = 142;
	int UPDATE = 143;
	int USING = 144;
	int WHERE = 145;
	int WINDOW = 146;
	int WITH = 147;
	int WITHIN = 148;
	int VALID = 149;
	int VJOIN = 150;
	/**
	 * ARROW holds the highest value, 151, so any table sized by token type must cover it.
	 */
	int ARROW = 151;
}
