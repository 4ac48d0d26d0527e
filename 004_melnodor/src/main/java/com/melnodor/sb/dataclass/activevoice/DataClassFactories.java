/*
 * Builds generated runtime objects from schemas: field transformers that map one schema's data
 * class to another's, data class instances, and tuple factories. Each path looks up shared
 * generators in DataClassCache (or a header from BinDirManager), loads the generated runtime class
 * and instantiates it reflectively, wrapping checked failures in RuntimeException. It also
 * rebuilds transformers from the JSON that FieldTransformer.toJSON produces.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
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
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataClassFactories {
	
    public static FieldTransformer getFieldTransformer(final Schema from,
            final Schema to, Set<String> requiredFields) {

    	// A null set means no field restriction, so mapping falls back to the super-option
    	// coercion with no captured schemas.
    	if (requiredFields == null) {
    		return getFieldTransformer(from, to, Container.SUPER_OPTION, null);
    	}
    	
        // Unless no-op generation is turned on, schemas that are equal ignoring capture yield null
        // rather than a transformer, and combineTransformers treats null as nothing to do.
        if (!CompilerProperties.getInstance().CODEGEN.GEN_NOOP_TRANSFORMER && to.equalsNoCapture(from)) {
        	return null;
        }
        
        DataClassGen toDC = DataClassCache.createSharedDataClass(to);
        DataClassGen fromDC = DataClassCache.createSharedDataClass(from);

        // The target schema's generator produces the transformer class from the source generator
        // and the required field names.
        final FieldTransformerGen ftg = toDC.createFieldTransformer(fromDC, requiredFields);
        try {
            @SuppressWarnings("unchecked")
            final Class<FieldTransformer> ft = (Class<FieldTransformer>) ftg
            .getRuntimeClass();
            return Util.newInstanceForClass(ft, new Object[0]);
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

	/** Gets a field transformer that can map from the input schema to the output schema, using the given coercion options
	 * and which can capture fields in the provided CapturedSchemas registry.
	 */
	public static FieldTransformer getFieldTransformer(
			final Schema from, final Schema to,
			final Set<SchemaUtil.CoercionOptions> options,
			final CapturedSchemas capturedSchemas) {
		// Runs only when assertions are enabled; the check throws instead of returning false when
		// the mapping fails.
		assert workableParameters(from, to, options, capturedSchemas);
		if (!CompilerProperties.getInstance().CODEGEN.GEN_NOOP_TRANSFORMER && to.equalsNoCapture(from)) {
			return null;
		}

		final DataClassGen toDC = DataClassCache.createSharedDataClass(to);
		final DataClassGen fromDC = DataClassCache.createSharedDataClass(from);
		try {
			final FieldTransformerGen ftg = toDC.createFieldTransformer(fromDC, options, capturedSchemas);
			final Class<FieldTransformer> ft = (Class<FieldTransformer>)ftg.getRuntimeClass();
			return Util.newInstanceForClass(ft, new Object[0]);
		} catch (StreamBaseException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private final static ConcurrentHashMap<String, Boolean> transformables = 
			new ConcurrentHashMap<String, Boolean>();
	
	/** Checks whether {@code from} can be mapped to {@code to}, recording the result.
	 */
	public static boolean transformable(final Schema from, final Schema to) {
		// The key joins both schema hash strings with an underscore, so the same two schemas in
		// swapped order give different keys.
		final String key = from.getHashString() + '_' + to.getHashString();
    	try {
    		// A non-null field map under the super-option coercion means the mapping exists.
    		final boolean ret = FieldMapUtil.map(Location.NOWHERE, from, "input schema", to, "output schema", Container.SUPER_OPTION, null) != null;
    		// putIfAbsent keeps any earlier entry for this pair, while the failure path below
    		// overwrites it with false.
    		transformables.putIfAbsent(key, ret);
    		return ret;
    	}
    	catch (final Exception ex) {
    		// A failed mapping means the schemas are not transformable.
    		transformables.put(key, false);
    		return false;
    	}
	}

	private static boolean workableParameters(
			final Schema from, final Schema to, 
			final Set<SchemaUtil.CoercionOptions> options,
			final CapturedSchemas capturedSchemas) {
		
		try {
			if (FieldMapUtil.map(
					Location.NOWHERE, 
					from, "input schema", to, "output schema", 
					options, capturedSchemas) == null) {
				throw new RuntimeException("can't coerce " + from + " to " + to);
			}
		} catch (final TypecheckException e) {
			throw new RuntimeException(e);
		}
		// Returning true lets the assert pass whenever no exception was thrown.
		return true;
	}
	

	public static FieldTransformer fieldTransformerFromJSON(final Object obj) throws StreamBaseException {
		// Null maps back to null, which is also what NoopFieldTransformer.toJSON writes, so a
		// no-op round-trips as no transformer.
		if (obj == null) {
			return null;
		} else if (obj instanceof List) {
			@SuppressWarnings("unchecked")
			final
			List<Object> list = (List<Object>) obj;
			List<FieldTransformer> subTransformers = new ArrayList<>();
			for (final Object o : list) {
				subTransformers.add(fieldTransformerFromJSON(o));
			}
			return IDataClassBase.combineTransformers(subTransformers);
		} else if (obj instanceof JSONObject) {
			final JSONObject jsonObj = (JSONObject) obj;
			// An object must carry capturedSchemas, input, output and options; each option string
			// is converted to a CoercionOptions constant by Util.extractEnum before the
			// transformer is regenerated.
			final JSONObject capturedSchemasObj = (JSONObject) jsonObj.get("capturedSchemas");
			final CapturedSchemas capturedSchemas = new CapturedSchemas();
			for (String key : capturedSchemasObj.keySet()) {
				capturedSchemas.put(key, SchemaJSONUtil.schemaFromJSON((JSONObject) capturedSchemasObj.get(key)));
			}
			final Schema input = SchemaJSONUtil.schemaFromJSON((JSONObject) jsonObj.get("input"));
			final Schema output = SchemaJSONUtil.schemaFromJSON((JSONObject) jsonObj.get("output"));
			final Set<SchemaUtil.CoercionOptions> options = new HashSet<>();
			@SuppressWarnings("unchecked")
			final List<String> opts = (List<String>) jsonObj.get("options");
			for (final String s : opts) {
				SchemaUtil.CoercionOptions opt = Util.extractEnum(SchemaUtil.CoercionOptions.class, s);
				options.add(opt);
            }
			return DataClassFactories.getFieldTransformer(input, output, options, capturedSchemas);
		} else {
			throw new RuntimeException("invalid JSON rep for FieldMapStrategy");
		}
	}

	public static DataClassBase getDataClass(final Schema schema) {
		// Returns a new instance of the generated data class for the schema, created through its
		// no-argument constructor.
		DataClassGen dc = DataClassCache.createSharedDataClass(schema);
		
		try {
			Class<? extends DataClassBase> dcClass = 
				(Class<? extends DataClassBase>)dc.getType().getRuntimeClass(null);
	        return Util.newInstanceForClassUnchecked(dcClass, new Object[0]);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static DataClassTupleFactory getTupleFactory(final Schema schema, 
			RuntimeEnv env, CaptureManager captureManager) {
		// Uses the same schema as both the public and the private schema.
		return getTupleFactory(schema, schema, env, captureManager);
	}
	
	public static DataClassTupleFactory getTupleFactory(final Schema schema, 
			RuntimeEnv env) {
		// Supplies a fresh capture manager with no captured schemas.
		return getTupleFactory(schema, schema, env, 
				new CaptureManager(new CapturedSchemas(), null));
	}

	
	public static DataClassTupleFactory getTupleFactory(Schema scm,
			Schema privateScm, RuntimeEnv runtimeEnv, CaptureManager captureManager) 
	{
		DataClassTupleFactoryGen.Builder builder = 
				new DataClassTupleFactoryGen.Builder(scm, privateScm);
		// The builder keyed by both schemas is resolved through BinDirManager to a generated
		// header whose runtime class is the factory.
		DataClassTupleFactoryGen gen =
			BinDirManager.getManager().getHeader(builder);
		
	
		try {
	        @SuppressWarnings("unchecked")
	        Class<? extends DataClassTupleFactory> clazz = 
	        		(Class<? extends DataClassTupleFactory>)gen.getRuntimeClass();
			// The generated factory's constructor takes the runtime environment and capture
			// manager, in that order.
			return Util.newInstanceForClassUnchecked(
	        		clazz, 
	        		new Object[]{runtimeEnv, captureManager});
		} catch (ClassNotFoundException e) {
	        throw new RuntimeException(e);
		}
	}
}
