/*
 * Generates locking code for an operator with one input and one output. Each incoming tuple is
 * reduced to a key. If the key has no entry in the shared lock hash, the tuple claims it and goes
 * straight to output 0; later tuples for the same key are copied into callback holders and queued
 * on that key's list. The lock hash, key class and size counter come from the lock set's
 * generator, which is stored as a property on the lock set. createTupleCallbackClass must run
 * before the queueing code uses the holder class and its operator-reference field.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.LockSetGen;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.LockTypecheckInfo;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedList;

public class LockGenerator extends OpGenerator {
	
	/**
	 * Implemented by the generated tuple holder class, so an entry taken from a key's list can be
	 * replayed through callback() without knowing its concrete wrapper type.
	 */
	public interface LockCallback {
		void callback() throws EvalException;
	}
	
	private CG.FieldDecl lockHash;
	private DataClassGen keyClass;
	private CG.FieldDecl queueHash;
	private DataClassWrapperGen tupleCallbackClass;
	/**
	 * Holder-class field that stores the operator instance; the holder's callback() reaches the
	 * operator's forwarding method through it, so it is assigned before the holder is queued.
	 */
	private CG.FieldDecl tupleCallbackThisField;

	@Override
	protected void generateForwards() {
		LockTypecheckInfo myinfo = (LockTypecheckInfo) getTypecheckInfo();
		
		
		queueHash = new CG.FieldDecl(HashMap.class, createName("QueueHash"), 
				Modifier.FINAL, new CG.New(HashMap.class));
		getClassDecl().add(queueHash);

		final int INPUT_PORT = INPUT(0); // The only input port
		
		GenerationContext methodContext = newGenerationContext(INPUT_PORT);
		
		LockSetGen gen = (LockSetGen) myinfo.lockSet.getProperty(AppGenerator.GEN_KEY);
		lockHash = gen.hashDecl;
		keyClass = gen.keyClass;
		
		// Fills a key object from the typechecked key expressions; tuples whose keys compare equal
		// in the lock hash share one lock.
		CG.VarDecl key = keyClass.newVarDecl("key");
		methodContext.add(key);
		keyClass.callSetFields(methodContext, key, myinfo.keyExprs);

		AppGenUtil.debugMessage(methodContext, CG.Op.ADD(CG.literal("Key value is:"), key));

		// A null lookup means the key is free; an existing list, even an empty one, means the key
		// is held and the list is its wait queue.
		CG.VarDecl lockList = new CG.VarDecl(LinkedList.class, "lockList", 
				lockHash.call("get", key).cast(LinkedList.class));
		methodContext.add(lockList);
		CG.If ifLocked = new CG.If();
		methodContext.add(ifLocked);
		CG.Expr isUnlocked = new CG.Op.Equal(lockList, CG.Null);
		CG.Block unlockedBlock = ifLocked.addCondition(isUnlocked);

    	GenerationContext unlockedContext = methodContext.push(unlockedBlock);

    	AppGenUtil.debugMessage(unlockedContext, "Not locked. Locking and sending the tuple along.");
    	// The empty list is stored before the tuple is forwarded, so a tuple for the same key that
    	// arrives during downstream processing finds the key held and is queued.
    	unlockedContext.add(lockList.assign(new CG.New(LinkedList.class)));
    	unlockedContext.add(lockHash.call("put", key, lockList));
    	callOutputs(unlockedContext, OUTPUT(0), getInputArgs(INPUT_PORT));

    	GenerationContext lockedBlock = newGenerationContext(ifLocked.elseBlock);

    	createTupleCallbackClass();

    	AppGenUtil.debugMessage(lockedBlock, "Locked. Adding the tuple to the queue.");
    	// Locked path: the tuple's field values are copied into a new holder, which is appended to
    	// the key's list in arrival order.
    	CG.VarDecl tupleHolder = tupleCallbackClass.VarDecl("tupleHolder", tupleCallbackClass.New());
    	lockedBlock.add(tupleHolder);
    	
    	// The back reference is set first so that the holder's callback can call this operator's
    	// forwarding method.
    	lockedBlock.add(tupleCallbackThisField.assign(tupleHolder.ref(), new CG.This()));
    	tupleCallbackClass.callSetFields(lockedBlock, tupleHolder, new CExprList(getInputArgs(INPUT_PORT).getCValues()));
		lockedBlock.add(lockList.call("add", tupleHolder));
		// Counts queued tuples in the lock set's size field; only the locked path increments it,
		// and setupSizeExpr reports the same field.
		lockedBlock.add(new CG.Op.PreIncr(gen.sizeField));
	}

	/*
	 * Generates a wrapper class that holds a queued tuple together with a reference
	 * to the enclosing operator; its callback() forwards the tuple to the output port.
	 */
	private void createTupleCallbackClass() {
		CG.ClassDecl outerClass = getClassDecl();
		// Final method on the operator that takes the input schema's fields as parameters and
		// forwards them to output 0; queued holders call it when they are replayed.
		final String outerCallbackName = createName("callback");
		final CMethodDecl outerCallback = MethodFactory.newDecl(void.class, outerCallbackName, 
				Modifier.FINAL, getInputSchema(INPUT(0)), getClassDecl());
		GenerationContext outerContext = outerCallback.getBody();
		outerCallback.addThrows(EvalException.class);
		AppGenUtil.debugMessage(outerContext, "Callback. Sending a tuple along.");
		callOutputs(outerContext, OUTPUT(0), outerCallback.getInputArgs());
		outerClass.add(outerCallback);

		final Schema inputSchema = getInputSchema(INPUT(0));
		// The holder has one data field per input schema column, plus the unmanaged
		// operator-reference field, which is added before populate() completes the class.
		tupleCallbackClass = DataClassWrapperGen.createDataClassWrapper(outerClass, 
				CUtil.toCTypes(inputSchema));
		CG.ClassDecl clazz = tupleCallbackClass.getClassDecl();
		clazz.addImplements(LockCallback.class);
		tupleCallbackThisField = tupleCallbackClass.newUnmanagedField(outerClass.type, null);
		tupleCallbackClass.populate();

		CG.MethodDecl callback = new CG.MethodDecl("callback", Modifier.PUBLIC, 
				void.class, new CG.VarDecl[0]);
		callback.addThrows(EvalException.class);
		
		// Reads the stored column values from the holder and passes copies to the outer callback,
		// with the holder's operator reference as the call target.
		final CValue[] values = tupleCallbackClass.getValues(new CG.This());
		callback.add(outerCallback.callCopyArgs(new GenerationContext(callback, clazz), 
				tupleCallbackThisField.ref(new CG.This()), values)); 
		tupleCallbackClass.getClassDecl().add(callback);
	}

    @Override
    protected CG.Expr setupSizeExpr() {
        final LockTypecheckInfo myinfo = (LockTypecheckInfo) getTypecheckInfo();
        final LockSetGen gen = (LockSetGen) myinfo.lockSet.getProperty(AppGenerator.GEN_KEY);
        // When refactoring is allowed, null is returned and no size expression is reported;
        // otherwise the queued-tuple counter serves as the size.
        return CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING ? null : gen.sizeField;
    }
}
