package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.fix.FIXAdapterBase;
import com.melnodor.sb.operator.TypecheckException;

/**
 * Sends each input tuple as a FIX message on a venue's session: MsgType, a field of the dictionary by name, tag n
 * by {@code __tag_<n>}, a repeating group from a list of tuples named after its count field, or the whole message
 * from {@code __FIXMessageBody}. SenderCompID/TargetCompID (and SenderSubID where it names the session) choose
 * the session when the settings hold more than one.
 */
public abstract class FIXOutputBase extends FIXAdapterBase {
	private static final long serialVersionUID = 6870328838402719447L;

	protected FIXOutputBase(String shortName, String name) {
		super(shortName, name);
		setPortHints(1, 0);
	}

	/** The schema of the tuples to send. */
	public Schema getAppInputSchema() {
		return getInputSchema(0);
	}

	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();
		requireInputPortCount(1);
		Schema schema = getAppInputSchema();
		if (schema != null && !schema.hasField("MsgType") && !schema.hasField("__FIXMessageBody")) {
			throw new TypecheckException(getLocation(),
					"The input schema needs a MsgType field (or __FIXMessageBody with the whole message)");
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		Schema schema = getAppInputSchema();
		if (schema != null) {
			engine.checkSchema(schema);
		}
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		engine.send(tuple);
	}
}
