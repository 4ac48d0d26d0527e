/*
 * Handler that fetches the IEX-listed symbol directory through the IEX Cloud client, optionally
 * for a given date. Each directory entry is copied into an element tuple, and all of them are
 * returned together as the list field "IEXSymbolDirectories" of one tuple built from the list
 * schema.
 */
package com.melnodor.sb.adapter.iex.rest.referencedata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.IEXSymbolDirectorySchemaBuilder;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.refdata.IEXSymbolDirectory;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.refdata.IEXSymbolDirectoryRequestBuilder;

/**
 * The Class IEXSymbolDirectoryHandler.
 */
public class IEXSymbolDirectoryHandler extends AbstractIEXHandler {

	/**
	 * Instantiates a new IEX symbol directory handler.
	 *
	 * @param operator the operator
	 */
	public IEXSymbolDirectoryHandler(IIEXOperator operator) {
		super(operator);
	}

	@Override
	public Schema createSchema() {
		return IEXSymbolDirectorySchemaBuilder.getListSchema();
	}

	@Override
	public Tuple request(Timestamp date) throws TupleException {
		IEXCloudClient client = createIEXCloudClient();

		IEXSymbolDirectoryRequestBuilder iexSymbolDirectoryRequestBuilder = new IEXSymbolDirectoryRequestBuilder();
		
		if (date != null){
			Instant instant = Instant.ofEpochMilli(date.toDate().getTime());
			// The date is taken in the JVM's default zone, so the same timestamp can select
			// different days on hosts in different zones.
			iexSymbolDirectoryRequestBuilder.withDate(LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalDate());
		}		
		
		List<IEXSymbolDirectory> iexSymbolDirectoryList = client.executeRequest(iexSymbolDirectoryRequestBuilder.build());
		
		Tuple tuple = getSchema().createTuple();

		List<Tuple> iexSymbolDirectoryTuples = new ArrayList<Tuple>();

		for (IEXSymbolDirectory iexSymbolDirectory : iexSymbolDirectoryList) {
			// The element tuple's schema comes from the element type of the "IEXSymbolDirectories"
			// list field, which keeps each entry consistent with the list it joins.
			Tuple iexSymbolDirectoryTuple = getSchema().getField("IEXSymbolDirectories").getElementType().getSchema().createTuple();
			IEXSymbolDirectorySchemaBuilder.setTuple(iexSymbolDirectoryTuple, iexSymbolDirectory);
			iexSymbolDirectoryTuples.add(iexSymbolDirectoryTuple);
		}

		// The field name must match the one used for the element schema above and the one defined
		// by the list schema.
		tuple.setList("IEXSymbolDirectories", iexSymbolDirectoryTuples);

		return tuple;
	}
}
