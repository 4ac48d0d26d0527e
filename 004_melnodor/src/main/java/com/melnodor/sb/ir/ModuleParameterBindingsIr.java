package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ParameterInterpretationException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds definition of the parameter values for the module.
 * 
 */
public class ModuleParameterBindingsIr {
    // Syntax for parameters is ${some-name} where some-name can be any sequence
    // of word chars [a-zA-Z0-9_] or '-' chars.
    private static final Pattern PARAM_PATTERN = Pattern
            .compile("\\$\\{((\\w|-)+)\\}");
    
    /**
     * Bindings with every scope null. Lookups against it find nothing, so a reference inside a
     * global value can only resolve to an earlier global.
     */
    public static final ModuleParameterBindingsIr EMPTY;
    
    static {
        try {
            // EMPTY is still null while this runs. That does no harm because every argument is
            // null, and resolveParameterValues returns before it touches its base.
            EMPTY = new ModuleParameterBindingsIr(null, null, null, null);
        } catch (StreamBaseException e) {
            // A static initializer cannot throw a checked exception, so the typecheck failure is
            // wrapped.
            throw new RuntimeException(e);
        }
    }
            
    private final LocatedStringMap globalParams;
    private final LocatedStringMap containerScopeParams;
    private final LocatedStringMap moduleDefaultParams;
    private final LocatedStringMap moduleScopeParams;
    
    /**
     * Construct an instance of ModuleParameterBindingsIr
     * 
     * @param globalParams
     *            Bindings from the bindings file
     * @param containerScopeParams
     *            Bindings from the 'container' application or their override
     *            bindings
     * @param moduleDefaultParams
     *            Bindings from EAR or their override bindings
     * @param moduleScopeParams
     *            Bindings from the module or their override bindings
     */
    public ModuleParameterBindingsIr(LocatedStringMap globalParams,
            LocatedStringMap containerScopeParams,
            LocatedStringMap moduleDefaultParams,
            LocatedStringMap moduleScopeParams) throws TypecheckException {
        
        // Scopes are resolved in field order, and base lookups read this object's fields. Each
        // scope therefore sees only the scopes assigned before it, since fields not yet assigned
        // still read as null. Globals resolve against EMPTY, so they may only reference earlier
        // globals.
        this.globalParams = resolveParameterValues(EMPTY, globalParams, null);
        this.containerScopeParams = resolveParameterValues(this,
                containerScopeParams, null);
        
        // Build the overrides for resolving the module default params:
        // the containerScope and moduleScope params, with moduleScope
        // overriding the containerScopeParams on duplicates.
        LocatedStringMap moduleAndContainerScopeParams;
        // With both maps null there is nothing to override; with only one present the overrides
        // come from that one alone.
        if (moduleScopeParams == null && this.containerScopeParams == null) {
            moduleAndContainerScopeParams = null;
        } else if (moduleScopeParams != null && this.containerScopeParams != null) {
            moduleAndContainerScopeParams = new LocatedStringMap(this.containerScopeParams);
            moduleAndContainerScopeParams.putAll(moduleScopeParams);
        } else {
            moduleAndContainerScopeParams = new LocatedStringMap(this.containerScopeParams != null ? this.containerScopeParams : moduleScopeParams);
        }
        // Module defaults take the container and module-scope bindings as overrides, ahead of
        // every other source. The module-scope values are still unresolved at this point and are
        // expanded when referenced.
        this.moduleDefaultParams = resolveParameterValues(this,
                moduleDefaultParams, moduleAndContainerScopeParams);
        // Resolved last, so its references may reach module defaults, container and global values.
        this.moduleScopeParams = resolveParameterValues(this, moduleScopeParams,
                null);
    }
    
    /**
     * Returns the names of all parameters defined in these parameter bindings
     * at every scope. For example, if a.b.c is defined at the module
     * scope, and x.y.z defined in the globals then both those keys are in the
     * result.
     * 
     * @return the keys
     */
    public Set<LocatedString> getAllKeys() {
        return keySet();
    }

    /**
     * Add the parameter values into the specified destination. This adds all
     * the explicitly defined parameters, and all the inherited parameter values
     * from parent and base scopes.
     * 
     * @param destination
     *            the values will be added to this
     */
    public void populate(LocatedStringMap destination) {
        // Later putAll calls win. This gives the same precedence as maybeGet: module scope over
        // container, over module defaults, over globals.
        if (globalParams != null)
            destination.putAll(globalParams);
        if (moduleDefaultParams != null) {
            destination.putAll(moduleDefaultParams);
        }
        if (containerScopeParams != null)
            destination.putAll(containerScopeParams);
        if (moduleScopeParams != null)
            destination.putAll(moduleScopeParams);
    }
    
    /**
     * Look up a parameter value according to its name (see the overloaded form
     * of this method); if no value exists, throw an exception.
     * 
     * @param key
     *            - name of the parameter to evaluate
     * @return the parameter value, which will never be null.
     * @throws ParameterInterpretationException
     *             if the parameter referenced does not exist
     */
    public String get(String key) throws ParameterInterpretationException {
        return get(LocatedString.wrap(key)).getString();
    }

    /**
     * Look up a parameter value according to its name; if no value exists,
     * throw an exception.
     * 
     * @param key
     *            - name of the parameter to evaluate
     * @return the parameter value, which will never be null.
     * @throws ParameterInterpretationException
     *             if the parameter referenced does not exist
     */
    public LocatedString get(LocatedString key) throws ParameterInterpretationException {
        LocatedString res = maybeGet(key);
        if (res == null) {
            // The error is reported at the key's own location, so an undefined reference points at
            // where it was written.
            throw new ParameterInterpretationException(
                    MessageFormat.format(
                            "Reference to undefined parameter: \"{0}\"", key),
                    key.getLocation());
        }
        return res;
    }

