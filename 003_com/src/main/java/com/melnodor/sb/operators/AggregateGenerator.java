/*
 * Generates the Java code for an aggregate operator that keeps sliding or tumbling windows over
 * each input tuple. Per tuple, the code finds or creates the group-by bucket, and each dimension
 * generator updates its current value and fires due emit or close events. New windows are then
 * opened, every aggregate in the bucket's open windows is incremented, and post-increment work
 * such as predicate closes and timer scheduling runs. All helpers share the fields below:
 * groupByBucket, openWindows, windowClass and the pools. The order in generateForwards is
 * required: the window class comes before the dimension generators, and the buckets come before
 * the window class is populated.
 */
package com.melnodor.sb.operators;

import static com.melnodor.sb.codegen.CG.BOOL_FALSE;
import static com.melnodor.sb.codegen.CG.BOOL_TRUE;
import static com.melnodor.sb.codegen.CG.Null;
import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.CG.msgDebug;
import static com.melnodor.sb.codegen.CG.unique;

import com.kabira.platform.annotation.ByReference;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.BinaryOp;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.CallSuper;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.CtorMethodDecl;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.InnerClassDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.NewArray;
import com.melnodor.sb.codegen.CG.Op;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Throw;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CG.While;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.expr.type.CTimestampType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.invasive.InvLinkedList;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.dtm.DtmMap;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

public class AggregateGenerator extends OpGenerator
{
    /**
     * Per-window int id field. generateWindowClass declares it by this name and getWindowIdExpr
     * reads it by the same name, so the two must stay equal.
     */
    private static final String ID_FIELD_NAME = "__incrId";

    /**
     * Shared data class whose instances hold one bucket's group-by key values. It is created only
     * when the operator groups.
     */
    private DataClassGen groupByBucketKeyClass;
    /**
     * State-class field that holds the bucket looked up for the tuple being processed.
     */
    private FieldDecl groupByBucketFieldDecl;
    /**
     * Key-to-bucket map on the state class: a DtmMap when storage is transactional memory,
     * otherwise a LinkedHashMap.
     */
    private FieldDecl groupByFieldDecl;
    /**
     * State-class key object that callSetFields refills from every tuple. When a new bucket adopts
     * it, a fresh pooled key replaces it.
     */
    private FieldDecl groupByKeyField;
    /**
     * Expression naming the current bucket in generated code. It is the state class itself without
     * grouping, or a read of groupByBucketFieldDecl with grouping.
     */
    private Expr groupByBucket;
    /**
     * Class that receives per-bucket state (open window list, local dimension state, lastOpened
     * fields). Without grouping it is the state class itself.
     */
    private ClassDecl groupByBucketClass;
    /**
     * Field inside each bucket that points at the key object the bucket owns.
     */
    private FieldDecl groupByBucketKeyField;

    /**
     * Per-window data class. It must exist before any DimensionGenerator is built, because their
     * constructors link event lists through it.
     */
    private DataClassWrapperGen windowClass;
    /**
     * Invasive list of the bucket's open windows, kept in creation order because generateNewWindow
     * only ever appends.
     */
    private InvLinkedList openWindows;
    /**
     * Back-pointer from a window to its bucket. It is declared only when grouping; otherwise it
     * stays null and every use is guarded by doGroupBy().
     */
    private FieldDecl windowGBBField;

    private FieldDecl incrIdField;

    /**
     * Per-operator counter on the state class. It is pre-incremented for each new window, so ids
     * start at seed + 1.
     */
    private FieldDecl incrIdSeed;

    /**
     * Created lazily on the first callOpenAllWindows, so the OpenAllWindows method is generated at
     * most once per operator.
     */
    private CMethodDecl openAllWindowsMethod;

    /**
     * Pool for window instances, created in generateWindowClass after the class is populated.
     */
    private ObjectPoolGenerator windowPool;
    /**
     * Live-window counter on the operator class. generateNewWindow increments it and
     * generateCloseWindow decrements it.
     */
    private FieldDecl sizeField;

    /**
     * Pool for bucket instances, used only with grouping.
     */
    private ObjectPoolGenerator gbbPool;
    /**
     * Pool for key instances, used to give the state class a fresh key after a new bucket adopts
     * the old one.
     */
    private ObjectPoolGenerator gbbKeyPool;

    /**
     * Base generator for dimensions with an ordered value: tuple count, value expression or time.
     * It keeps the dimension's current value and init flag in dim state, which is on the bucket
     * for local dimensions and on the state class otherwise. When the dimension has emit or size
     * events, it also keeps a list of windows sorted by next event value. When it has an advance,
     * it keeps lastOpened in the bucket. The field lists collected here are later placed into the
     * state, bucket and window classes by generateForwards and generateWindowClass.
     */
    public abstract class DimensionGenerator extends AbstractDimensionGenerator
    {
        protected final WindowDimension.Dimension dim;

        /**
         * Windows waiting for this dimension's next event, kept ascending by eventValueField
         * through generateAddEvent. Null when the dimension has no events.
         */
        protected final InvLinkedList eventList;

        /**
         * Per-window value at which this dimension's next event fires. Null without events.
         */
        protected final CFieldDecl eventValueField; 

        /**
         * Per-window code of the next event, EMIT_EVENT or CLOSE_EVENT. Null without events.
         */
        protected final FieldDecl eventTypeField; 

        /**
         * Dim-state flag that stays false until the first value is stored, so the first tuple
         * skips ordering checks or gets its starting value.
         */
        protected final FieldDecl valueInit;

        /**
         * Current value of the dimension, read by every window computation in this class.
         */
        protected final CFieldDecl valueField;

        /**
         * Bucket field with the opening value of the most recently opened window. Together with
         * lastOpenedInitField, it exists only when the dimension has an advance.
         */
        protected final CFieldDecl lastOpenedField;

        protected final FieldDecl lastOpenedInitField;

        /**
         * Fields the bucket class receives from this dimension, returned by getGBBStateDecls.
         */
        private final List<FieldDecl> gbbStateDecls = new ArrayList<>();

        /**
         * Event codes stored in eventTypeField: 0 means emit and reschedule, 1 means emit and
         * close.
         */
        protected final Expr EMIT_EVENT = literal(0);
        protected final Expr CLOSE_EVENT = literal(1);

        /**
         * Fields placed on the bucket (local dimension) or state class (other dimensions) by
         * generateForwards.
         */
        private final List<FieldDecl> dimStateDecls = new ArrayList<>();

        /**
         * Fields added to the window class by setupWindowStateDecls.
         */
        private final List<FieldDecl> windowStateDecls = new ArrayList<>();

        protected DimensionGenerator(WindowDimension.Dimension dimension)
        {
            // The event list below is built over the window class, so generateForwards must create
            // windowClass before createDimensionGenerators.
            assert AggregateGenerator.this.windowClass != null : this;

            // Combines the dimension and operator names so fields from several dimensions and
            // operators can share one class without name clashes.
            String nameSuffix = Util.capitalize(dimension.getName().getValue()) +
                Util.capitalize(getOperatorName());

            nameSuffix = Util.makeJavaSafe(nameSuffix);

            this.dim = dimension;

            // The three event fields exist only for dimensions with events. Every later use of
            // eventList, eventValueField or eventTypeField sits behind hasEvents(), or on a path
            // reached only then.
            if(this.dim.hasEvents()) {
                this.eventList = new InvLinkedList("m_eventList" + nameSuffix,
                                                   AggregateGenerator.this.windowClass.getClassDecl(),
                                                   Modifier.PUBLIC,
                                                   AggregateGenerator.this.windowClass.isManaged());
                // The list head goes into dim state, so a local dimension gets one event list per
                // bucket.
                this.addDimState(eventList.getState());
                this.eventValueField = new CFieldDecl(getType(), "m_eventValue" + nameSuffix,
                                                      Modifier.PUBLIC);

                this.addWindowState(eventValueField);

                this.eventTypeField = new FieldDecl(int.class, "m_eventType" + nameSuffix,
                                                    Modifier.PUBLIC);
                this.addWindowState(eventTypeField);
            }  else {
                this.eventList = null;
                this.eventValueField = null;
                this.eventTypeField = null;
            }

            this.valueInit = new FieldDecl(Type.BOOLEAN, "m_initialValue" + nameSuffix,
                                           Modifier.PUBLIC);
            this.addDimState(valueInit);

            this.valueField = new CFieldDecl(getType(), "m_value" + nameSuffix,
                                             Modifier.PUBLIC);
            this.addDimState(valueField);

            // lastOpened lives on the bucket even for non-local dimensions, because the windows it
            // tracks belong to one bucket.
            if(this.dim.hasAdvance()) {
                this.lastOpenedInitField = new FieldDecl(Type.BOOLEAN,
                                                         "m_lastOpenedInitialized" + nameSuffix,
                                                         Modifier.PUBLIC);
                this.lastOpenedField = new CFieldDecl(getType(), "m_lastOpened" + nameSuffix,
                                                      Modifier.PUBLIC);
                this.addGBBState(lastOpenedInitField);
                this.addGBBState(lastOpenedField);
            } else {
                this.lastOpenedInitField = null;
                this.lastOpenedField = null;
            }

            // Every window records where it opened on this dimension; close and emit values are
            // computed from it.
            this.addWindowState(dim.getWindowOpenField());
        }

        public WindowDimension getDimension()
        {
            return dim;
        }

        /**
         * Every value-based dimension needs the bucket to hold windows covering the current value,
         * so generateForwards opens all windows whenever the bucket's open list is empty.
         */
        public boolean requiresFullCoverage()
        {
            return true;
        }

        /**
         * One dimension's part of the OpenAllWindows method. generateLoop computes the start value
         * or values that cover the current value. generateSetupWindow later writes that start onto
         * the window created in the innermost context. generateSetupWindow must run after
         * generateLoop, because it reads start.
         */
        private class OpenAllWindowsLoop extends AbstractOpenAllWindowsLoop
        {
            /**
             * Start value set by generateLoop; it is a loop variable in the partial case and a
             * single computed value otherwise.
             */
            private CValue start;

