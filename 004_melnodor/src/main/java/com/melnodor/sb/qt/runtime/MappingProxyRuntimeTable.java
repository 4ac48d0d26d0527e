package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.EnumSet;
import java.util.Set;

/** A proxy table that maps rows between its own schema and the schema of its target
 * using FieldTransformers.
 */
public class MappingProxyRuntimeTable extends ProxyRuntimeTable {
	
	/**
	 * Used only when the target's schema already covers this table's flattened external schema.
	 * SUPERSET lets the target carry fields this table lacks.
	 */
	private static final Set<SchemaUtil.CoercionOptions> CAPTURE_AND_SUPERSET = EnumSet.of(
			SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW, SchemaUtil.CoercionOptions.SUPERSET);
	private static final Set<SchemaUtil.CoercionOptions> RELEASE_AND_SUPERSET = EnumSet.of(
			SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT, SchemaUtil.CoercionOptions.SUPERSET);

	/** Transforms target rows into rows of this table */
	private FieldTransformer toThis;

	/** Transforms rows of this table into target rows */
	private FieldTransformer toTarget = null;

	/**
	 * Both scratch rows are reused by every call. getPrimary and delete return thisScratchTuple,
	 * so a returned row is overwritten by the next lookup or delete.
	 */
	private DataClassBase targetScratchTuple;
	private DataClassBase thisScratchTuple;

	/**
	 * Transformers and scratch rows stay null until installTarget, so no row operation may run
	 * before a target is installed.
	 */
	public MappingProxyRuntimeTable(Path path, Schema hidden, Schema visible,
			Module containingModule,
			Path sourcePath) {
		super(path, hidden, visible, containingModule, sourcePath);
		toThis = null;
	}

	/** The strategy is not used; transformers are always built with
	 * {@link CaptureTransformStrategy#FLATTEN}.
	 */
	public MappingProxyRuntimeTable(Path path, Schema hidden, Schema visible,
			Module containingModule,
			Path sourcePath, CaptureTransformStrategy strategy) {
		this(path, hidden, visible, containingModule, sourcePath);
	}

	@Override
	protected void checkValidTarget(RuntimeTable t) throws EvalException {
		//no target validation
	}

	/**
	 * Install the target and create the FieldTransformers between this table and the
	 * target, depending on how their capture managers are nested.
	 */
	@Override
	protected synchronized void installTarget(RuntimeTable target) throws EvalException {
		super.installTarget(target);
		CaptureManager thisCM = getCaptureManager();
		CaptureManager targetCM = target.getCaptureManager();
		Schema targetHidden = target.getHiddenSchema();
		Schema thisHidden = getHiddenSchema();
		// Four cases: target is nested one level inside this table, target is one level outside,
		// this table is nested but unrelated to the target (rejected), or this table is top level.
		if (thisCM == targetCM.getParent()) {
			Msg.debug("target {0} is inner to mapping table {1}. Target schema {2} proxy table schema {3}", 
					target.getPath(), this.getPath(), 
					targetHidden.toHumanString(), this.getHiddenSchema().toHumanString());
			try {
				// These produce flattened tuples
				toThis = targetCM.getStepTransformerFromInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
				toTarget = targetCM.getStepTransformerToInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
			}
			catch (SemanticValidationException e) {
				String msg = Msg.format("Unable to create mapping to target {0} from {1}",
						target.getPath(), this.getPath());
				throw new EvalException(msg, e);
			}
		}
		else if (targetCM == thisCM.getParent()) {
			/* We want 
				toThis.transform(targetFlatted) ~ this
				toTarget.transform(thisFlat) ~ flattedTarget
			 */
			Msg.debug("target {0} is outer to mapping table {1}. Target schema {2} proxy table schema {3}", 
					target.getPath(), this.getPath(), 
					targetHidden.toHumanString(), this.getHiddenSchema().toHumanString());
			try {
				Schema impliedExternalSchema = thisCM.findExternalSchema(CaptureTransformStrategy.FLATTEN, thisHidden);
				// if the target's schema covers what our mapping wants
				// use a direct FieldTransformer.
				if (impliedExternalSchema.isSubsetOf(targetHidden)) {
					// This table's captured schemas are passed because the flat and raw forms are
					// defined by this table's capture manager.
					toThis = DataClassFactories.getFieldTransformer(targetHidden, thisHidden,
							CAPTURE_AND_SUPERSET, thisCM.getCapturedSchemas());
					toTarget = DataClassFactories.getFieldTransformer(thisHidden, targetHidden,
							RELEASE_AND_SUPERSET, thisCM.getCapturedSchemas());
					}
				else {
					// Otherwise the mapping goes through this table's own capture step, in the
					// reverse direction to the inner case.
					toThis = thisCM.getStepTransformerToInternal(CaptureTransformStrategy.FLATTEN, thisHidden);
					toTarget = thisCM.getStepTransformerFromInternal(CaptureTransformStrategy.FLATTEN, thisHidden);
				}
			}
			catch (SemanticValidationException e) {
				String msg = Msg.format("Unable to create mapping to target {0} from {1}",
						target.getPath(), this.getPath());
				throw new EvalException(msg, e);
			}
		}
		else if (thisCM.getParent() != null){ 
			throw new EvalException(Msg.format(
					"Cannot determine relationships between capture managers {0} and {1} or it is too complicated",
					thisCM, targetCM));
	    }
		else { 
			/*
			 * Mounting from a top level Capture Manager onto an inner target.
			 */
			Msg.debug("target {0} is inner, this is top level {1}. Target schema {2} proxy table schema {3}", 
					target.getPath(), this.getPath(), 
					targetHidden.toHumanString(), this.getHiddenSchema().toHumanString());
			
			try {
				// The last path component selects which mapping the target's capture manager
				// builds.
				String name = this.getPath().getLastComponent();
				toThis = targetCM.getFullTransformerFromInternal(CaptureTransformStrategy.FLATTEN, name, targetHidden);
				toTarget = targetCM.getFullTransformerToInternal(CaptureTransformStrategy.FLATTEN, name, targetHidden);
			}
			catch (SemanticValidationException e) {
				String msg = Msg.format("Unable to create mapping to target {0} from {1}",
						target.getPath(), this.getPath());
				throw new EvalException(msg, e);
			}

		}

		// The scratch rows are created after the transformers. A failed mapping above throws
		// before any scratch state changes.
		thisScratchTuple = this.createRow();
		targetScratchTuple = target.createRow();

		// Checks that each transform writes into and returns the row it is given. These run only
		// with assertions enabled.
		assert(toThis.transform(targetScratchTuple, thisScratchTuple) == thisScratchTuple);
		assert(toTarget.transform(thisScratchTuple, targetScratchTuple) == targetScratchTuple);
	}

