package com.melnodor.sb.dataclass.activevoice;

import static com.melnodor.sb.util.Location.NOWHERE;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassTupleFactoryGen;
import com.melnodor.sb.dataclass.FieldTransformerGen;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class containing factory methods for creating data classes, tuple
 * factories, field transformers, etc.
 */
public class DataClassFactories {
    /**
     * Get a field transformer that defines a mapping from <code>from</code> to
     * <code>to</code>.
     * 
     * @param from
     *            source schema
     * @param to
     *            target schema
     * @param requiredFields
     *            fields required in the target schema
     * @return a field transformer or <code>null</code>
     */
    public static FieldTransformer getFieldTransformer(Schema from, Schema to, Set<String> requiredFields) {
        // With no required fields, this falls back to the full-coercion overload with SUPER_OPTION
        // and no captured schemas.
        if (requiredFields == null)
            return getFieldTransformer(from, to, Container.SUPER_OPTION, null);

        // Null means no transformation is needed. Schemas equal ignoring capture produce null
        // unless no-op generation is enabled, so callers must treat null as identity.
        if (!CompilerProperties.getInstance().CODEGEN.GEN_NOOP_TRANSFORMER && to.equalsNoCapture(from))
            return null;

        // Both data classes come from the shared cache, so repeated schemas reuse one generated
        // class.
        DataClassGen toDC = DataClassCache.createSharedDataClass(to);
        DataClassGen fromDC = DataClassCache.createSharedDataClass(from);
        FieldTransformerGen ftg = toDC.createFieldTransformer(fromDC, requiredFields);
        // Class loading failures become unchecked RuntimeExceptions.
        try {
            @SuppressWarnings("unchecked")
            Class<FieldTransformer> ft = (Class<FieldTransformer>) ftg.getRuntimeClass();
            return Util.newInstanceForClass(ft);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static FieldTransformer getFieldTransformer(Schema from, Schema to, Set<CoercionOptions> options, CapturedSchemas capturedSchemas) {
        // With assertions enabled, an unmappable pair fails here with a RuntimeException before
        // any class is generated.
        assert workableParameters(from, to, options, capturedSchemas);
        if (!CompilerProperties.getInstance().CODEGEN.GEN_NOOP_TRANSFORMER && to.equalsNoCapture(from))
            return null;

        DataClassGen toDC = DataClassCache.createSharedDataClass(to);
        DataClassGen fromDC = DataClassCache.createSharedDataClass(from);
        FieldTransformerGen ftg = toDC.createFieldTransformer(fromDC, options, capturedSchemas);
        try {
            @SuppressWarnings("unchecked")
            Class<FieldTransformer> ft = (Class<FieldTransformer>) ftg.getRuntimeClass();
            return Util.newInstanceForClass(ft);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This cache map maintains a map between a string consisting of a hash
     * from the input schema, an underscore, and a hash from the output schema and a
     * boolean value saying whether a transformation is allowed between them
     */
    private static final ConcurrentHashMap<String, Boolean> transformables = new ConcurrentHashMap<String, Boolean>();

    /**
     * The key has the form "<fromHash>_<toHash>". The mapping is computed on every call.
     */
    public static boolean transformable(Schema from, Schema to) {
        String key = from.getHashString() + "_" + to.getHashString();
        try {
            // A null mapping means the pair is not transformable.
            Boolean ret = FieldMapUtil.map(NOWHERE, from, "input schema", to, "output schema", Container.SUPER_OPTION, null) != null;
            transformables.putIfAbsent(key, ret);
            return ret;
        } catch (Exception ex) {
            transformables.put(key, false);
            return false;
        }
    }

    /**
     * Returns true or throws, never false, so it fits inside an assert.
     */
    private static boolean workableParameters(Schema from, Schema to, Set<CoercionOptions> options, CapturedSchemas capturedSchemas) {
        try {
            if (FieldMapUtil.map(NOWHERE, from, "input schema", to, "output schema", options, capturedSchemas) == null)
                throw new RuntimeException("can't coerce " + from + " to " + to);
        } catch (TypecheckException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /**
     * Given a JSONified representation of a list of field transformers or a single
     * field transformer, returns a field transformer or a chain of field transformers.
     * @param obj JSON representation of a field transformer
     * @return field transformer which implements the JSON rep
     * @throws RuntimeException in case the object isn't a field transformer (JSON rep) (or a list of them)
     * @throws StreamBaseException exception from loading a class
     */
    public static FieldTransformer fieldTransformerFromJSON(Object obj) throws StreamBaseException {
        // Null gives null. A list converts each element recursively, so nested lists work, and the
        // results are then combined. An empty list gives null.
        if (obj == null)
            return null;
        if (obj instanceof List<?>) {
            List<Object> list = (List<Object>) obj;
            List<FieldTransformer> subTransformers = new ArrayList<FieldTransformer>();
            for (Object o : list) {
                subTransformers.add(fieldTransformerFromJSON(o));
            }
            return IDataClassBase.combineTransformers(subTransformers);
        }
        else if (obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) obj;
            // Expects "capturedSchemas", "input", "output" and "options" keys. A missing
            // "capturedSchemas" fails with a NullPointerException on keySet.
            JSONObject capturedSchemasObj = (JSONObject) jsonObj.get("capturedSchemas");
            CapturedSchemas capturedSchemas = new CapturedSchemas();
            for (String key : capturedSchemasObj.keySet()) {
                capturedSchemas.put(key, SchemaJSONUtil.schemaFromJSON((JSONObject) capturedSchemasObj.get(key)));
            }
            Schema input = SchemaJSONUtil.schemaFromJSON((JSONObject) jsonObj.get("input"));
            Schema output = SchemaJSONUtil.schemaFromJSON((JSONObject) jsonObj.get("output"));
            Set<CoercionOptions> options = new HashSet<CoercionOptions>();
            // Each option string must name a CoercionOptions constant.
            for (String s : (List<String>) jsonObj.get("options")) {
                CoercionOptions opt = Util.extractEnum(CoercionOptions.class, s);
                options.add(opt);
            }
            // Goes through the coercion overload, so equal schemas can still yield null.
            return getFieldTransformer(input, output, options, capturedSchemas);
        }
        else
            throw new RuntimeException("invalid JSON rep for FieldMapStrategy");
    }

    /**
     * Get a data class for the given schema.
     * 
     * @param schema
     *            schema to represent
     * @return a data class instance
     */
    public static DataClassBase getDataClass(Schema schema) {
        // The generated class is shared through the cache, but each call returns a new instance.
        DataClassGen dc = DataClassCache.createSharedDataClass(schema);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends DataClassBase> dcClass = (Class<? extends DataClassBase>) dc.getType().getRuntimeClass(null);
            return Util.newInstanceForClassUnchecked(dcClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls <code>getTupleFactory(schema, schema, env, captureManager)</code>.
     * See <code>getTupleFactory(Schema, Schema, RuntimeEnv, CaptureManager)</code>
     * for details.
     * 
     * @return a <code>DataClassTupleFactory</code> instance
     */
    public static DataClassTupleFactory getTupleFactory(Schema schema, RuntimeEnv env, CaptureManager captureManager) {
        return getTupleFactory(schema, schema, env, captureManager);
    }

    /**
     * Calls <code>getTupleFactory(schema, schema, env, captureManager)</code> with a
     * new capture manager over empty captured schemas.
     * 
     * @return a <code>DataClassTupleFactory</code> instance
     */
    public static DataClassTupleFactory getTupleFactory(Schema schema, RuntimeEnv env) {
        // The fresh capture manager starts with no captured schemas.
        return getTupleFactory(schema, schema, env, new CaptureManager(new CapturedSchemas(), null));
    }

    /**
     * Get a tuple factory for <code>scm</code> and <code>privateScm</code>.
     * 
     * @return a <code>DataClassTupleFactory</code> instance
     */
    public static DataClassTupleFactory getTupleFactory(Schema scm, final Schema privateScm, RuntimeEnv runtimeEnv, CaptureManager captureManager) {
        // The generator comes from BinDirManager, keyed by both the public and private schema.
        DataClassTupleFactoryGen.Builder builder = new DataClassTupleFactoryGen.Builder(scm, privateScm);
        DataClassTupleFactoryGen gen = BinDirManager.getManager().getHeader(builder);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends DataClassTupleFactory> clazz = (Class<? extends DataClassTupleFactory>) gen.getRuntimeClass();
            // The factory constructor receives the runtime env and capture manager in that order.
            return Util.newInstanceForClassUnchecked(clazz, runtimeEnv, captureManager);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
