package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.util.LocatedString;

import java.util.Collections;
import java.util.Map;

/**
 * Information associated with the module being parsed.
 * 
 * 
 */
public class ModuleParseContext {
    /**
     * FOR_IMPLEMENTS is the mode used when parsing a module only to read its definitions, and by
     * getContextForInterface outside extension points.
     */
    public enum InterfaceMode {
        NORMAL, FOR_IMPLEMENTS, FOR_EXTENSION_POINT
    }

    private final int moduleFlags;
    private final App containingApp;
    private final Params moduleScopeParamValues;
    private final Params containerScopeParamValues;
    private final Map<LocatedString, Schema> schemaOverrides;
    private final Map<LocatedString, Relation> tableOverrides;
    private final Map<String, ConstantIr> constantOverrides;
    private final InterfaceMode interfaceMode;
    /**
     * Created fresh for every context and never passed in, so captured schemas are not shared
     * between contexts.
     */
    private final CapturedSchemas capturedSchemaBindings = new CapturedSchemas();
    /**
     * May be null, in which case getOuterMappedStream always returns null.
     */
    private final Map<LocatedString, LocatedString> portMap;

    public ModuleParseContext(Params containerScopeParams, Params moduleScopeParams, InterfaceMode mode, int moduleFlags) {
        this(containerScopeParams, moduleScopeParams, mode, moduleFlags, null);
    }
    
    /**
     * This constructor has no containing application. All overrides are empty immutable maps, so
     * override lookups fall back to null or the original schema.
     */
    public ModuleParseContext(Params containerScopeParams, Params moduleScopeParams, InterfaceMode mode, int moduleFlags,
            Map<LocatedString, LocatedString> portMap) {
        this.containingApp = null;
        this.moduleFlags = moduleFlags;
    	this.containerScopeParamValues = containerScopeParams;
        this.moduleScopeParamValues = moduleScopeParams;
        this.schemaOverrides = Collections.emptyMap();
        this.tableOverrides = Collections.emptyMap();
        this.constantOverrides = Collections.emptyMap();
        this.interfaceMode = mode;
        this.portMap = portMap;
    }

    public ModuleParseContext(int moduleFlags) {
        this(InterfaceMode.NORMAL, moduleFlags);
    }
    
    public ModuleParseContext(Params containerScopeParams, Params moduleScopeParams, int moduleFlags) {
    	this(containerScopeParams, moduleScopeParams, InterfaceMode.NORMAL, moduleFlags);
    }

    /**
     * Both parameter scopes start as new empty Params.
     */
    public ModuleParseContext(InterfaceMode mode, int moduleFlags) {
        this(new Params(), new Params(), mode, moduleFlags);
    }

    public ModuleParseContext(App containingApp, Params containerScopeParamValues, Params moduleScopeParamValues, Map<LocatedString, Schema> schemaOverrides,
            Map<LocatedString, Relation> tableOverrides, Map<String, ConstantIr> constantOverrides, InterfaceMode mode, int moduleFlags) {
        this(containingApp, containerScopeParamValues, moduleScopeParamValues, schemaOverrides, tableOverrides, constantOverrides, mode, moduleFlags, null);
    }

    public ModuleParseContext(App containingApp, Params containerScopeParamValues, Params moduleScopeParamValues, Map<LocatedString, Schema> schemaOverrides,
            Map<LocatedString, Relation> tableOverrides, Map<String, ConstantIr> constantOverrides, InterfaceMode mode, int moduleFlags,
            Map<LocatedString, LocatedString> portMap) {
        this.containingApp = containingApp;
        this.moduleFlags = moduleFlags;
        this.containerScopeParamValues = containerScopeParamValues;
        this.moduleScopeParamValues = moduleScopeParamValues;
        this.schemaOverrides = schemaOverrides;
        this.tableOverrides = tableOverrides;
        this.constantOverrides = constantOverrides;
        this.interfaceMode = mode;
        this.portMap = portMap;
    }

    /**
     * Extension points keep the containing application and overrides but drop parameter values,
     * with flags 0. Every other mode gets a bare FOR_IMPLEMENTS context with the flag value 6.
     */
    public ModuleParseContext getContextForInterface() {
        if (interfaceMode == InterfaceMode.FOR_EXTENSION_POINT)
            return new ModuleParseContext(getContainingApplication(), new Params(), new Params(),
                    schemaOverrides, tableOverrides, constantOverrides, InterfaceMode.FOR_EXTENSION_POINT, 0);
        return new ModuleParseContext(InterfaceMode.FOR_IMPLEMENTS, 6);
    }
    
