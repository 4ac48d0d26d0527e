/*
 * Gathers input tuples into a window of computed rows and emits the window as one tuple whose
 * single field is a list of those rows. typecheck parses the JSON property string and validates
 * it. It prepares each row expression against the input schema and builds a row schema with one
 * field per configured row. Missing-data, default and sort settings are then checked against the
 * input or row schema. init resolves the runtime schemas and creates the window, and the first
 * resumed call compiles the prepared holders that the row calculations later run. In the
 * selected-field and row-added modes, processTuple adds rows and emits inline; in INTERVAL mode
 * tuples go through a queue drained by a registered background loop that also decides when to
 * emit.
 */
package com.melnodor.sb.adapter.dataprep.matrix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.dataprep.ChronoUnitSubSet;
import com.melnodor.sb.adapter.dataprep.MissingDataRow;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class MatrixOperator extends Operator implements Parameterizable, Runnable {

    public static final long serialVersionUID = 1580999136102L;
    /**
     * Name of the only field in the output schema; the row schema is read back from this list
     * field's element type.
     */
    private static final String FIELD_DATA = "Data";
    private static final int DATA_INPUT_PORT = 0;
    private static final int DATA_OUTPUT_PORT = 0;

    private LogLevel logLevel = LogLevel.INFO;
    private Logger logger;
    private String matrixProperties;

    /**
     * Carries tuples from processTuple to the interval loop in INTERVAL mode; it is unbounded, so
     * adding never blocks the caller.
     */
    private BlockingQueue<Tuple> queue = new LinkedBlockingQueue<>();

    private MatrixProperties operatorProperties;
    private Schema outputSchema;
    /**
     * Element schema of the Data list, with one field per configured row in row order, typed by
     * that row's expression result.
     */
    private Schema outputRowSchema;
    /**
     * Node environment passed to every expression evaluation and to the missing-data update.
     */
    private RuntimeEnv runtimeEnv;

    /**
     * Shared by processTuple and outputTuple; in INTERVAL mode performInterval replaces it with a
     * window owned by the background loop.
     */
    private MatrixWindow matrixRowAddedWindow;

    /**
     * Stays null when no sort field is configured; the same value is handed to every window
     * created.
     */
    private Schema.Field sortField = null;

    public MatrixOperator() {
        // One input port and one output port.
        setPortHints(1, 1);
        setDisplayName("TIBCO Streaming Operator for Matrix Operator");
        setShortDisplayName("Matrix");
        logger = getLogger();
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        // Any icon kind without a bundled image yields null.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("matrix-48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("matrix-32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("matrix-16.png");
            default:
                return null;
        }
    }

    @Override
    public void typecheck() throws TypecheckException {


        try {
            // The parsed properties stay in the field and are reused by init, resumed and
            // processing; parse errors surface as typecheck errors.
            operatorProperties = MatrixProperties.fromJSON(matrixProperties);
        } catch (JsonProcessingException e) {
            throw new TypecheckException("Properties error: " + e.getMessage(), e);
        }

        // Both selected-field modes need a max row count of at least 2 and at least one row
        // flagged selected; for example a max of 1 fails here before the flags are checked.
        if (operatorProperties.getOutputType() == MatrixProperties.OutputType.ANY_SELECTED_FIELD
                || operatorProperties.getOutputType() == MatrixProperties.OutputType.ALL_SELECTED_FIELDS) {
            if (operatorProperties.getMaxNumberOfRows() <= 1) {
                throw new TypecheckException(
                        String.format(
                                "When the output type is %s the max number of rows must be greater than 1",
                                operatorProperties.getOutputType()));
            }

            // The scan stops at the first selected row.
            boolean selectedValid = false;
            for (MatrixPropertiesRow row : operatorProperties.getRows()) {
                if (row.getSelected()) {
                    selectedValid = true;
                    break;
                }
            }

            if (!selectedValid) {
                throw new TypecheckException(
                        String.format(
                                "When the output type is %s at least one output row must be marked as output if changed",
                                operatorProperties.getOutputType()));
            }
        }

        // Together with the next check this enforces 1 <= min <= max; for example min 3 with max 2
        // fails here, and min 0 with max 5 fails below.
        if (operatorProperties.getMinNumberOfRows() > operatorProperties.getMaxNumberOfRows()) {
            throw new TypecheckException(
                    String.format(
                            "The minimum number of rows must be less than or equal to the maximum number of rows"));
        }

        if (operatorProperties.getMinNumberOfRows() <= 0) {
            throw new TypecheckException(String.format("The minimum number of rows must be a positive number"));
        }

        // The interval is only validated in INTERVAL mode.
        if (operatorProperties.getOutputType() == MatrixProperties.OutputType.INTERVAL && operatorProperties.getInterval() <= 0) {
            throw new TypecheckException(String.format("The interval value must be greater than 0"));
        }

        // Each field name becomes a field of the row schema, so it must be non-empty and unique;
        // rowCount is 1-based for the messages.
        Set<String> typecheckOutputFieldNames = new HashSet<>();
        int rowCount = 1;
        for (MatrixPropertiesRow row : operatorProperties.getRows()) {
            if (Util.isEmpty(row.getFieldName())) {
                throw new TypecheckException(String.format("Row %s is missing the output field name", rowCount));
            }

            if (typecheckOutputFieldNames.contains(row.getFieldName())) {
                throw new TypecheckException(
                        String.format("Row %s contains an output field name that is already in use", rowCount));
            }

            typecheckOutputFieldNames.add(row.getFieldName());
            rowCount++;
        }

        // One builtin environment using the system clock is shared by every prepare call in this
        // method.
        TypecheckEnv typecheckEnv = TypecheckEnv.getBuiltinTypecheckEnv();
        typecheckEnv.setNowImpl(NowImplementation.IMPL_SYSTEM);

        List<Schema.Field> fields = new ArrayList<>();
        rowCount = 1;
        // Prepared holders are stored on the row objects and used later by resumed and
        // calculateExpression; each output field takes its type from the expression result.
        for (MatrixPropertiesRow row : operatorProperties.getRows()) {
            if (Util.isEmpty(row.getExpression())) {
                throw new TypecheckException(String.format("Row %s expression is required", rowCount));
            }
            ExprContext exprContext = new ExprContext(typecheckEnv);
            try {
                row.setExpressionHolder(Evaluator.prepare(row.getExpression(), exprContext, getInputSchema(0)));
                // prepare can report a failure through getThrowable instead of throwing, so it is
                // rethrown here.
                if (row.getExpressionHolder().getThrowable() != null) {
                    throw new TypecheckException(row.getExpressionHolder().getThrowable().getMessage(),
                            row.getExpressionHolder().getThrowable());
                }
                fields.add(row.getExpressionHolder().getType().createField(row.getFieldName()));
                rowCount++;
            } catch (Exception e) {
                throw new TypecheckException(
                        String.format("Row %s error with expression: %s", rowCount, e.getMessage()));
            }
        }
        // The output tuple has a single Data field: a list of tuples built from the fields
        // collected above.
        outputSchema =
                new Schema("", new Schema.Field[] {Schema.createListField(FIELD_DATA, CompleteDataType.forTuple(new Schema("", fields)))});
        setOutputSchema(DATA_OUTPUT_PORT, outputSchema);
        try {
            // The element schema is read back so default expressions and the sort field are
            // checked against exactly the schema that was published.
            outputRowSchema = outputSchema.getField(FIELD_DATA).getElementType().getSchema();
        } catch (TupleException e) {
            throw new TypecheckException("Error getting data field: " + e.getMessage(), e);
        }

        rowCount = 1;
        // Each missing-data row must name an existing input field; its value test and replacement
        // are both optional, and an empty expression leaves that holder unset.
        for (MissingDataRow row : operatorProperties.getMissingData()) {
            if (Util.isEmpty(row.getFieldName()) || !getInputSchema(DATA_INPUT_PORT).hasField(row.getFieldName())) {
                throw new TypecheckException("Row " + rowCount
                        + " error: The missing data field name must have a value and must match a valid input field name.");
            }

            if (!Util.isEmpty(row.getMissingDataValueExpression())) {
                try {
                    ExprContext exprContext = new ExprContext(typecheckEnv);
                    row.setMissingDataValueExpressionHolder(
                            Evaluator.prepare(row.getMissingDataValueExpression(), exprContext, getInputSchema(DATA_INPUT_PORT)));
                    if (row.getMissingDataValueExpressionHolder().getThrowable() != null) {
                        throw new TypecheckException(row.getMissingDataValueExpressionHolder().getThrowable().getMessage(),
                                row.getMissingDataValueExpressionHolder().getThrowable());
                    }
                    // The missing-value test must yield bool; for example an expression returning
                    // int is rejected.
                    if (row.getMissingDataValueExpressionHolder().getType().getDataType() != DataType.BOOL) {
                        throw new TypecheckException(String.format("Missing value type %s must be data type of %s",
                                row.getMissingDataValueExpressionHolder().getType().getDataType(), DataType.BOOL));
                    }
                } catch (Exception e) {
                    throw new TypecheckException(String.format("Row %s error with missing value: %s", rowCount, e.getMessage()));
                }
            }

            if (!Util.isEmpty(row.getMissingDataReplacementExpression())) {
                try {
                    ExprContext exprContext = new ExprContext(typecheckEnv);
                    row.setMissingDataReplacementExpressionHolder(Evaluator.prepare(row.getMissingDataReplacementExpression(),
                            exprContext, getInputSchema(DATA_INPUT_PORT)));
                    if (row.getMissingDataReplacementExpressionHolder().getThrowable() != null) {
                        throw new TypecheckException(row.getMissingDataReplacementExpressionHolder().getThrowable().getMessage(),
                                row.getMissingDataReplacementExpressionHolder().getThrowable());
                    }
                    // Only the DataType is compared, so the replacement must have the same data
                    // type as the input field it replaces.
                    if (row.getMissingDataReplacementExpressionHolder().getType()
                            .getDataType() != getInputSchema(DATA_INPUT_PORT).getField(row.getFieldName()).getDataType()) {
                        throw new TypecheckException(String.format(
                                "Missing value replacement type %s must match the input field %s data type of %s",
                                row.getMissingDataReplacementExpressionHolder().getType().getDataType(), row.getFieldName(),
                                getInputSchema(DATA_INPUT_PORT).getField(row.getFieldName()).getDataType()));
                    }
                } catch (Exception e) {
                    throw new TypecheckException(
                            String.format("Row %s error with missing value replacement: %s", rowCount, e.getMessage()));
                }
            }
            rowCount++;
        }

        rowCount = 1;
        // Default expressions are prepared against the row schema, not the input, in an aggregate
        // context, because outputTuple feeds them every row of the window; each must return the
        // data type of the field it fills.
        for (MatrixPropertiesRow row : operatorProperties.getRows()) {
            if (!Util.isEmpty(row.getDefaultExpression())) {
                try {
                    ExprContext exprContext = new AggregateContext(new ExprContext(typecheckEnv));
                    row.setDefaultExpressionHolder(Evaluator.prepare(row.getDefaultExpression(), exprContext, outputRowSchema));
                    if (row.getDefaultExpressionHolder().getThrowable() != null) {
                        throw new TypecheckException(row.getDefaultExpressionHolder().getThrowable().getMessage(),
                                row.getDefaultExpressionHolder().getThrowable());
                    }
                    if (row.getDefaultExpressionHolder().getType().getDataType() != outputRowSchema.getField(row.getFieldName())
                            .getDataType()) {
                        throw new TypecheckException(String.format(
                                "Default expression return type %s must match the output field %s data type of %s",
                                row.getDefaultExpressionHolder().getType().getDataType(), row.getFieldName(),
                                outputRowSchema.getField(row.getFieldName()).getDataType()));
                    }
                } catch (Exception e) {
                    throw new TypecheckException(String.format("Row %s error with expression: %s", rowCount, e.getMessage()));
                }
            }
            rowCount++;
        }

        // Only checks that the sort field exists; init resolves it to a Schema.Field.
        if (!Util.isEmpty(operatorProperties.getSortField())) {
            try {
                outputRowSchema.getField(operatorProperties.getSortField());
            } catch (TupleException e) {
                throw new TypecheckException(
                        "Unable to access sort field '" + operatorProperties.getSortField() + "': " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Replaces the constructor's logger with one that honors the logLevel property.
        logger = AdapterUtil.getLogger(this, getLogLevel());

        // Schemas are re-read from the runtime rather than reused from typecheck.
        outputSchema = getRuntimeOutputSchema(DATA_OUTPUT_PORT);
        outputRowSchema = outputSchema.getField(FIELD_DATA).getElementType().getSchema();
        runtimeEnv = ((StreamBaseServer) getRuntimeEnvironment().xxgetInternalServerInstance()).getNode().getEnv();

        if (!Util.isEmpty(operatorProperties.getSortField())) {
            sortField = outputRowSchema.getField(operatorProperties.getSortField());
        }

        // INTERVAL gets no window here; performInterval creates its own when the background loop
        // starts.
        switch (operatorProperties.getOutputType()) {
            case ALL_SELECTED_FIELDS:
            case ANY_SELECTED_FIELD:
            case ROW_ADDED:
                matrixRowAddedWindow = new MatrixWindow(sortField, operatorProperties);
                break;
        }

        if (operatorProperties.getOutputType() == MatrixProperties.OutputType.INTERVAL) {
            // Registered only in INTERVAL mode; the framework then calls run, which drives the
            // polling loop.
            registerRunnable("DataRowMetronome", this, true);
        }

    }

    /**
     * Makes compilation happen on the first resumed call only; later calls do nothing.
     */
    private boolean firstRun = true;

    @Override
    public void resumed() throws Exception {
        if (firstRun) {
            firstRun = false;
            int rowCount = 1;
            for (MatrixPropertiesRow row : operatorProperties.getRows()) {
                try {
                    // Each holder is compiled and then instantiated with this class's loader;
                    // default holders are null for rows without a default expression and are
                    // skipped.
                    Evaluator.compileHolders(row.getExpressionHolder());
                    row.getExpressionHolder().instantiate(getClass().getClassLoader());
                } catch (Exception e) {
                    throw new StreamBaseException(String.format("Row %s error with expression: %s", rowCount, e.getMessage()));
                }

                try {
                    if (row.getDefaultExpressionHolder() != null) {
                        Evaluator.compileHolders(row.getDefaultExpressionHolder());
                        row.getDefaultExpressionHolder().instantiate(getClass().getClassLoader());
                    }
                } catch (Exception e) {
                    throw new StreamBaseException(String.format("Row %s error with default expression: %s", rowCount, e.getMessage()));
                }

                rowCount++;
            }

            rowCount = 1;
            // Missing-data holders are compiled the same way, each only when typecheck set it.
            for (MissingDataRow data : operatorProperties.getMissingData()) {

                try {
                    if (data.getMissingDataValueExpressionHolder() != null) {
                        Evaluator.compileHolders(data.getMissingDataValueExpressionHolder());
                        data.getMissingDataValueExpressionHolder().instantiate(getClass().getClassLoader());
                    }
                } catch (Exception e) {
                    throw new StreamBaseException(
                            String.format("Row %s error with missing value expression: %s", rowCount, e.getMessage()));
                }

                try {
                    if (data.getMissingDataReplacementExpressionHolder() != null) {
                        Evaluator.compileHolders(data.getMissingDataReplacementExpressionHolder());
                        data.getMissingDataReplacementExpressionHolder().instantiate(getClass().getClassLoader());
                    }
                } catch (Exception e) {
                    throw new StreamBaseException(String.format("Row %s error with missing value replacement expression: %s", rowCount, e.getMessage()));
                }

                rowCount++;
            }
        }
    }

    @Override
    public void run() {
        performInterval();
    }

    private void performInterval() {
        // The poll timeout is the interval itself for millisecond intervals and 50 ms otherwise;
        // for example a 200 ms interval polls every 200 ms, while a 5 second interval polls every
        // 50 ms so the emit check still runs often.
        long pollTime = (operatorProperties.getTimeUnit() == ChronoUnitSubSet.MILLISECONDS ? operatorProperties.getInterval() : 50L);

        // This window belongs to the loop for as long as it runs.
        matrixRowAddedWindow = new MatrixWindow(sortField, operatorProperties);

        // The emit check runs after every poll, whether or not a tuple arrived.
        while (shouldRun()) {
            try {
                Tuple tuple = queue.poll(pollTime, TimeUnit.MILLISECONDS);
                try {
                    // Emission is checked before the polled tuple is added, so a tuple taken on
                    // this pass is not part of this emission.
                    if (matrixRowAddedWindow.shouldEmit()) {
                        matrixRowAddedWindow.setEmitTime();
                        outputTuple(matrixRowAddedWindow);
                    }
                } catch (StreamBaseException e2) {
                    // Errors are logged and the loop keeps running.
                    logger.error("Error outputting interval output: " + e2.getMessage(), e2);
                }

                if (tuple != null) {
                    try {
                        addTupleToWindow(tuple);
                    } catch (StreamBaseException e) {
                        logger.error("Error adding interval tuple: " + e.getMessage(), e);
                    }
                }

            } catch (InterruptedException e) {
                logger.trace("Queue timeout: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void processTuple(final int inputPort, Tuple tuple) throws StreamBaseException {
        // Missing data is applied to every tuple before either path, so queued tuples are already
        // updated.
        operatorProperties.updateTupleMissingData(tuple, runtimeEnv);
        switch (operatorProperties.getOutputType()) {
            case ALL_SELECTED_FIELDS:
            case ANY_SELECTED_FIELD:
            case ROW_ADDED:
                addTupleToWindow(tuple);

                // The window alone decides when to emit, based on the row just added.
                if (matrixRowAddedWindow.shouldEmit()) {
                    outputTuple(matrixRowAddedWindow);
                }

                break;
            case INTERVAL:
                // Queued tuples are turned into rows later by the interval loop.
                queue.add(tuple);
                break;
        }
    }

    private void addTupleToWindow(Tuple tuple) throws StreamBaseException {
        // One row per input tuple; a field whose expression yields null stays null until
        // outputTuple fills it from a default.
        Tuple addTuple = outputRowSchema.createTuple();

        // Input values are passed by position in the map view's order; calculateExpression
        // consumes that array.
        Object[] tupleObjs = tuple.toMapView().values().toArray(new Object[0]);
        for (MatrixPropertiesRow row : operatorProperties.getRows()) {
            Object res = row.calculateExpression(tupleObjs, runtimeEnv);
            if (res != null) {
                addTuple.setField(row.getFieldName(), res);
            }
        }

        matrixRowAddedWindow.addTuple(addTuple);
        // Each added row lowers the window's emit count, which outputTuple resets.
        matrixRowAddedWindow.decrementEmitCount();
    }

    // Go through our window, fill out any null fields with our calculated default
    // values and then output to downstream listener
    private void outputTuple(MatrixWindow window) throws StreamBaseException {

        // Defaults are written into the tuple objects taken from the window, and this list is what
        // gets sent.
        List<Tuple> outputTupleList = new ArrayList<>();

        // Holds the positions of rows with at least one null field; the inner loop stops at a
        // row's first null field.
        Set<Integer> nullRowIndexes = new HashSet<>();
        int index = 0;
        for (MatrixWindow.TupleSortContainer windowTuple : window.getWindowTuples()) {
            outputTupleList.add(windowTuple.getTuple());

            // If we have any null fields then we will need to fill in the blanks
            // Mark this tuple as having null values to process later
            for (Schema.Field windowField : outputRowSchema.fields()) {
                if (windowTuple.getTuple().isNull(windowField.getName())) {
                    nullRowIndexes.add(index);
                    break;
                }
            }

            index++;
        }

        // Each such row gets a fresh aggregator fed every window row, nulls included, so with 3
        // rows of which 2 have nulls the same aggregate over all 3 rows is computed twice.
        for (Integer rowIndex : nullRowIndexes) {
            MatrixDefaultExpression matrixDefaultExpression =
                    new MatrixDefaultExpression(runtimeEnv, operatorProperties.getRows());
            // Aggregate potential values from all of our tuples in the matrix to calculate
            // our default value
            for (MatrixWindow.TupleSortContainer windowTupleContainer : window.getWindowTuples()) {
                Tuple windowTuple = windowTupleContainer.getTuple();
                matrixDefaultExpression.incr(windowTuple.toMapView().values().toArray(new Object[0]));
            }

            matrixDefaultExpression.calculate();

            Tuple windowTuple = outputTupleList.get(rowIndex);

            // Fill in any of the null fields
            for (Schema.Field windowField : outputRowSchema.fields()) {
                if (windowTuple.isNull(windowField.getName())) {
                    Object res = matrixDefaultExpression.getResult(windowField.getName());
                    // A null default leaves the field null.
                    if (res != null) windowTuple.setField(windowField, res);
                }
            }
        }

        // Each emission produces exactly one output tuple carrying the whole window.
        Tuple outputTuple = outputSchema.createTuple();
        outputTuple.setList(FIELD_DATA, outputTupleList);
        sendOutput(DATA_OUTPUT_PORT, outputTuple);

        // Clears the shared field rather than the parameter; every call here passes that same
        // field.
        if (operatorProperties.getClearMatrixOnEmit()) {
            matrixRowAddedWindow.clearWindowTuples();
        }

        // The emit count is reset whether or not the window was cleared.
        matrixRowAddedWindow.resetEmitCount();
    }

    /**
     * Raw JSON held until typecheck parses it.
     */
    public String getMatrixProperties() {
        return matrixProperties;
    }

    public void setMatrixProperties(String matrixProperties) {
        this.matrixProperties = matrixProperties;
    }

    /**
     * Read by init to build the operator's logger.
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
}