            @Override
            public GenerationContext generateLoop(GenerationContext genCtxt)
            {
                // Body block returned to the caller. Later dimensions' loops and the window
                // creation are generated inside it.
                Block ret = new Block();

                genCtxt = pushBlock(genCtxt, "OpenAllWindowLoop.generateLoop for dimension " + getName());

                CValue currentValue = DimensionGenerator.this.valueField.select(getDimState());

                ExprContext ctxt = newExprContext();
                ctxt.addVariable("currentValue", currentValue);

                // The expressions below always reference offset, so a literal default is supplied
                // when none is configured: Timestamp.msecs(1, 0) for timestamps and 0 otherwise.
                if(DimensionGenerator.this.dim.hasOffset()) {
                    ctxt.addVariable("offset", DimensionGenerator.this.dim.getOffset().getValue(getStateClassRef()));
                } else {
                    if(currentValue.getType().getDataType() == DataType.TIMESTAMP) {
                        ctxt.addVariable("offset", CValue.literal(Timestamp.msecs(1, 0)));
                    } else {
                        ctxt.addVariable("offset", CValue.literal(0));
                    }
                }
				debug(genCtxt, "OpenAllWindowLoop for dimension {0} with current value {1}",
					DimensionGenerator.this.getName(),
					currentValue);

                // If we are doing partial windows, we have to calculate
                // the glb value. Otherwise, we have to calculate the
                // last opened window and set that.
                if(DimensionGenerator.this.dim.doPartial() && DimensionGenerator.this.dim.hasSize() &&
                   DimensionGenerator.this.dim.hasAdvance()) {
					debug(genCtxt, "Doing partial windows for dimension {0}.", DimensionGenerator.this.getName());

                    ctxt.addVariable("size",  DimensionGenerator.this.dim.getSize().getValue(getStateClassRef()));
                    ctxt.addVariable("advance", DimensionGenerator.this.dim.getAdvance().getValue(getStateClassRef()));

                    CValue glb = CValue.eval(genCtxt, "currentValue - offset - size", ctxt);
                    ctxt.addVariable("glb", glb);

                    CVarDecl startVar = new CVarDecl(DimensionGenerator.this.getType(),
                                                     "start" + AppGenUtil.mangle(DimensionGenerator.this.getName()));

                    this.start = startVar;
                    startVar.addTo(genCtxt);

					String expr;
					// The floor result is cast back for INT and LONG so start keeps the
					// dimension's type. For timestamps, the firstTimeEver literal is added, as in
					// the non-partial branch.
					if (getType().equals(CType.INT)) {
						expr = "offset + (advance * (int(floor(glb/advance)) + 1))";
					} else if (getType().equals(CType.LONG)) {
						expr = "offset + (advance * (long(floor(glb/advance)) + 1))";
					} else if (getType().equals(CType.TIMESTAMP)) {
						ctxt.addConstant("firstTimeEver", CValue.literal(Timestamp.msecs(0, 0)));

						expr = "firstTimeEver + offset + (advance * (floor(glb/advance) + 1))";
					} else {
						expr = "offset + (advance * (floor(glb/advance) + 1))";
					}

					startVar.assignFrom(genCtxt,
											CValue.eval(genCtxt, expr, ctxt));

					debug(genCtxt,
						"startVar={0} offset={1} advance={2} glb={3}",
						startVar,
						DimensionGenerator.this.dim.getOffset(),
						DimensionGenerator.this.dim.getAdvance(),
						glb);

					// Registered only after startVar is assigned, so the while condition reads the
					// loop variable.
					ctxt.addVariable("start", start);
                    CWhile w = new CWhile("start <= currentValue", ctxt);
                    genCtxt.add(w);

                    // The body block goes in before the updates. Nested loops and window creation
                    // therefore run for each start before lastOpened is recorded and start moves
                    // on by advance, so lastOpened ends as the last start opened.
                    w.add(ret);
                    w.add(DimensionGenerator.this.lastOpenedInitField.assign(AggregateGenerator.this.groupByBucket, literal(true)));
                    DimensionGenerator.this.lastOpenedField.select(AggregateGenerator.this.groupByBucket).assignFrom(w, startVar);
                    startVar.assignFrom(w, CValue.eval(genCtxt.push(w), "start + advance", ctxt));

                } else {

                    // Non-partial: open a single window at the last advance boundary at or below
                    // the current value. Example with INT, offset 0, advance 5 and current 17:
                    // steps = 3, start = 15.
                    comment(genCtxt, "Not doing partial. Calculate the last window for this dimension.");
                    if(DimensionGenerator.this.dim.hasAdvance()) {
						debug(genCtxt, "Doing last window for dimension {0}.", DimensionGenerator.this.getName());
                        ctxt.addVariable("advance", DimensionGenerator.this.dim.getAdvance().getValue(getStateClassRef()));

						String steps_expr;
						if (getType().equals(CType.INT)) {
							steps_expr = "int(floor((currentValue - offset) / advance))";
						} else if (getType().equals(CType.LONG)) {
							steps_expr = "long(floor((currentValue - offset) / advance))";
						} else {
                        	steps_expr = "floor((currentValue - offset) / advance)";
						}

                        CValue steps = CValue.eval(genCtxt,
								steps_expr,
                                ctxt);

						debug(genCtxt, "steps={0}, currentValue={1}, offset={2}, advance={3}",
							steps,
							currentValue,
							DimensionGenerator.this.dim.getOffset(),
							DimensionGenerator.this.dim.getAdvance());

                        ctxt.addVariable("steps", steps);

						String forceNonInterval = "";
						if (getType().equals(CType.TIMESTAMP)) {
							ctxt.addConstant("firstTimeEver", CValue.literal(Timestamp.msecs(0, 0)));
							forceNonInterval = " + firstTimeEver";
						}

                        this.start = CValue.eval(genCtxt, "offset + (advance * steps)" + forceNonInterval, ctxt);
						debug(genCtxt, "start={0}, offset={1}, advance={2}, steps={3}",
							this.start,
							DimensionGenerator.this.dim.getOffset(),
							DimensionGenerator.this.dim.getAdvance(),
							steps);
                    } else {
						// Without an advance, windows are not aligned to a grid, so the window
						// starts exactly at the current value.
						debug(genCtxt, "No advance in dimension {0}. Just start the window here, at {1}",
							DimensionGenerator.this.getName(),
							currentValue);

                        this.start = currentValue;
                    }

                    // The body is added only after start is computed. With an advance, lastOpened
                    // is recorded so generateOpenNewWindows continues from this start.
                    genCtxt.add(ret);
                    if(DimensionGenerator.this.dim.hasAdvance()) {
                        genCtxt.add(DimensionGenerator.this.lastOpenedInitField.assign(AggregateGenerator.this.groupByBucket, literal(true)));
                        DimensionGenerator.this.lastOpenedField.select(AggregateGenerator.this.groupByBucket).assignFrom(genCtxt, this.start);
                    }
                }

                // The pushed context makes the next dimension's loop, or the window creation, nest
                // inside this dimension's body.
                return genCtxt.push(ret);
            }

            @Override
            public void generateSetupWindow(GenerationContext genCtxt, Expr window)
            {
                DimensionGenerator.this.generateSetupWindow(genCtxt, this.start, window);
            }
        }

        public LocatedString getName()
        {
            return dim.getName();
        }

        public CType getType()
        {
            return dim.getType();
        }

        /**
         * Emits the init-block code that computes this dimension's size, advance, emit and offset
         * into the state class. Values that cannot be evaluated statically also get runtime checks
         * that throw when the value is null, is not an interval for timestamps, or is not
         * positive. Offset may be zero or negative, so it gets no positivity check. The
         * size-versus-emit and size-versus-advance checks run only after both values were
         * initialized above.
         */
        @Override
        public void generateInitTimeValidations(GenerationContext genCtxt)
        {
            CValue sizeValue = null, emitValue = null, advanceValue = null;
            if(dim.hasSize()) {
                dim.getSize().initializeValue(getStateClassDecl(), getStateClassRef(),
                                              genCtxt);
                sizeValue = dim.getSize().getValue(getStateClassRef());
                if(!dim.getSize().isStaticallyEvaluatable()) {
                    generateNotNullCheck(genCtxt, sizeValue,
                                         Messages.getString("AggregateGenerator.NullWindowSize"));
                    generateNotAbsoluteCheck(genCtxt, sizeValue,
                                             Messages.getString("AggregateGenerator.AbsoluteWindowSize"));
                    generateIsPositiveCheck(genCtxt, sizeValue,
                                            Messages.getString("AggregateGenerator.WindowSizeMustBeGreaterThanZeroException"));
                }
            }
            if(dim.hasAdvance()) {
                dim.getAdvance().initializeValue(getStateClassDecl(),
                                                 getStateClassRef(),
                                                 genCtxt);
                advanceValue = dim.getAdvance().getValue(getStateClassRef());
                if(!dim.getAdvance().isStaticallyEvaluatable()) {
                    generateNotNullCheck(genCtxt, advanceValue,
                                         Messages.getString("AggregateGenerator.NullAdvanceValue"));
                    generateNotAbsoluteCheck(genCtxt, advanceValue,
                                             Messages.getString("AggregateGenerator.AbsoluteAdvanceValue"));
                    generateIsPositiveCheck(genCtxt, advanceValue,
                                            Messages.getString("AggregateGenerator.AdvanceValueMustBeGT0"));
                }
            }
            if(dim.hasEmit()) {
                dim.getEmit().initializeValue(getStateClassDecl(),
                                              getStateClassRef(),
                                              genCtxt);
                emitValue = dim.getEmit().getValue(getStateClassRef());
                if(!dim.getEmit().isStaticallyEvaluatable()) {
                    generateNotNullCheck(genCtxt, emitValue,
                                         Messages.getString("AggregateGenerator.NullEmitValue"));
                    generateNotAbsoluteCheck(genCtxt, emitValue,
                                             Messages.getString("AggregateGenerator.AbsoluteEmitValue"));
                    generateIsPositiveCheck(genCtxt, emitValue,
                                            Messages.getString("AggregateGenerator.EmitValueMustBeGT0"));
                }
            }
            // A statically evaluatable offset is left uninitialized here, as is done for size,
            // advance and emit only in their checks.
            if(dim.hasOffset()  && !dim.getOffset().isStaticallyEvaluatable()) {
                dim.getOffset().initializeValue(getStateClassDecl(),
                                                getStateClassRef(),
                                                genCtxt);
                CValue offsetValue = dim.getOffset().getValue(getStateClassRef());
                generateNotNullCheck(genCtxt, offsetValue,
                                     Messages.getString("AggregateGenerator.NullOffsetValue"));
                generateNotAbsoluteCheck(genCtxt, offsetValue,
                                         Messages.getString("AggregateGenerator.AbsoluteOffsetValue"));
            }

            if(dim.hasSize() && dim.hasEmit()) {
                AggregateGenerator.this.generateIsGTECheck(genCtxt, sizeValue,
                                                           emitValue, Messages.getString("AggregateGenerator.WindowSizeMustBeGTEEmitValue"));
            }
            if(dim.hasSize() && dim.hasAdvance()) {
                AggregateGenerator.this.generateIsGTECheck(genCtxt, sizeValue,
                                                           advanceValue, Messages.getString("AggregateGenerator.WindowSizeMustBeGTEAdvanceValue"));
            }
        }

        /**
         * Applies only to TIMESTAMP values: the generated code throws EvalException when the value
         * is not an interval. For other types nothing is generated.
         */
        private void generateNotAbsoluteCheck(GenerationContext genCtxt, CValue value,
                                              String msg)
        {
            if(value.getType() == CType.TIMESTAMP) {
                genCtxt = genCtxt.startIf(Op.NOT(CTimestampType
                                                 .isInterval(value)));
                genCtxt.add(new Throw(EvalException.class, literal(msg)));
                genCtxt = genCtxt.endIf();
            }
        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt)
        {
            comment(genCtxt, Msg.format("generatePreIncrement for dimension {0} does nothing.",
                                        getName()));
        }

        @Override
        public void generatePostIncrement(GenerationContext genCtxt)
        {
            comment(genCtxt, Msg.format("generatePostIncrement for dimension {0} does nothing.",
                                        getName()));
        }

        /**
         * Generates a separate method, reached through a call at the current point, that fires
         * every due event. While the first window's event value is at or below the current value,
         * the window is popped and emitted. An emit event then reschedules and re-inserts the
         * window; a close event closes it. The counter makes the method name unique when this is
         * called more than once.
         */
        protected final void generateProcessEvents(GenerationContext genCtxt)
        {
            if(!dim.hasEvents()) {
                comment(genCtxt, "No events in dimension " + getName());
                return;
            }

            // From here genCtxt is the body of the new no-argument method, so only fields and this
            // are reachable in the generated code.
            genCtxt = AggregateGenerator.this.extractMethod(genCtxt, getOperatorName() + "_" + getName() + "ProcessEvents_" + (this.counter++));
            If ifEvents = new If();
            genCtxt.add(ifEvents);
            genCtxt = genCtxt.push(ifEvents.addCondition(new Op.Not(eventList.isEmpty(getDimState()))));

            VarDecl firstWindow = new VarDecl(windowClass.getType(), "firstWindow");

            genCtxt.add(firstWindow);

            genCtxt.add(firstWindow.assign(eventList.getFirst(getDimState())));

            checkWindow(genCtxt, firstWindow);

            ExprContext ctxt = newExprContext();
            ctxt.addVariable("firstEventVal", eventValueField.select(firstWindow));
            ctxt.addVariable("valueField", valueField.select(getDimState()));

            VarDecl emptyEvent = new VarDecl(Type.BOOLEAN, unique("emptyEvent"),
                                             literal(false));
            genCtxt.add(emptyEvent);

            // emptyEvent is handed to the loop and refreshed at the end of every pass from the
            // list's emptiness, so the loop stops once the list runs out.
            CWhile w = new CWhile("firstEventVal <= valueField", ctxt, emptyEvent);
            genCtxt.add(w);
            GenerationContext whileContext = genCtxt.push(w);
            debug(whileContext, "Processing an event at value {0} of type {1} on dimension {2} where current value is {3}",
                  eventValueField.select(firstWindow), eventTypeField.ref(firstWindow),
                  getName(),
                  valueField.select(getDimState()));
            debug(whileContext, "Event window is {0}", firstWindow);

            // The window is unlinked before handling, so rescheduling can re-insert it in sorted
            // position and closing does not leave it in the list.
            whileContext.add(eventList.removeFirst(getDimState()));

            // Both event types emit first; a close event also emits the window's final result
            // before it is closed.
            AggregateGenerator.this.generateEmitForWindow(whileContext, firstWindow.ref(), this);

            If typeIf = new If();
            whileContext.add(typeIf);

            Expr eventType = eventTypeField.ref(firstWindow.ref());

            GenerationContext emitBlock = genCtxt.push(typeIf.addCondition(new Op.Equal(eventType, EMIT_EVENT)));

            // Rescheduling must precede generateAddEvent, because the insertion position depends
            // on the new event value.
            generateScheduleNextEvent(emitBlock, firstWindow.ref());
            generateAddEvent(emitBlock, firstWindow.ref());

            Block closeBlock = typeIf.addCondition(new Op.Equal(eventType, CLOSE_EVENT));
            AggregateGenerator.this.generateCloseWindow(genCtxt.push(closeBlock), firstWindow.ref(), this);

            // After the window is handled the first element may have changed, so the loop re-reads
            // it only when the list is non-empty.
            whileContext.add(emptyEvent.assign(eventList.isEmpty(getDimState())));

            whileContext = whileContext.startIf(Op.NOT(emptyEvent));
            whileContext.add(firstWindow.assign(eventList.getFirst(getDimState())));

            checkWindow(whileContext, firstWindow);
            whileContext = whileContext.endIf();

            // Debug-only trailer reporting whether events remain after the loop.
            If debugIf = new If();
            genCtxt.add(debugIf);

            debug(debugIf.addCondition(eventList.isEmpty(getDimState())),
                  "Done processing events. No more events.");
            debug(debugIf.elseBlock,
                  "Done processing events at value {0}. First unprocessed event is {1}.",
                  valueField.select(getDimState()),
                  eventValueField.select(firstWindow));

            debug(ifEvents.elseBlock, "No events to process.");
        }

