/*
 * Holds the settings of a locally stored query table and validates any rows it is to be preloaded
 * with. Setters record truncation flags, partitioning, input status and the preload parameters,
 * and the getters report them back, with empty strings for unset distribution settings.
 * setPreloadData rejects preload data on an input table, then sends inline text or a class-path
 * file to validateDelimited or validateJson by format. Each parse failure becomes a
 * TypecheckException that carries a source location. postProcess appends the items produced by
 * QueryTableReplication to those returned by the superclass.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DTMTablePartitioning;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * This class is the core implementation of a Query Table.
 */
public class ConcreteQueryTable extends QueryTableImpl implements AppQueryTable {

    /**
     * Applies only to preload files read through a BufferedReader; inline text is validated line
     * by line in full.
     */
    private static final int FILE_LINES_TO_CHECK = 50;    // check only a reasonable number of leading lines in preload file

    /**
     * Fixed at construction and reported by getStorageMethod and toString.
     */
    private final StorageMethod storageMethod;
    /**
     * Written by setTruncate and read back by truncateOnStartup.
     */
    private boolean truncateOnStartup;
    private boolean truncateOnShutdown;
    /**
     * An empty value means the table is not distributed; only setTablePartitioning fills it.
     */
    private Optional<String> dataDistributionPolicyName = Optional.empty();
    private Optional<TablePartitioningIr.DataMapperType> dataMapperType = Optional.empty();
    /**
     * Replaced by setPreloadData before validation runs, so it holds the new parameters even when
     * validation then throws.
     */
    private QueryDataParamsIr.PreloadedData preloadedData = QueryDataParamsIr.PreloadedData.createEmpty();

    /**
     * Only moves from false to true, through markReplicated.
     */
    private boolean replicated = false;

    /**
     * An input table is treated as a placeholder and may not receive preload data.
     */
    private boolean isInput = false;

    public ConcreteQueryTable(App ownerApp,
                              LocatedString name,
                              String description,
                              Schema baseSchema,
                              StorageMethod storageMethod,
                              List<? extends TableIndex> indices,
                              TableVisibility visibility,
                              DeltaStreamPortIr delta)
      throws StreamBaseException {
        // The error sink is taken from the owning app, so problems found by the base class are
        // reported there.
        super(ownerApp, name, description, baseSchema, indices, visibility, ownerApp.getErrors(), delta);
        this.storageMethod = storageMethod;
    }

    /**
     * Controls only truncation at startup; shutdown truncation has its own setter.
     */
    public void setTruncate(boolean doTruncate) {
        this.truncateOnStartup = doTruncate;
    }

    /**
     * Indicates the table should be truncated when the app shuts down
     */
    @Override
    public void setTruncateOnShutdown(boolean truncate) {
        this.truncateOnShutdown = truncate;
    }

    public void setTablePartitioning(DTMTablePartitioning tablePartitioning) {
        assert tablePartitioning != null;
        // ofNullable lets a partitioning without a policy name leave the table non-distributed,
        // since isDataDistributed checks only this field; each call replaces both values.
        this.dataDistributionPolicyName = Optional.ofNullable(tablePartitioning.getDataDistributionPolicyName());
        this.dataMapperType = Optional.ofNullable(tablePartitioning.getDataMapperType());
    }

    @Override
    public boolean isInput() {
        return isInput;
    }

    public void setInput(boolean isInput) {
        this.isInput = isInput;
    }

    @Override
    public String getDescription() {
        // describe() is consulted twice, and a null result becomes an empty string.
        return describe() == null ? "" : describe();
    }

    @Override
    public boolean isShared() {
        // A table counts as shared exactly when its visibility is exposed.
        return getVisibility().isExposed();
    }

    @Override
    public String getDataLocation() {
        // This implementation reports the same location for every table.
        return "Local";
    }

    @Override
    public boolean isDataDistributed() {
        // Depends on the policy name alone; a mapper type set without a policy does not count.
        return dataDistributionPolicyName.isPresent();
    }

    @Override
    public String getDataDistributionPolicy() {
        return dataDistributionPolicyName.orElse("");
    }

    @Override
    public String getDataMapperType() {
        // An unset mapper type is reported as an empty string rather than null.
        if (!dataMapperType.isPresent()) {
            return "";
        }

        return dataMapperType.get().toString();
    }

    @Override
    public String toString() {
        // Truncation on shutdown is not part of this text.
        return super.toString()
               + "[storageMethod=" + this.storageMethod
               + ", truncateOnStartup=" + this.truncateOnStartup
               + ", preloadedData=" + this.preloadedData
               + ", replicated=" + this.replicated
               + ", dataDistributionPolicyName=" + this.dataDistributionPolicyName.orElse("")
               + ", dataMapperType=" + (this.dataMapperType.isPresent() ? (Serializable) this.dataMapperType.get() : "")
               + ", isInput=" + this.isInput + "]";
    }

