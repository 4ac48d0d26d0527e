/*
 * Forwards every read and write to a target table while converting rows between this table's
 * hidden schema and the target's. installTarget chooses a pair of FieldTransformers (toThis,
 * toTarget) from how the two capture managers are nested, and allocates one scratch row on each
 * side. Later lookups, deletes, inserts, updates, cursors and delta notifications pass keys and
 * rows through toTarget and results through toThis. installTarget must run before any of them,
 * since the transformers and scratch rows are null until then.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.EnumSet;
import java.util.Set;

/**
 * Proxy table that allows a proxied table to appear to have a different schema by translating (flattening) field names.
 * 
 */
public class MappingProxyRuntimeTable extends ProxyRuntimeTable {

	/**
	 * Options for the direct transformer from the target's schema to this one, used only when the
	 * target is the outer table and the flattened schema fits inside it.
	 */
	private static final Set<CoercionOptions> CAPTURE_AND_SUPERSET = EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW,
			CoercionOptions.SUPERSET);
	/**
	 * Options for the reverse direction, from this schema to the target's, used in the same
	 * outer-target case as the set above.
	 */
	private static final Set<CoercionOptions> RELEASE_AND_SUPERSET = EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT,
			CoercionOptions.SUPERSET);

	/**
	 * toThis maps target-schema rows to this table's schema and toTarget maps the other way;
	 * installTarget sets both.
	 */
	private FieldTransformer toThis;
	private FieldTransformer toTarget = null;
	/**
	 * Scratch rows are reused by getPrimary, delete, update and notifyDelete, so a row returned
	 * from getPrimary or delete is overwritten by the next such call.
	 */
	private DataClassBase targetScratchTuple;
	private DataClassBase thisScratchTuple;

	public MappingProxyRuntimeTable(Path path, Schema hidden, Schema visible, Module containingModule, Path sourcePath) {
		super(path, hidden, visible, containingModule, sourcePath);
		toThis = null;
	}

	public MappingProxyRuntimeTable(Path path, Schema hidden, Schema visible, Module containingModule, Path sourcePath,
			CaptureTransformStrategy strategy) {
		this(path, hidden, visible, containingModule, sourcePath);
	}

	/**
	 * This works with a mapping proxy
	 */
	@Override
	protected void checkValidTarget(RuntimeTable t) throws EvalException {
		// pass
	}

	/**
	 * Sets the transformers from one of three nestings: this capture manager is the target's
	 * parent, the target's is this one's parent, or this one has no parent. Any other nesting
	 * throws EvalException.
	 */
	@Override
	protected synchronized void installTarget(RuntimeTable target) throws EvalException {
		super.installTarget(target);
		// There are three cases we need to consider what the relationship between our capture manager and the target's capture manager
		// is.
		final CaptureManager thisCM = this.getCaptureManager();
		final CaptureManager targetCM = target.getCaptureManager();
		final Schema targetHidden = target.getHiddenSchema();
		final Schema thisHidden = getHiddenSchema();
		// Case one, the target is inner: both transformers come from the target's capture manager,
		// stepping the target hidden schema between its internal and flattened external forms.
		if (thisCM == targetCM.getParent()) {
			Msg.debug("target {0} is inner to mapping table {1}. Target schema {2} proxy table schema {3}", target.getPath(),
					getPath(), targetHidden.toHumanString(), getHiddenSchema().toHumanString());
			// propagating "up". This means we need to read the target schema.
			try {
				toThis = targetCM.getStepTransformerFromInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
				toTarget = targetCM.getStepTransformerToInternal(CaptureTransformStrategy.FLATTEN, targetHidden);
			} catch (SemanticValidationException e) {
				final String msg = Msg.format("Unable to create mapping to target {0} from {1}", target.getPath(), getPath());
				throw new EvalException(msg, e);
			}
		} else if (targetCM == thisCM.getParent()) {
			Msg.debug("target {0} is outer to mapping table {1}. Target schema {2} proxy table schema {3}", target.getPath(),
					getPath(), targetHidden.toHumanString(), getHiddenSchema().toHumanString());
			// Case two, the target is outer. If the flattened external schema implied by this
			// table's hidden schema is a subset of the target's schema, direct field transformers
			// are built. Otherwise this manager's step transformers are used, with the directions
			// reversed because this table is the inner side.
			try {
				final Schema impliedExternalSchema = thisCM.findExternalSchema(CaptureTransformStrategy.FLATTEN, thisHidden);
				if (impliedExternalSchema.isSubsetOf(targetHidden)) {
					toThis = DataClassFactories.getFieldTransformer(targetHidden, thisHidden, CAPTURE_AND_SUPERSET,
							thisCM.getCapturedSchemas());
					toTarget = DataClassFactories.getFieldTransformer(thisHidden, targetHidden, RELEASE_AND_SUPERSET,
							thisCM.getCapturedSchemas());
				} else {
					toThis = thisCM.getStepTransformerToInternal(CaptureTransformStrategy.FLATTEN, thisHidden);
					toTarget = thisCM.getStepTransformerFromInternal(CaptureTransformStrategy.FLATTEN, thisHidden);
				}
			} catch (SemanticValidationException e) {
				final String msg = Msg.format("Unable to create mapping to target {0} from {1}", target.getPath(), getPath());
				throw new EvalException(msg, e);
			}

		} else if (thisCM.getParent() == null) {
			// Case three, this table is top level: the target manager builds full transformers,
			// keyed by this proxy's own last path component.
			Msg.debug("target {0} is inner, this is top level {1}. Target schema {2} proxy table schema {3}", target.getPath(),
					getPath(), targetHidden.toHumanString(), getHiddenSchema().toHumanString());
			// case 3; this table is at the top level and the target is inner
			try {
				// We need the name this module uses to refer to the target (which is the name of the proxy table itself).
				final String name = getPath().getLastComponent();
				toThis = targetCM.getFullTransformerFromInternal(CaptureTransformStrategy.FLATTEN, name, targetHidden);
				toTarget = targetCM.getFullTransformerToInternal(CaptureTransformStrategy.FLATTEN, name, targetHidden);
			} catch (SemanticValidationException e) {
				final String msg = Msg.format("Unable to create mapping to target {0} from {1}", target.getPath(), getPath());
				throw new EvalException(msg, e);
			}
		} else {
			// All other cases, it's too complicated/invalid
			throw new EvalException(Msg.format(
					"Cannot determine relationships between capture managers {0} and {1} or it is too complicated", thisCM, targetCM));
		}
		// Scratch rows are made only after both transformers exist. The assertions check that
		// transform fills and returns the destination it is given, which getPrimary, delete and
		// update rely on.
		thisScratchTuple = this.createRow();
		targetScratchTuple = target.createRow();
		assert (toThis.transform(targetScratchTuple, thisScratchTuple) == thisScratchTuple);
		assert (toTarget.transform(thisScratchTuple, targetScratchTuple) == targetScratchTuple);
	}

	@Override
	public void assertCompatibleSchemas(RuntimeTable target) {

	}

	/**
	 * The key is copied into the target scratch row and looked up through the proxy. The hit is
	 * then written into this table's scratch row before it is returned.
	 */
	@Override
	public DataClassBase getPrimary(DataClassBase pkey, QueryScope queryScope) throws EvalException {
		toTarget.transform(pkey, targetScratchTuple);
		DataClassBase ret = super.getPrimary(targetScratchTuple, queryScope);
		ret = toThis.transform(ret, thisScratchTuple);
		return ret;
	}

	/**
	 * A fresh target row holds the new value because it is handed to the target. Unlike insert,
	 * the null check follows the transform, so it tests the transformer's result. The stored old
	 * row is fetched before the update and given back with recycleRow afterwards.
	 */
	@Override
	public void update(DataClassBase oldValue, DataClassBase newValue) throws EvalException {

		final DataClassBase toInsert = getTarget().createRow();
		DataClassBase oldRowInTable = null;
		oldValue = toTarget.transform(oldValue, targetScratchTuple);
		if (oldValue != null) {
			oldRowInTable = getTarget().getPrimary(targetScratchTuple, QueryScope.LOCAL_NODE);
		}
		toTarget.transform(newValue, toInsert);
		getTarget().update(oldValue, toInsert);
		if (oldRowInTable != null) {
			getTarget().recycleRow(oldRowInTable);
		}
	}

	/**
	 * A null oldValue skips the translation and lookup, so the target receives a null old value
	 * and no row is recycled.
	 */
	@Override
	public void insert(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
		final DataClassBase toInsert = getTarget().createRow();
		DataClassBase oldRowInTable = null;
		if (oldValue != null) {
			oldValue = toTarget.transform(oldValue, targetScratchTuple);
			oldRowInTable = getTarget().getPrimary(targetScratchTuple, QueryScope.LOCAL_NODE);
		}
		toTarget.transform(newValue, toInsert);
		getTarget().insert(oldValue, toInsert);

		if (oldRowInTable != null) {
			getTarget().recycleRow(oldRowInTable);
		}
	}

	/**
	 * The deleted row is translated into the shared target scratch row before the target is
	 * notified.
	 */
	@Override
	public void notifyDelete(DataClassBase oldValue) throws EvalException {
		toTarget.transform(oldValue, targetScratchTuple);
		getTarget().notifyDelete(targetScratchTuple);
	}

	/**
	 * The key and the deleted row are both translated through the scratch rows, so the returned
	 * row is this table's scratch row.
	 */
	@Override
	public DataClassBase delete(DataClassBase pkey, QueryScope queryScope) throws EvalException {
		toTarget.transform(pkey, targetScratchTuple);
		return toThis.transform(getTarget().delete(targetScratchTuple, queryScope), thisScratchTuple);
	}

	@Override
	public void recycleRow(DataClassBase row) {

	}

	/**
	 * This must transform the old and new values
	 */
	@Override
	protected TableDeltaListener createTableDeltaListener() {
		// Rows arriving from the target are converted to this schema before fan-out. The old value
		// is converted once, and the new value is converted again for each registered listener.
		return new TableDeltaListener() {

			@Override
			public void notifyTableDelta(RuntimeTable table, DeltaStreamOperation operation, DataClassBase oldValue, DataClassBase newValue)
					throws EvalException {
				DataClassBase oldValueTransformed = MappingProxyRuntimeTable.this.toThis.transform(oldValue);
				for (TableDeltaListener listener : getListeners()) {
					listener.notifyTableDelta(table, operation, oldValueTransformed, toThis.transform(newValue));
				}
			}
		};
	}

	/**
	 * Each cursor is wrapped with both transformers, so keys go to the target in its schema and
	 * rows come back in this one.
	 */
	@Override
	public RuntimeCursor createEqualityCursor(int indexNum, QueryScope queryScope) throws EvalException {
		return new MappingCursor(super.createEqualityCursor(indexNum, queryScope), toThis, toTarget);
	}

	@Override
	public RuntimeCursor createInCursor(int indexNum, QueryScope queryScope) throws EvalException {
		return new MappingCursor(super.createInCursor(indexNum, queryScope), toThis, toTarget);
	}

	@Override
	public RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryScope queryScope) throws EvalException {
		return new MappingCursor(super.createRangeCursor(indexNum, dir, queryScope), toThis, toTarget);
	}

	@Override
	public RuntimeCursor createAllRowsCursor(int indexNum, Direction dir, QueryScope queryScope) throws EvalException {
		return new MappingCursor(super.createAllRowsCursor(indexNum, dir, queryScope), toThis, toTarget);
	}

	/**
	 * Removes the listener straight from this proxy's own list.
	 */
	@Override
	public void unregisterTableDeltaListener(TableDeltaListener listener) {
		getListeners().remove(listener);
	}
}
