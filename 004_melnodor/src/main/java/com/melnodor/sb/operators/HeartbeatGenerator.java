package com.melnodor.sb.operators;

import java.lang.reflect.Modifier;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.HeartbeatTypecheckInfo;
import com.melnodor.sb.util.Util;

/**
 * Generate the input method for a Heartbeat
 */

public class HeartbeatGenerator extends OpGenerator {
	
	public abstract static class SpeedupCallback extends RuntimeEnv.RuntimeParamCallback {
		private static final long serialVersionUID = 8308796266327845565L;

		protected SpeedupCallback(ParallelModule module) {
			super(module);
		}

		/**
		 * Rejects text that does not parse as a double and any value of zero or less; the speedup
		 * divides timer offsets.
		 */
		@Override
		public void checkParam(String value) throws StreamBaseException {
			try {
				double newSpeedup = Double.parseDouble(value);
				if (newSpeedup <= 0.0) {
					throw new StreamBaseException(Messages
							.getString("HeartbeatGenerator.NonPositiveSpeedupFactorException"));
				}
			} catch (NumberFormatException e) {
				// Only parse failures are wrapped here; the non-positive error above is not a
				// NumberFormatException and passes through unchanged.
				throw new StreamBaseException("Invalid double", e);
			}
		}
	}

	
	private static final String SPEEDUP_PARAM = "speedupFactor";
	
	// this is the next heartbeat timestamp (based on tuple arrival time and
	// interval)
	private CFieldDecl nextHeartbeat;
	
	// The difference we sync by.
	// This is "now" - "tuple time" of the most recent tuple
	private CFieldDecl syncDiff;
	
	// This is what the timer was last set to timeout.
	private CFieldDecl timerTimeout;
	
	// Has the first input tuple been recv?
	private CG.FieldDecl receivedFirstInputTuple;
	
	// This runnable class is used to schedule the callback
	private CG.InnerClassDecl callbackRunnable;
	
	// The factor used to adjust the output
	private CG.FieldDecl speedupFactor;
	
	// Use this to implement catchup.
	// This is the time at which the most recent tuple arrived
	private CFieldDecl lastTupleTime;
	private CG.MethodDecl scheduleMethod;
	private CG.FieldDecl isScheduled;
	private CG.FieldDecl callbackRunnableInstance;
	
