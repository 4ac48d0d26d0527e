/*
 * Builds one dividend record with every date set to the same day, copies it into a tuple of the
 * dividend schema, and checks that the flag, currency and amount fields carry the record's values.
 */
package com.melnodor.sb.adapter.iex.schema;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.Test;

import pl.zankowski.iextrading4j.api.stocks.v1.Dividends;

/**
 * One dividend record copied into a tuple of the dividend schema.
 */
public class DividendsSchemaBuilderTest {

    @Test
    public void aRecordWithAFlagFillsTheTuple() throws Exception {
        LocalDate day = LocalDate.of(2026, 11, 9);
        Dividends dividends = new Dividends(day, day, day, day, new BigDecimal("0.24"), "Cash", "USD",
                "Ordinary Shares", "quarterly", day);
        Tuple tuple = DividendsSchemaBuilder.getSchema().createTuple();
        DividendsSchemaBuilder.setTuple(tuple, dividends);
        assertEquals("Cash", tuple.getString("Flag"));
        assertEquals("USD", tuple.getString("Currency"));
        // A delta of 0.0 demands the decimal 0.24 convert to exactly the double of the literal
        // 0.24.
        assertEquals(0.24, tuple.getDouble("Amount"), 0.0);
    }
}
