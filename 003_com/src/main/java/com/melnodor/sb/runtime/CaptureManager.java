package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.NoopFieldTransformer;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * CaptureManager is a place to keep state related to schemas and transformers
 * gotten from capturing and/or emitting.
 * 
 */
public class CaptureManager {

    private final CapturedSchemas capturedSchemas;
    private final CaptureManager parent;
    private final Map<Pair<Schema, CaptureTransformStrategy>, FieldTransformer> toExternal = new HashMap<Pair<Schema, CaptureTransformStrategy>, FieldTransformer>();
    private final Map<Pair<Schema, CaptureTransformStrategy>, FieldTransformer> toInternal = new HashMap<Pair<Schema, CaptureTransformStrategy>, FieldTransformer>();

    // to map an internally generated name to the externally generated one
    private final Map<String, String> itemNameMappings = new HashMap<String, String>();

    // outer names to strategy to schema
    private final Map<Pair<String, CaptureTransformStrategy>, Schema> itemExternalSchemaMappings = new HashMap<Pair<String, CaptureTransformStrategy>, Schema>();

    // internal schema to strategy to external schema
    private final Map<Pair<Schema, CaptureTransformStrategy>, Schema> schemaExternalSchemaMappings = new HashMap<Pair<Schema, CaptureTransformStrategy>, Schema>();