        /**
         * Writes the event code and the event value together, so eventTypeField and
         * eventValueField always describe the same event.
         */
        private void generateSetEvent(GenerationContext genCtxt, Expr window, Expr eventType,
                                      CValue eventValue)
        {
            genCtxt = pushBlock(genCtxt, "generateSetEvent");
            debug(genCtxt, "Setting event value to {0} and type to {1} on window {2}",
                  eventValue, eventType, window);
            genCtxt.add(eventTypeField.assign(window, eventType));
            eventValueField.select(window).assignFrom(genCtxt, eventValue);
        }

        /**
         * Picks a window's next event after an emit. The next emit is the previous event value
         * plus emit, and the close is the window open plus size. The earlier of the two wins, and
         * a tie goes to close. Example: open 0, size 10, emit 4, previous event 8 gives nextEmit
         * 12 and close 10, so a close at 10 is scheduled. With neither emit nor size this throws
         * at generation time, since such a dimension has no events.
         */
        private void generateScheduleNextEvent(GenerationContext genCxt, Expr window)
        {
            genCxt = pushBlock(genCxt, "generateScheduleNextEvent");
            CValue prevEmit = eventValueField.select(window);
            CValue nextEmit = null;
            if(dim.hasEmit()) {
                nextEmit = CValue.eval(genCxt, "{0} + {1}", prevEmit,
                                       dim.getEmit().getValue(getStateClassRef()));
            }

            CValue windowOpen = this.dim.getWindowOpenField().select(window);

            CValue close = null;
            if(dim.hasSize()) {
                genCxt.addComment("adding widnow open and dim");
                close = CValue.eval(genCxt, "{0} + {1}", windowOpen,
                                    dim.getSize().getValue(getStateClassRef()));
            }

            debug(genCxt, "Scheduling next event: prevEmit={0} windowOpen={1} nextEmit={2} close={3}",
                  prevEmit, windowOpen, nextEmit, close);

            if(nextEmit != null && close != null) {
                Expr doCloseNext = evalBool(genCxt, "{0} <= {1}",
                                            new CValue[] {close, nextEmit});
                If whichEvent = new If();
                genCxt.add(whichEvent);
                Block closeNext = whichEvent.addCondition(doCloseNext);
                debug(closeNext, "Going with close event at value {0}", close);
                generateSetEvent(genCxt.push(closeNext), window, CLOSE_EVENT, close);
                Block emitNext = whichEvent.elseBlock;
                debug(emitNext, "Going with emit event at value {0}", nextEmit);
                generateSetEvent(genCxt.push(emitNext), window, EMIT_EVENT, nextEmit);
            } else if(nextEmit != null) {
                comment(genCxt, "Always emit");
                generateSetEvent(genCxt, window, EMIT_EVENT, nextEmit);
            } else if(close != null) {
                comment(genCxt, "Always close");
                generateSetEvent(genCxt, window, CLOSE_EVENT, close);
            } else {
                throw new UnsupportedOperationException(Messages.getString("AggregateGenerator.NextEventOnDimensionWithNoEventsInternalError"));
            }
        }

        /**
         * Package-private entry used by OpenAllWindowsLoop and callOpenWindows. It stamps the
         * window's open value and, when the dimension has events, schedules and files its first
         * event.
         */
        void generateSetupWindow(GenerationContext genCtxt, CValue openValue,
                                 Expr newWindow)
        {
            genCtxt = pushBlock(genCtxt, "generateSetupWindow");
            debug(genCtxt, "Setting up a new window {0} at value {1}",
                  newWindow, openValue);
            dim.getWindowOpenField().select(newWindow).assignFrom(genCtxt, openValue);
            if(dim.hasEvents()) {
                generateScheduleFirstEvent(genCtxt, newWindow);
            }
        }

        /**
         * Schedules a new window's first event: emit when strictly earlier than the close,
         * otherwise close, so equal values close. The window is then filed in the event list. This
         * throws at generation time if neither value exists.
         */
        private void generateScheduleFirstEvent(GenerationContext genCtxt, Expr window)
        {
            CValue openValue = dim.getWindowOpenField().select(window);
            CValue close = calculateCloseValue(genCtxt, openValue);
            CValue emit = calculateEmitValue(genCtxt, openValue);

            debug(genCtxt, "For window starting at {0}, when current value is {1}, close is {2} and first emit is {3}",
                  openValue, valueField.select(getDimState()), close, emit);

            if(close != null && emit != null) {
                If ifEmit = new If();
                Block emitBlock = ifEmit.addCondition(evalBool(genCtxt, "{0} < {1}",
                                                               new CValue[] {emit, close}));
                genCtxt.add(ifEmit);

                generateSetEvent(genCtxt.push(emitBlock), window, EMIT_EVENT, emit);
                generateSetEvent(genCtxt.push(ifEmit.elseBlock), window, CLOSE_EVENT, close);
            } else if(close != null) {
                generateSetEvent(genCtxt, window, CLOSE_EVENT, close);
            } else if(emit != null) {
                generateSetEvent(genCtxt, window, EMIT_EVENT, emit);
            } else {
                throw new UnsupportedOperationException(Messages.getString("AggregateGenerator.FirstEventOnDimensionWithNoEventsInternalError"));
            }
            generateAddEvent(genCtxt, window);
        }

        /**
         * First emit point strictly after the current value on the emit grid anchored at the
         * window open. EPSILON makes an exact multiple still step forward. Example with INT, open
         * 10, current 17 and emit 5: the floor is 2, giving 2 * 5 + 10 = 20. When current equals
         * open, the result is open + emit. It returns null without an emit.
         */
        private CValue calculateEmitValue(GenerationContext genCtxt, CValue openValue)
        {
            if(!dim.hasEmit()) {
                return null;
            }
            comment(genCtxt, "calculateEmitValue for dimension " + getName());

            ExprContext ctxt = newExprContext();

            // currentValue means value of the stream
            ctxt.addVariable("currentValue", this.valueField.select(getDimState()));

            // openValue means value of the window open for 
            // the lower bound of this value.
            ctxt.addVariable("openValue", openValue);

            ctxt.addVariable("emit", dim.getEmit().getValue(getStateClassRef()));
            // Small tolerance added before flooring to absorb floating point error.
            ctxt.addVariable("EPSILON",  CValue.literal(0.0000005));

			String emitExpr;
			if (getType().equals(CType.INT)) {
				emitExpr = "int(floor(((currentValue - openValue)/emit) + EPSILON + 1)) * emit + openValue";
			} else if (getType().equals(CType.LONG)) {
				emitExpr = "long(floor(((currentValue - openValue)/emit) + EPSILON + 1)) * emit + openValue";
			} else {
				emitExpr = "floor(((currentValue - openValue)/emit) + EPSILON + 1) * emit + openValue";
			}

            return CValue.eval(genCtxt,
											emitExpr,
                                          ctxt);
        }

        /**
         * The close point is open plus size; it is null without a size, which lets the callers
         * choose the event type.
         */
        private CValue calculateCloseValue(GenerationContext genCtxt, CValue openValue)
        {
            if(!dim.hasSize()) {
                return null;
            }
            comment(genCtxt, "calculateCloseValue for dimension " + getName());
            return CValue.eval(genCtxt, "{0} + {1}", openValue,
                               dim.getSize().getValue(getStateClassRef()));
        }

        /**
         * Inserts the window into the event list, keeping values ascending. It scans back from the
         * tail while the previous element exists and the new value is smaller, then inserts before
         * the stop element if still smaller, otherwise after it. Equal values therefore go after
         * existing ones. Example: list 3,7,9 and new 5 stops at 3 and becomes 3,5,7,9; new 1 is
         * inserted before 3.
         */
        private void generateAddEvent(GenerationContext genCtxt, Expr window)
        {
            genCtxt = pushBlock(genCtxt, "generateAddEvent");

            If ifEmpty = new If();
            genCtxt.add(ifEmpty);
            Block emptyBlock = ifEmpty.addCondition(eventList.isEmpty(getDimState()));
            debug(emptyBlock, "Dimension {0}: Event list is empty. Adding the window last.", getName());
            emptyBlock.add(eventList.addLast(getDimState(), window));
            Block addBlock = ifEmpty.elseBlock;

            VarDecl i = new VarDecl(windowClass.getType(), "i", eventList.getLast(getDimState()));
            addBlock.add(i);

            ExprContext ctxt = newExprContext();
            ctxt.addVariable("thisValue", this.eventValueField.select(window));
            ctxt.addVariable("elementValue", this.eventValueField.select(i.ref()));
            ctxt.addVariable("hasPrevious", CValue.simple(CType.BOOL, eventList.hasPrevious(i)));
            CWhile w = new CWhile("hasPrevious && thisValue < elementValue", ctxt);
            addBlock.add(w);

            debug(w, "Dimension {0}: thisValue {1} is less than elementValue {2} so backing up",
                  getName(),
                  eventValueField.select(window),
                  eventValueField.select(i));
            w.add(i.assign(eventList.previous(i)));

            Expr shouldFirst = CValue.eval(genCtxt.push(addBlock),
                                           "thisValue < elementValue",
                                           ctxt).asBool(false);

            If ifFirst = new If().addTo(addBlock);

            Block insertFirst = ifFirst.addCondition(shouldFirst);
            debug(insertFirst,
                  "Dimension {0}: thisValue {1} is first but still less than elementValue {2} so inserting before",
                  getName(),
                  eventValueField.select(window),
                  eventValueField.select(i));
            insertFirst.add(eventList.addBefore(getDimState(), i, window));

            Block insertNext = ifFirst.elseBlock;
            debug(insertNext,
                  "Dimension {0}: thisValue {1} is not less than elementValue {2} so inserting after",
                  getName(),
                  eventValueField.select(window),
                  eventValueField.select(i));
            insertNext.add(eventList.addAfter(getDimState(), i, window));

            if(AggregateGenerator.this.generateDebug()) {
                debug(genCtxt, "Dimension {0}: Event list is {1}",
                      getName(),
                      eventList.stringExpr(getDimState(), genCtxt));
            }
        }

        /**
         * Resolves dim state for the current bucket: the bucket for a local dimension, the state
         * class otherwise.
         */
        protected Expr getDimState()
        {
            return getDimState(AggregateGenerator.this.groupByBucket);
        }

