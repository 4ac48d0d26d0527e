package com.melnodor.sb.expr.gen;

import com.melnodor.sb.streamsql.gen.StreamSQLParser;

import java.util.Arrays;

/**
 * The expression language's token names. Expressions are parsed by StreamSQLParser's expression
 * rules, whose token types 1 to {@link ExprTokenTypes#EXPONENT} are those of
 * {@link ExprTokenTypes}; this holds their names (StreamSQLParser's names for those types).
 */
public final class ExprParser implements ExprTokenTypes {

    /** Name of each expression token type, indexed by type. */
    public static final String[] _tokenNames = Arrays.copyOf(StreamSQLParser._tokenNames, EXPONENT + 1);

    private ExprParser() {
    }
}