	@Override
	protected void generateForwards() {
		HeartbeatTypecheckInfo info = (HeartbeatTypecheckInfo) getTypecheckInfo();

		String name = Util.getCapitalizedValidIdentifier(getOperatorName());
		
		// The operator name is a suffix on every state field, so several heartbeat operators can
		// share one state class without name clashes.
		nextHeartbeat = new CFieldDecl(CType.TIMESTAMP, "m_nextHeartbeat" + name, 1);
		nextHeartbeat.addTo(getStateClassDecl());

		syncDiff = new CFieldDecl(CType.TIMESTAMP, "m_syncDiff" + name, 1);
		syncDiff.addTo(getStateClassDecl());

		timerTimeout = new CFieldDecl(CType.TIMESTAMP, "m_timerTimeout" + name, 1);
		timerTimeout.addTo(getStateClassDecl());

		// Defaults to 1.0 so generated time runs at the wall-clock rate until the runtime
		// parameter is set.
		speedupFactor = new CG.FieldDecl(double.class, "m_speedupFactor" + name, 1, CG.literal(1.0));
		getStateClassDecl().add(speedupFactor);

		lastTupleTime = new CFieldDecl(CType.TIMESTAMP, "m_lastTupleTime" + name, 1);
		lastTupleTime.addTo(getStateClassDecl());

		receivedFirstInputTuple = new CG.FieldDecl(boolean.class, "m_receivedFirstInputTuple" + name, 1, CG.literal(false));
		getStateClassDecl().add(receivedFirstInputTuple);
		
		// generateCallback must run before generateInputMethod and generateRestartAfterRecovery,
		// because it assigns scheduleMethod and callbackRunnableInstance, which they call.
		generateInitTimeValidations(info);
		generateParamCallback(info);
		generateCallback(info);
		generateInputMethod(info);
		
		generateRestartAfterRecovery(info);
	}
	
	
	// Generated only if module storage is transactional memory
	private void generateRestartAfterRecovery(HeartbeatTypecheckInfo info) {
		// The timer restart is generated only for transactional memory storage, where state can
		// come back from a backup.
		if (!getModuleStorageMethod().isTransactionalMemory()) {
			return;
		}
		
		// if( this.receivedFirstInputTuple ) {
		CG.If ifFirstTuple = new CG.If();
		// Before the first tuple nextHeartbeat has no value, so there is nothing to restart.
		CG.Block ifBlock = ifFirstTuple.addCondition(receivedFirstInputTuple.ref(getStateClassRef()));
		GenerationContext context = this.getItemGenerationContext().getAppgen().newGenerationContext(ifBlock);
		
		CG.Expr nowExpr = context.getNowExpr();
		// The timeout becomes now plus interval, for example 10:00:00 and 5 seconds give 10:00:05;
		// speedup and slack are not applied here.
		timerTimeout.select(getStateClassRef()).assignFrom(context, CValue.simple(CType.TIMESTAMP, nowExpr));
		
		ExprContext exprContext = newExprContext();
		exprContext.addVariable("now", timerTimeout.select(getStateClassRef()));
		
		CValue period = info.getPeriod().getIntervalEvaluatedForTypecheck().value();
		exprContext.addVariable("interval", period);

		CValue newStartTime = CValue.eval(context, "now + interval", exprContext);
		timerTimeout.select(getStateClassRef()).assignFrom(context, newStartTime);
			
		final CG.Expr intervalVariable = info.getPeriod().getIntervalEvaluatedForTypecheck().value().toExternalExpression(context);
		final CG.Expr timeoutVariable = timerTimeout.select(getStateClassRef()).toExternalExpression(context);
		
		final CG.Expr[] parameters = new CG.Expr[]{timeoutVariable};
		ifBlock.add(scheduleMethod.call(callbackRunnableInstance, parameters));
		debug(ifBlock, "restarting after restore from backup with interval of {0} milliseconds", intervalVariable.call("toMsecs"));
		
		// Call our class ctor with this generated if statement.
		CG.CtorMethodDecl ctor = this.getClassDecl().getCtorMethodDecl();
		// The restart runs in the constructor of the generated class.
		ctor.add(ifFirstTuple);
	}
	
	
	private void generateInitTimeValidations(HeartbeatTypecheckInfo info) {
		GenerationContext genCtxt = newGenerationContext(getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS));
		
		// init the value
		info.getPeriod().initializeValue(getStateClassDecl(), getStateClassRef(), genCtxt);
		
		// Runtime checks are generated only when the value cannot be evaluated statically.
		if (!info.getPeriod().isStaticallyEvaluatable()) {
			generateNotNullCheck(genCtxt,info.getPeriod().getValue(getStateClassRef()), Messages.getString("HeartbeatGenerator.NonPositiveIntervalException"));
			generateIsPositiveCheck(genCtxt, info.getPeriod().getValue(getStateClassRef()), Messages.getString("HeartbeatGenerator.NonPositiveIntervalException"));
		}
		
