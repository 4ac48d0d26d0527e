package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.event.IrTreeListener;
import com.melnodor.sb.ir.visitor.SchemaResolvingVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches one resolved Schema and its creation errors per SchemaIr. A change anywhere in any cached
 * IR empties the whole cache.
 */
public class SchemaResolver {

  private final Map<SchemaIr, ResolvedSchema> resolvedSchemas =
    new HashMap<SchemaIr, ResolvedSchema>();

  private SchemaUtil.SchemaProvider provider;

  private SchemaIrProvider irProvider;

  /**
   * The same listener is attached to every cached key, so clearCache and dispose can detach
   * exactly what lookupResolvedSchema attached.
   */
  private IrTreeListener irTreeListener = new IrTreeListener() {
      @Override
      public void irChanged(IrObj child, LocatedItem newValue, LocatedItem oldValue) {
          // determine root
          SchemaIr root = (SchemaIr) getRoot(child);
          Msg.debug("Clearing cache because {0} changed", root);
          SchemaResolver.this.clearCache();
      }
  };

    public SchemaResolver(SchemaUtil.SchemaProvider provider, SchemaIrProvider irProvider) {
        this(); 
        this.provider = provider;
        this.irProvider = irProvider;
    }
    
    /**
     * a constructor that doesn't set any providers but will allow for
     * setting subclass-specific providers
     */ 
    protected SchemaResolver() {}

    /**
     * Listeners are detached before entries are dropped, and iterator removal avoids a
     * ConcurrentModificationException.
     */
    public void clearCache() {
        for (Iterator<Map.Entry<SchemaIr, ResolvedSchema>> i = resolvedSchemas.entrySet().iterator();
            i.hasNext(); ) {
            Map.Entry<SchemaIr, ResolvedSchema> entry = i.next();
            entry.getKey().removeListener(irTreeListener);
            i.remove();
        }
    }

    /**
     * <p>Returns the schema for a schema IR. If the schema is already resolved,
     * Returns the cached object. If the fully resolved schema has not already been created, it is
     * created, put in the cache of resolvedSchemas, and then returned.</p>
     *
     * <p>This method attempts to clear the resolved schema cache if the
     * corresponding SchemaIr is changed, but clients are required to discard the schema
     * object that is returned from this method before modifying {@link SchemaIr}
     * objects in IR. Otherwise, some data structures will be in an inconsistent state.</p>
     */
    public Schema resolveSchema(SchemaIr schemaIr) {
        // A null IR gives null. A failed resolution is cached as a null schema and also returns
        // null.
        if (schemaIr != null) {
            ResolvedSchema resolvedSchema = lookupResolvedSchema(schemaIr);
            return resolvedSchema.schema;
        }

        return null;
    }

    /** Translates from a Schema object back to its corresponding
     * SchemaIr object, if available. */
    protected SchemaIr findResolvedSchema(Schema schema) {
        // Matches by identity, not equals, by scanning every cached entry.
        for (Map.Entry<SchemaIr, ResolvedSchema> entry : resolvedSchemas.entrySet()) {
            if (entry.getValue().schema == schema) {
                return entry.getKey();
            }
        }

        return null;
    }

    public TypecheckErrors getErrorsOnCreation(SchemaIr schemaIr) {
        if (schemaIr == null) {
            return TypecheckErrors.NO_ERRORS;
        }

        return lookupResolvedSchema(schemaIr).errorsOnCreation;
    }

    /**
     * Listeners are detached but the cache entries stay in the map.
     */
    public void dispose() {
        for (SchemaIr schema : resolvedSchemas.keySet()) {
            schema.removeListener(irTreeListener);
        }
    }
    
    protected ResolvedSchema lookupResolvedSchema(SchemaIr schemaIr) {
        // Failures are cached along with their errors, so a failing IR is not retried until the
        // cache is cleared.
        if (!resolvedSchemas.containsKey(schemaIr)) {
            TypecheckErrors errors = new TypecheckErrors();
            Schema schema = null;
            try {
                // The cycle check runs before createSchema. A cycle throws here, skips creation,
                // and is recorded as an error.
                schemaIr.visit(new SchemaResolvingVisitorIr<TypecheckException>(irProvider) {

                    @Override
                    protected void handleCircularSchemaReference(SchemaIr namedSchema) throws TypecheckException {
                        throw new TypecheckException(Msg.format("Cyclic reference to schema \"{0}\" detected", namedSchema.getName()));
                    }
                });
                schema = schemaIr.createSchema(provider, errors);
            } catch (TypecheckException e) {
                errors.error(e);
            }
            ResolvedSchema resolved = new ResolvedSchema(schema, errors);
            Msg.debug2("Caching resolved schema {0}", schemaIr);
            resolvedSchemas.put(schemaIr, resolved);
            schemaIr.addListener(irTreeListener);
        }

        return resolvedSchemas.get(schemaIr);
    }


    /**
     * The cache is not cleared, so entries resolved with the previous providers remain.
     */
    public void setProviders(SchemaUtil.SchemaProvider provider, SchemaIrProvider irProvider) {
        this.provider = provider;
        this.irProvider = irProvider;
    }

    private class ResolvedSchema {
        protected Schema schema;
        protected TypecheckErrors errorsOnCreation;

        protected ResolvedSchema(Schema schema, TypecheckErrors errors) {
          this.schema = schema;
          this.errorsOnCreation = errors;
        }
    }
}
