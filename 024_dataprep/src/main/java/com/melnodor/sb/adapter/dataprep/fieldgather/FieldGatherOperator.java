/*
 * Turns input tuples into output tuples whose fields are computed by per-row expressions, emitting
 * them when the configured output type's condition is met. typecheck parses the JSON properties,
 * validates them, prepares every expression holder and builds the output schema from the rows.
 * init registers a background thread only for the interval types, and resumed compiles the
 * prepared holders on first resume. processTuple applies missing-data replacement, then either
 * handles the tuple at once (expression and selected-field types) or queues it for the interval
 * thread, which keeps time windows. Every emission goes through sendOutput, which fills defaults
 * from a bounded history of default evaluators and may suppress tuples with nulls.
 */
package com.melnodor.sb.adapter.dataprep.fieldgather;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.dataprep.ChronoUnitSubSet;
import com.melnodor.sb.adapter.dataprep.MissingDataRow;
import com.melnodor.sb.adapter.dataprep.fieldgather.FieldGatherProperties.OutputType;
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
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Implements Runnable only so init can register it as the interval thread; in the expression and
 * selected-field types run is never started and all work happens on the thread calling
 * processTuple.
 */
public class FieldGatherOperator extends Operator implements Parameterizable,
		Runnable {
	private static final int DATA_INPUT_PORT = 0;
	private static final int DATA_OUTPUT_PORT = 0;
	
	public static final long serialVersionUID = 1580999136102L;
	private LogLevel logLevel;
	private Logger logger;
	private Schema outputSchema;
	/**
	 * Raw JSON configuration; it is parsed into operatorProperties only in typecheck, so changes
	 * made later take effect at the next typecheck.
	 */
	private String fieldGatherProperties;
	private FieldGatherProperties operatorProperties;
	/**
	 * Unbounded hand-off from processTuple to the interval thread; only the interval output types
	 * add to it.
	 */
	private BlockingQueue<Tuple> queue = new LinkedBlockingQueue<>();
	/**
	 * Default-expression evaluators in emit order, head first; typecheck replaces it with an empty
	 * list, sendOutput appends and trims it, and performDefaults reads only the head.
	 */
	private Queue<FieldGatherDefaultExpression> defaultExpressionEvaluableQueue;
	/**
	 * Obtained in init from the server node and handed to every window field, row calculation and
	 * default evaluator.
	 */
	private RuntimeEnv runtimeEnv;
	private Set<String> selectedFields;

	/**
	 * Declares one input and one output port and starts at INFO; init later replaces the logger
	 * with one at the configured level.
	 */
	public FieldGatherOperator() {
		super();
		setPortHints(1, 1);
		setDisplayName("TIBCO Streaming Operator for Field Gather");
		setShortDisplayName("Field Gather");
		setLogLevel(LogLevel.INFO);
		logger = getLogger();
	}

	@Override
	public URL getIconResource(IconKind iconType) {
		// Any icon kind not listed falls through the switch and gets null.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("field-gather-48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("field-gather-32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("field-gather-16.png");
		}
		return null;
	}

	/**
	 * Steps run in a fixed order: output schema fields come from the row expressions, and default
	 * expressions are prepared against that output schema, so the schema must exist before the
	 * default pass.
	 */
	@Override
	public void typecheck() throws TypecheckException {
		try {
			// A malformed JSON string becomes a TypecheckException carrying the parser's message.
			operatorProperties = FieldGatherProperties.fromJSON(fieldGatherProperties);
		} catch (JsonProcessingException e) {
			throw new TypecheckException("Properties error: " + e.getMessage(), e);
		}
		
		// Only interval types check these; for example interval 5 with hold 3 is rejected, while
		// interval 5 with hold 5 passes.
		if (operatorProperties.getOutputType() == OutputType.INTERVAL ||
				operatorProperties.getOutputType() == OutputType.AGGREGATE_INTERVAL) {
			if (operatorProperties.getInterval() <= 0) {
				throw new TypecheckException(String.format("The interval value must be greater than 0"));
			}
			
			if (operatorProperties.getHoldInterval() < operatorProperties.getInterval()) {
				throw new TypecheckException(String.format("Hold interval must be greater than or equal to the interval"));
			}
		}
		
		TypecheckEnv typecheckEnv = TypecheckEnv.getBuiltinTypecheckEnv();
		typecheckEnv.setNowImpl(NowImplementation.IMPL_SYSTEM);
		// In expression mode a boolean output expression is mandatory, since
		// performExpressionOutput decides per tuple from its result.
		if (operatorProperties.getOutputType() == OutputType.EXPRESSION) {
			if (Util.isEmpty(operatorProperties.getOutputExpression())) {
				throw new TypecheckException("An output expressionn is required");
			}
			
			ExprContext exprContext = new ExprContext(typecheckEnv);
			Evaluator.Holder holder = Evaluator.prepare(operatorProperties.getOutputExpression(), exprContext, getInputSchema(DATA_INPUT_PORT));
			if (holder.getThrowable() != null) {
				throw new TypecheckException("Invalid output expression: "
					+ holder.getThrowable().getMessage(), holder.getThrowable());
			}
			if (holder.getType().getDataType() != DataType.BOOL) {
				throw new TypecheckException("Invalid output expression: The expression must evaluate to a " + DataType.BOOL + " datatype");
			}
		}
		
		// First pass only checks names, before any expression is prepared; counting is 1-based, so
		// two rows both named a fail with "Row 2 contains an output field name that is already in
		// use".
		Set<String> typecheckOutputFieldNames = new HashSet<>();
		int rowCount = 1;
		for (FieldGatherPropertiesRow row : operatorProperties.getRows()) {
			if (Util.isEmpty(row.getFieldName())) {
				throw new TypecheckException(String.format("Row %s is missing the output field name", rowCount));
			}
			
			if (typecheckOutputFieldNames.contains(row.getFieldName())) {
				throw new TypecheckException(String.format("Row %s contains an output field name that is already in use", rowCount));
			}
			typecheckOutputFieldNames.add(row.getFieldName());
			rowCount++;
		}
		
		List<Schema.Field> fields = new ArrayList<>();
		
		rowCount = 1;
		// Aggregate-interval rows are prepared as aggregate expressions, all others as plain ones;
		// each row's result type becomes one output field, in row order.
		for (FieldGatherPropertiesRow row : operatorProperties.getRows()) {
			try {
				if (operatorProperties.getOutputType() == OutputType.AGGREGATE_INTERVAL) {
					row.setExpressionHolder(Evaluator.prepareAggregate(row.getExpression(), new AggregateContext(new ExprContext(typecheckEnv)), getInputSchema(DATA_INPUT_PORT)));
				} else {
					row.setExpressionHolder(Evaluator.prepare(row.getExpression(), new ExprContext(typecheckEnv), getInputSchema(DATA_INPUT_PORT)));
				}
				if (row.getExpressionHolder().getThrowable() != null) {
					throw new TypecheckException(row.getExpressionHolder().getThrowable().getMessage(), row.getExpressionHolder().getThrowable());
				}
				
				fields.add(row.getExpressionHolder().getType().createField(row.getFieldName()));
				rowCount++;
			} catch (Exception e) {
				throw new TypecheckException(String.format("Row %s error with expression: %s", rowCount, e.getMessage()));
			}
		}
		// The output schema has an empty name and exactly one field per row.
		outputSchema = new Schema("", fields);
		setOutputSchema(DATA_OUTPUT_PORT, outputSchema);
		
		rowCount = 1;
		// Each missing-data row must name an existing input field; its optional value expression
		// must be boolean and its optional replacement must have the same type as that input
		// field.
		for (MissingDataRow row : operatorProperties.getMissingData()) {
			if (!Util.isEmpty(row.getFieldName())) {
				if (getInputSchema(DATA_INPUT_PORT).hasField(row.getFieldName())) {
					if (!Util.isEmpty(row.getMissingDataValueExpression())) {
						try {
							ExprContext exprContext = new ExprContext(typecheckEnv);
							row.setMissingDataValueExpressionHolder(Evaluator.prepare(row.getMissingDataValueExpression(), exprContext, getInputSchema(DATA_INPUT_PORT)));
							if (row.getMissingDataValueExpressionHolder().getThrowable() != null) {
								throw new TypecheckException(row.getMissingDataValueExpressionHolder().getThrowable().getMessage(), row.getMissingDataValueExpressionHolder().getThrowable());
							} else {
								if (row.getMissingDataValueExpressionHolder().getType().getDataType() != DataType.BOOL) {
									throw new TypecheckException(String.format("Invalid missing value type %s which must be data type of %s", row.getMissingDataValueExpressionHolder().getType().getDataType(), DataType.BOOL));
								}
							}
						} catch (Exception e) {
							throw new TypecheckException(String.format("Row %s error with missing value: %s", rowCount, e.getMessage()));
						}
					}
					
					if (!Util.isEmpty(row.getMissingDataReplacementExpression())) {
						try {
							ExprContext exprContext = new ExprContext(typecheckEnv);
							row.setMissingDataReplacementExpressionHolder(Evaluator.prepare(row.getMissingDataReplacementExpression(), exprContext, getInputSchema(DATA_INPUT_PORT)));
							if (row.getMissingDataReplacementExpressionHolder().getThrowable() != null) {
								throw new TypecheckException(row.getMissingDataReplacementExpressionHolder().getThrowable().getMessage(), row.getMissingDataReplacementExpressionHolder().getThrowable());
							} else {
								if (row.getMissingDataReplacementExpressionHolder().getType().getDataType() != getInputSchema(DATA_INPUT_PORT).getField(row.getFieldName()).getDataType()) {
									throw new TypecheckException(String.format("Invalid missing value replacement type %s which must match the output field %s data type of %s", row.getMissingDataReplacementExpressionHolder().getType().getDataType(), row.getFieldName(), getInputSchema(DATA_INPUT_PORT).getField(row.getFieldName()).getDataType()));
								}
							}
						} catch (Exception e) {
							throw new TypecheckException(String.format("Row %s error with missing value replacement: %s", rowCount, e.getMessage()));
						}
					}
				} else {
					throw new TypecheckException("The missing data field name must have a value and must match a valid input field name.");
				}
			} else {
				throw new TypecheckException("The missing data field name must have a value and must match a valid input field name.");
			}
			rowCount++;
		}
		
		rowCount = 1;
		// Default expressions are prepared in an aggregate context against the output schema, not
		// the input, and must return the output field's exact type.
		for (FieldGatherPropertiesRow row : operatorProperties.getRows()) {
			if (!Util.isEmpty(row.getDefaultExpression())) {
				try {
					ExprContext exprContext = new AggregateContext(new ExprContext(typecheckEnv));
					row.setDefaultExpressionHolder(Evaluator.prepare(row.getDefaultExpression(), exprContext, outputSchema));
					if (row.getDefaultExpressionHolder().getThrowable() != null) {
						throw new TypecheckException(row.getDefaultExpressionHolder().getThrowable().getMessage(), row.getDefaultExpressionHolder().getThrowable());
					} else {
						if (row.getDefaultExpressionHolder().getType().getDataType() != outputSchema.getField(row.getFieldName()).getDataType()) {
							throw new TypecheckException(String.format("Default expression return type %s must match the output field %s data type of %s", row.getDefaultExpressionHolder().getType().getDataType(), row.getFieldName(), outputSchema.getField(row.getFieldName()).getDataType()));
						}
					}
				} catch (Exception e) {
					throw new TypecheckException(String.format("Row %s error with expression: %s", rowCount, e.getMessage()));
				}
			}
			rowCount++;
		}
		
		// Recreated on every typecheck, so any default history from an earlier typecheck is
		// dropped.
		defaultExpressionEvaluableQueue = new LinkedList<>();
	}
	
	/**
	 * Runs after typecheck, so operatorProperties is already parsed; the interval thread is
	 * registered only for the two interval types.
	 */
	@Override
	public void init() throws StreamBaseException {
		super.init();
		logger = AdapterUtil.getLogger(this, getLogLevel());
		outputSchema = getRuntimeOutputSchema(0);
		runtimeEnv = ((StreamBaseServer) getRuntimeEnvironment().xxgetInternalServerInstance()).getNode().getEnv();
		selectedFields = operatorProperties.getSelectedRowNames();
		if (operatorProperties.getOutputType() == OutputType.AGGREGATE_INTERVAL ||
				operatorProperties.getOutputType() == OutputType.INTERVAL) {
			registerRunnable("FieldGatherIntervalThread", this, true);
		}
	}
	
	/**
	 * Holders are compiled only once; later resumes, for example after a pause, skip the whole
	 * block.
	 */
	private boolean firstRun = true;
	@Override
	public void resumed() throws Exception {
		if (firstRun) {
			firstRun = false;
			int rowCount = 1;
			for (FieldGatherPropertiesRow row : operatorProperties.getRows()) {
				try {
					// Each row's expression holder is compiled and instantiated on its own so that
					// a failure can be reported with its 1-based row number.
					Evaluator.compileHolders(new Evaluator.Holder[] { row.getExpressionHolder() } );
					row.getExpressionHolder().instantiate(getClass().getClassLoader());
				} catch (Exception e) {
					throw new StreamBaseException(String.format("Row %s error with expression: %s", rowCount, e.getMessage()));
				}
				
				try {
					if (row.getDefaultExpressionHolder() != null) {
						Evaluator.compileHolders(new Evaluator.Holder[] { row.getDefaultExpressionHolder() } );
						row.getDefaultExpressionHolder().instantiate(getClass().getClassLoader());
					}
				} catch (Exception e) {
					throw new StreamBaseException(String.format("Row %s error with default expression: %s", rowCount, e.getMessage()));
				}
				
				rowCount++;
			}
			
			rowCount = 1;
			// Missing-data holders exist only where typecheck found a non-empty expression, hence
			// the null checks.
			for (MissingDataRow data : operatorProperties.getMissingData()) {
				try {
					if (data.getMissingDataValueExpressionHolder() != null) {
						Evaluator.compileHolders(new Evaluator.Holder[] { data.getMissingDataValueExpressionHolder() } );
						data.getMissingDataValueExpressionHolder().instantiate(getClass().getClassLoader());
					}
				} catch (Exception e) {
					throw new StreamBaseException(String.format("Row %s error with missing value expression: %s", rowCount, e.getMessage()));
				}
				
				try {
					if (data.getMissingDataReplacementExpressionHolder() != null) {
						Evaluator.compileHolders(new Evaluator.Holder[] { data.getMissingDataReplacementExpressionHolder() } );
						data.getMissingDataReplacementExpressionHolder().instantiate(getClass().getClassLoader());
					}
				} catch (Exception e) {
					throw new StreamBaseException(String.format("Row %s error with missing value replacement expression: %s", rowCount, e.getMessage()));
				}
				
				rowCount++;
			}
		}
	}
	
	/**
	 * In INTERVAL mode the window owns an output tuple that is filled as tuples arrive; in
	 * aggregate mode fields accumulate and the tuple is created at emit time. One window field per
	 * row is added, in row order, and the window is returned so callers can chain it.
	 */
	private FieldGatherWindow addFieldGatherWindow(List<FieldGatherWindow> windows, FieldGatherWindow window) throws StreamBaseException {
		if (operatorProperties.getOutputType() == OutputType.INTERVAL) {
			window.setTuple(outputSchema.createTuple());
		}
		
		for (FieldGatherPropertiesRow row : operatorProperties.getRows()) {
			window.addWindowField(new FieldGatherWindowField(runtimeEnv, row, operatorProperties.getOutputType() == OutputType.AGGREGATE_INTERVAL));
		}
		windows.add(window);
		if (logger.isDebugEnabled()) {
			logger.debug("New window added {}", window);
		}
		return window;
	}

	@Override
	public void run() {
		performInterval();
	}
	
	/**
	 * Each loop pass first emits and rotates due windows, then places the polled tuple into a
	 * window; no windows exist until the first tuple arrives, so lastWindow being null means there
	 * is nothing to emit yet.
	 */
	private void performInterval() {
		Schema.Field timestampField = null;
		// If the configured timestamp field cannot be found, the error is logged and wall-clock
		// time is used for every tuple.
		if (!Util.isEmpty(operatorProperties.getTimestampField())) {
			try {
				timestampField = getInputSchema(DATA_INPUT_PORT).getField(operatorProperties.getTimestampField());
			} catch (TupleException e) {
				logger.error("Unable to access timestamp field '" + operatorProperties.getTimestampField() + "': " + e.getMessage(), e);
				timestampField = null;
			}
		}
		
		List<FieldGatherWindow> windows = new LinkedList<>();
		List<FieldGatherWindow> removeWindows = new ArrayList<>();
		ChronoUnit chronoUnit = ChronoUnitSubSet.getChronoUnit(operatorProperties.getTimeUnit());
		LocalDateTime currentTime = null;
		long offsetFromCurrentTime = 0;
		FieldGatherWindow lastWindow = null;
		// With a millisecond unit the poll waits up to one interval, for example 200 ms for
		// interval 200; any other unit polls every 50 ms. A timed-out poll returns null, so
		// windows still close when no tuples arrive.
		long pollTime = operatorProperties.getTimeUnit() == ChronoUnitSubSet.MILLISECONDS ? operatorProperties.getInterval() : 50;
        while (shouldRun()) {
            try {
                Tuple tuple = queue.poll(pollTime, TimeUnit.MILLISECONDS);
                try {
	                if (lastWindow != null) {
	                	// The clock used for window decisions is the current time shifted by the
	                	// offset computed from the first tuple's time.
	                	currentTime = FieldGatherWindow.currentTimeWithOffset(offsetFromCurrentTime);
	                	
	                	//collect windows that are due and emit their values
	                	removeWindows.clear();
	                	// Due windows are gathered into removeWindows and removed after the loop,
	                	// because removing from the list while iterating it with for-each would
	                	// throw ConcurrentModificationException.
	                	for (FieldGatherWindow window : windows) {
	                		if (window.shouldEmit(currentTime)) {
	                			removeWindows.add(window);
	                			// Aggregate mode builds a fresh tuple from each field's
	                			// accumulated result; INTERVAL mode sends the window's own tuple,
	                			// already filled during tuple processing, so the inner loop does
	                			// nothing for it.
	                			Tuple outputTuple = operatorProperties.getOutputType() == OutputType.AGGREGATE_INTERVAL ? outputSchema.createTuple() : window.getTuple();
	                			for (FieldGatherWindowField windowField : window.getWindowFields()) {
	                				if (operatorProperties.getOutputType() == OutputType.AGGREGATE_INTERVAL) {
	                					Object r = windowField.calculateExpression();
	                					if (r != null) {
	                						outputTuple.setField(windowField.getFieldName(), r);
	                					}
	                				}
	                			}
	                			
	                			sendOutput(outputTuple);
	                		}
	                	}
	                	
	                	//check if a new window should be created
	                	if (lastWindow != null && FieldGatherWindow.shouldCreateNextWindow(lastWindow, currentTime.plus(operatorProperties.getInterval(), chronoUnit))) {
	                		lastWindow = addFieldGatherWindow(windows, FieldGatherWindow.nextWindow(lastWindow));
	                	}
	                	
	                	//remove old windows
	                	for (FieldGatherWindow window : removeWindows) {
	                		windows.remove(window);
	                		if (logger.isDebugEnabled()) {
	                			logger.debug("Removing window {}", window);
	                		}
	                	}
	                }
                } catch (StreamBaseException e) {
                	logger.error("Error processing windows: " + e.getMessage(), e);
                	continue;
                }
                
                //adding tuple to windows
                if (tuple != null) {
                	try {
						LocalDateTime tuplesTime;
						if (timestampField != null) {
		                	// A null timestamp falls back to local wall-clock time, regardless of
		                	// the UTC setting.
		                	if (tuple.isNull(timestampField)) {
		                		tuplesTime = LocalDateTime.now();
		                	} else {
		                		tuplesTime = FieldGatherWindow.toLocalDateTime(tuple.getTimestamp(timestampField));
		                	}
	                	} else {
	                		// Without a timestamp field, arrival time is used, in UTC or local
	                		// time as configured.
	                		tuplesTime = operatorProperties.useUTCNow() ? LocalDateTime.now(ZoneOffset.UTC) : LocalDateTime.now();
	                	}
						
	                	boolean tupleAddToWindow = false;
	                	// Runs only for the first tuple: it fixes the clock offset, creates the
	                	// window for that tuple's time and then one history window per configured
	                	// count, each derived from the previous, so historyWindows 2 gives three
	                	// windows.
	                	if (lastWindow  == null) {
	                		//create first window and history windows
	                		offsetFromCurrentTime = FieldGatherWindow.calculateOffset(tuplesTime);
	                		currentTime = FieldGatherWindow.currentTimeWithOffset(offsetFromCurrentTime);
                			lastWindow = addFieldGatherWindow(windows, FieldGatherWindow.fromTime(tuplesTime, chronoUnit, operatorProperties.getInterval(), operatorProperties.getHoldInterval(), operatorProperties.getTruncateInterval()));
                			FieldGatherWindow histWindow = lastWindow;
                			for (int hist = 0; hist < operatorProperties.getHistoryWindows(); hist++) {
                				histWindow = addFieldGatherWindow(windows, FieldGatherWindow.historyWindow(histWindow));
                			}
                		}
	                		
	                	//add tuple to window
	                	for (FieldGatherWindow window : windows) {
	                		// Windows are checked in creation order and the break stops at the
	                		// first one whose span covers the tuple's time.
	                		if (window.inSpan(tuplesTime)) {
	                			tupleAddToWindow = true;
	                			if (logger.isTraceEnabled()) {
	                				logger.trace("Tuple added to window {}, Tuple: {}", window, tuple);
	                			}
	                			
	                			// Tuple values in map-view order are passed positionally to the
	                			// compiled expressions.
	                			Object[] tupleObjs = tuple.toMapView().values().toArray(new Object[0]);
	                			if (operatorProperties.getOutputType() == OutputType.AGGREGATE_INTERVAL) {
		                			for (FieldGatherWindowField windowField : window.getWindowFields()) {
		                				// Aggregate mode accumulates the tuple into every field;
		                				// in INTERVAL mode each non-null result overwrites the
		                				// field, so the latest tuple's non-null value wins.
		                				windowField.incr(tupleObjs);
		                			}
	                			} else if (operatorProperties.getOutputType() == OutputType.INTERVAL) {
	                				for (FieldGatherWindowField windowField : window.getWindowFields()) {
	                					Object res = windowField.calculateExpression(tupleObjs);
	                					if (res != null) {
	                						window.getTuple().setField(windowField.getFieldName(), res);
	                					}
	                				}
	                			}
	                			break;
	                		}
	                	}
	                	
	                	// A tuple matching no window is only logged and is otherwise dropped.
	                	if (!tupleAddToWindow && logger.isWarnEnabled()) {
	                		logger.warn("Tuple with time {} not add to any window, Tuple: {}", tuplesTime, tuple);
	                	}
                	} catch (StreamBaseException e) {
                		logger.error("Error processing tuple: " + e.getMessage(), e);
                	}
                }
            } catch (InterruptedException e) {
                // An interrupt while stopping is expected and stays silent; it is logged only
                // while the operator should still run.
                if (shouldRun()) {
                    logger.error("Error performing interval: " + e.getMessage(), e);
                }
            }
        }
	}
	
	/**
	 * Seeds the default history with one evaluator before the first emission. The output
	 * expression result is tested with parseBoolean, so only a case-insensitive "true" emits; a
	 * null or any other string emits nothing. Errors from evaluate propagate to the caller, while
	 * calculation or send errors are logged and the tuple is skipped.
	 */
	private void performExpressionOutput(Tuple tuple) throws StreamBaseException {
		if (defaultExpressionEvaluableQueue.size() == 0) {
			defaultExpressionEvaluableQueue.add(new FieldGatherDefaultExpression(runtimeEnv, operatorProperties.getRows()));
		}
		
		Tuple outputExpressionTuple = outputSchema.createTuple();
		String val = evaluate(operatorProperties.getOutputExpression(), tuple);
		if (Boolean.parseBoolean(val)) {
			try {
				Object[] tupleObjs = tuple.toMapView().values().toArray(new Object[0]);
				for (Schema.Field field : outputSchema.fields()) {
					FieldGatherPropertiesRow row = operatorProperties.getRow(field.getName());
					Object res = row.calculateExpression(tupleObjs, runtimeEnv);
					// A null result leaves the field null, which performDefaults may fill or
					// shouldEmit may suppress.
					if (res != null) {
						outputExpressionTuple.setField(field.getName(), res);
					}
				}
				sendOutput(outputExpressionTuple);
			} catch (StreamBaseException e) {
				logger.error("Error processing tuple: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Pending output accumulated across input tuples; set to null after each emission so the next
	 * round starts with a fresh tuple.
	 */
	private Tuple selectedFieldTuple;
	/**
	 * Values as last emitted, copied before sendOutput applies defaults, so filled-in defaults
	 * never count as previous values.
	 */
	private Tuple priorFieldTuple;
	/**
	 * Selected field names whose values have not yet changed in the current round; emission
	 * happens when it is empty.
	 */
	private List<String> selectedModified;
	//output on tuple if all selected fields with the field gather field value has changed
	private void performAllSelectedFieldsOutput(Tuple tuple) {
		try {
			if (priorFieldTuple == null) {
				priorFieldTuple = outputSchema.createTuple();
			}
			
			if (selectedFieldTuple == null) {
				selectedFieldTuple = outputSchema.createTuple();
				selectedModified = new ArrayList<>(selectedFields);
			}
			
			Object[] tupleObj = tuple.toMapView().values().toArray(new Object[0]);
			for (Schema.Field field : outputSchema.fields()) {
				if (selectedFieldTuple.getSchema().hasField(field.getName())) {
					Object prevValue = priorFieldTuple.isNull(field.getName()) ? null : priorFieldTuple.getField(field.getName());
					
					FieldGatherPropertiesRow rowProp = operatorProperties.getRow(field.getName());
					Object newValue = null;
					if (rowProp != null) {
						newValue = rowProp.calculateExpression(tupleObj, runtimeEnv);
					}
					if ((prevValue == null && newValue != null) || (prevValue != null && newValue != null && !prevValue.equals(newValue))) {
						selectedModified.remove(field.getName());
					}
					
					if (newValue != null) {
						selectedFieldTuple.setField(field.getName(), newValue);
					}
				}
			}
			
			if (selectedModified.size() == 0) {
				priorFieldTuple = selectedFieldTuple.clone();
				// The prior values are updated and the pending tuple reset even when shouldEmit
				// then suppresses the output.
				sendOutput(selectedFieldTuple);
				selectedFieldTuple = null;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Tuple not output, not all selected field changed: {}", tuple);
				}
			}
		} catch (StreamBaseException | CloneNotSupportedException e) {
			logger.error("Error processing tuple: " + e.getMessage(), e);
		}
	}
	
	private boolean fieldModified;
	//output on tuple if any selected field with the field gather field value has changed
	private void performAnySelectedFieldOutput(Tuple tuple) {
		try {
			if (priorFieldTuple == null) {
				priorFieldTuple = outputSchema.createTuple();
			}
			
			if (selectedFieldTuple == null) {
				selectedFieldTuple = outputSchema.createTuple();
				fieldModified = false;
			}
			
			Object[] tupleObj = tuple.toMapView().values().toArray(new Object[0]);
			for (Schema.Field field : outputSchema.fields()) {
				if (selectedFieldTuple.getSchema().hasField(field.getName())) {
					Object prevValue = priorFieldTuple.isNull(field.getName()) ? null : priorFieldTuple.getField(field.getName());
					
					FieldGatherPropertiesRow rowProp = operatorProperties.getRow(field.getName());
					Object newValue = null;
					if (rowProp != null) {
						newValue = rowProp.calculateExpression(tupleObj, runtimeEnv);
					}
					if (rowProp.getSelected()) {
						if ((prevValue == null && newValue != null) || (prevValue != null && newValue != null && !prevValue.equals(newValue))) {
							fieldModified = true;
						}
					}
					
					if (newValue != null) {
						selectedFieldTuple.setField(field.getName(), newValue);
					}
				}
			}
			
			if (fieldModified) {
				priorFieldTuple = selectedFieldTuple.clone();
				sendOutput(selectedFieldTuple);
				selectedFieldTuple = null;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Tuple not output, no selected field changed: {}", tuple);
				}
			}
		} catch (StreamBaseException | CloneNotSupportedException e) {
			logger.error("Error processing tuple: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Only output fields still null are filled, using the head of the history, which is the oldest
	 * retained evaluator; if the history is empty or the result is null the field stays null.
	 */
	private void performDefaults(Tuple tuple) throws StreamBaseException {
		for (FieldGatherPropertiesRow row : operatorProperties.getRows()) {
			if (outputSchema.hasField(row.getFieldName()) && tuple.isNull(row.getFieldName())) {
				FieldGatherDefaultExpression dataRowDefaultExpression = defaultExpressionEvaluableQueue.peek();
				Object result = dataRowDefaultExpression == null ? null : dataRowDefaultExpression.calculate(row);
				if (result != null) {
					tuple.setField(row.getFieldName(), result);
				}
			}
		}
	}
	
	/**
	 * The first suppress-null row whose field is null vetoes the tuple, so any one such row blocks
	 * emission.
	 */
	private boolean shouldEmit(Tuple tuple) throws TupleException {
		//validate that we can or cannot emit a tuple
		for (FieldGatherPropertiesRow row : operatorProperties.getRows()) {
			if (tuple.isNull(row.getFieldName()) && row.getSuppressNull()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Output suppressed due to null value in field '{}'", row.getFieldName());
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Defaults run before the suppression check so a default can rescue a field. After sending, a
	 * new evaluator is appended, one head is removed if the list exceeds the emit history size,
	 * and every retained evaluator then sees the emitted values. With a history of 2 and no seed,
	 * after the third emission the evaluators from the second and third remain, and the head has
	 * seen the last two emitted tuples.
	 */
	public void sendOutput(Tuple tuple) throws StreamBaseException {
		performDefaults(tuple);
		if (shouldEmit(tuple)) {
			defaultExpressionEvaluableQueue.add(new FieldGatherDefaultExpression(runtimeEnv, operatorProperties.getRows()));
			sendOutput(DATA_OUTPUT_PORT, tuple);

			if (defaultExpressionEvaluableQueue.size() > operatorProperties.getEmitHistorySize()) {
				defaultExpressionEvaluableQueue.remove();//Removes the head of the queue
			}
			
			Object[] tupleObj = tuple.toMapView().values().toArray(new Object[0]);
			for (FieldGatherDefaultExpression dataRowDefaultExpression : defaultExpressionEvaluableQueue) {
				dataRowDefaultExpression.incr(tupleObj);
			}
		}
	}
	
	@SuppressWarnings("incomplete-switch")
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		operatorProperties.updateTupleMissingData(tuple, runtimeEnv);
		
		switch (operatorProperties.getOutputType()) {
		case EXPRESSION: 
			performExpressionOutput(tuple);
			break;
		case ALL_SELECTED_FIELDS : 
			performAllSelectedFieldsOutput(tuple);
			break;
		case ANY_SELECTED_FIELD :
			performAnySelectedFieldOutput(tuple);
			break;
		case AGGREGATE_INTERVAL : 
		case INTERVAL : 
			queue.add(tuple);
			break;
		}
	}
	
	public String getFieldGatherProperties() {
		return fieldGatherProperties;
	}

	public void setFieldGatherProperties(String fieldGatherProperties) {
		this.fieldGatherProperties = fieldGatherProperties;
	}

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Read in init to build the runtime logger, so changing it afterwards has no effect on logging
     * until the next init.
     */
    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
}
