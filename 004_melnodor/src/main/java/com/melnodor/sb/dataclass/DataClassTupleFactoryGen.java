/*
 * Generates, through the CG code model, a utility class that implements DataClassTupleFactory for
 * one tuple schema backed by a shared data class. The nested Builder makes two generators under
 * the same key: the private one is populated and returned as the build artifact, while the public
 * one is handed out as a header whose type carries the build's Future. populate adds the interface
 * and emits the constructor first, because the later methods reference the two fields it creates.
 * The generated toTuple and fromTuple run inside a try that promotes TupleException to
 * EvalException.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.concurrent.Future;

/**
 * Data class tuple factory utility
 *
 */
public class DataClassTupleFactoryGen extends UtilGen {
	public static class Builder implements BinDirManager.ArtifactBuilder<DataClassTupleFactoryGen> {
		private final DataClassTupleFactoryGen m_publicGen;
		private final DataClassTupleFactoryGen m_privateGen;

		public Builder(Schema scm, Schema privateSchema) {
			// This check runs only with assertions enabled; otherwise a non-subset pair goes
			// through unchecked.
			assert scm.isSubsetOf(privateSchema) : "Private schema must be a superset of the public schema";
			// The data class is built from the private schema, while the tuple generator takes the
			// public schema plus that data class.
			DataClassGen privateDcg = DataClassCache.createSharedDataClass(privateSchema);
			DataClassTupleGen gen = DataClassTupleGen.createTuple(scm, privateDcg, privateSchema);
			// Example: if the private schema has fields beyond the public one, the key becomes
			// "TupleFactory_" + public hash + "_" + private hash, so two factories sharing a
			// public schema but differing privately get different keys; with identical fields only
			// the public hash is used.
			String key = "TupleFactory_" + gen.getSchema().getHashString();
			if (!privateSchema.sameFieldsAs(scm)) {
				key += "_" + privateSchema.getHashString();
			}
			// Both generators share the key and the tuple generator, so their class types compare
			// equal yet are separate objects, as the asserts below check.
			m_publicGen = new DataClassTupleFactoryGen(key, gen);
			m_privateGen = new DataClassTupleFactoryGen(key, gen);

			//The two TopClassDecl's represent the same type, but are different representations of this type, publicly and privately
			assert m_publicGen.getUtilityClass().type.equals(m_privateGen.getUtilityClass().type);
			assert m_publicGen.getUtilityClass().type != m_privateGen.getUtilityClass().type;
		}

		@Override
		public String getHash() {
			// The last component of the public class's type name is the artifact's hash.
			return m_publicGen.getUtilityClass().type.getLastComponent();
		}

		@Override
		public CG.TopClassDecl buildArtifact() {
			// Only the private generator gets methods; the public one stays an unpopulated header.
			m_privateGen.populate();
			return m_privateGen.getUtilityClass();
		}

		@Override
		public DataClassTupleFactoryGen getHeader(Future<?> buildPromise) {
			// Attaching the build's Future to the public type lets code that refers to the header
			// type depend on the finished build.
			m_publicGen.getUtilityClass().type.setTypePromise(buildPromise);
			return m_publicGen;
		}
	}

	//--------------------------------------------------------------------------------

	private final DataClassTupleGen m_tupleGen;
	/**
	 * Assigned only in generateConstructor, so they stay null until populate has run that step.
	 */
	private CG.FieldDecl m_runtimeEnvField;
	private CG.FieldDecl m_captureManagerField;

	public DataClassTupleFactoryGen(String key, DataClassTupleGen tupleGen) {
		super(key);
		m_tupleGen = tupleGen;
	}

	@Override
	protected void populate() {
		// The order matters: generateConstructor must run before generateFromTuple,
		// generateNewDataClassTuple and generateNewDataClassTupleSchema, which read the fields it
		// sets.
		getUtilityClass().addImplements(DataClassTupleFactory.class);
		getUtilityClass().addComment("Tuple schema is " + m_tupleGen.getSchema().toHumanString());
		generateConstructor();
		generateGetSchema();
		generateToTuple();
		generateFromTuple();
		generateNewDataClass();
		generateNewDataClassTuple();
		generateNewDataClassTupleSchema();
		generateIsEfficientRepresentation();
	}

	private void generateIsEfficientRepresentation() {
		CG.MethodDecl fromTupleMethod = CG.MethodDecl.override(DataClassTupleFactory.class, "isEfficientRepresentation");
		CG.VarDecl tup = fromTupleMethod.getArg(0);

		// The generated method returns true only when the argument is already an instance of the
		// generated tuple type.
		fromTupleMethod.add(new CG.Return(new CG.Op.InstanceOf(tup, m_tupleGen.getType())));
		getUtilityClass().add(fromTupleMethod);
	}