    /**
     * The cached field mappers (transformers) of this manager, one line per schema and capture
     * strategy, in each direction.
     */
    public synchronized String getMappersCacheStringRep() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Pair<Schema, CaptureTransformStrategy>, FieldTransformer> e : toExternal.entrySet()) {
            b.append("to external ").append(e.getKey().second).append(' ')
                .append(e.getKey().first.getHashString()).append(": ").append(e.getValue()).append('\n');
        }
        for (Map.Entry<Pair<Schema, CaptureTransformStrategy>, FieldTransformer> e : toInternal.entrySet()) {
            b.append("to internal ").append(e.getKey().second).append(' ')
                .append(e.getKey().first.getHashString()).append(": ").append(e.getValue()).append('\n');
        }
        return b.toString();
    }

    /**
     * Walks from the given module up through its parents and returns the first capture manager
     * found, or null if no module in the chain has one.
     */
    public static CaptureManager findCaptureManager(Module m) {
        Module p = m;
        while (p != null) {
            if (p.getCaptureManager() != null) {
                return p.getCaptureManager();
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * Construct a new capture manager
     * 
     * @param capturedSchemas
     *            Schemas to use for computing output schemas.
     * @param parent
     *            The parent capture manager.
     */
    public CaptureManager(CapturedSchemas capturedSchemas, CaptureManager parent) {
        this.capturedSchemas = capturedSchemas;
        this.parent = parent;
    }

    public Schema getSchemaOfCapture(String stream) {
        return capturedSchemas.get(stream);
    }

    /**
     * Level 0 reads this manager's captured schemas and each further level goes one parent up, so
     * level 2 reads the grandparent; null if the chain is shorter than the level.
     */
    public Schema getSchemaOfCapture(String stream, int level) {
        if (level == 0) {
            return getSchemaOfCapture(stream);
        } else if (parent != null) {
            return parent.getSchemaOfCapture(stream, level - 1);
        } else {
            return null;
        }
    }

    public CaptureManager getParent() {
        return parent;
    }

    /**
     * Results are cached per (internal schema, strategy) pair. A null transformer is not cached,
     * so it is recomputed on every call.
     */
    public FieldTransformer getStepTransformerFromInternal(CaptureTransformStrategy cts,
            Schema internal) throws SemanticValidationException {
        final Pair<Schema, CaptureTransformStrategy> pair = Pair.create(internal, cts);
        FieldTransformer ret = toExternal.get(pair);
        if (ret != null) {
            return ret;
        }
        ret = DataClassFactories.getFieldTransformer(internal,
                findExternalSchema(cts, null, internal), cts.getOptionsGoingOut(),
                capturedSchemas);

        if (ret != null) {
            toExternal.put(pair, ret);
        }
        return ret;
    }

    public FieldTransformer getStepTransformerToInternal(CaptureTransformStrategy cts,
            Schema internal) throws SemanticValidationException {
        final Pair<Schema, CaptureTransformStrategy> pair = Pair.create(internal, cts);
        FieldTransformer ret = toInternal.get(pair);
        if (ret != null) {
            return ret;
        }
        ret = DataClassFactories.getFieldTransformer(
                findExternalSchema(cts, null, internal), internal, cts.getOptionsGoingIn(),
                capturedSchemas);
        toInternal.put(pair, ret);
        return ret;
    }

    public Schema findExternalSchema(CaptureTransformStrategy cts, Schema internal)
            throws SemanticValidationException {
        return findExternalSchema(cts, null, internal);
    }

    /**
     * Lookup order is the per-stream mapping (only when a name is given), then the per-schema
     * mapping, then a schema computed from the captured schemas. When the result has the same
     * fields as the input, the input instance itself is returned.
     */
    public Schema findExternalSchema(CaptureTransformStrategy cts, String internalStream,
            Schema internal) throws SemanticValidationException {
        Schema ret = null;
        if (internalStream != null) {
            ret = itemExternalSchemaMappings.get(Pair.create(internalStream, cts));
        }
        if (ret == null) {
            ret = schemaExternalSchemaMappings.get(Pair.create(internal, cts));
        }
        if (ret == null) {
            ret = SchemaUtil.computeOutputSchema(Location.NOWHERE, new Schema[] { internal },
                    cts.getOptionsGoingOut(), capturedSchemas, "");
        }
        if (ret.sameFieldsAs(internal)) {
            return internal;
        } else {
            return ret;
        }
    }

    /**
     * Converts an external schema back using CAPTURE_FLAT_TO_RAW; a validation failure is rethrown
     * unchecked, so callers need not declare it.
     */
    public Schema findInternalSchema(Schema external) {
        try {
            return SchemaUtil.computeOutputSchema(Location.NOWHERE, new Schema[] { external },
                    EnumSet.of(SchemaUtil.CoercionOptions.CAPTURE_FLAT_TO_RAW), capturedSchemas, "");
        } catch (SemanticValidationException e) {
            throw new RuntimeException(e);
        }
    }

    public String getOutsideName(String internalName) {
        return itemNameMappings.get(internalName);
    }

    public CapturedSchemas getCapturedSchemas() {
        return capturedSchemas;
    }

    /**
     * Equality uses only the captured schemas and the parent chain; the transformer caches and
     * mappings are ignored, and hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof CaptureManager)) {
            return false;
        }
        final CaptureManager o = (CaptureManager) obj;
        return Objects.equal(capturedSchemas, o.capturedSchemas)
                && Objects.equal(parent, o.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(capturedSchemas, parent);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        CaptureManager c = this;
        while (c != null) {
            sb.append("CaptureManager - ").append(c.hashCode());
            sb.append("\n\t");
            sb.append(c.capturedSchemas);
            sb.append("\n");
            c = c.getParent();
        }
        return sb.toString();
    }

    /**
     * Recurses to the top manager. At each level the stream name becomes the parent's outside
     * name, which is null when no mapping exists.
     */
    public Schema inflateSchema(CaptureTransformStrategy cts, Schema base, String streamName)
            throws StreamBaseException {
        Schema step = findExternalSchema(cts, streamName, base);
        if (this.parent == null) {
            // highest level
            return step;
        }
        return parent.inflateSchema(cts, step, getOutsideName(streamName));
    }

    /**
     * Returns the entire transformer from the internal schema to the schema
     * seen at the top of the capture manager tree, by walking the capture
     * managers up to the top.
     * 
     * NOTE that the streamName must be the local name. It may be null.
     * 
     * The entire transformer is a chain of all the steps, from the innermost
     * to the outermost.
     * 
     * @param cts
     *            The strategy to use.
     * @param streamName
     *            The local name of the stream, may be null.
     * @param internal
     *            The internal schema.
     * @return A transformer for the entire tree.
     */
    public FieldTransformer getFullTransformerFromInternal(CaptureTransformStrategy cts,
            String streamName, Schema internal) throws SemanticValidationException {
        // RAW skips the whole walk and passes tuples through unchanged.
        if (cts == CaptureTransformStrategy.RAW) {
            return new NoopFieldTransformer(internal);
        }

        List<FieldTransformer> transformers = new ArrayList<FieldTransformer>();
        CaptureManager cm = this;
        Schema currentInternal = internal;
        while (cm != null) {
            // Each step's input schema is the previous level's external schema. Steps that yield
            // null are left out, and the list runs innermost first.
            FieldTransformer tsm = cm.getStepTransformerFromInternal(cts, currentInternal);

            if (tsm != null) {
                transformers.add(tsm);
            }
            // wrap and go
            currentInternal = cm.findExternalSchema(cts, streamName, currentInternal);
            if (streamName != null) {
                streamName = cm.getOutsideName(streamName);
            } else {
                streamName = null;
            }
            cm = cm.getParent();
        }

        return IDataClassBase.combineTransformers(transformers);
    }

    /**
     * Get the schema of the top most element for the given schema and strategy
     * 
     * This walks all of the capture managers contained in a tree structure up
     * to the highest level.
     * 
     */
    public Schema getSchemaOfTop(CaptureTransformStrategy strategy, String name, Schema internal)
            throws SemanticValidationException {
        if (strategy == CaptureTransformStrategy.RAW) {
            return internal;
        }
        Schema step = internal;
        CaptureManager cm = this;
        String n = name;
        while (cm != null) {
            step = cm.findExternalSchema(strategy, n, step);
            if (n != null) {
                n = cm.getOutsideName(n);
            } else {
                n = null;
            }
            cm = cm.getParent();
        }
        return step;
    }

    /**
     * 
     * Returns the entire transformer from the schema seen at the top of the
     * capture manager tree to the internal schema, by walking the capture
     * managers up to the top.
     * 
     * NOTE that the streamName must be the local name. It may be null.
     * 
     * The entire transformer is a chain of all the steps. Specifically if we
     * have capture: 
     * <pre>
     *  A -> B -> C 
     * external -> C -> B-> A internal
     * </pre>
     * then this should give: 
     * <pre>
     *  c -> a.
     * </pre>
     * 
     * As it is an external -> internal conversion it must be used accordingly.
     * 
     * @param cts
     *            The strategy to use.
     * @param streamName
     *            The local name of the stream, may be null.
     * @param internal
     *            The internal schema.
     * @return A transformer for the entire tree.
     */
    public FieldTransformer getFullTransformerToInternal(CaptureTransformStrategy cts,
            String streamName, Schema internal) throws SemanticValidationException {
        if (cts == CaptureTransformStrategy.RAW) {
            return new NoopFieldTransformer(internal);
        }
        List<FieldTransformer> transformers = new LinkedList<FieldTransformer>();
        CaptureManager cm = this;
        Schema currentInternal = internal;
        while (cm != null) {
            // outer steps go first
            transformers.add(0, cm.getStepTransformerToInternal(cts, currentInternal));
            currentInternal = cm.findExternalSchema(cts, streamName, currentInternal);
            if (streamName != null) {
                streamName = cm.getOutsideName(streamName);
            } else {
                streamName = null;
            }
            cm = cm.getParent();
        }
        return IDataClassBase.combineTransformers(transformers);
    }

    /**
     * True when this manager is any ancestor of the argument, not only its direct parent; false
     * for a null argument.
     */
    public boolean isParentOf(CaptureManager possibleChild) {
        while (possibleChild != null) {
            if (possibleChild.parent == this) {
                return true;
            }
            possibleChild = possibleChild.parent;
        }
        return false;
    }

}
