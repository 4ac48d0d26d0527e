/*
 * Typechecks a pattern-matching operator by building a Pattern from the template, predicate,
 * window settings, polling interval, output targets and order field. That pattern supplies the
 * output schema, the SQL text and the runtime expansion. printStreamSQLImpl writes the pattern
 * followed by an INTO clause for the first output. expand sets that output's schema and has the
 * pattern build the per-port implementation into a submodule. No generator is available.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.ParsedPredicate;
import com.melnodor.sb.pattern.Pattern;
import com.melnodor.sb.pattern.PatternTargetList;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class PatternTypecheckInfo extends TypecheckInfo {

    public static final String WINDOW_BY_TIME = "time";
    public static final String WINDOW_BY_VALUE = "value";
    public static final String WINDOW_BY_TUPLE = "tuple";
    
    private final Pattern pattern;
    private final StorageMethod storageMethod;
    
    /**
     * The output schema is fixed here from the pattern, so it is known as soon as construction
     * ends.
     */
    public PatternTypecheckInfo(Schema[] inputSchemas,
                                Loc<WindowTypes> windowType,
                                Template template,
                                List<String> inputNames,
                                ParsedPredicate predicate,
                                LocatedString windowSize,
                                StorageMethod storageMethod, 
                                Interval pollingInterval,
                                PatternTargetList outputSpec,
                                LocatedString orderFieldName) {
        this.storageMethod = storageMethod;
        
        pattern = new Pattern(template, predicate, windowType, windowSize, storageMethod, pollingInterval, outputSpec, orderFieldName);
        setOutputSchema(pattern.getOutputSchema());
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // The SQL is written by an inner generator object passed to the shared keyword-aware
        // printing routine.
        printStreamSQLHonorKeywords(new PatternGenerateSSQL(rep, operator, this));
    }
    
    /**
     * An inner, non-static class, so generate can reach the enclosing instance's pattern.
     */
    private class PatternGenerateSSQL extends TypecheckInfo.GenerateSSQL<PatternTypecheckInfo> {

        public PatternGenerateSSQL(SQLRep rep, Operator op, PatternTypecheckInfo typecheckInfo) {
            super(rep, op, typecheckInfo);
        }

        @Override
        public void generate() throws NoSQLRepException {
            // Writes the pattern's own SQL, then on a new line the INTO clause naming the first
            // output stream.
            pattern.printStreamSQL(rep, operator);
            rep.println();
            rep.print("INTO ").printStreamName(operator.getOutput(0).getStream());
        }

    }

    @Override
    public List<Item> expand(Operator op, App app) throws TypecheckException {
        // The output stream gets the pattern's schema before the pattern is wired to it.
        Stream outputStream = op.getOutput(0).getStream();
        outputStream.setSchema(getOutputSchema(0));
        AppBuilder builder;
        try {
            // The builder is created with the "gen:" prefix for the items it makes; items are
            // returned only if building succeeds.
            builder = new AppBuilder(app, "gen:");
            pattern.implementByPort(op.getInputs(), outputStream, builder);
        } catch (StreamBaseException e) {
            // Any StreamBaseException from creating the builder or implementing the pattern is
            // rethrown wrapped in a TypecheckException.
            throw new TypecheckException(e);
        }
        return builder.getItems();
    }
    
    @Override
    public boolean expandInSubmodule() {
        return true;
    }

    @Override
    public OpGenerator createGenerator() {
        // Throws on every call, naming this class in the message.
        throw new RuntimeException("Cannot expand a " + PatternTypecheckInfo.class.getSimpleName());
    }

    /** Retrieve storage method configuration for subclasses */
    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }
}