        /**
         * Takes an explicit bucket so closing code can reach the state of a window's own bucket
         * instead of the current one.
         */
        protected Expr getDimState(Expr groupByBucket)
        {
            if(dim.isLocalDimension()) {
                return groupByBucket;
            } else {
                return getStateClassRef();
            }
        }

        /**
         * Opens the windows that start at openValue on this dimension. Each other dimension adds
         * its full OpenAllWindows loop around the creation, so one window is created per
         * combination of the other dimensions' starts. Identity comparison with this dimension's
         * WindowDimension skips this generator.
         */
        private void callOpenWindows(GenerationContext outerCtxt, CValue openValue)
        {
            List<AbstractOpenAllWindowsLoop> owls = new ArrayList<>();
            for(AbstractDimensionGenerator dg : dimensionGenerators) {
                if(dg.getDimension() == dim) {
                    continue;
                }
                AbstractOpenAllWindowsLoop owl = dg.createOpenAllWindowsLoop();
                owls.add(owl);
            }

            for(AbstractOpenAllWindowsLoop owl : owls) {
                outerCtxt = owl.generateLoop(outerCtxt);
            }

            Expr window = generateNewWindow(outerCtxt);

            // The open value is computed inside the innermost nested context, so it is evaluated
            // where the window variable is in scope.
            generateSetupWindow(outerCtxt, openValue.calculate(outerCtxt), window);

            for(AbstractOpenAllWindowsLoop owl : owls) {
                owl.generateSetupWindow(outerCtxt, window);
            }
        }

        @Override
        public AbstractOpenAllWindowsLoop createOpenAllWindowsLoop()
        {
            return new OpenAllWindowsLoop();
        }

        /**
         * Only the overload taking the tuple instance is supported; generateForwards calls that
         * one.
         */
        @Override
        public void generateOpenNewWindows(GenerationContext genCtxt)
        {
            throw new UnsupportedOperationException("generateOpenNewWindows(genctxt) is not supported for " + getClass());
        }

        /**
         * Opens the windows whose start the dimension's value has reached since the last call.
         * Before the bucket's first window, every window is opened. Otherwise nextOpen =
         * lastOpened + advance. With a size, nothing happens while nextOpen > current. If
         * lastOpened + size <= current there was a gap, and all windows are reopened from scratch.
         * Else, or without a size, the loop opens windows at nextOpen, nextOpen + advance and so
         * on, up to the current value. Example: lastOpened 20, advance 5, size 10 and current 27
         * open one window at 25. With current 31, the gap branch runs.
         */
        @Override
        public void generateOpenNewWindows(GenerationContext genCtxt, Expr inherritedDc)
        {
            genCtxt = pushBlock(genCtxt, "generateOpenNewWindows for dimension " + getName());
            if(!dim.hasAdvance()) {
                comment(genCtxt, "Doing nothing, as there is no advance set.");
                return;
            }

            ExprContext ctxt = newExprContext();
            ctxt.addVariable("lastOpened",
                             lastOpenedField.select(AggregateGenerator.this.groupByBucket));
            ctxt.addVariable("advance", dim.getAdvance().getValue(getStateClassRef()));

            ctxt.addVariable("currentValue", this.valueField.select(getDimState()));

            genCtxt = genCtxt.startIf(new Op.Not(lastOpenedInitField.ref(AggregateGenerator.this.groupByBucket)));
            debug(genCtxt, "Just starting out. Opening all windows for value {0}",
                  valueField.select(getDimState()));
            callOpenAllWindows(genCtxt);
            genCtxt = genCtxt.addElse();
            comment(genCtxt, "The init block");
            CVarDecl nextOpen = new CVarDecl(getType(),
                                                       "nextOpen").addTo(genCtxt);
            nextOpen.assignFrom(genCtxt, CValue.eval(genCtxt, "lastOpened + advance", ctxt));
            ctxt.addVariable("nextOpen", nextOpen);

            // If the last window opened before the current value is not in window, we have a gap
            if(this.dim.hasSize()) {
                ctxt.addVariable("size", dim.getSize().getValue(getStateClassRef()));
                Expr notThereYet = CValue.eval(genCtxt, "nextOpen > currentValue", ctxt).asPrimitiveBool();

                Expr wasGap = CValue.eval(genCtxt, "lastOpened + size <= currentValue", ctxt).asPrimitiveBool();

                genCtxt = genCtxt.startIf(notThereYet);
                debug(genCtxt, "Doing nothing for dimension {0}, because {1} > {2}",
                      getName(),
                      nextOpen,
                      valueField.select(getDimState()));
                genCtxt = genCtxt.addElseIf(wasGap);
                debug(genCtxt, "There was a gap. lastOpened={0}, size={1}, value={2}. Opening all windows.",
                      lastOpenedField.select(AggregateGenerator.this.groupByBucket),
                      dim.getSize(),
                      valueField.select(getDimState()));
                callOpenAllWindows(genCtxt);
                genCtxt = genCtxt.addElse();
            }

            CWhile whileOpen = new CWhile("nextOpen <= currentValue", ctxt);
            genCtxt.add(whileOpen);

            // Each pass opens the windows starting at nextOpen across all other dimensions before
            // lastOpened moves up, so a failure leaves lastOpened at the last window actually
            // opened.
            callOpenWindows(genCtxt.push(whileOpen), nextOpen);

            debug(whileOpen, "Updating last opened window value to {0}", nextOpen);

            this.lastOpenedField.select(AggregateGenerator.this.groupByBucket).assignFrom(whileOpen, nextOpen);

            nextOpen.assignFrom(whileOpen, CValue.eval(genCtxt.push(whileOpen), "nextOpen + advance", ctxt));
        }

        protected void addGBBState(FieldDecl field)
        {
            gbbStateDecls.add(field);
        }

        /**
         * A CFieldDecl may stand for several plain fields, and each is registered separately.
         */
        protected void addGBBState(CFieldDecl field)
        {
            for(FieldDecl decl : field.getFieldDecls()) {
                addGBBState(decl);
            }
        }

        @SuppressWarnings("unused")
        private void checkWindow(StmtContainer block, VarDecl window)
        {
        }

        @Override
        public FieldDecl[] getGBBStateDecls()
        {
            // Returns a fresh array each call, so callers cannot change this generator's list.
            return this.gbbStateDecls.toArray(new FieldDecl[0]);
        }

        protected void addDimState(FieldDecl field)
        {
            dimStateDecls.add(field);
        }

        protected void addDimState(FieldDecl[] fields)
        {
            for(int i = 0; i < fields.length; i++) {
                dimStateDecls.add(fields[i]);
            }
        }

        protected void addDimState(CFieldDecl field)
        {
            for(FieldDecl f : field.getFieldDecls()) {
                addDimState(f);
            }
        }

        @Override
        public FieldDecl[] getDimStateDecls()
        {
            return this.dimStateDecls.toArray(new FieldDecl[dimStateDecls.size()]);
        }

        protected void addWindowState(FieldDecl field)
        {
            windowStateDecls.add(field);
        }

        protected void addWindowState(CFieldDecl field)
        {
            for(FieldDecl f : field.getFieldDecls()) {
                this.addWindowState(f);
            }
        }

        /**
         * Adds this dimension's per-window fields (event value, event type, window open) to the
         * shared window class.
         */
        @Override
        public void setupWindowStateDecls(DataClassWrapperGen windowClass)
        {
            windowClass.addFields(windowStateDecls.toArray(new FieldDecl[windowStateDecls.size()]));
        }

        /**
         * Called when another dimension closes a window. It unlinks the window from this
         * dimension's event list in the window's own bucket, so no event fires later for a freed
         * window.
         */
        @Override
        public void generateExternalWindowClose(GenerationContext genCtxt, Expr window,
                                                Expr windowGbb)
        {
            if(this.dim.hasEvents()) {
                genCtxt.add(eventList.remove(getDimState(windowGbb), window));
            }
        }
    }

    /**
     * Cleared once any dimension keeps its state on the bucket, so generateCloseWindow then never
     * frees empty buckets or their keys.
     */
    private boolean canGarbageCollectEmptyBuckets = true;
    /**
     * Generation order for every per-dimension step; the OpenAllWindows loops nest in this order.
     */
    private final List<AbstractDimensionGenerator> dimensionGenerators = new ArrayList<AbstractDimensionGenerator>();

    /**
     * Each dimension gets the state-class reference before its generator is created, because the
     * generators read dimension values through it.
     */
    private void createDimensionGenerators()
    {
        AggregateTypecheckInfo myinfo = (AggregateTypecheckInfo)getTypecheckInfo();

        for(WindowDimension d : myinfo.getDimensions()) {
            d.setStateClassFieldRef(this.getStateClassRef());
            this.dimensionGenerators.add(d.createGenerator(this));
        }
    }

    /**
     * Builds the per-tuple forwarding code in a fixed order: tuple checks, pre-increment, opening
     * new windows, full coverage when the bucket is empty, incrementing under the optional where
     * clause, then post-increment and other extras. Setup steps come first, because later ones
     * read the fields they create.
     */
    @Override
    protected void generateForwards()
    {
        AggregateTypecheckInfo typeCheckInfo =
            (AggregateTypecheckInfo)getTypecheckInfo();
        GenerationContext genCtxt = newGenerationContext(INPUT(0));

        // The window class is named after the state class and the fully qualified operator name,
        // so windows of different operators do not clash.
        String windowClassName = getStateClassDecl().type.getLastComponent() +
            getFullyQualifiedOperatorName();
        windowClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(),
                Optional.of(windowClassName),
                null,
                typeCheckInfo.getDataStorageMethod().isTransactionalMemory());

        createDimensionGenerators();

        CMethodArguments inputArgs = getInputMethod(INPUT(0)).getInputArgs();

        // Needs the dimension generators, so it must follow createDimensionGenerators.
        addInitTimeValidations();

        // Must precede generateWindowClass, which asserts groupByBucketClass and uses its type for
        // windowGBBField.
        generateGroupByBuckets(genCtxt);

        generateWindowClass();

        // Only value dimensions generate code here; they reject null or decreasing values before
        // any window state changes.
        for(AbstractDimensionGenerator dg : dimensionGenerators) {
            dg.generateCheckTuple(genCtxt);
        }

        // Have the DimensionGenerators add their DimStateDecls
        for(AbstractDimensionGenerator dg : dimensionGenerators) {
            // A local dimension's state goes on the bucket, which also disables freeing empty
            // buckets; other dimensions keep it on the state class.
            if(dg.getDimension().isLocalDimension()) {
                canGarbageCollectEmptyBuckets = false;
                groupByBucketClass.add(dg.getDimStateDecls());
            } else {
                getStateClassDecl().add(dg.getDimStateDecls());
            }
            groupByBucketClass.add(dg.getGBBStateDecls());
        }

        // Add the openWindows InvLinkedList
        openWindows = new InvLinkedList("m_openWindows" + getFullyQualifiedOperatorName(),
                                        windowClass.getClassDecl(),
                                        Modifier.PUBLIC,
                                        windowClass.isManaged());
        groupByBucketClass.add(openWindows.getState());

        // Have each of the DimensionGenerators generate any code that
        // should run before we can increment any windows.
        for(AbstractDimensionGenerator dg : dimensionGenerators) {
            dg.generatePreIncrement(genCtxt, inputArgs.getDataClassInstance(genCtxt));
        }

        // Call the method to open new windows for each dimension generator
        boolean requiresFullCoverage = false;
        for(AbstractDimensionGenerator dg : dimensionGenerators) {
            dg.generateOpenNewWindows(genCtxt, inputArgs.getDataClassInstance(genCtxt));
            if(dg.requiresFullCoverage()) {
                requiresFullCoverage = true;
            }
        }

        // Open all windows if the groupByBucket is empty
        if(requiresFullCoverage)
            callOpenAllWindows(genCtxt.startIf(openWindows.isEmpty(groupByBucket)));

        // The where clause only controls incrementing; windows are still opened, emitted and
        // closed for tuples that fail it.
        if(typeCheckInfo.getWhere() == null) {
            doIncrementWindows(typeCheckInfo, genCtxt);
        } else {
            Expr whereTrue = typeCheckInfo.getWhere().calculate(genCtxt).asBool(false);
            If whereIf = new If();
            genCtxt.add(whereIf);
            Block trueBlock = whereIf.addCondition(whereTrue);
            GenerationContext incrCtxt = genCtxt.push(trueBlock);
            doIncrementWindows(typeCheckInfo, incrCtxt);
        }