	@Override
	public void assertCompatibleSchemas(RuntimeTable target) {
		//skip the checking done in the parent. The schemas need only be "semantically"
		//equivalent and transforms have been set to adjust values accordingly.
	}

	/**
	 * Transform the key to the target's domain, look it up, and transform the result back.
	 */
	@Override
	public DataClassBase getPrimary(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
		toTarget.transform(pkey, targetScratchTuple);
		DataClassBase ret = super.getPrimary(targetScratchTuple, queryScope);
		return toThis.transform(ret, thisScratchTuple);
	}

	/**
	 * Take the given tuples, change to target's pov, and call target updater.
	 */
	@Override
	public void update(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
		//the old value goes into the scratch tuple, the new value into a fresh row,
		// so old and new differ when the pkey changes.
		DataClassBase toInsert = getTarget().createRow();
		// The stored row is looked up before the update and recycled only after the target has
		// finished with it.
		DataClassBase oldRowInTable = null;
		// Make the tuple refer to their values via the target.
		oldValue = toTarget.transform(oldValue, targetScratchTuple);
		// The lookup is skipped when the transformed old value is null.
		if (oldValue != null) {
			oldRowInTable = getTarget().getPrimary(targetScratchTuple, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
		}
		//this one is different from oldValue if we are updating the pkey
		toTarget.transform(newValue, toInsert);

		getTarget().update(oldValue, toInsert);
		if (oldRowInTable != null) {
			getTarget().recycleRow(oldRowInTable);
		}
	}

	/** Transform the old value (if any) and the new value to the target's domain
	 * and pass both off to the target's insert().
	 */
	@Override
	public void insert(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
		DataClassBase toInsert = getTarget().createRow();
		DataClassBase oldRowInTable = null;
		// A null old value means a plain insert, so there is no stored row to fetch or recycle.
		if (oldValue != null) {
			oldValue = toTarget.transform(oldValue, targetScratchTuple);
			oldRowInTable = getTarget().getPrimary(targetScratchTuple, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
		}
		toTarget.transform(newValue, toInsert);
		getTarget().insert(oldValue, toInsert);
		if (oldRowInTable != null) { 
			getTarget().recycleRow(oldRowInTable);
		}
	}

	/** Turns the passed in tuple into the target domain and forwards the
	 * delete notification to the target.
	 */
	@Override
	public void notifyDelete(DataClassBase oldValue) throws EvalException {
		toTarget.transform(oldValue, targetScratchTuple);
		getTarget().notifyDelete(targetScratchTuple);
	}

	@Override
	public DataClassBase delete(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
		toTarget.transform(pkey, targetScratchTuple);
		// The target's result is copied into thisScratchTuple, so callers must copy it before the
		// next call.
		return toThis.transform(getTarget().delete(targetScratchTuple, queryScope), thisScratchTuple);
	}

	/**
	 * Rows handed out here are this table's scratch tuple, which must stay owned by this table.
	 */
	@Override
	public void recycleRow(DataClassBase row) {
		//no-op
	}	

	/**
	 * Listener generator. Transforms deltas from the target domain to this table's
	 * domain before passing them to this table's listeners.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected TableDeltaListener createTableDeltaListener() {
		return new TableDeltaListener() {
			@Override
			public void notifyTableDelta(RuntimeTable table,
					DeltaStreamOperation operation, DataClassBase oldValue,
					DataClassBase newValue) throws EvalException {
				// The old value is mapped once for all listeners. The new value is mapped again
				// for each listener.
				DataClassBase oldValueTransformed = toThis.transform(oldValue);
				for (TableDeltaListener listener : getListeners()) {
					listener.notifyTableDelta(table, operation, oldValueTransformed,
								toThis.transform(newValue));
				}
			}
		};
	}

	@Override
	public RuntimeCursor createEqualityCursor(
			int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
		// Each cursor is wrapped with both transformers: keys are sent to the target's form and
		// rows come back in this table's form.
		return new MappingCursor(super.createEqualityCursor(indexNum, queryScope), toThis, toTarget);
	}

	@Override
	public RuntimeCursor  createInCursor(
			int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
		return new MappingCursor(super.createInCursor(indexNum, queryScope), toThis, toTarget);
	}

	@Override
	public RuntimeCursor  createRangeCursor(
			int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
		return new MappingCursor(super.createRangeCursor(indexNum, dir, queryScope), toThis, toTarget);
	}

	@Override
	public RuntimeCursor  createAllRowsCursor(
			int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
		return new MappingCursor(super.createAllRowsCursor(indexNum, dir, queryScope), toThis, toTarget);
	}

	@Override
	public void unregisterTableDeltaListener(TableDeltaListener listener) {
		// This removes the listener only from this table's own list.
		getListeners().remove(listener);
	}

}