    /**
     * Flags decodes these bits.
     */
    public boolean isSubModule() {
        return Flags.isSubModule(moduleFlags);
    }
    
    public boolean isSystemModule() {
        return Flags.isSystemModule(moduleFlags);
    }
    
    public boolean isMainModule() {
        return Flags.isMainModule(moduleFlags);
    }

    public boolean isParallelModule() {
        return Flags.isParallelModule(moduleFlags);
    }
    
    /**
     * @return the container that is housing this module, or null if this module
     * doesn't have a container already in a scope (such as with a small EPL fragment
     * that is parsed as a stand-alone Module).
     */
    public App getContainingApplication() {
        return containingApp;
    }

    /**
     * @return The explicit mapping of input stream names to schemas to be imported into the resulting IR.
     */
    public Map<LocatedString, Schema> getSchemaOverrides() {
        // Read-only view. getConstantOverrides returns its map as stored.
        return Collections.unmodifiableMap(schemaOverrides);
    }

    /**
     * @return The explicit mapping of input table names to relations to be imported into the resulting IR.
     */
    public Map<LocatedString, Relation> getTableOverrides() {
        return Collections.unmodifiableMap(tableOverrides);
    }

    /**
     * Returns null when there is no port map, no containing application, or innerName is not mapped. Otherwise the outer name
     * is looked up in the containing application.
     */
    public Stream getOuterMappedStream(LocatedString innerName) {
        if (portMap == null || containingApp == null)
            return null;
    	LocatedString outerName = portMap.get(innerName);
    	if (outerName == null)
    	    return null;
    	return containingApp.getStream(outerName.getString());
    }
    
    /**
     * Returns the schema mapping for an input stream defined in an extension point prototype.
     * 
     * @param inputStreamName The prototype stream name
     * @param originalSchema Schema from the prototype stream definition.
     * @return The ModuleParseContext override schema, or the value of originalSchema if no such override exists
     * or the override has the same fields as originalSchema.
     */
    public Schema getSchemaOverride(LocatedString inputStreamName, Schema originalSchema) {
        // An override with the same fields in a different order is ignored, so the prototype's
        // schema and its field order are kept.
        Schema override = schemaOverrides.get(inputStreamName);
        if (override == null)
            return originalSchema;
        if (SchemaUtil.sameFieldsIgnoreOrder(originalSchema, override))
            return originalSchema;
        return override;
    }

    /**
     * Returns the table mapping for an input table defined in an extension point prototype.
     * 
     * @param tableName The prototype table name
     * @return The ModuleParseContext override relation, or null if no such override exists.
     */
    public Relation getTableOverride(CharSequence tableName) {
        // Null when there is no override for this name.
        return tableOverrides.get(LocatedString.wrap(tableName.toString()));
    }

    public String getConstantOverride(String constName) {
        // constName must be present. An absent name makes get return null, and the getExpr call
        // then throws NullPointerException.
        return constantOverrides.get(constName).getExpr();
    }

    public Map<String, ConstantIr> getConstantOverrides() {
        return constantOverrides;
    }

    /**
     * Return the module-scope parameter values of this module.
     */
    public Params getModuleScopeParameterValues() {
        return moduleScopeParamValues;
    }

    /**
     * Return the container-scope parameter values of this module.
     */
    public Params getContainerScopeParameterValues() {
        return containerScopeParamValues;
    }

    /**
     * Returns the module-scope value of the named parameter.
     */
    @Deprecated
    public String getModuleParameterValue(String name) {
        // Null when there are no module-scope values.
        return moduleScopeParamValues == null
            ? null
            : moduleScopeParamValues.param(name).getString();
    }

    public InterfaceMode getInterfaceMode() {
        return interfaceMode;
    }

    /**
     * Mutable and owned by this context. Callers add to the same object.
     */
    public CapturedSchemas getCapturedSchemaBindings() {
        return capturedSchemaBindings;
    }

	@Override
	public String toString() {
		return "ModuleParseContext [moduleFlags=" + moduleFlags
				+ ", containingApp=" + containingApp
				+ ", moduleScopeParamValues=" + moduleScopeParamValues
				+ ", containerScopeParamValues=" + containerScopeParamValues
				+ ", schemaOverrides=" + schemaOverrides + ", tableOverrides="
				+ tableOverrides + ", constantOverrides=" + constantOverrides
				+ ", interfaceMode=" + interfaceMode
				+ ", capturedSchemaBindings=" + capturedSchemaBindings
				+ ", portMap=" + portMap + "]";
	}
}
