/*
 * Models capture variables in generated code: each value has a single component, a DataClassBase
 * reference held at index 0, and the type is identified by the capture name. Values cross to and
 * from their external Tuple form through toExternalExpression and fromExternalExpression, and the
 * tuple field getters and setters reuse these two methods. Both conversions behave differently
 * depending on whether the GenerationContext has a capture manager: with one, the capture's
 * declared schema and the manager's parent are used. Evaluation-class queries throw, and buffer
 * reads and writes emit only a throw through CGUtil.stealthThrow.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.CaptureManagerGen;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CCapturedValue;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.CaptureUtil;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

/**
 * The type of instances of capture variables.  The argument is the name
 * of the capture variable, not a field.
 * 
 */
public class CCaptureType extends CFixedRepType {

	/**
	 * Capture variable name; it drives equality, the generated class name, toString, schema lookup
	 * and error messages.
	 */
	private final String name;

	public CCaptureType(String name) {
		// One component class, so index 0 is the only component any method here reads or assigns.
		super(DataClassBase.class, DataType.CAPTURE, new Class[] { DataClassBase.class });
		this.name = name;
	}

	@Override
	protected boolean supportZeroCopy() {
		return true;
	}

	@Override
	public Class<?> getUtilClass() {
		return CaptureUtil.class;
	}

	@Override
	public Class<?> getEvalBaseClass() {
		// Capture expressions have no eval base class, so this fails during code generation and
		// names the capture in the message.
		throw new StreamBaseRuntimeException("can't evaluate " +
				"expression of type capture(" + name + ")");
	}

	@Override
	public String getCacheGetterMethod() {
		throw new StreamBaseRuntimeException("can't evaluate " +
				"expression of type capture(" + name + ")");
	}