	private void generateConstructor() {
		// access flags: 2 = private, 1 = public
		m_runtimeEnvField = new CG.FieldDecl(RuntimeEnv.class, "m_runtimeEnv", 2);
		m_captureManagerField = new CG.FieldDecl(CaptureManager.class, "m_captureManager", 2);
		getUtilityClass().add(m_runtimeEnvField);
		getUtilityClass().add(m_captureManagerField);

		CG.VarDecl runtimeEnvArg = new CG.VarDecl(RuntimeEnv.class, "runtimeEnv");
		CG.VarDecl captureManagerArg = new CG.VarDecl(CaptureManager.class, "captureManager");
		// Access flag 1 makes the constructor public; it stores both arguments in the private
		// fields for later generated calls.
		CG.CtorMethodDecl constructor = new CG.CtorMethodDecl(getUtilityClass(), 1, runtimeEnvArg, captureManagerArg);
		constructor.add(m_runtimeEnvField.assign(runtimeEnvArg));
		constructor.add(m_captureManagerField.assign(captureManagerArg));

		getUtilityClass().add(constructor);
	}

	private void generateFromTuple() {
		CG.MethodDecl fromTupleMethod = CG.MethodDecl.override(DataClassTupleFactory.class, "fromTuple");
		GenerationContext ctxt = new GenerationContext(fromTupleMethod, getUtilityClass());
		CG.VarDecl tup = fromTupleMethod.getArg(0);

		ctxt = ctxt.startTry();
		// Inside this try, a TupleException raised by the generated body surfaces as an
		// EvalException.
		ctxt.promoteException(TupleException.class, EvalException.class);

		ctxt = ctxt.startIf(new CG.Op.InstanceOf(tup, m_tupleGen.getType()));
		// If the input tuple is of the generated data class tuple type, simply return the underlying dataclass instance (no need to populate from tuple)
		ctxt.add(new CG.Return(tup.cast(DataClassTupleBase.class).call("getDataClass")));
		ctxt = ctxt.addElse();
		// Otherwise, create a new dataclass and populate it from the tuple
		CG.VarDecl dc = m_tupleGen.getDataClass().newVarDecl("dc");
		ctxt.add(dc);
		ctxt.add(m_tupleGen.getDataClass().callPopulateFromTuple(dc, CG.Null, tup, m_runtimeEnvField));
		ctxt.add(new CG.Return(dc));
		ctxt = ctxt.endIf();
		ctxt = ctxt.endTry();
		getUtilityClass().add(fromTupleMethod);
	}

	private void generateNewDataClass() {
		CG.MethodDecl newDataClassMethod = CG.MethodDecl.override(DataClassTupleFactory.class, "newDataClass");
		newDataClassMethod.add(new CG.Return(m_tupleGen.getDataClass().New()));
		getUtilityClass().add(newDataClassMethod);
	}

	private void generateNewDataClassTuple() {
		CG.MethodDecl newDataClassTupleMethod = CG.MethodDecl.override(DataClassTupleFactory.class, "newDataClassTuple");
		// Both constructor-supplied fields are passed, so the new tuple shares the factory's
		// runtime environment and capture manager.
		newDataClassTupleMethod.add(new CG.Return(m_tupleGen.New(m_runtimeEnvField, m_captureManagerField)));
		getUtilityClass().add(newDataClassTupleMethod);
	}

	private void generateNewDataClassTupleSchema() {
		CG.MethodDecl newDataClassTupleSMethod = CG.MethodDecl.override(DataClassTupleFactory.class, "newDataClassTupleSchema");
		// The schema comes from the caller at run time rather than from the literal used by
		// getSchema.
		CG.VarDecl schema = newDataClassTupleSMethod.getArg(0);
		// No capture manager is passed for this instance

		newDataClassTupleSMethod.add(new CG.Return(m_tupleGen.New(m_runtimeEnvField, schema, CG.Null)));
		getUtilityClass().add(newDataClassTupleSMethod);
	}

	private void generateGetSchema() {
		CG.MethodDecl getSchemaMethod = CG.MethodDecl.override(DataClassTupleFactory.class, "getSchema");
		// The schema is embedded as a literal, so the generated getSchema always returns the
		// schema fixed at generation time.
		getSchemaMethod.add(new CG.Return(CG.literal(m_tupleGen.getSchema())));
		getUtilityClass().add(getSchemaMethod);
	}

	private void generateToTuple() {
		CG.MethodDecl toTupleMethod = CG.MethodDecl.override(DataClassTupleFactory.class, "toTuple");
		GenerationContext ctxt = new GenerationContext(toTupleMethod, getUtilityClass());
		CG.VarDecl dc = toTupleMethod.getArg(0);
		CG.VarDecl tup = toTupleMethod.getArg(1);

		// As in fromTuple, exceptions are promoted inside a try around the whole body.
		ctxt = ctxt.startTry();
		ctxt.promoteException(TupleException.class, EvalException.class);

		ctxt = ctxt.startIf(tup.isNull()); // test if the tup argument is null
		// If the tuple passed in is null, return a tuple generated using the serializer
		ctxt.add(new CG.Return(dc.call("serializeToTuple", CG.literal(m_tupleGen.getSchema()), CG.Null)));
		ctxt = ctxt.addElse();
		// If the tuple passed in is actually a tuple, set the associated data class instance on it
		ctxt.add(tup.call("setDataClass", dc));
		// The same tuple object passed in is returned, now bound to the data class.
		ctxt.add(new CG.Return(tup));
		ctxt = ctxt.endIf();
		ctxt = ctxt.endTry();
		getUtilityClass().add(toTupleMethod);
	}

}
