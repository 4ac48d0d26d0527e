package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.operator.TypecheckException;

/**
 * Base WITSML SOAP Output Adapter. All WITSML Adapters that send up data should extend this.
 */
public abstract class WitsmlOutputBase extends WitsmlBase
{
	/** Data input port number <code>{@value}</code>. */
	public static final int DATA_IN_PORT = 0;

	/** Status output port <code>{@value}</code>. */
	public static final int STATUS_OUTPUT_PORT = 0;
	

	// --------------------------------------------------------------
	// Adapter Properties
	// --------------------------------------------------------------
	@Override
	protected int getDataInPortNumber()
	{
		return DATA_IN_PORT;
	}

	@Override
	protected int getStatusOutputPortNumber()
	{
		// Port 0 carries status because output adapters have no data output port.
		return STATUS_OUTPUT_PORT;
	}

	@Override
	protected XMLTupleConverter createXMLTupleConvert(String dateFormat)
	{
		// This base supplies no XML-to-tuple converter.
		return null;
	}
	
	/**
	 * There is no data output schema to declare here.
	 */
	@Override
	protected void setTypecheckSchemaPriorToStatusPort() throws TypecheckException
	{
		
	}
	
	
	@Override
	protected int getDataOutPortNumber()
	{
		// -1 marks that no data output port exists.
		return -1; // no data output port for output operations
	}
	
	// --------------------------------------------------------------
	// Adapter Operation Code
	// --------------------------------------------------------------

	/**
	 * Performs the SOAP action for the given input tuple.
	 */
	@Override
	protected abstract void performSOAPAction(Tuple t);
}
