package com.melnodor.sb.codegen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.optimization.SchemaCacheGen;
import com.melnodor.sb.codegen.optimization.StringCacheGen;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java.CompilationUnit;
import org.codehaus.janino.Java.CompilationUnit.ImportDeclaration;
import org.codehaus.janino.Java.Rvalue;

/**
 * Context to contain any optimizations that could be done at generation time
 * i.e. some caching of schemas, values to avoid them being serialized multiple
 * times.
 */
public class OptimizationContext
{
    /**
     * A set, so an import registered twice is kept once, as judged by ImportDeclaration equality.
     */
    private final Set<ImportDeclaration> imports = new HashSet<ImportDeclaration>();
    private final StringCacheGen stringCache;
    private final SchemaCacheGen schemaCache;
    private final SchemaCacheGen schemaWithMetaDataCache;
    /**
     * Registering the same future again replaces its paths.
     */
    private final Map<Future<?>, String[]> typePromises;

    public OptimizationContext(String pkgName)
        throws CompileException
    {
        this.stringCache = new StringCacheGen(pkgName);
        // Two schema caches differ only by the metadata flag, so one schema can yield separate
        // constants with and without metadata.
        this.schemaCache = new SchemaCacheGen(pkgName, false);
        this.schemaWithMetaDataCache = new SchemaCacheGen(pkgName, true);
        this.typePromises = new HashMap<Future<?>, String[]>();
    }

    public List<CompilationUnit> getCompUnits()
        throws CompileException
    {
        // Units come in a fixed order: string constants, then plain schemas, then schemas with
        // metadata.
        List<CompilationUnit> res = new ArrayList<CompilationUnit>();
        res.addAll(this.stringCache.getCompUnits());
        res.addAll(this.schemaCache.getCompUnits());
        res.addAll(this.schemaWithMetaDataCache.getCompUnits());
        return res;
    }

    public Set<ImportDeclaration> getImports()
    {
        return this.imports;
    }

    public void addImport(ImportDeclaration i)
    {
        this.imports.add(i);
    }

    /**
     * Optimize string literals by referring to a cached constant.
     * 
     * @return an expression for the cached string
     */
    public Rvalue getStringLiteral(Location l, String value)
    {
        return this.stringCache.getRvalueForConstant(l, value);
    }

    /**
     * Refer to a cached schema constant without metadata.
     * 
     * @return an expression for the cached schema
     */
    public Rvalue getSchemaLiteral(Location l, Schema s)
    {
        return this.schemaCache.getRvalueForConstant(l, s);
    }

    /**
     * Refer to a cached schema constant including its metadata.
     * 
     * @return an expression for the cached schema
     */
    public Rvalue getSchemaLiteralWithMetaData(Location l, Schema s)
    {
        return this.schemaWithMetaDataCache.getRvalueForConstant(l, s);
    }

    public void registerTypePromise(Future<?> futurePath, String[] paths)
    {
        this.typePromises.put(futurePath, paths);
    }

    public void forceAllTypePromises()
    {
        // HashMap iteration gives no defined order in which the futures are forced.
        for (Map.Entry<Future<?>, String[]> stringPromises : this.typePromises.entrySet()) {
            Util.force(stringPromises.getKey());
        }
    }
}
