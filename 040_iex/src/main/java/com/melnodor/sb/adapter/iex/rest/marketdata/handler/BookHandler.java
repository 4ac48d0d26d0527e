/*
 * Fetches order book data from IEX Cloud for the requested symbols and returns one tuple whose
 * "Book" field holds a list with one tuple per symbol. The request method first checks the symbol
 * list. It then builds a client, runs the book request and converts each symbol's book into bid
 * and ask fields through BookSchemaBuilder. The outer schema is the book list schema that
 * createSchema returns.
 */
package com.melnodor.sb.adapter.iex.rest.marketdata.handler;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.iex.IIEXOperator;
import com.melnodor.sb.adapter.iex.schema.BookEntrySchemaBuilder;
import com.melnodor.sb.adapter.iex.schema.BookSchemaBuilder;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.zankowski.iextrading4j.api.marketdata.Book;
import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.rest.request.marketdata.BookRequestBuilder;

public class BookHandler extends AbstractIEXHandler {
  public BookHandler(IIEXOperator operator) {
    super(operator);
  }

  @Override
  protected Schema createSchema() {
    return BookSchemaBuilder.getBookListSchema();
  }

  @Override
  public Tuple request(Timestamp tstamp, List<?> symbols) throws TupleException {
    // A null or empty list is reported as an ERROR status on the operator's status port and
    // answered with null instead of a tuple, so callers must handle a null result.
    if(symbols == null || symbols.size() == 0) {
      operator.getStatusPort().onStatus(Operator.LogLevel.ERROR, "Request Error",
          new String[] { "Control", COMMAND_BOOK, "Error",
              String.format("%s must have at least %d symbol specified", COMMAND_BOOK, 1) });
      return null;
    }

    IEXCloudClient client = createIEXCloudClient();

    Tuple result = getSchema().createTuple();
    // The symbols are copied into a String array, so every element must be a String or toArray
    // throws ArrayStoreException; the response maps each symbol to its book.
    Map<String, Book> data =
        client.executeRequest((symbols != null && symbols.size() > 0) ? new BookRequestBuilder()
            .withSymbols(symbols.toArray(new String[0])).build()
            : new BookRequestBuilder().withAllSymbols().build());

    List<Tuple> tuples = new ArrayList<>();
    Schema bookEntry = BookEntrySchemaBuilder.getSchema();

    for(Map.Entry<String, Book> entry : data.entrySet()) {
      // Each per-symbol tuple is built from the element schema of the outer "Book" list field, so
      // it matches what setList expects below.
      Tuple bookTuple = getSchema().getField("Book").getElementType().getSchema().createTuple();
      bookTuple.setString("Symbol", entry.getKey());
      BookSchemaBuilder.setBidAskFields(bookEntry, entry.getValue(), bookTuple);
      tuples.add(bookTuple);
    }

    result.setList("Book", tuples);

    return result;
  }
}