    /**
     * Determines whether a parameter with the specified key exists.
     * 
     * @param key - name of the parameter to check the existence of.
     * @return whether a parameter with the specified key exists.
     */
    public boolean contains(String key) {
        return contains(LocatedString.wrap(key));
    }

    /**
     * Determines whether a parameter with the specified key exists.
     * 
     * @param key - name of the parameter to check the existence of.
     * @return whether a parameter with the specified key exists.
     */
    public boolean contains(LocatedString key) {
        return maybeGet(key) != null;
    }

    /**
     * Returns the first binding found, searching module scope, container, module defaults, then
     * globals. Returns null when no scope has the key.
     */
    private LocatedString maybeGet(LocatedString key) {
        LocatedString res = null;
        if (res == null && moduleScopeParams != null) {
            res = moduleScopeParams.get(key);
        }
        if (res == null && containerScopeParams != null) {
            res = containerScopeParams.get(key);
        }
        if (res == null && moduleDefaultParams != null) {
            res = moduleDefaultParams.get(key);
        }
        if (res == null && globalParams != null) {
            res = globalParams.get(key);
        }
        return res;
    }
    
    /**
     * Returns the parameter bindings supplied by the apply statement.
     * 
     * @return the apply statement bindings.
     */
    @Deprecated
    public LocatedStringMap getApplyStmtBindings() {
        return moduleScopeParams;
    }

    /**
     * Returns the parameter bindings supplied by the application file.
     * 
     * @return the application file bindings.
     */
    @Deprecated
    public LocatedStringMap getAppFileBindings() {
        return moduleDefaultParams;
    }

    /**
     * Returns the names of all parameters defined in these parameter bindings.
     * For example, if a.b.c is defined at the module scope, and x.y.z defined
     * in the globals then both those keys are in the result.
     * 
     * @return the keys
     */
    public Set<LocatedString> keySet() {
        // Built as a HashSet, so the result has no defined order.
        Set<LocatedString> res = new HashSet<LocatedString>();
        if (moduleScopeParams != null)
            res.addAll(moduleScopeParams.keySet());
        if (containerScopeParams != null)
            res.addAll(containerScopeParams.keySet());
        if (moduleDefaultParams != null) {
            res.addAll(moduleDefaultParams.keySet());
        }
        if (globalParams != null)
            res.addAll(globalParams.keySet());
        return res;
    }
    
    /**
     * A null map yields null. Entries resolve in the map's iteration order and each result is
     * stored at once. A value may therefore reference an earlier key of the same map, while a
     * later key can only be found in other scopes.
     */
    private static LocatedStringMap resolveParameterValues(
            ModuleParameterBindingsIr base, LocatedStringMap toResolve,
            LocatedStringMap overrides) throws TypecheckException {
        if (toResolve == null)
            return null;
        LocatedStringMap res = new LocatedStringMap();
        for (Map.Entry<LocatedString, LocatedString> e : toResolve.entrySet()) {
            // Create a new 'cycle detection' set for each value resolution.
            Set<LocatedString> cycleDetect = new LinkedHashSet<LocatedString>();
            LocatedString key = e.getKey();
            // Seeding the path with the entry's own key makes a self-reference such as a = ${a}
            // fail as circular.
            cycleDetect.add(key);
            res.put(key, resolveValue(base, e.getValue(), res, overrides, cycleDetect));
        }
        return res;
    }

    private static LocatedString resolveValue(ModuleParameterBindingsIr base, LocatedString value,
            LocatedStringMap alreadyResolved, LocatedStringMap overrides,
            Set<LocatedString> cycleDetect) throws TypecheckException {
        Matcher m = PARAM_PATTERN.matcher(value);
        StringBuffer sb = new StringBuffer();
        // Each ${name} is replaced by the fully expanded value of name; text between matches is
        // kept as it is.
        while (m.find()) {
            // The empty replacement copies only the text before the match. The expansion is
            // appended directly, so a '$' or '\' inside a value is never read as a group
            // reference.
            m.appendReplacement(sb, "");
            LocatedString newKey = LocatedString.wrap(m.group(1), value.getLocation());
            // The LinkedHashSet keeps insertion order, so the message shows the chain, e.g.
            // "circular parameter reference: a -> b -> a".
            if (cycleDetect.contains(newKey)) {
                StringBuilder errorBuffer = new StringBuilder();
                errorBuffer.append("circular parameter reference: ");
                for (LocatedString seen : cycleDetect) {
                    errorBuffer.append(seen);
                    errorBuffer.append(" -> ");
                }
                errorBuffer.append(newKey);
                throw new TypecheckException(alreadyResolved.getLocation(),
                        errorBuffer.toString());
            }
            // Lookup order is overrides first, then keys already resolved in this map, then the
            // base bindings. A miss in the base becomes a typecheck error.
            LocatedString replacement = null;
            if (overrides != null)
                replacement = overrides.get(newKey);
            if (replacement == null)
                replacement = alreadyResolved.get(newKey);
            if (replacement == null) {
                try {
                    replacement = base.get(newKey);
                } catch (ParameterInterpretationException ex) {
                    throw new TypecheckException(ex);
                }
            }
            // The key is on the path only while its own value expands. A key used twice side by
            // side, as in ${x}-${x}, is therefore not taken as a cycle.
            cycleDetect.add(newKey);
            sb.append(resolveValue(base, replacement, alreadyResolved, overrides,
                    cycleDetect));
            cycleDetect.remove(newKey);
        }
        m.appendTail(sb);
        return LocatedString.wrap(sb.toString(), value.getLocation());
    }
}