	@Override
	public CValue createNullValue() {
		// The anonymous subclass makes component 0 render as a Java null literal, which is the
		// same null form that setNull writes and nullExprImpl tests.
		return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
			@Override
			public CG.Expr componentRef(int i) {
				assert i == 0;
				return new CG.Null();
			}
		};
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CCaptureType))
			return false;
		CCaptureType o = (CCaptureType) other;
		// Two capture types are equal exactly when their names are equal, whatever else they hold.
		return o.name.equals(name);
	}

	@Override
	public String getClassName(int i) {
		assert i == 0;
		// Prefixes the capture name made into a valid Java identifier, so different captures get
		// distinct class names.
		return "capture_" + CGUtil.forceJavaIdentifier(name);
	}

	public static CG.Expr getDataClassRef(CValue v) {
		return v.componentRef(0);
	}

	public static CG.Stmt setDataClassRef(CLValue v, CG.Expr expr) {
		return v.assign(0, expr);
	}

	@Override
	public void setNull(CG.StmtContainer block,
			CLValue value)  {
		// A null capture is a Java null in component 0.
		block.add(
				value.assign(0, CG.Null));
	}
	
	@Override
	public CompleteDataType createCompleteDataType()  {
		return CompleteDataType.forCapture(this.name);
	}
	
	@Override
	public String toString() {
		// For a capture named cap, this gives "@cap".
		return "@"+this.name;
	}

	@Override
	protected CG.Expr getDataFromBufferImpl(GenerationContext genCtxt,
		    ByteOpGenerator bog, CG.VarDecl offset,
			CLValue value) {
		CGUtil.stealthThrow(genCtxt, RuntimeException.class, "CCaptureType.getDataFromBufferImpl");
		// The literal 0 is only the value handed back to the caller; the emitted code throws
		// before the read.
		return CG.literal(0);
	}
	
	@Override
	protected void putDataToBufferImpl(CG.StmtContainer block,
			DataOutputGen dataGen,
			final CValue value) {
		CGUtil.stealthThrow(block, RuntimeException.class, "CCaptureType.putDataToBufferImpl");
	}
	
	@Override
	protected CG.Expr nullExprImpl(CValue decl) {
		return decl.componentRef(0).isNull();
	}

    @Override
    protected CG.Expr stringExprImpl(CValue value, GenerationContext genCtxt) {
        return value.componentRef(0).call("toString");
    }
	
	@Override
	public CValue zero() {
		// Captures have no non-null default, so zero is the null value.
		return createNullValue();
	}

	@Override
	public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt,
			Class<? extends Throwable> promoteExceptionsTo) {
		// serialize the capture into a new tuple and leave the tuple to the caller
		CG.VarDecl ret = new CG.VarDecl(getExternalExpressionType(), null, CG.Null);
		// ret is declared outside the if, so it stays null for a null input and is still in scope
		// after endIf.
		genCtxt.add(ret);
		// Each start, else, catch or end call returns the context for the new nested block, so
		// genCtxt must be reassigned and every block closed in order.
		genCtxt = genCtxt.startIf(CG.Op.NOT(value.nullExpr()));

		CG.VarDecl err = new CG.VarDecl(StreamBaseException.class);
		genCtxt = genCtxt.startTry();
		
        // Without a capture manager, the tuple is made by serializeToSanitizedTuple with a null
        // argument; with one, the capture's schema and the manager's parent are passed to
        // serializeToTuple.
        if (genCtxt.getCaptureManager() == null) {
            genCtxt.add(ret.assign(value.componentRef(0).call("serializeToSanitizedTuple", CG.Null)));
        } else {
            CG.VarDecl schema = CaptureManagerGen.getSchemaOfCapture(genCtxt, this.name);
            genCtxt.add(ret.assign(value.componentRef(0).call("serializeToTuple", schema, CaptureManagerGen.getParent(genCtxt))));
        }

		genCtxt = genCtxt.addCatch(err);
		
		// A StreamBaseException from serialization is rethrown wrapped in a RuntimeException.
		genCtxt.add(new CG.Throw(new CG.New(RuntimeException.class, new CG.Expr[] { err })));
		
		genCtxt = genCtxt.endTry();

		genCtxt = genCtxt.endIf();
		return ret;
	}

	@Override
	public CValue fromExternalExpression(GenerationContext genCtxt, CG.Expr expr) {
		// ret stays null when the incoming tuple expression is null, giving a null capture.
		CG.VarDecl ret = new CG.VarDecl(DataClassBase.class, null, CG.Null);
		genCtxt.add(ret);
		genCtxt = genCtxt.startIf(expr.isNotNull());


        // A tuple that already wraps a data class hands that object back directly, with no copying
        // into a new one.
        genCtxt = genCtxt.startIf(new CG.Op.InstanceOf(expr, DataClassTupleBase.class));
        genCtxt.add(ret.assign(new CG.Cast(DataClassTupleBase.class, expr).call("getDataClass")));
        genCtxt = genCtxt.addElse();
		// Populate a new data class from the tuple
        if (genCtxt.getCaptureManager() == null) {
            // Without a capture manager, the data class is picked by the tuple's own schema, with
            // no check.
            genCtxt.add(ret.assign(new CG.StaticMethodCall(DataClassFactories.class, "getDataClass", expr.call("getSchema"))));
            genCtxt.add(ret.call("populateFromTuple", CG.Null, expr));
        } else {
            CG.VarDecl originalSchema = CaptureManagerGen.getSchemaOfCapture(genCtxt, this.name);
            CG.VarDecl tupleSchema = new CG.VarDecl(Schema.class, null, expr.call("getSchema"));
            genCtxt.add(tupleSchema);
            // With a capture manager, the tuple's schema must equal the capture's declared schema,
            // otherwise an EvalException reports both in human-readable form.
            genCtxt = genCtxt.startIf(CG.Op.NOT(tupleSchema.call("equals", originalSchema)));
            genCtxt.add(new CG.Throw(EvalException.class,
                    "Expected tuple for capture type {0} to have the schema {1}  but found {2}.",
                    CG.literal(this.name),
                    originalSchema.call("toHumanString"),
                    tupleSchema.call("toHumanString")));
            genCtxt = genCtxt.endIf();
            
            genCtxt.add(ret.assign(new CG.StaticMethodCall(DataClassFactories.class, "getDataClass", originalSchema)));
            genCtxt.add(ret.call("populateFromTuple", CaptureManagerGen.getParent(genCtxt), expr, genCtxt.getRuntimeEnv()));
        }
		// The first endIf closes the instanceof if/else; the second closes the non-null check.
		genCtxt = genCtxt.endIf();
		genCtxt = genCtxt.endIf();
		return new CCapturedValue(Location.NOWHERE, this, ret);
	}

	@Override
	public CG.Type getExternalExpressionType() {
		return CG.Type.forClass(Tuple.class);
	}
	
	@Override
	protected void getDataFromTupleImpl(
			GenerationContext genCtxt,
			final CG.Expr tuple, final CG.Expr field, final CLValue decl,
			Class<? extends Throwable> promoteExceptionsTo) {
		// The field is read with getCapture, converted, and only its data class reference is
		// copied into decl.
		final CValue newVal = 
			fromExternalExpression(genCtxt,tuple.call("getCapture", field));
		genCtxt.add(
		decl.assign(0, newVal.componentRef(0)));
	}
	
	@Override
	protected void putDataToTupleImpl(GenerationContext block,
			final CG.Expr tuple, final CG.Expr field,
			final CValue cValue, Class<? extends Throwable> promoteExceptionsTo) {
		// The value is converted to a Tuple first, so a null capture stores a null tuple in the
		// field.
		block.add(
				tuple.call("setCapture", field,
						toExternalExpression(cValue, block)));
	}

	@Override
	public boolean isAddable() {
		return false;
	}

	@Override
	public Class<?> getJavaObjectClass() {
		// Matches getExternalExpressionType: outside generated code a capture appears as a Tuple.
		return Tuple.class;
	}

	public String getName() {
		return this.name;
	}

}
