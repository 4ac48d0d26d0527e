package com.melnodor.sb.adapter.common.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV records from a Reader, one record per call, for the adapters that turn CSV text into tuples.
 * A record ends at a line break (\n, \r or \r\n) outside quotes; a quoted field may hold delimiters, line
 * breaks and doubled quotes. An empty line gives an empty record (length 0); the end of input gives null.
 * <p>
 * In tail mode a record not yet ended by a line break is kept, and the next call goes on reading it, so a
 * line that is still being written is never returned in part.
 */
public class CSVTupleReader {
    private final Reader reader;
    private final char delimiter;
    private final char quoteChar;
    private final boolean quoting;

    // the record being read; kept across calls when tail mode finds the input ended within it
    private final List<String> fields = new ArrayList<String>();
    private final StringBuilder field = new StringBuilder();
    private boolean fieldQuoted = false;
    private boolean inQuotes = false;
    private boolean quoteSeen = false;
    private boolean started = false;
    private boolean skipLF = false;
    private int charsRead = 0;
    private int lastReadRecordBytesRead = 0;

    /**
     * A reader with no quote character: every delimiter separates fields.
     */
    public CSVTupleReader(Reader reader, char delimiter) {
        this.reader = reader;
        this.delimiter = delimiter;
        this.quoteChar = 0;
        this.quoting = false;
    }

    public CSVTupleReader(Reader reader, char delimiter, char quoteChar) {
        this.reader = reader;
        this.delimiter = delimiter;
        this.quoteChar = quoteChar;
        this.quoting = true;
    }

    /**
     * @return the fields of the next record, an empty array for an empty line, null at the end of input
     */
    public String[] readRecord() throws IOException {
        return readRecord(false);
    }

    /**
     * @param tailMode if true, a record the input ends within is not returned: null is returned and the
     *            record is completed by later calls once more input has arrived
     * @return the fields of the next record, an empty array for an empty line, null if no record is complete
     */
    public String[] readRecord(boolean tailMode) throws IOException {
        int c;
        while ((c = reader.read()) != -1) {
            char ch = (char) c;
            ++charsRead;
            if (skipLF) {
                skipLF = false;
                if (ch == '\n') {
                    continue;
                }
            }
            started = true;
            if (inQuotes) {
                if (!quoteSeen) {
                    if (ch == quoteChar) {
                        quoteSeen = true;
                    } else {
                        field.append(ch);
                    }
                    continue;
                }
                // a quote inside quotes: doubled, it stands for one quote; else it closed the quoted text
                quoteSeen = false;
                if (ch == quoteChar) {
                    field.append(ch);
                    continue;
                }
                inQuotes = false;
            }
            if (ch == delimiter) {
                endField();
            } else if (ch == '\n') {
                return endRecord();
            } else if (ch == '\r') {
                if (reader.markSupported()) {
                    reader.mark(1);
                    int next = reader.read();
                    if (next == '\n') {
                        ++charsRead;
                    } else {
                        reader.reset();
                        skipLF = next == -1;
                    }
                } else {
                    skipLF = true;
                }
                return endRecord();
            } else if (quoting && ch == quoteChar && field.length() == 0 && !fieldQuoted) {
                inQuotes = true;
                fieldQuoted = true;
            } else {
                field.append(ch);
            }
        }
        if (tailMode || !started) {
            return null;
        }
        return endRecord();
    }

    /**
     * @return the number of characters the last record returned took from the reader, its line break
     *         included (its size in bytes for a single-byte charset)
     */
    public int getLastReadRecordBytesRead() {
        return lastReadRecordBytesRead;
    }

    private void endField() {
        fields.add(field.toString());
        field.setLength(0);
        fieldQuoted = false;
        inQuotes = false;
        quoteSeen = false;
    }

    private String[] endRecord() {
        String[] record;
        if (fields.isEmpty() && field.length() == 0 && !fieldQuoted) {
            record = new String[0];
        } else {
            endField();
            record = fields.toArray(new String[fields.size()]);
            fields.clear();
        }
        lastReadRecordBytesRead = charsRead;
        charsRead = 0;
        started = false;
        return record;
    }
}
