/*
 * Builds a typecheck error saying an actual schema differs from the expected one. The three
 * schema-taking constructors render each side as a human-readable string, IR sides through the
 * given provider, and pass the strings to the string constructor, which formats the message.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;

import java.text.MessageFormat;

/**
 * A TypecheckException describing a mismatch between an expected and an
 * actual schema.
 */
public class SchemaMismatchIrException extends TypecheckException {

    public SchemaMismatchIrException(LocatedItem loc, String msg, SchemaIr expected, SchemaIr actual, SchemaIrProvider provider) {
        this(loc, msg, expected.toHumanString(provider), actual.toHumanString(provider));
    }
    
    public SchemaMismatchIrException(LocatedItem loc, String msg, SchemaIr expected, Schema actual, SchemaIrProvider provider) {
        this(loc, msg, expected.toHumanString(provider), actual.toHumanString());
    }
    
    public SchemaMismatchIrException(LocatedItem loc, String msg, Schema expected, SchemaIr actual, SchemaIrProvider provider) {
        this(loc, msg, expected.toHumanString(), actual.toHumanString(provider));
    }

	public SchemaMismatchIrException(LocatedItem loc, String msg, String expected, String actual) {
		// For example, msg "Bad input" with sides "(a int)" and "(b long)" yields: Bad input.
		// Expected "(a int)", got "(b long)".
		super(loc, MessageFormat.format("{0}.  Expected \"{1}\", got \"{2}\"", msg, expected, actual));
	}
}