        for(AbstractDimensionGenerator d : dimensionGenerators) {
            d.generatePostIncrement(genCtxt, inputArgs.getDataClassInstance(genCtxt));
        }

        // Runs after all per-tuple code, for work placed outside the input method, such as the
        // timer callback class.
        for(AbstractDimensionGenerator d : dimensionGenerators) {
            d.generateOther();
        }
    }

    /**
     * Without grouping, the state class acts as the only bucket and no lookup is generated. With
     * grouping, it declares the bucket inner class, the map, the key and bucket fields, and
     * generates per-tuple code. That code fills the key, looks up its bucket and, when it is
     * missing, creates one.
     */
    private void generateGroupByBuckets(GenerationContext context)
    {
        AggregateTypecheckInfo typeCheckInfo =
            (AggregateTypecheckInfo)getTypecheckInfo();
        if(!typeCheckInfo.doGroupBy()) {
            groupByBucketClass = getStateClassDecl();
            groupByBucket = getStateClassRef();
            return;
        }
        boolean isManaged = typeCheckInfo.getDataStorageMethod().isTransactionalMemory();
        groupByBucketKeyClass = DataClassCache
                                .createSharedDataClass(CUtil.toCTypes(typeCheckInfo.getGroupByExprs()),
                                        isManaged);
        InnerClassDecl innerKlass = new InnerClassDecl(getStateClassDecl(),
                getOperatorScopedName("GroupByBucket"), Modifier.PUBLIC,
                isManaged ? Type.forClass(TransactionalMemory.class)
                        : null);

        groupByBucketKeyField =  new FieldDecl(groupByBucketKeyClass.getType(), "m_groupByBucketKey",
                                               Modifier.PUBLIC);
        innerKlass.add(groupByBucketKeyField);
        innerKlass.addImplements(Serializable.class);

        VarDecl path = new VarDecl(Type.STRING, "path");
        VarDecl partition = new VarDecl(Type.STRING, "partition");
        // The bucket constructor takes path and partition; for transactional memory they are
        // passed on to the superclass.
        CtorMethodDecl ctor = new CtorMethodDecl(innerKlass, 0, path, partition);
        if (isManaged) {
            CallSuper callSuper = new CallSuper(path, partition);
            ctor.add(callSuper);
        }
        innerKlass.add(ctor);

        getStateClassDecl().add(innerKlass);
        groupByBucketClass = innerKlass;

        generateGroupByKeyToBucketField(isManaged);
        generateGroupByKeyField(context, typeCheckInfo, isManaged);
        generateGroupByBucketField(isManaged);

        debug(context, "Looking up group by bucket for value {0}",
              groupByKeyField.ref(getStateClassRef()));

        Expr gbbLookup = groupByFieldDecl.ref(getStateClassRef())
                         .call("get", groupByKeyField.ref(getStateClassRef()))
                         .cast(groupByBucketClass.type);

        context.add(groupByBucketFieldDecl.ref(getStateClassRef())
                    .assign(gbbLookup));

        If ifstmt = new If();
        context.add(ifstmt);

        Block notSeenBlock = ifstmt.addCondition(new Op.Equal(groupByBucketFieldDecl.ref(getStateClassRef()),
                                                             CG.Null));
        debug(notSeenBlock, "Creating new group by bucket for value {0}",
                groupByKeyField.ref(getStateClassRef()));

        gbbKeyPool = addPool(groupByBucketKeyClass.getType(), isManaged, getOperatorName() + "_gbbKeyPool",
                             CompilerProperties.getInstance().CACHE.AGGREGATE_POOL_ROWS,
                             Pool.Concurrent.OFF);
        gbbPool = addPoolWithExternalState(groupByBucketClass.type, isManaged, getOperatorName() + "_gbbPool",
                                           true, Pool.Concurrent.OFF);

        // Both pooled objects are taken inside the not-found branch, so the pools are used only
        // for unseen keys.
        Expr newBucket = gbbPool.alloc(notSeenBlock, false);
        Expr newKey = gbbKeyPool.alloc(notSeenBlock, false);
        notSeenBlock.add(groupByBucketFieldDecl.assign(getStateClassRef(),
                         newBucket));
        // The new bucket adopts the current key object as its map key. The state class then
        // receives the fresh pooled key, so the next tuple's callSetFields cannot change a key
        // already stored in the map.
        notSeenBlock.add(groupByBucketKeyField.assign(groupByBucketFieldDecl.ref(getStateClassRef()),
                                                      groupByKeyField.ref(getStateClassRef())));
        notSeenBlock.add(groupByFieldDecl.ref(getStateClassRef()).call("put",
                         groupByKeyField.ref(getStateClassRef()),
                         groupByBucketFieldDecl.ref(getStateClassRef())));
        notSeenBlock.add(groupByKeyField.ref(getStateClassRef()).assign(
                newKey));

        // From here on, every use of groupByBucket in generated code reads the bucket just looked
        // up or created.
        this.groupByBucket = groupByBucketFieldDecl.ref(getStateClassRef());
    }

    /**
     * For transactional memory, the module constructor gets or creates a shared DtmMap named from
     * the module path plus this field name. A deleteAll call goes first in the shutdown block.
     * Otherwise, the state-class constructor creates a plain LinkedHashMap.
     */
    private void generateGroupByKeyToBucketField(boolean isManaged)
    {
        Class<?> mapKlass = isManaged ? DtmMap.class : LinkedHashMap.class;

        String name = getOperatorScopedName("GroupByKeyToBucket");
        groupByFieldDecl = new FieldDecl(mapKlass, name, Modifier.PUBLIC);
        getStateClassDecl().add(groupByFieldDecl);

        if (isManaged)
        {
            MethodCall path = new MethodCall("getPathString");
            MethodCall partition = new MethodCall("getPartitionString");
            // Arguments for getOrCreate: the bucket class loaded through the state class's class
            // loader, the map's path, and the partition.
            final Expr[] parameters = {
                new StaticMethodCall(Type.forClass(Util.class), "getClass",
                    new MethodCall(getStateClassRef(), "getClass").call("getClassLoader"),
                    literal(groupByBucketClass.getName()), literal(1)),
                new MethodCall(path, "concat", literal("." + name)),
                partition
            };

            CtorMethodDecl ctor =
                getItemGenerationContext().getAppgen().getModuleClass()
                    .getCtorMethodDecl();

            ctor.add(groupByFieldDecl.ref(getStateClassRef()).assign(
                new StaticMethodCall(mapKlass, "getOrCreate", parameters)));

            StaticMethodCall operation = new StaticMethodCall(groupByFieldDecl.type,
                                                              "deleteAll", groupByFieldDecl.ref(getStateClassRef()));

            getItemGenerationContext().getShutdownBlock().insertFirst(operation);
        } else {
            getStateClassDecl().getCtorMethodDecl().add(groupByFieldDecl.assign(new New(mapKlass)));
        }
    }

    private void generateGroupByBucketField(boolean isManaged)
    {
        groupByBucketFieldDecl = new FieldDecl(groupByBucketClass.type, getOperatorScopedName("GroupByBucket"), Modifier.PUBLIC);
        getStateClassDecl().add(groupByBucketFieldDecl);
    }

    /**
     * Declares the reusable key object on the state class and creates it in the constructor. For
     * transactional memory, a null-guarded delete goes first in the shutdown block. Last, it
     * generates the per-tuple code that copies the group-by expressions into the key.
     */
    private void generateGroupByKeyField(GenerationContext context,
                                         AggregateTypecheckInfo typeCheckInfo,
                                         boolean isManaged)
    {
        // Create the group by key field decl
        groupByKeyField = new FieldDecl(groupByBucketKeyClass.getType(),
                                        getOperatorScopedName("GroupByKey"),
                                        Modifier.PUBLIC);
        getStateClassDecl().add(groupByKeyField);
        if (isManaged)
        {
            VarDecl path = new VarDecl(Type.STRING, "path");
            VarDecl partition = new VarDecl(Type.STRING, "partition");
            getStateClassDecl().getCtorMethodDecl()
                    .add(groupByKeyField.assign(new New(groupByBucketKeyClass.getType(), path, partition)));
        }
        else
            getStateClassDecl().getCtorMethodDecl().add(groupByKeyField.assign(new New(groupByBucketKeyClass.getType(), new MethodCall("getPathString"), new MethodCall("getPartitionString"))));

        if (isManaged)
        {
            // Add a call to delete to the shutdown block
            StaticMethodCall operation = new StaticMethodCall(
                groupByBucketKeyField.type, "delete",
                groupByKeyField.ref(getStateClassRef()));
    
            If ifNotNull = new If();
            Block ifBlock = ifNotNull.addCondition(
                Op.NOT(new Op.Equal(groupByKeyField.ref(getStateClassRef()), CG.Null)));
            ifBlock.add(operation);
            getItemGenerationContext().getShutdownBlock().insertFirst(ifNotNull);
        }
        groupByBucketKeyClass.callSetFields(context, groupByKeyField.ref(getStateClassRef()), typeCheckInfo.getGroupByExprs());
    }

    /**
     * Validations go into the init block at the OPERATORS level, so they run once at startup, not
     * per tuple.
     */
    private void addInitTimeValidations()
    {
        GenerationContext genCtxt = newGenerationContext(getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS));

        for(AbstractDimensionGenerator dimGen : dimensionGenerators) {
            dimGen.generateInitTimeValidations(genCtxt);
        }
    }

    /**
     * Walks the current bucket's open windows from oldest to newest and increments every aggregate
     * target that is not a simple expression. Simple expressions are computed at emit time
     * instead.
     */
    private void doIncrementWindows(AggregateTypecheckInfo myInfo,
                                    GenerationContext outerCtxt)
    {
        // This loop increments all the aggregates over all the live windows
        VarDecl win = windowClass.VarDecl("win",
                                          openWindows.getFirst(groupByBucket));
        outerCtxt.add(win);

        debug(outerCtxt, "Open windows (post increment)");

        While w = new CG.While(new Op.NotEqual(win, Null));
        outerCtxt.add(w);

        GenerationContext aggCtxt = outerCtxt.push(w)
                .pushWindow(win);
        aggCtxt.setIsParkingSpot(true);

        for(TargetedExpr agg : myInfo.getAggTargets()) {
            if(!agg.isSimpleExpr()) {
                agg.incr(aggCtxt);
            }
        }

        aggCtxt.unmarkIncredNodes();

        if(myInfo.doGroupBy()) {
            Expr groupByKey = groupByBucketKeyField.ref(windowGBBField.ref(win));
            debug(w, "  * {0} -> {1}", groupByKey, win);
        } else {
            debug(w, "  * {0}", win);
        }

        // The loop advances with next() after the body; windows are only read here, never removed.
        w.add(win.assign(openWindows.next(win)));
    }

    /**
     * Evaluates a formatted comparison over CValues and returns it as a primitive boolean for use
     * in if conditions.
     */
    public Expr evalBool(GenerationContext genCtxt, String expr, CValue[] values)
    {
        return CValue.eval(genCtxt, expr, values).asPrimitiveBool();
    }

    /**
     * Generates a new window and adds it to the end of the linked list
     * of open windows of the current group.
     *
     * @param genCtxt
     * @return A reference to the new, initialized window.
     */
    public Expr generateNewWindow(GenerationContext genCtxt)
    {
        AggregateTypecheckInfo myinfo = (AggregateTypecheckInfo)getTypecheckInfo();

        VarDecl newWindow = new VarDecl(windowClass.getType(), "newWindow");
        genCtxt.add(newWindow);

        genCtxt = pushBlock(genCtxt, "generateNewWindow");
        // The live-window counter is raised before allocation, matching the decrement in
        // generateCloseWindow.
        genCtxt.add(new Op.PreIncr(sizeField));

        Expr newWindowInitializer = windowPool.alloc(genCtxt, true);
        genCtxt.add(newWindow.assign(newWindowInitializer));

        // Each window gets the next id from the state-class seed, so ids keep growing across all
        // groups of the operator.
        genCtxt.add(incrIdField.ref(newWindow)
                    .assign(Op.PREINCR(incrIdSeed.ref(getStateClassRef()))));

        for(TargetedExpr agg : myinfo.getAggTargets()) {
            // Don't init simple exprs
            if(!agg.isSimpleExpr()) {
                agg.init(genCtxt.pushWindow(newWindow)
                    .pushClass(getClassDecl()));
            }
        }

        // The back-pointer lets emit and close code find the window's bucket when it is not the
        // current one.
        if(myinfo.doGroupBy()) {
            genCtxt.add(windowGBBField.assign(newWindow, groupByBucket));
        }

        // Appending keeps openWindows in creation order, so its first element is the oldest
        // window.
        genCtxt.add(openWindows.addLast(groupByBucket, newWindow));
        return newWindow.ref();
    }

    /**
     * Generates the OpenAllWindows method on first use, then adds a call to it that passes the
     * input method's arguments through.
     */
    private void callOpenAllWindows(GenerationContext genCtxt)
    {
        if(openAllWindowsMethod == null) {
            openAllWindowsMethod  = generateOpenAllWindowsMethod();
        }

        CMethodArguments inputArgs = getInputMethod(INPUT(0)).getInputArgs();

        genCtxt.add(this.openAllWindowsMethod.callPassThrough(genCtxt, new This(), inputArgs));
    }

    /**
     * One dimension's contribution to the OpenAllWindows method. generateLoop must run first and
     * returns the context where later loops and the window go. generateSetupWindow then stamps
     * that dimension's start on the created window.
     */
    public abstract static class AbstractOpenAllWindowsLoop
    {
        /**
         * This context expects to be in the scope of the openAllWindowsMethodCall.
         *
         * @param genCtxt The GenerationContext to generate the loop in.
         * @return The newly pushed GenerationContext for the body of
         * this Expr
         */
        public abstract GenerationContext generateLoop(GenerationContext genCtxt);

        public abstract void generateSetupWindow(GenerationContext genCtxt, Expr window);
    }

    /**
     * Builds the OpenAllWindows method. Each dimension's loop is nested inside the previous one,
     * one window is created in the innermost body, and every dimension then writes its start on
     * it. So the number of windows is the product of the loop counts: two dimensions whose loops
     * each run twice create four windows.
     */
    private CMethodDecl generateOpenAllWindowsMethod()
    {
        CMethodDecl method = getInputMethod(INPUT(0)).subMethod(void.class,
                createName("OpenAllWindows"), Modifier.FINAL,
                getClassDecl());
        method.addThrows(EvalException.class);

        getClassDecl().add(method);

        GenerationContext genCtxt = newGenerationContextForMethod(method,
                getInputTupleItem(INPUT(0)));

        List<AbstractOpenAllWindowsLoop> owls = new ArrayList<AbstractOpenAllWindowsLoop>();
        for(AbstractDimensionGenerator dg : dimensionGenerators) {
            owls.add(dg.createOpenAllWindowsLoop());
        }

        for(AbstractOpenAllWindowsLoop owl : owls) {
            genCtxt = owl.generateLoop(genCtxt);
        }

        Expr window = this.generateNewWindow(new GenerationContext(genCtxt, getClassDecl()));

        for(AbstractOpenAllWindowsLoop owl : owls) {
            owl.generateSetupWindow(genCtxt, window);
        }

        return method;
    }

    /**
     * Creates a final, argument-free method on the operator class that can throw EvalException,
     * and adds a call to it at the current point. It returns a context for the method body.
     */
    private GenerationContext extractMethod(GenerationContext genCtxt,
                                            String suffix)
    {
        MethodDecl method = new MethodDecl(createName(suffix), Modifier.FINAL,
                                           void.class, VarDecl.NO_ARGS);
        method.addThrows(EvalException.class);

        getClassDecl().add(method);

        GenerationContext ret = newGenerationContext(method);
        genCtxt.add(method.call(new This(getClassDecl().type)));
        return ret;
    }

    public static Expr getWindowIdExpr(Expr window)
    {
        return window.field(ID_FIELD_NAME);
    }

    /**
     * Emits one output tuple for a window. With grouping, the group-by stream fields are bound to
     * the key values of the window's bucket, and the bucket's first open window becomes the oldest
     * window. Each aggregate target is then either computed in the window's context or, when it is
     * a group-by expression, taken from the key values. The values go out on output 0 in target
     * order.
     */
    public void generateEmitForWindow(GenerationContext genCtxt,
                                      Expr window,
                                      AbstractDimensionGenerator dim)
    {
        AggregateTypecheckInfo myinfo = (AggregateTypecheckInfo)getTypecheckInfo();

        List<CExpr> values = new ArrayList<CExpr>();
        Block block = new Block();
        genCtxt.add(block);

        comment(block, "generateEmitForWindow");
        genCtxt = genCtxt.push(block)
            .pushWindow(window);

        CValue[] groupByValue = null;
        if(myinfo.doGroupBy()) {
            VarDecl groupByKey = groupByBucketKeyField.ref(windowGBBField.ref(window));

            // Set only when the context has no oldest window yet, so an outer caller's choice is
            // kept.
            if(genCtxt.getOldestWindow() == null) {
                Expr firstWindow = openWindows.getFirst(windowGBBField.ref(window));
                genCtxt.add(msgDebug("first window ID (group, id)",
                                     Op.ADD(literal(groupByBucketKeyField.getNameIfDefined()),
                                            getWindowIdExpr(firstWindow))));
                genCtxt.setOldestWindow(firstWindow);
            }

            debug(genCtxt, "Emitting for window {0} in group by {1}",
                  window,
                  groupByKey);
            groupByValue = groupByBucketKeyClass.getValues(groupByKey);
            assert groupByValue.length == myinfo.getGroupByExprs().size();

            // Define the stream.fields.
            for(int i = 0; i < groupByValue.length; i++) {
                TupleFieldRef e = myinfo.getGroupByExpr (i).getInnerFieldReference();
                if(e != null) {
                    genCtxt.defineField(e.getTupleHandle(), e.getFieldName(),
                                        groupByValue[i]);
                }
            }
        } else {
            if(genCtxt.getOldestWindow() == null) {
                genCtxt.setOldestWindow(openWindows.getFirst(new This()));
            }
        }

        // Records which dimension caused the emit, for expressions that read it.
        genCtxt.setEmittedBy(literal(dim.getDimension().getName()));

        dim.getDimension().setStateClassFieldRef(this.getStateClassRef());

        for(TargetedExpr aggEntry : myinfo.getAggTargets()) {
            int groupIndex  = myinfo.groupByExprNumber(aggEntry);
            if(groupIndex < 0) {
                CValue v = aggEntry.calculate(genCtxt);
                values.add(v);
            } else {
                assert groupByValue != null;
                values.add(groupByValue[groupIndex]);
            }
        }

        CExprList exprs = new CExprList(values);
        comment(genCtxt, "about to calloutputs");
        callOutputs(genCtxt, OUTPUT(0), exprs);
        comment(genCtxt, "done calloutputs");
    }

    /**
     * Closes a window. It unlinks the window from its bucket and, when allowed, frees the bucket
     * and key once empty unless it is the current tuple's bucket. Other dimensions then drop their
     * pending events, the aggregate state is released, the live count falls, and the window goes
     * back to its pool. Freeing the bucket before the other dimensions run is possible, because
     * freeing is only enabled when no dimension is local, so their event lists are on the state
     * class.
     */
    private void generateCloseWindow(GenerationContext block, Expr window,
                                     AbstractDimensionGenerator dim)
    {
        debug(block, "Closing window {0}, based on dim {1}", window,
              literal(dim.getDimension().getName()));
        AggregateTypecheckInfo myinfo = (AggregateTypecheckInfo)getTypecheckInfo();

        Expr windowGbb;
        if(myinfo.doGroupBy()) {
            windowGbb = windowGBBField.ref(window);
        } else {
            windowGbb = getStateClassRef();
        }

        block.add(openWindows.remove(windowGbb, window));

        if(myinfo.doGroupBy() && this.canGarbageCollectEmptyBuckets) {
            If ifEmpty = new If();
            block.add(ifEmpty);
            // The current bucket is excluded, because the rest of the tuple's code still uses
            // groupByBucket.
            Block emptyBlock = ifEmpty.addCondition(new Op.And(openWindows.isEmpty(windowGbb),
                                                               new Op.NotEqual(windowGbb,
                                                               groupByBucket)));
            Expr gbbKey = groupByBucketKeyField.ref(windowGbb);
            emptyBlock.add(groupByFieldDecl.ref(getStateClassRef()).call("remove", gbbKey));

            gbbKeyPool.free(emptyBlock, gbbKey);
            // The bucket's key field is cleared before the bucket is returned to its pool.
            emptyBlock.add(groupByBucketKeyField.assign(windowGbb, Null));
            gbbPool.free(emptyBlock, windowGbb);
        }

        // The closing dimension is skipped; its own event handling has already removed the window
        // from its list.
        for(AbstractDimensionGenerator dg : dimensionGenerators) {
            if(dg == dim) {
                continue;
            }
            dg.generateExternalWindowClose(block, window, windowGbb);
        }

        for(TargetedExpr agg : myinfo.getAggTargets()) {
            if(!agg.isSimpleExpr()) {
                agg.release(block.pushWindow(window).pushClass(getClassDecl()));
            }
        }

        block.add(new Op.PreDecr(sizeField));

        if(myinfo.doGroupBy()) {
            block.add(windowGBBField.assign(window, Null));
        }

        windowPool.free(block, window);

        debug(block, "Done closing window");
    }

    /**
     * Fills the window class with the id field, the aggregate state, every dimension's window
     * fields and, with grouping, the bucket back-pointer. Then it populates the class and creates
     * the window pool. The pool is created only after populate, once the class is complete.
     */
    private void generateWindowClass()
    {
        assert groupByBucketClass != null : this;
        assert windowClass != null : this;

        AggregateTypecheckInfo myinfo = (AggregateTypecheckInfo)getTypecheckInfo();

        // Now we add a bunch of stuff to the Window inner class Decl class decl
        this.incrIdField = new FieldDecl(Type.INT, ID_FIELD_NAME, Modifier.PUBLIC);
        windowClass.addField(incrIdField);

        String name = "m_aggregatorSeed" +
            Util.getCapitalizedValidIdentifier(getOperatorName());

        this.incrIdSeed = new FieldDecl(Type.INT, name, Modifier.PUBLIC);
        getStateClassDecl().add(this.incrIdSeed);

        AggregateFunctionBase.setupInnerDataClass(myinfo.getAggTargets(),
                                                  windowClass);
        for(AbstractDimensionGenerator dg : dimensionGenerators) {
            dg.setupWindowStateDecls(windowClass);
        }

        if(myinfo.doGroupBy()) {
            windowGBBField = new FieldDecl(groupByBucketClass.type, "m_groupByBucket",
                                           Modifier.PUBLIC);
            windowClass.addField(windowGBBField);
        }

        windowClass.populate();
        windowPool = addPool(windowClass,
                             getOperatorName() + "_windowPool",
                             CompilerProperties.getInstance().CACHE.AGGREGATE_POOL_ROWS,
                             Pool.Concurrent.OFF);
    }

    /**
     * Declares the live-window counter on the operator class; the returned expression reads it
     * through this.
     */
    @Override
    protected Expr setupSizeExpr()
    {
        this.sizeField = new FieldDecl(int.class, createName("size"),
                                  Modifier.PUBLIC);
        this.getClassDecl().add(sizeField);
        return sizeField.ref(new This(getClassDecl().type));
    }

    @Override
    public String toString()
    {
        return "AggregateGenerator [ groupByBucketKeyClass=" + groupByBucketKeyClass + ", groupByFieldDecl=" + groupByFieldDecl + ", groupByBucket="
                + groupByBucket + ", groupByBucketClass=" + groupByBucketClass + ", groupByBucketKeyField=" + groupByBucketKeyField
                + ", windowClass=" + windowClass + ", openWindows=" + openWindows + ", windowGBBField=" + windowGBBField + ", incrIdField="
                + incrIdField + ", incrIdSeed=" + incrIdSeed + ", openAllWindowsMethod=" + openAllWindowsMethod + ", windowPool=" + windowPool
                + ", sizeField=" + sizeField + ", gbbPool=" + gbbPool + ", gbbKeyPool=" + gbbKeyPool + ", canGarbageCollectEmptyBuckets="
                + canGarbageCollectEmptyBuckets + ", dimensionGenerators=" + dimensionGenerators + "] -> " + super.toString();
    }

    
    /**
     * Tuple-count dimension: its value is the number of tuples seen by the bucket or operator. It
     * starts at 0 on first use and is incremented after the aggregates, then due events fire. So
     * during the first tuple's window work the value is 0, and it becomes 1 before events are
     * processed.
     */
    public final class TupleDimensionGenerator extends DimensionGenerator
    {
        public TupleDimensionGenerator(WindowDimension.TupleDimension dimension)
        {
            super(dimension);
        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt)
        {
            // Initialize the tuple count to 0 on first use
            If ifInit = new If();
            genCtxt.add(ifInit);
            StmtContainer initBlock = ifInit.addCondition(new Op.Not(valueInit.ref(getDimState())));
            initBlock.add(valueInit.assign(getDimState(), literal(true)));
            this.valueField.select(getDimState()).assignFrom(initBlock, CValue.literal(0));
        }

        @Override
        public void generatePostIncrement(GenerationContext genCtxt)
        {
            CValue v = CValue.eval(genCtxt, "{0} + 1",
                                   this.valueField.select(getDimState()));
            debug(genCtxt, "Updating value for dimension {0} to {1}",
                  literal(getName()), v);

            this.valueField.select(getDimState()).assignFrom(genCtxt, v);

            generateProcessEvents(genCtxt);
        }
    }

    /**
     * Time dimension that also schedules a callback, so its events fire even when no tuples
     * arrive. The callback class's run() clears the scheduled flag, takes now() and processes
     * events like a tuple would, then schedules the next pending event. The scheduled flag keeps
     * at most one callback pending.
     */
    public final class AsyncTimeoutDimensionGenerator extends TimeDimensionGenerator
    {
        private final FieldDecl runnableInstance;
        private final FieldDecl scheduled;
        private final InnerClassDecl moduleRunnable;

        public AsyncTimeoutDimensionGenerator(WindowDimension.TimeDimension dimension)
        {
            super(dimension);

            String name = dimension.getName() + "TimeCallback";
            moduleRunnable = new InnerClassDecl(AggregateGenerator.this.getClassDecl(), createName(name),
                                                Modifier.PUBLIC);
            getClassDecl().add(moduleRunnable);
            this.moduleRunnable.addImplements(ModuleRunnable.class);

            name = dimension.getName() + "RunnableInstance";
            this.runnableInstance = new FieldDecl(ModuleRunnable.class, createName(name),
                                                  Modifier.PUBLIC);

            // The runnable field is stored with the platform's by-reference annotation.
            this.runnableInstance.addAnnotation(ByReference.class);

            addDimState(runnableInstance);

            name = dimension.getName() + "Scheduled";
            this.scheduled = new FieldDecl(Type.BOOLEAN, createName(name),
                                           Modifier.PUBLIC, CG.BOOL_FALSE);
            addDimState(this.scheduled);
        }

        @Override
        public void generateInitTimeValidations(GenerationContext genCtxt)
        {
            // The runnable is created in the init block after the inherited validations, so it
            // exists before any tuple can schedule it.
            super.generateInitTimeValidations(genCtxt);
            genCtxt.add(this.runnableInstance
                        .assign(getStateClassRef(),
                                this.moduleRunnable.type.New()));
        }

        @Override
        public void generateOther()
        {
            // Generated inside the callback's run method, where the same pre- and post-increment
            // code reuses the time dimension's event processing.
            MethodDecl run = MethodDecl.override(ModuleRunnable.class, "run");

            moduleRunnable.add(run);

            GenerationContext genCtxt = new GenerationContext(run, getClassDecl());

            // The flag is cleared first, so the post-increment code in this run may schedule the
            // next callback.
            genCtxt.add(this.scheduled.assign(getStateClassRef(), BOOL_FALSE));

            generatePreIncrement(genCtxt);

            generatePostIncrement(genCtxt);
        }

        @Override
        public void generatePostIncrement(GenerationContext genCtxt)
        {
            // Schedules only when no callback is pending and an event is waiting, using the
            // earliest event's value as the fire time.
            genCtxt = genCtxt.startIf(Op.NOT(Op.OR(this.scheduled.ref(getStateClassRef()),
                                                   this.eventList.isEmpty(getDimState()))));

            Expr when = this.eventValueField.select(this.eventList.getFirst(getDimState()))
                        .toExternalExpression(genCtxt);

            // With transactional memory, the DTM timer receives the time in milliseconds;
            // otherwise the parallel root schedules the runnable at the timestamp.
            if(AggregateGenerator.this.getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
                genCtxt.add(new MethodCall("getDtmTimer")
                            .call("scheduleOnceAt",
                                  this.runnableInstance.ref(getStateClassRef()),
                                  when.call("toMsecs")));
            } else {
                genCtxt.add(new MethodCall("getParallelRoot")
                            .call("schedule", when,
                                  this.runnableInstance.ref(getStateClassRef())));
            }

            genCtxt.add(this.scheduled.assign(getStateClassRef(), BOOL_TRUE));
            genCtxt.endIf();
        }
    }

    
    /**
     * Dimension driven by boolean predicates instead of values. An open predicate opens all
     * windows. Emit and close are tested per window; emitAll and closeAll, when true, apply to
     * windows of every group. It keeps no dimension or bucket state; only non-simple predicates
     * add per-window state.
     */
    public class PredicateDimensionGenerator extends AbstractDimensionGenerator
    {
        private final WindowDimension.PredicateDimension dim;

        public PredicateDimensionGenerator(WindowDimension.PredicateDimension predicateDimension)
        {
            this.dim = predicateDimension;
        }

        @Override
        public AbstractOpenAllWindowsLoop createOpenAllWindowsLoop()
        {
            // Adds no loop of its own. On window setup, each predicate's per-window state is
            // initialized and, when emit/close runs first, also incremented, so the new window
            // already counts the current tuple.
            return new AbstractOpenAllWindowsLoop() {
                @Override
                public GenerationContext generateLoop(GenerationContext genCtxt)
                {
                    return genCtxt;
                }

                @Override
                public void generateSetupWindow(GenerationContext genCtxt,
                                                Expr window)
                {
                    GenerationContext aggCtxt = genCtxt.pushWindow(window);
                    aggCtxt.setIsParkingSpot(true);
                    init(PredicateDimensionGenerator.this.dim.getEmit(), aggCtxt);
                    init(PredicateDimensionGenerator.this.dim.getEmitAll(), aggCtxt);
                    init(PredicateDimensionGenerator.this.dim.getClose(), aggCtxt);
                    init(PredicateDimensionGenerator.this.dim.getCloseAll(), aggCtxt);
                }

                private void init(AggregateExpr expr,
                                  GenerationContext aggCtxt)
                {
                    if(expr != null) {
                        expr.init(aggCtxt);

                        if(PredicateDimensionGenerator.this.dim.getEmitCloseFirst()) {
                            expr.incr(aggCtxt);
                        }
                    }
                }
            };
        }

        @Override
        public void generateInitTimeValidations(GenerationContext genCtxt)
        {
            // There is nothing to generate for this.
        }

        @Override
        public boolean requiresFullCoverage()
        {
            // Full coverage is needed only without an open predicate; otherwise windows open only
            // when it holds.
            return dim.getOpen() == null;
        }

        @Override
        public void generateExternalWindowClose(GenerationContext genCtxt,
                                                Expr window, Expr windowGbb)
        {
        }

        @Override
        public void generateOpenNewWindows(GenerationContext genCtxt)
        {
        }

        @Override
        public void generateOpenNewWindows(GenerationContext genCtxt,
                                           Expr dcCast)
        {
        }

        /**
         * Increments the predicate in parking-spot mode, restoring the previous flag afterwards,
         * then returns the context of an if on its value. Both branches get debug lines. It
         * returns null when there is no predicate, and callers skip opening.
         */
        private GenerationContext createConditionalBlock(AggregateExpr condExpr,
                                                         GenerationContext genCtxt,
                                                         String debugName)
        {
            if(condExpr == null) {
                return null;
            }

            assert condExpr.getType().equals(CType.BOOL);

            boolean oldVal = genCtxt.isParkingSpot();
            genCtxt.setIsParkingSpot(true);
            if(!condExpr.isSimpleExpr()) {
                condExpr.incr(genCtxt);
            }
            genCtxt.setIsParkingSpot(oldVal);

            Expr cond = condExpr.calculate(genCtxt).asPrimitiveBool();

            GenerationContext ret = genCtxt.startIf(cond);
            debug(ret, "Checked {0} predicate {1} and got true",
                  debugName,
                  condExpr.getStringRep());

            debug(ret.addElse(), "Checked {0} predicate {1} and got false",
                  debugName,
                  condExpr.getStringRep());

            return ret;
        }

        /**
         * When emit/close runs first, it was already done in generatePreIncrement, so nothing is
         * done here.
         */
        @Override
        public void generatePostIncrement(GenerationContext ctxt)
        {
            if(dim.getEmitCloseFirst()) {
                return;
            }

            this.generateEmitClose(ctxt, null);
        }

        @Override
        public void generatePostIncrement(GenerationContext genCtxt,
                                          Expr inherritedDc)
        {
            if(dim.getEmitCloseFirst()) {
                return;
            }

            this.generateEmitClose(genCtxt, inherritedDc);
        }

        /**
         * Generates the emit and close pass over windows. A simple emitAll or closeAll is
         * evaluated once into a flag that forces every window. Without grouping, or without any
         * all-predicate, only the current bucket's windows are walked. Otherwise every bucket is
         * visited, and predicates are incremented only in the current one.
         */
        private void generateEmitClose(GenerationContext ctxt, Expr inherritedDc)
        {
            comment(ctxt, "boolean indicating if all windows can emit without additional checks.");
            comment(ctxt, "This will be set to true, if emitAll is simple and it evaluates to true for any window in any group");

            Expr emitFromAll = new VarDecl(boolean.class, unique("emitFromAll"),
                                                             literal(false));
            ctxt.add(emitFromAll);

            if(dim.getEmitAll() != null && dim.getEmitAll().isSimpleExpr()) {
                ctxt = ctxt.startIf(dim.getEmitAll().calculate(ctxt).toExternalExpression(ctxt));
                ctxt.add(((VarDecl)emitFromAll).assign(BOOL_TRUE));
                ctxt = ctxt.endIf();
            }

            comment(ctxt, "boolean indicating if all windows can close without additional checks");

            VarDecl closeAll = new CG.VarDecl(boolean.class, unique("closeFromAll"),
                                   literal(false));
            ctxt.add(closeAll);

            if(dim.getCloseAll() != null && dim.getCloseAll().isSimpleExpr()) {
                ctxt = ctxt.startIf(dim.getCloseAll().calculate(ctxt).toExternalExpression(ctxt));
                ctxt.add(closeAll.assign(BOOL_TRUE));
                ctxt = ctxt.endIf();
            }

            // A null map field means no grouping.
            if(groupByFieldDecl == null || (dim.getEmitAll() == null && dim.getCloseAll() == null)) {
                doEmitCloseForGroup(BOOL_TRUE,
                        openWindows.getFirst(AggregateGenerator.this.groupByBucket),
                                    ctxt, emitFromAll, closeAll);
                return;
            }

            // The map's buckets are copied into an array first, so buckets removed from the map by
            // window closing inside the loop do not disturb the iteration.
            VarDecl groups = ctxt.addVariable(groupByBucketClass.type.array(),
                                              null, new NewArray(groupByBucketClass.type,
                                                                 groupByFieldDecl.ref(getStateClassRef())
                                                                 .call("size")));

            ctxt.add(groupByFieldDecl.ref(getStateClassRef()).call("values")
                    .call("toArray", groups));

            ctxt = ctxt.startFor(groups);
            // incrGroup is true only for the current tuple's bucket; other groups are only
            // checked, never incremented.
            doEmitCloseForGroup(BinaryOp.EQ(ctxt.getForElement(),
                                            AggregateGenerator.this.groupByBucket),
                                            openWindows.getFirst(ctxt.getForElement()),
                                            ctxt, emitFromAll, closeAll);
            ctxt = ctxt.endFor();
        }

        /**
         * Walks one bucket's windows and, for each, increments predicates (current group only),
         * then decides emit and close. The emit flag starts from emitFromAll and may be set by the
         * per-window emit in the current group, or by a non-simple emitAll in any group; close
         * works the same way. nextWin is read before the body because closing frees win.
         */
        private void doEmitCloseForGroup(Expr incrGroup, Expr winExpr,
                                         GenerationContext outerCtxt,
                                         Expr emitFromAll, VarDecl closeFromAll)
        {
            VarDecl win = windowClass.VarDecl(unique("win"), winExpr);
            outerCtxt.add(win);
            Expr firstWindow = ((AggregateTypecheckInfo)getTypecheckInfo()).doGroupBy()
                               ? openWindows.getFirst(windowGBBField.ref(winExpr))
                               : openWindows.getFirst(new This());

            outerCtxt = outerCtxt.startWhile(new Op.NotEqual(win, Null));
            VarDecl nextWin = windowClass.VarDecl(unique("nextWin"),
                                                  openWindows.next(win));
            outerCtxt.add(nextWin);

            GenerationContext aggCtxt = outerCtxt.push(outerCtxt)
                .pushWindow(win);
            aggCtxt.setIsParkingSpot(true);

            comment(aggCtxt, "Increment exprs");
            aggCtxt = aggCtxt.startIf(incrGroup);
            incrAggExpr(dim.getEmit(), aggCtxt);
            incrAggExpr(dim.getEmitAll(), aggCtxt);
            incrAggExpr(dim.getClose(), aggCtxt);
            incrAggExpr(dim.getCloseAll(), aggCtxt);
            aggCtxt = aggCtxt.endIf();

            comment(aggCtxt, "emitting windows");
            VarDecl emitFromWindow = new CG.VarDecl(boolean.class,
                                                    unique("emitFromWindow"),
                                                    emitFromAll);
            aggCtxt.add(emitFromWindow);
            // A per-window emit equal to a simple emitAll is skipped, since emitFromAll already
            // holds its value.
            if(dim.getEmit() != null &&
               (dim.getEmitAll() == null ||
                !dim.getEmit().exprEquals(dim.getEmitAll()) ||
                !dim.getEmit().isSimpleExpr())) {
                aggCtxt = aggCtxt.startIf(Op.AND(Op.NOT(emitFromWindow.ref()), incrGroup));
                aggCtxt.setOldestWindow(firstWindow);
                aggCtxt.add(emitFromWindow.assign(dim.getEmit().calculate(aggCtxt)
                                                  .toExternalExpression(aggCtxt)));
                aggCtxt = aggCtxt.endIf();
            }

            if(dim.getEmitAll() != null && !dim.getEmitAll().isSimpleExpr()) {
                aggCtxt = aggCtxt.startIf(Op.NOT(emitFromWindow.ref()));
                aggCtxt.setOldestWindow(firstWindow);
                aggCtxt.add(emitFromWindow.assign(
                                      dim.getEmitAll().calculateWithoutCaching(aggCtxt, true)
                                      .toExternalExpression(aggCtxt)));
                aggCtxt = aggCtxt.endIf();
            }

            aggCtxt = aggCtxt.startIf(emitFromWindow.ref());
            AggregateGenerator.this.generateEmitForWindow(aggCtxt, win, this);
            aggCtxt = aggCtxt.endIf();

            comment(aggCtxt, "closing windows");
            final VarDecl closeWindow = new CG.VarDecl(boolean.class,
                                                       unique("closeFromWindow"),
                                                       closeFromAll.ref());
            aggCtxt.add(closeWindow);

            if(dim.getClose() != null &&
               (dim.getCloseAll() == null ||
                !dim.getClose().exprEquals(dim.getCloseAll()) ||
                !dim.getClose().isSimpleExpr())) {
                aggCtxt = aggCtxt.startIf(Op.AND(Op.NOT(closeWindow.ref()), incrGroup));
                aggCtxt.setOldestWindow(firstWindow);
                aggCtxt.add(closeWindow.assign(dim.getClose().calculate(aggCtxt)
                                               .toExternalExpression(aggCtxt)));
                aggCtxt = aggCtxt.endIf();
            }

            if(dim.getCloseAll() != null && !dim.getCloseAll().isSimpleExpr()) {
                comment(aggCtxt, "closeAll()");
                aggCtxt = aggCtxt.startIf(Op.NOT(closeWindow.ref()));
                aggCtxt.setOldestWindow(firstWindow);
                aggCtxt.add(closeWindow.assign(dim.getCloseAll().calculate(aggCtxt)
                                               .toExternalExpression(aggCtxt)));
                aggCtxt = aggCtxt.endIf();
            }

            aggCtxt = aggCtxt.startIf(closeWindow.ref());
            // Without emit predicates, a closing window emits its result just before it is closed.
            if(dim.getEmit() == null && dim.getEmitAll() == null) {
                // Nobody else will emit this
                AggregateGenerator.this.generateEmitForWindow(aggCtxt, win, this);
            }
            AggregateGenerator.this.generateCloseWindow(aggCtxt, win, this);
            aggCtxt = aggCtxt.endIf();

            outerCtxt.add(win.assign(nextWin));
            outerCtxt = outerCtxt.endWhile();
        }

        /**
         * Simple expressions keep no per-window state, so only non-simple ones are incremented.
         */
        private void incrAggExpr(AggregateExpr expr, GenerationContext ctxt)
        {
            if(expr != null && !expr.isSimpleExpr()) {
                expr.incr(ctxt);
            }
        }

        /**
         * With emit/close first, windows are emitted and closed before the aggregates see this
         * tuple. Then the open predicate is checked, and all windows open when it holds.
         */
        @Override
        public void generatePreIncrement(GenerationContext genCtxt)
        {
            if(dim.getEmitCloseFirst()) {
                generateEmitClose(genCtxt, null);
            }

            GenerationContext openCtxt = createConditionalBlock(dim.getOpen(), genCtxt, "open");
            if(openCtxt != null) {
                callOpenAllWindows(openCtxt);
            }
        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt,
                                         Expr inherritedDc)
        {
            if(dim.getEmitCloseFirst()) {
                generateEmitClose(genCtxt, inherritedDc);
            }

            GenerationContext openCtxt = createConditionalBlock(dim.getOpen(), genCtxt, "open");
            if(openCtxt != null) {
                callOpenAllWindows(openCtxt);
            }
        }

        @Override
        public WindowDimension getDimension()
        {
            return this.dim;
        }

        /**
         * Each non-simple predicate adds its per-window fields under its own name, so several
         * predicates can share the window class.
         */
        @Override
        public void setupWindowStateDecls(DataClassWrapperGen windowClass)
        {
            setupInnerDataClass(dim.getOpen(), windowClass, "open");
            setupInnerDataClass(dim.getEmit(), windowClass, "emit");
            setupInnerDataClass(dim.getClose(), windowClass, "close");
            setupInnerDataClass(dim.getEmitAll(), windowClass, "emitAll");
            setupInnerDataClass(dim.getCloseAll(), windowClass, "closeAll");
        }

        private void setupInnerDataClass(AggregateExpr expr, DataClassWrapperGen windowClass, String name)
        {
            if(expr == null || expr.isSimpleExpr()) {
                return;
            }

            expr.setupInnerDataClass(windowClass, name);
        }

        @Override
        public FieldDecl[] getDimStateDecls()
        {
            return FieldDecl.EMPTY_FIELD_DECL_ARRAY;
        }

        @Override
        public FieldDecl[] getGBBStateDecls()
        {
            return FieldDecl.EMPTY_FIELD_DECL_ARRAY;
        }
    }

    
    /**
     * Dimension whose value comes from an expression on each tuple. A null value throws
     * OutOfOrderException, and so does a value below the stored one, though equal values are
     * accepted. Example: stored 10, new 9 throws; new 10 is stored. Due events are processed in
     * pre-increment with the new value.
     */
    public final class ValueDimensionGenerator extends DimensionGenerator
    {
        public ValueDimensionGenerator(WindowDimension.ValueDimension dimension)
        {
            super(dimension);
        }

        @Override
        public void generateCheckTuple(GenerationContext genCtxt)
        {
            CValue v = ((WindowDimension.ValueDimension)this.dim)
                       .getValue().calculate(genCtxt);

            // We cannot do anything with null orderings.
            genCtxt = genCtxt.startIf(v.nullExpr());
            genCtxt.add(new Throw(OutOfOrderException.class,
                                  literal(Messages.getString("AggregateGenerator.NullOrderByRTException"))));
            genCtxt = genCtxt.endIf();

            // Test for outOfOrder
            genCtxt = genCtxt.startIf(this.valueInit.ref(getDimState()));

            Expr outOfOrder = evalBool(genCtxt.push(genCtxt),
                                       "{0} < {1}",
                                       new CValue[] {v,
                                                     this.valueField.select(getDimState())});
            genCtxt = genCtxt.startIf(outOfOrder);
            genCtxt.add(new Throw(OutOfOrderException.class,
                                  ExprUtil.msgFormat(genCtxt,
                                            Messages.getString("AggregateGenerator.OutOfOrderRTException"),
                                            v,
                                            this.valueField.select(getDimState()))));

            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.addElse();
            genCtxt.add(valueInit.assign(getDimState(), literal(true)));
            genCtxt = genCtxt.endIf();

            debug(genCtxt, "Updating value for dimension {0} to {1}",
                  literal(getName()), v);

            // The value is stored before pre-increment, so event processing and window opening see
            // this tuple's value.
            this.valueField.select(getDimState()).assignFrom(genCtxt, v);

        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt)
        {
            generateProcessEvents(genCtxt);
        }
    }

    
    /**
     * Time dimension: before the aggregates are incremented, its value becomes now(), and due
     * events fire.
     */
    public class TimeDimensionGenerator extends DimensionGenerator
    {
        public TimeDimensionGenerator(WindowDimension.TimeDimension dimension)
        {
            super(dimension);
        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt)
        {
            CValue v = CValue.eval(genCtxt, "now()");

            debug(genCtxt, "Updating value for dimension {0} to {1}",
                  literal(getName()), v);

            this.valueField.select(getDimState()).assignFrom(genCtxt, v);
            generateProcessEvents(genCtxt);
        }
    }

    
    /**
     * Contract the aggregate generator relies on for every dimension kind. The overloads that take
     * the tuple instance delegate by default to those without it. The counter names extracted
     * event-processing methods uniquely.
     */
    public abstract static class AbstractDimensionGenerator
    {
        protected int counter = 0;

        public AbstractDimensionGenerator()
        {
            super();
        }

        /**
         * Compared by identity in callOpenWindows to skip the calling dimension.
         */
        public abstract WindowDimension getDimension();

        public abstract void generateInitTimeValidations(GenerationContext genCtxt);

        public abstract AbstractOpenAllWindowsLoop createOpenAllWindowsLoop();

        public abstract void generateExternalWindowClose(GenerationContext genCtxt,
                                                         Expr window,
                                                         Expr windowGbb);

        public void generateCheckTuple(GenerationContext genCtxt)
        {
            // Does nothing here
        }

        public abstract void generatePreIncrement(GenerationContext genCtxt);

        public abstract void generateOpenNewWindows(GenerationContext genCtxt);

        public abstract void generateOpenNewWindows(GenerationContext genCtxt, Expr inherritedDc);

        public void generatePreIncrement(GenerationContext genCtxt, Expr inherritedDc)
        {
            generatePreIncrement(genCtxt);
        }

        public void generateOther()
        {
            // do nothing
        }

        public abstract void generatePostIncrement(GenerationContext ctxt);

        public void generatePostIncrement(GenerationContext genCtxt, Expr inherritedDc)
        {
            generatePostIncrement(genCtxt);
        }

        /**
         * When any dimension returns true, generateForwards opens all windows whenever the bucket
         * has none.
         */
        public abstract boolean requiresFullCoverage();

        public abstract FieldDecl[] getDimStateDecls();

        public abstract FieldDecl[] getGBBStateDecls();

        public abstract void setupWindowStateDecls(DataClassWrapperGen windowClass);
    }
}
