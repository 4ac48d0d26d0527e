package com.melnodor.sb.adapter.cdc.oracle;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.misc.Interval;

/**
 * A character stream that hands the lexer every character in one case (upper or lower), so the
 * grammar's keywords match whatever case the SQL text uses, while token texts keep the original
 * case. One instance is reused: reset points it at the next statement.
 */
public class CaseChangingCharStream implements CharStream {

	private CharStream stream = CharStreams.fromString("");
	private boolean upper = true;

	public CaseChangingCharStream() {
	}

	/**
	 * Reads from stream from now on, changing characters to upper case when upper is true, else to
	 * lower case.
	 */
	public void reset(CharStream stream, boolean upper) {
		this.stream = stream;
		this.upper = upper;
	}

	@Override
	public String getText(Interval interval) {
		return stream.getText(interval);
	}

	@Override
	public void consume() {
		stream.consume();
	}

	@Override
	public int LA(int i) {
		int c = stream.LA(i);
		if (c <= 0) {
			return c;
		}
		return upper ? Character.toUpperCase(c) : Character.toLowerCase(c);
	}

	@Override
	public int mark() {
		return stream.mark();
	}

	@Override
	public void release(int marker) {
		stream.release(marker);
	}

	@Override
	public int index() {
		return stream.index();
	}

	@Override
	public void seek(int index) {
		stream.seek(index);
	}

	@Override
	public int size() {
		return stream.size();
	}

	@Override
	public String getSourceName() {
		return stream.getSourceName();
	}
}