    /**
     * Validates data for table preloading.  Called with preload info parameters from IR.
     *
     * @param preloadedData preload info parameters
     * @throws StreamBaseException if the data or file is inaccessible or does not match the table schema
     */
    public void setPreloadData(QueryDataParamsIr.PreloadedData preloadedData) throws StreamBaseException {
        // If this is a table import, validate that we don't have preloaded data
        if (preloadedData.preloadMode().get() != QueryTypecheckInfo.PreloadedMode.EMPTY && this.isInput()) {
            // The check runs before the field is assigned, so a rejected call leaves the previous
            // preload data in place.
            throw new StreamBaseException(this, "Cannot preload data to a query table that is a placeholder");
        }

        // Stored before validation, so a later validation failure still leaves these parameters
        // recorded.
        this.preloadedData = preloadedData;
        Schema schema = getSchema();
        // Each case ends in a return or a throw, so nothing after this switch runs for these three
        // modes.
        switch (preloadedData.preloadMode().get()) {
            case EMPTY:
                return;                 // no preloaded data
            case TEXT:
                // Inline text is passed with its location, so a parse error carries the position
                // of that text.
                switch(preloadedData.format().get()) {
                    case CSV:
                        ConcreteQueryTable.validateDelimited(schema, preloadedData.textForRows().getLocated(), CSV.DEFAULT_FORMAT);
                        return;
                    case TSV:
                        ConcreteQueryTable.validateDelimited(schema, preloadedData.textForRows().getLocated(), CSV.TAB_FORMAT_INFO);
                        return;
                    case JSON:
                        ConcreteQueryTable.validateJson(schema, preloadedData.textForRows().getLocated());
                        return;
                }
                // Reached only when the text format is none of CSV, TSV or JSON.
                throw new StreamBaseException("Unrecognized preload format " + preloadedData.format().get());

            case FILE:
                // The file name must be relative; a leading slash is added below for the
                // class-relative lookup.
                assert !preloadedData.fileForRows().get().startsWith("/") : preloadedData.fileForRows().get();
                // Resolve the file as a resource, first via this class, then via the context class loader
                String resourceName = "/" + preloadedData.fileForRows().get();
                InputStream stream = null;
                try {
                    // This class's loader is tried first, and the thread context class loader is
                    // only a fallback. An empty name names no file (not the class path's root).
                    stream = resourceName.length() > 1 ? this.getClass().getResourceAsStream(resourceName) : null;
                    // Class.getResourceAsStream treats a leading slash as an absolute path, while
                    // ClassLoader lookups take names without it, hence substring(1); for
                    // "data/rows.csv" the first try uses "/data/rows.csv" and the fallback
                    // "data/rows.csv".
                    if (stream == null && resourceName.length() > 1)
                        stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName.substring(1));

                    // We didn't find it.  Give up.
                    if (stream == null) {
                        // Both loaders failed, or the name was empty.
                        throw new StreamBaseException("Could not find preload file " + preloadedData.fileForRows().get()
                                                      + " for table " + getName());
                    }

                    // No charset is passed, so the platform default decodes the file.
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    switch (preloadedData.format().get()) {
                        case CSV:
                            // Only the CSV branch consults header handling; with IGNORE the first
                            // line is read and logged before validation, so reported line numbers
                            // count from the line after the header.
                            if (QueryTypecheckInfo.PreloadHeaderHandling.IGNORE == preloadedData.headerHandling().get()) {
                                try {
                                    Msg.debug("Skipping header: ", reader.readLine());
                                }
                                catch (IOException e) {
                                    throw new StreamBaseException(e);
                                }
                            }
                            // Validates at most FILE_LINES_TO_CHECK lines from the reader's
                            // current position.
                            ConcreteQueryTable.validateDelimited(schema, reader, preloadedData.fileForRows().getLocation(),
                                                                 CSV.DEFAULT_FORMAT);
                            break;

                        // TSV files are validated from their first line, whatever the header
                        // setting.
                        case TSV:
                            ConcreteQueryTable.validateDelimited(schema, reader, preloadedData.fileForRows().getLocation(),
                                                                 CSV.TAB_FORMAT_INFO);
                            break;

                        case JSON:
                            try {
                                // Unlike the delimited formats, JSON validation reads the whole
                                // file into one string and parses all of it.
                                LocatedString fileContents = LocatedString.wrap(Util.readStream(reader).toString(),
                                                                                preloadedData.fileForRows().getLocated());
                                ConcreteQueryTable.validateJson(schema, fileContents);
                            } catch (IOException e) {
                                throw new StreamBaseException(e);
                            }
                            break;

                        default:
                            throw new StreamBaseException("Unrecognized preload format " + preloadedData.format().get());
                    }           // switch (preloadedData.format().get())
                } finally {
                    // Runs on every exit from the FILE case, including the not-found throw where
                    // stream is still null.
                    Util.close(stream);
                }
                return;         // case FILE:
        }
    }

    /**
     * Validate data from a CSV/TSV string.
     */
    public static void validateDelimited(Schema schema, LocatedString delimitedString, CSV.FormatInfo formatInfo) throws StreamBaseException {
        int lineNumber = 0;
        String unlocatedString = LocatedString.unwrap(delimitedString);
        if (unlocatedString == null)
            unlocatedString = "";

        // String.split drops trailing empty strings, so a final newline adds no extra line, while
        // an empty text still yields one empty line.
        for(String ln : unlocatedString.split("\n")) {
            lineNumber++;
            ConcreteQueryTable.validateDelimitedLine(schema, ln, lineNumber, delimitedString.getLocation(), formatInfo);
        }
    }

    /**
     * Validate data from a CSV/TSV file.  Read up to {@link #FILE_LINES_TO_CHECK} leading lines.
     */
    public static void validateDelimited(Schema schema, BufferedReader reader, Location loc, CSV.FormatInfo formatInfo) throws StreamBaseException {
        try {
            String line;
            int lineNumber = 0;
            while(((line = reader.readLine()) != null)) {
                if (lineNumber >= FILE_LINES_TO_CHECK)
                    return;
                lineNumber++;
                ConcreteQueryTable.validateDelimitedLine(schema, line, lineNumber, loc, formatInfo);
            }
        }
        catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Validate a single line from a delimited string.
     */
    public static void validateDelimitedLine(Schema schema, String ln, int lineNumber, Location loc,
                                             CSV.FormatInfo formatInfo) throws StreamBaseException {
        try {
            String[] toks = CSV.readCSVLine(ln, formatInfo);
            // A line that yields no tokens is skipped rather than checked against the schema.
            if (toks.length > 0)
                schema.createTuple(toks, 0, toks.length, formatInfo);
        }
        catch(StreamBaseException ex) {
            // Any StreamBaseException from parsing or tuple creation is rethrown as a
            // TypecheckException at the given location, with the line number in its message.
            throw new TypecheckException(loc, Msg.format("parsing error in line {0} : {1}", lineNumber, ex.getMessage()), ex);
        }
    }

    /**
     * Validate JSON
     */
    public static void validateJson(Schema schema, LocatedString jsonString) throws StreamBaseException {
        try {
            // The text is wrapped in brackets first, so a series of comma-separated objects is
            // parsed as one list.
            String fixupJson = fixupInitJson(LocatedString.unwrap(jsonString));
            TupleJSONUtil.getTuplesFromJSON(schema, fixupJson);
        }
        catch (StreamBaseException e) {
            // The original LocatedString is passed so the error points at the JSON source.
            throw new TypecheckException(jsonString, e);
        }
    }

    @Override
    public <E extends Exception, O> void visit(final AppItemVisitor<E, O> visitor, final O visitContext) throws E {
        // Dispatches to the visitor's concrete-table callback.
        visitor.visitConcreteTable(this, visitContext);
    }

    @Override
    public AppQueryTable getDelegateAppQueryTable() {
        // This table is its own delegate.
        return this;
    }

    @Override
    public boolean truncateOnStartup() {
        return this.truncateOnStartup;
    }

    @Override
    public boolean truncateOnShutdown() {
        return this.truncateOnShutdown;
    }

    @Override
    public QueryDataParamsIr.PreloadedData getPreloadedData() {
        return this.preloadedData;
    }

    @Override
    public StorageMethod getStorageMethod() {
        return this.storageMethod;
    }

    @Override
    public String describeForError() {
        // Errors name the table by its name alone.
        return this.getName();
    }

    @Override
    public List<Item> postProcess() throws TypecheckException {
        // Superclass items come first in the result, followed by any items that replication adds.
        List<Item> result = super.postProcess();

        final QueryTableReplication replication = new QueryTableReplication(this);
        final List<Item> additionalItems = replication.process();

        // If the superclass produced nothing, the replication list is returned as is, which may
        // itself be null or empty.
        if (result == null || result.isEmpty()) {
            result = additionalItems;
        }
        else {
            // When both lists have items, the superclass list is copied before appending, so the
            // list it returned is left unchanged.
            if ((additionalItems != null) && !additionalItems.isEmpty()) {
                result = new ArrayList<>(result); // make expandable copy
                result.addAll(additionalItems);
            }
        }

        return result;
    }

    @Override
    public boolean isReplicated() {
        return this.replicated;
    }

    @Override
    public void markReplicated() {
        this.replicated = true;
    }

    /**
     * Surround table initialization JSON with '[' and ']' so that it is parsed as a list.
     */
    public static String fixupInitJson(String json) {
        // Trims first, so "  {"a":1}, {"a":2}\n" becomes "[{"a":1}, {"a":2}]".
        return '[' + json.trim() + ']';
    }

}
