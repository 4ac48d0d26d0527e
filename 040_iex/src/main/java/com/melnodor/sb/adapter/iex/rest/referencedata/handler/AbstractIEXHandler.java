package com.melnodor.sb.adapter.iex.rest.referencedata.handler;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.BaseAbstractIEXHandler;
import com.melnodor.sb.adapter.iex.IIEXOperator;

/**
 * The Class AbstractIEXHandler.
 */
public abstract class AbstractIEXHandler extends BaseAbstractIEXHandler {
	
	/** The Constant COMMAND_SYMBOLS. */
	public static final String COMMAND_SYMBOLS = "Symbols";
	
	/** The Constant COMMAND_IEX_DIVIDENDS. */
	public static final String COMMAND_IEX_DIVIDENDS = "IEXDividends";
	
	/** The Constant COMMAND_IEX_SYMOBL_DIRECTORY. */
	public static final String COMMAND_IEX_SYMOBL_DIRECTORY = "IEXSymbolDirectory";
	
	/**
	 * Instantiates a new abstract IEX handler.
	 *
	 * @param operator the operator
	 */
	public AbstractIEXHandler(IIEXOperator operator) {
		// The command names above are matched case-insensitively against the control tuple's
		// Command field. request is passed null when that tuple has no Date.
		super(operator);
	}
	
	/**
	 * Request.
	 *
	 * @param date the date
	 * @return the tuple
	 * @throws TupleException the tuple exception
	 */
	public abstract Tuple request(Timestamp date) throws TupleException;

}
