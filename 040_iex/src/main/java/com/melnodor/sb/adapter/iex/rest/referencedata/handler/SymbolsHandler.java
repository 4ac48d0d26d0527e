/*
 * Handler that fetches every symbol supported for trading through the IEX Cloud client and returns
 * them as the list field "Symbols" of a single tuple. Unlike the other two handlers, it ignores
 * the date argument and always requests the full, undated list.
 */
package com.melnodor.sb.adapter.iex.rest.referencedata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.SymbolsSchemaBuilder;

import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.refdata.ExchangeSymbol;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.refdata.SymbolsRequestBuilder;

/**
 * The Class SymbolsHandler.
 */
public class SymbolsHandler extends AbstractIEXHandler {

	/**
	 * Instantiates a new symbols handler.
	 *
	 * @param operator the operator
	 */
	public SymbolsHandler(IIEXOperator operator) {
		super(operator);
	}
	
	@Override
	public Schema createSchema() {
		return SymbolsSchemaBuilder.getListSchema();
	}

	@Override
	public Tuple request(Timestamp date) throws TupleException {
		IEXCloudClient client = createIEXCloudClient();
				
		SymbolsRequestBuilder sb =
				new SymbolsRequestBuilder();
		
		// No date is applied to this request, so any Date on the control tuple has no effect on
		// the Symbols command.
		List<ExchangeSymbol> symbolsList = client.executeRequest(sb.build());
		
		Tuple tuple = getSchema().createTuple();

		List<Tuple> symbolTuples = new ArrayList<Tuple>();

		for (ExchangeSymbol symbol : symbolsList){
			// Each element tuple uses the element type of the "Symbols" list field, so its fields
			// match what SymbolsSchemaBuilder fills in.
			Tuple symbolTuple = getSchema().getField("Symbols").getElementType().getSchema().createTuple();
			SymbolsSchemaBuilder.setTuple(symbolTuple, symbol);
			symbolTuples.add(symbolTuple);
		}
		
		tuple.setList("Symbols", symbolTuples);
					
		return tuple;
	}

}