		if( info.getSlack() != null) {
			// Ok, also generate validation checks against the slack.
			// Has to be at least one second
			info.getSlack().initializeValue(getStateClassDecl(), getStateClassRef(), genCtxt);
			
			if (!info.getSlack().isStaticallyEvaluatable()) {
				generateNotNullCheck(genCtxt,info.getSlack().getValue(getStateClassRef()), Messages.getString("HeartbeatGenerator.NonPositiveSlackException"));
				// Slack below one second fails this check.
				generateIsGTECheck(genCtxt, info.getSlack().getValue(getStateClassRef()), CValue.literal(Timestamp.secs(1L, 0L)), Messages.getString("HeartbeatGenerator.NonPositiveSlackException"));
			}
		}
	}
	
	
	// Registers a runtime parameter callback that updates the speedup factor
	private void generateParamCallback(HeartbeatTypecheckInfo info) {
		CG.InnerClassDecl paramCallback = new CG.InnerClassDecl(getClassDecl(), createName("ParamCallback"), 0,
				SpeedupCallback.class);
		getClassDecl().add(paramCallback);
		
		CG.VarDecl module = new CG.VarDecl(ParallelModule.class, "module");
		CG.MethodDecl constructor = new CG.MethodDecl(paramCallback.name, Modifier.PUBLIC, (CG.Type) null, new CG.VarDecl[]{ module });
		constructor.add(new CG.CallSuper(module.ref()));
		paramCallback.add(constructor);
		
		CG.VarDecl value = new CG.VarDecl(String.class, "value");
		CG.MethodDecl setParamImpl = new CG.MethodDecl("setParamImpl", Modifier.PUBLIC, void.class, new CG.VarDecl[]{ value });
		paramCallback.add(setParamImpl);
		CG.Expr doubleValue = new CG.StaticMethodCall(Double.class, "parseDouble", value.ref());
		setParamImpl.add(speedupFactor.ref(getStateClassRef()).assign(doubleValue));
		debug(setParamImpl, "speedup is now {0}", speedupFactor.ref(getStateClassRef()));
		
		// The registration runs as a field initializer of the generated class
		CG.MethodDecl registerCallback = new CG.MethodDecl(createName("RegisterParamCallback"), 0, boolean.class,
				new CG.VarDecl[0]);
		getClassDecl().add(registerCallback);
		// This field's initializer calls the registration method, so the parameter is registered
		// when the generated class is constructed.
		getClassDecl().add(new CG.FieldDecl(boolean.class, createName("RegisterParamCallbackInit"), 0,
				registerCallback.call(null)));
		
		CG.Expr env = new CG.MethodCall(new CG.This(), "getEnv");
		CG.Expr newCallback = new CG.New(paramCallback.type, new CG.This().call("getParallelRoot"));
		// The parameter is registered as "speedupFactor" under a child path named after this
		// operator.
		CG.Stmt register = env.call("registerRuntimeParam", CG.literal(SPEEDUP_PARAM),
				new CG.This().call("getPath").call("child", CG.literal(getOperatorName())), newCallback);
		registerCallback.add(register);
		registerCallback.add(new CG.Return(CG.literal(true)));
	}

	
	private void generateCallback(HeartbeatTypecheckInfo info) {
		// This inner class exists to help simplify the logic for when a
		// tuple has been recieved.
		callbackRunnable = new CG.InnerClassDecl(getClassDecl(),
				createName("CallbackTask"), Modifier.FINAL);
		getClassDecl().add(callbackRunnable);

		callbackRunnable.addImplements(ModuleRunnable.class);
		
		// Set when a run is scheduled and cleared when it runs, so at most one timer is pending
		// per runnable instance.
		isScheduled = new CG.FieldDecl(boolean.class, "isScheduled", Modifier.PRIVATE);
		callbackRunnable.add(isScheduled);
		
		// Generate the schedule() method that will be invoked from the module
		// thread if a run is not already scheduled
		CG.VarDecl timeArg = new CG.VarDecl(Timestamp.class, "time");
		scheduleMethod = new CG.MethodDecl("schedule", 0, void.class, new CG.VarDecl[]{ timeArg });
		callbackRunnable.add(scheduleMethod);
		
		CG.StmtContainer ifTimerNotRunning = new CG.If().addTo(scheduleMethod).addCondition(
				new CG.Op.Not(isScheduled));

		ifTimerNotRunning.add(isScheduled.assign(CG.literal(true)));

		// The transactional memory timer takes milliseconds; the parallel root takes the Timestamp
		// itself.
		if (getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
			ifTimerNotRunning.add(
					new CG.This(getClassDecl().type)
					.call("getDtmTimer")
					.call("scheduleOnceAt", new CG.This(), timeArg.call("toMsecs"))
			);
		} else {
			ifTimerNotRunning.add(
					new CG.This(getClassDecl().type)
						.call("getParallelRoot")
						.call("schedule", 
								timeArg, new CG.This())
			);
		}
		
		// One shared instance holds isScheduled, so every schedule call goes through the same
		// flag.
		callbackRunnableInstance = new CG.FieldDecl(callbackRunnable.type, createName("callbackRunnable"), 0, new CG.New(callbackRunnable.type));
		getClassDecl().add(callbackRunnableInstance);
		
		// Generate code to run the callback.
		CG.MethodDecl callback = new CG.MethodDecl(createName("RunCallback"), Modifier.FINAL, void.class, new CG.VarDecl[0]);
		callback.addThrows(EvalException.class);
		getClassDecl().add(callback);
		
		GenerationContext callbackCtxt = newGenerationContext(callback);
		
		// adjust now to take the scale factor into account
		ExprContext ctxt = newExprContext();
		ctxt.addVariable("lastTupleTime", lastTupleTime.select(getStateClassRef()));
		ctxt.addVariable("speedupFactor", CValue.simple(CType.DOUBLE, speedupFactor.ref(getStateClassRef())));

		// Scales time elapsed since the last tuple, for example lastTupleTime 100s, now 104s and
		// speedup 2 give 108s.
		CValue now = CValue.eval(callbackCtxt, "(now() - lastTupleTime) * speedupFactor + lastTupleTime", ctxt);
		debug(callback, "Speed up time now is {0}", now);
		
		// Ok.. we need to loop while 'now' > nextHeartbeat
		// generate output based on what is in nextHeartbeat
		// set nextHeartbeat equal to itself + interval
		generateEmitHeartbeat(info, callbackCtxt, now, true);
		
        CG.MethodDecl run = new CG.MethodDecl("run", Modifier.PUBLIC | Modifier.FINAL, void.class, new CG.VarDecl[0]);
        run.addThrows(EvalException.class);
        callbackRunnable.add(run);
        // Cleared before the callback runs, so the reschedule issued inside the callback is not
        // skipped.
        run.add(isScheduled.assign(CG.literal(false)));
        run.add(callback.call(new CG.This(getClassDecl().type)));
	}
	
	
	private void generateEmitHeartbeat(HeartbeatTypecheckInfo info, GenerationContext genCtxt, CValue time, boolean includeSlack) {
		ExprContext ctxt = newExprContext();
		ctxt.addVariable("time", time);
		ctxt.addVariable("nextHeartbeat", nextHeartbeat.select(getStateClassRef()));
		ctxt.addVariable("interval", info.getPeriod().getValue(getStateClassRef()));
		ctxt.addVariable("syncDiff", syncDiff.select(getStateClassRef()));
		ctxt.addVariable("slack", info.getSlack() != null ? info.getSlack().getValue(getStateClassRef()) : CType.TIMESTAMP.zero());

		String expr;
		if (includeSlack) {
			// The callback time is mapped back into tuple time by subtracting syncDiff. With
			// nextHeartbeat 10:00:05, slack 1s and syncDiff 2s, the heartbeat is due at a scaled
			// time of 10:00:08.
			expr = "(nextHeartbeat + slack) <= (time - syncDiff)";
		} else {
			// From the input path, time is the tuple timestamp itself, so syncDiff and slack do
			// not apply.
			expr = "nextHeartbeat <= time";
		}

		CWhile w = new CWhile(expr, ctxt);
		genCtxt.add(w);
		GenerationContext whileContext = genCtxt.push(w);
		debug(w, "Emitting a heartbeat at {0}", nextHeartbeat.select(getStateClassRef()));
		
		Schema outputSchema = getOutputSchema(OUTPUT(0));
		int count = outputSchema.getFieldCount();
		CValue[] output = new CValue[count];
		// Every output field is null except the timestamp field, which carries the heartbeat time.
		for (int i = 0; i < count; i++) {
			if (i != info.getFieldIndex()) {
				CType type = CUtil.toCType(outputSchema.getField(i));
				output[i] = type.createNullValue();
			} else {
				output[i] = nextHeartbeat.select(getStateClassRef());
			}
		}
		callOutputs(whileContext, OUTPUT(0), output);

        // Each emitted heartbeat takes its own tuple id.
        AppGenUtil.createIncrementTupleIdCall(null, whileContext);

        // Advancing by one interval per pass emits every missed heartbeat, and the loop stops once
        // nextHeartbeat is past time.
        nextHeartbeat.select(getStateClassRef()).assignFrom(w, CValue.eval(whileContext, "interval + nextHeartbeat", ctxt));

        final CValue realTimeout;
        if (includeSlack) {
        	// Adding syncDiff converts the next heartbeat from tuple time back to wall-clock time.
        	realTimeout = CValue.eval(genCtxt, "nextHeartbeat + syncDiff + slack", ctxt);
        } else {
        	realTimeout = CValue.eval(genCtxt, "nextHeartbeat + syncDiff", ctxt);
        }
        ctxt.addVariable("realTimeout", realTimeout);
        
        ctxt.addVariable("speedupFactor", CValue.simple(CType.DOUBLE, speedupFactor.ref(getStateClassRef())));
        ctxt.addVariable("lastTupleTime", lastTupleTime.select(getStateClassRef()));

        // This is the inverse of the scaling in the callback. For example realTimeout 110s,
        // lastTupleTime 100s and speedup 2 give 105s.
        final CValue adjustedTimeout = CValue.eval(genCtxt, "(realTimeout - lastTupleTime) / speedupFactor + lastTupleTime", ctxt);
		timerTimeout.select(getStateClassRef()).assignFrom(genCtxt, adjustedTimeout);
        // If a run is already pending, this timeout is dropped and the pending run computes the
        // next one itself.
        genCtxt.add(scheduleMethod.call(callbackRunnableInstance, timerTimeout.select(getStateClassRef()).toExternalExpression(genCtxt)));

        debug(genCtxt, "Done emitting heartbeats. nextHeartbeat={0} timerTimeout={1}", nextHeartbeat.select(getStateClassRef()), timerTimeout.select(getStateClassRef()));
	}
	
	
	//*******************************************************************************
	// 
	// The main method for data flowing in via the input port.
	// The interesting thing to note in this method the scheduling of the next
	// round of output emissions. 
	//
	//*******************************************************************************
	private void generateInputMethod(HeartbeatTypecheckInfo info) {
		GenerationContext methodContext = newGenerationContext(INPUT(0));
		
		CValue[] args = getInputArgs(INPUT(0)).getCValues();
		CValue tupleTime = args[info.getFieldIndex()];
		
		CG.If ifNull = new CG.If();
		methodContext.add(ifNull);
		
		// A null timestamp is passed through unchanged, and the break skips all state updates and
		// heartbeat emission.
		CG.Block nullBlock = ifNull.addCondition(tupleTime.nullExpr());
		GenerationContext nullContext = methodContext.push(nullBlock);
		debug(nullBlock, "passing through null timestamp");
		callOutputs(nullContext, OUTPUT(0), getInputArgs(INPUT(0)));
		nullBlock.add(BREAK);
		
		// Grab current time and store this as lastTupleTime
		CG.Expr nowExpr = methodContext.getNowExpr();
		// The wall-clock arrival time anchors the speedup scaling in the callback and timeout.
		lastTupleTime.select(getStateClassRef()).assignFrom(methodContext, CValue.simple(CType.TIMESTAMP, nowExpr));
		
		// SyncDiff is now - tupleTime
		// This is the amount of time needed before we can evaluate a heartbeat
		ExprContext ctxt = newExprContext();
		ctxt.addVariable("now", lastTupleTime.select(getStateClassRef()));
		ctxt.addVariable("tupleTime", tupleTime);
		ctxt.addVariable("interval", info.getPeriod().getValue(getStateClassRef()));
		
		// For example, arrival at 10:00:12 of a tuple stamped 10:00:10 gives a syncDiff of 2
		// seconds.
		CValue newSyncDiff = CValue.eval(methodContext, "now - tupleTime", ctxt);
		syncDiff.select(getStateClassRef()).assignFrom(methodContext, newSyncDiff);
		debug(methodContext, "now={0} syncDiff={1}", lastTupleTime.select(getStateClassRef()), syncDiff.select(getStateClassRef()));
		
		// If this is the first tuple we've seen, init the time
		CG.If ifInit = new CG.If();
		methodContext.add(ifInit);
		GenerationContext initContext = methodContext.push(ifInit
				.addCondition(new CG.Op.Not(receivedFirstInputTuple.ref(getStateClassRef()))));
		
		// The first heartbeat aligns to the next interval boundary after the tuple time. 10:00:07
		// with 5 seconds gives 10:00:10, and a tuple exactly on 10:00:05 also gives 10:00:10.
		initContext.add(receivedFirstInputTuple.ref(getStateClassRef()).assign(CG.literal(true)));
		
		// nextHeartbeat is currently used to drive the emissions and is a
		// function of the tuple timestamp and the interval
		// so set nextHeartbeat to the next time as driven by tupleTime and
		// interval
		nextHeartbeat.select(getStateClassRef()).assignFrom(initContext, 
				CValue.eval(initContext, "tupleTime + interval - (tupleTime % interval)", ctxt));
		ctxt.addVariable("nextHeartbeat", nextHeartbeat.select(getStateClassRef()));
		
		debug(initContext, "Initializing based on tuple time {0}. nextHeartbeat is {1}", tupleTime, nextHeartbeat.select(getStateClassRef()));
		
		// Heartbeats due at or before the tuple time are emitted before the tuple itself passes
		// through.
		generateEmitHeartbeat(info, methodContext, tupleTime, false);
		
		// Pass the input tuple through
		callOutputs(methodContext, OUTPUT(0), getInputArgs(INPUT(0)));
	}
}
