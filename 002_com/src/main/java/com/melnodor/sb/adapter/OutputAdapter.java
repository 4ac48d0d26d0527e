package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

/**
 * This class exists now to document the definition of an Output Adapter.
 * An Output Adapter is an Operator that passes input to an external entity instead of to
 * another Operator within the module such as a file, a server, or a database.
 * Output Adapter operators do not typically emit output tuples.
 *
 */
public abstract class OutputAdapter extends Operator {
}
