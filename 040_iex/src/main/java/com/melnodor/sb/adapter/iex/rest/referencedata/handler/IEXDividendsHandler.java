/*
 * Handler that fetches IEX dividend records through the IEX Cloud client, optionally for a given
 * date. Every record is copied into its own element tuple, and all of them are returned as the
 * list field "IEXDividends" of a single tuple built from the list schema.
 */
package com.melnodor.sb.adapter.iex.rest.referencedata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.IEXDividendsSchemaBuilder;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import pl.zankowski.iextrading4j.api.refdata.IEXDividends;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.refdata.IEXDividendsRequestBuilder;

/**
 * The Class IEXDividendsHandler.
 */
public class IEXDividendsHandler extends AbstractIEXHandler {

	/**
	 * Instantiates a new IEX dividends handler.
	 *
	 * @param operator the operator
	 */
	public IEXDividendsHandler(IIEXOperator operator) {
		super(operator);
	}

	@Override
	public Schema createSchema() {
		return IEXDividendsSchemaBuilder.getListSchema();
	}

	@Override
	public Tuple request(Timestamp date) throws TupleException {
		
		IEXCloudClient client = createIEXCloudClient();

		IEXDividendsRequestBuilder iexDividendsRequestBuilder = new IEXDividendsRequestBuilder();
		
		if (date != null){
			// The timestamp becomes epoch milliseconds, then an Instant, then a calendar date in
			// the JVM's default zone. A time near midnight UTC can therefore map to a neighbouring
			// day depending on the host zone.
			Instant instant = Instant.ofEpochMilli(date.toDate().getTime());
			iexDividendsRequestBuilder.withDate(LocalDateTime.ofInstant(instant, ZoneId.systemDefault()).toLocalDate());
		}

		List<IEXDividends> iexDividendList = client.executeRequest(iexDividendsRequestBuilder.build());
		
		Tuple tuple = getSchema().createTuple();

		List<Tuple> iexDividendTuples = new ArrayList<Tuple>();

		for (IEXDividends iexDividend : iexDividendList) {
			// The element schema is taken from the list field's element type, so the element
			// tuples match the list the outer tuple will hold.
			Tuple iexDividendTuple = getSchema().getField("IEXDividends").getElementType().getSchema().createTuple();
			IEXDividendsSchemaBuilder.setTuple(iexDividendTuple, iexDividend);
			iexDividendTuples.add(iexDividendTuple);
		}

		// An empty response still yields a tuple, carrying an empty list.
		tuple.setList("IEXDividends", iexDividendTuples);

		return tuple;
	}
}
