package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;

/**
 * Contains contextual information to the application.
 */
public final class AppParseContext implements Cloneable {
    final private TypecheckEnv typecheckEnv;
    final private MultipleModuleResolver resolver;
    final private OperatorResourceResolver opResolver;
    final private SBDConf confFile;
    private boolean intermediateStreamDequeueEnabled = false;
    /**
     * Defaults to the compiler's APPGEN.APPDEBUG property when the context is built;
     * setAppDebuggingEnabled overrides it for this context only.
     */
    private boolean appDebuggingEnabled = CompilerProperties.getInstance().APPGEN.APPDEBUG;
    private final Set<Warning.WarningKind> suppressedWarnings = new HashSet<Warning.WarningKind>();
    private final Set<ErrorKind> suppressedErrors = new HashSet<ErrorKind>();

    ///////////////////////////////////////////////////////////////////////////
    // parsing state, only valid when parsing
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * A stack of the names of the modules currently being parsed.  
     * This is because we need to prevent somebody importing themselves. 
     */
    private Stack<Object> modulesBeingParsed = new Stack<Object>();
    /**
     * A unique sentinel pushed by pushPseudoModule and checked by identity in popPseudoModule. It
     * never equals a module name or an import key, so it cannot trip the recursion checks. While
     * it is on the stack, isParsingMainModule returns false.
     */
    private final static Object PSEUDO_MODULE_NAME = new Object();
    
    /** Scoped name to RunnableText used for resolveModule-resolved modules */
    final private Map<String, RunnableText> resolvedModules = new HashMap<String, RunnableText>();
    
    //Used to cache modules that are parsed through the import or implement
    //statements.  The name and interface mode must match for the cache to work.
    final private Map<Pair<LocatedString, ModuleParseContext.InterfaceMode>, App> modulesParsedForImports = new HashMap<Pair<LocatedString, ModuleParseContext.InterfaceMode>, App>();
    
    /**
     * Stays null until setExtensionPoints is called. getExtensionPointContents returns an empty
     * map while it is null or empty.
     */
    private Map<String, LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>> extensionPoints = null;

    
    /**
     * Contexts built this way have no operator resource resolver, so getOperatorResourceResolver
     * returns null.
     */
    public AppParseContext(ModuleResolver resolver, 
            TypecheckEnv typecheckEnv, SBDConf conf) {
        this(resolver, null, typecheckEnv, conf);
    }
    
    public AppParseContext(ModuleResolver resolver,
            OperatorResourceResolver opResolver, 
            TypecheckEnv typecheckEnv, SBDConf conf) {
        // The given resolver is wrapped so that appendModuleResolver can add more resolvers behind
        // it later.
        this.resolver = new MultipleModuleResolver(resolver);
        this.opResolver = opResolver;
        this.typecheckEnv = typecheckEnv;
        this.confFile = conf;
    }
    
    /**
     * Uses SBDConf.EMPTY_CONF and no operator resource resolver.
     */
    public AppParseContext(ModuleResolver resolver, TypecheckEnv typecheckEnv) {
        this(resolver, typecheckEnv, SBDConf.EMPTY_CONF);
    }
    
    /**
     * Adds a set of errors to be suppressed, preventing them from being 
     * reported.
     * @param errors
     */
    public void addSuppressedErrors(Set<ErrorKind> errors) {
        // Kinds accumulate across calls; this class never removes any.
        this.suppressedErrors.addAll(errors);
    }
    
    /**
     * Adds a set of warnings to be suppressed, preventing them from being
     * reported.
     * @param warnings
     */
    public void addSuppressedWarnings(Set<Warning.WarningKind> warnings) {
        this.suppressedWarnings.addAll(warnings);
    }
    
    /**
     * @return The errors that will be suppressed when generating an application.
     */
     public Set<ErrorKind> getSuppressedErrors() {
        // Returns the live set, not a copy, so changes made through it change this context's set.
        return suppressedErrors;
    }
     
    /**
     * @return The Warnings that will be suppressed when generating an application.
     */
    public Set<Warning.WarningKind> getSuppressedWarnings() {
        return suppressedWarnings;
    }
    
    public SBDConf getConfFile() {
        return confFile;
    }
    
    public TypecheckEnv getTypecheckEnv() {
        return typecheckEnv;
    }
    
    public OperatorResourceResolver getOperatorResourceResolver() {
        return opResolver;
    }
    
    public boolean isIntermediateStreamDequeueEnabled() {
        return intermediateStreamDequeueEnabled;
    }
    
    public void setIntermediateStreamDequeueEnabled(
            boolean intermediateStreamDequeueEnabled) {
        this.intermediateStreamDequeueEnabled = intermediateStreamDequeueEnabled;
    }
    
    public void setAppDebuggingEnabled(boolean appDebuggingEnabled) {
        this.appDebuggingEnabled = appDebuggingEnabled;
    }
    
    public boolean isAppDebuggingEnabled() {
        return appDebuggingEnabled;
    }
    
    
    /**
     * True only while nothing is on the parse stack: no module is being resolved and no
     * pseudo-module is pushed.
     */
    boolean isParsingMainModule() {
        return modulesBeingParsed.isEmpty();
    }
    
    public MultipleModuleResolver getModuleResolver() {
        return resolver;
    }
    
    public boolean appendModuleResolver(String name, ModuleResolver lastModuleResolver) {
        return resolver.append(name, lastModuleResolver);
    }
    
    /**
     * Resolves a module name and parses the module into an App.  The module
     * text is cached, so calling multiple times with the same name uses
     * identical text.
     * @param name
     * @param context
     * @param monitor
     * @return the parsed module
     * @throws StreamBaseException 
     */
    public App resolveModule(LocatedString name, ModuleParseContext context, 
            IProgressMonitor monitor) throws StreamBaseException {
        // resolveModule pushes the bare name. Import and implement push a name/interface-mode pair
        // and check against that key instead.
        if (modulesBeingParsed.contains(name))
            throw new StreamBaseException(name, 
                    Msg.format("Recursive reference to module {0}", new Object[]{name}));
        
        // The text is resolved before the push, so a lookup failure leaves the stack untouched.
        // The finally block keeps the stack balanced if parsing throws.
        RunnableText appText = resolveModuleText(name);
        try {
            modulesBeingParsed.push(name);
            return App.create(appText, this, context, monitor);
        } finally {
            // Nested resolutions must have popped their own entries by this point.
            assert modulesBeingParsed.peek().equals(name);
            modulesBeingParsed.pop();
        }
    }

    /**
     * Imports all the contents of the app (not just the interface elements).
     */
    public App resolveModuleForImport(LocatedString name, ModuleParseContext ctxt, 
            IProgressMonitor monitor) throws StreamBaseException	{
    	// Here a legacy name may end in any of the standard app suffixes.
    	return resolveModuleForImportOrImplement(name, ctxt, monitor, App.STANDARD_APP_SUFFIXES);
    }
    
    // Verify that the interface only has things in it that we allow there.
    // Specifically, only input and output streams and tables.
    private static final AppItemVisitor<StreamBaseException, Object> ALLOWED_IN_INTERFACES =
    	new NoopAppItemVisitor<StreamBaseException, Object> () {
    		// Any item kind without its own override below is rejected, and the message names the
    		// item and its type.
    		@Override
			public void visitDefault(Item item, Object ctxt)
				throws StreamBaseException {
    			throw new StreamBaseException(item, MessageFormat.format(
    					"{0} of type {1} is not allowed in an interface",
    					item.getName(),
    					item.describeType()));
			}
    		@Override
    		public void visitQueryTable(AppQueryTable item, Object ctxt)
    			throws StreamBaseException {
        		// Permit both input and shared output, not private.
        		if (!item.isInput() && !item.getVisibility().isSharedOutput())
        			throw new StreamBaseException(item, MessageFormat.format(
        					"Table {0} in interface must be an input or output table",
        					item.getName()));
        	}
            @Override
            public void visitStream(Stream item, Object ctxt)
                throws StreamBaseException {
                // Only allow input and output streams, not intra-app ones.
                if (!item.isBoundaryStream())
                    throw new StreamBaseException(item, MessageFormat.format(
                            "Stream {0} in interface must be an input or output stream",
                            item.getName()));
            }
            
            // No-op the simple schema stuff
            @Override
            public void visitUnnamedSchema(SchemaItem item, Object context) { }
            @Override
            public void visitNamedSchema(NamedSchemaItem item, Object context) { }
            @Override
            public void visitConstant(ConstantItem item, Object context) { }
            @Override
            public void visitTableSchema(TableSchemaItem item, Object context) { }
            @Override
            public void visitImplements(ImplementsItem item, Object context) { }
    	};
    
    /**
     * Resolves an interface module and verifies that it contains only
     * elements which are permitted in interfaces.
     */
    public App resolveModuleForImplement(LocatedString name, ModuleParseContext outerContext,
            IProgressMonitor monitor) throws StreamBaseException	{
    	// A legacy name must end in .sbint here. Every item is checked on each call, including
    	// when the App comes from the import cache. The first disallowed item throws.
    	App ret = resolveModuleForImportOrImplement(name, outerContext, monitor, ".sbint");
		for (Item it : ret.items())
			it.visit(ALLOWED_IN_INTERFACES, null);
		return ret;
    }
    
    private App resolveModuleForImportOrImplement(LocatedString name, 
    		ModuleParseContext outerContext, IProgressMonitor monitor, String ... suffixes) 
            throws StreamBaseException {
        // The cache and the recursion check share this key. The same module imported under a
        // different interface mode is therefore parsed and cached separately.
        Pair<LocatedString, ModuleParseContext.InterfaceMode> key = 
        	new Pair<LocatedString, ModuleParseContext.InterfaceMode>(name, outerContext.getInterfaceMode());
        if (modulesBeingParsed.contains(key))
            throw new StreamBaseException(
                    Msg.format("Recursive reference to module {0}", new Object[]{name}));

        // The text is resolved even on a cache hit, so name validation and not-found errors still
        // occur. Repeat lookups are served from the text cache.
        RunnableText appText = resolveModuleText(name, suffixes);
        try {
            modulesBeingParsed.push(key);

            App ret;
            // A hit returns the same App instance to every importer using this key.
            if(modulesParsedForImports.containsKey(key)) {
                ret = modulesParsedForImports.get(key);
            } else {
            
                // Parsed with the outer context's interface context, not with the outer context
                // itself.
                ret = App.create(appText.getText(), appText
                        .getFilename(), this, outerContext.getContextForInterface(),
                        monitor);
                modulesParsedForImports.put(key, ret);
            }
            
                     
            return ret;
        } finally {
            assert modulesBeingParsed.peek().equals(key);
            modulesBeingParsed.pop();
            // done() runs on every exit, including cache hits and failures. A null monitor is
            // allowed.
            if (monitor != null)
                monitor.done();
        }
    }
    
    /**
     * Returns the text for a given module with a given locatedString, which points to the module's
     * name.
     * 
     * @param locName the located string for the app location
     * @param extensions the extensions accepted when resolving a legacy name.
     * 
     * @return the text for the resolved module
     * 
     * @throws ModuleNotFoundException if the module can't be found
     * @throws StreamBaseException for various reasons depending on which module was found or when the module
     * was resolved
     */
    RunnableText resolveModuleText(LocatedString locName, String ... extensions)
            throws ModuleNotFoundException, StreamBaseException {
        final String name = Loc.unwrap(locName);
        
        //Pulled out, since the same logic applies for legacy and non-legacy.
        validateScopedName(name);
        
        // Validation runs before this lookup, so a cached entry cannot bypass it. The cache is
        // keyed by the plain string, so references from different locations share one text.
        RunnableText appText = resolvedModules.get(name);
        if (appText != null)
            return appText;

        if (resolver == null)
            throw new ModuleNotFoundException(name, locName);
        
        // A legacy name has exactly two dot-separated parts and ends in a standard suffix. Every
        // other name is treated as a scoped name.
        if (isLegacyName(name)) {
            return resolveLegacy(locName, extensions);
        } else {
            try {
                appText = resolver.findModule(name);
                // Only successful lookups are cached; a failed lookup is retried on the next call.
                resolvedModules.put(name, appText);
                return appText;
            } catch (ModuleNotFoundException e) {
                // The bare name was not found, so it is tried with each standard suffix appended,
                // in declared order. The set drops duplicate suffixes.
                LinkedHashSet<String> suffixFilter = new LinkedHashSet<String>(
                        Arrays.asList(App.STANDARD_APP_SUFFIXES));
            
                for (Iterator<String> iterator = suffixFilter.iterator(); iterator
                        .hasNext();) {
                    String extension = iterator.next();
                    try {
                        //try finding each of the possible extensions and if
                        //a second of them is found, then throw an ambiguous reference
                        //exception.
                        appText = resolver.findModule(name + extension);
                        
                        // After the first match, every remaining suffix is probed, and a second
                        // match is an error rather than a silent choice. This inner loop consumes
                        // the shared iterator, so the outer loop ends after the first match.
                        while (iterator.hasNext()) {
                            String otherExtension = iterator.next();
                            try {
                                resolver.findModule(name + otherExtension);
                                throw new StreamBaseException(MessageFormat
                                        .format("Ambiguous module reference: {0}{1} and {0}{2} are both present on the module search path", 
                                                name, extension, otherExtension));
                            } catch (ModuleNotFoundException ex) {
                                //allowed to find just one
                            }
                        }
                        
                    } catch (ModuleNotFoundException ex) {
                        //keep looking for another extension
                    }
                }
                
                // Still null only when no suffix matched, because the cache lookup above returned
                // null.
                if(appText == null) {
                    throw new ModuleNotFoundException(name, locName);
                }
                
                // Cached under the name as written, so later lookups skip the suffix probing.
                resolvedModules.put(name, appText);
                return appText;
            }
        }     
    }

    /** Throws an error if a multi-part scoped name ends with one of the
     * standard application suffixes, because that is ambiguous. 
     * @param name
     * @throws StreamBaseException
     */
    private void validateScopedName(final String name) throws StreamBaseException {
        // The argument is a regex, so [.] splits on literal dots. String.split drops trailing
        // empty parts, so "a.b." counts as two parts.
        final String[] parts = name.split("[.]");
        
        //if it's just a single name component or a legacy name, there's no 
        //validation to do here.
        if (parts.length <= 2) {
            return;
        } 
        
        // For "a.b.c" the suffix tested is ".c". A name with three or more parts whose last part
        // is a standard suffix is rejected.
        final String suffix ="." + parts[parts.length - 1];
        
        for (String n : App.STANDARD_APP_SUFFIXES) {
            if (suffix.equals(n)) {
                String message = Msg.format("{0} is an invalid scoped name.  A multi-part scoped name cannot end in any of these values {1}."
                        , name, Arrays.asList(App.STANDARD_APP_SUFFIXES));
                throw new StreamBaseException(message);
            }
        }
    }
    
    /** Returns true if there are exactly two parts to the string and the last
     * part of the string is one of the values in STANDARD_APP_SUFFIXES.
     * @param name
     * @return
     */
    private boolean isLegacyName(String name) {
        final String[] parts = name.split("[.]");
        
        // A name with no dot, or with three or more parts, is never legacy.
        if (parts.length != 2) {
            return false;
        }
        
        final String suffix = "." + parts[parts.length - 1];
        
        for (String n : App.STANDARD_APP_SUFFIXES) {
            if (suffix.equals(n)) {
                return true;
            }
        }
        
        return false;
    }

    
    /** Given a legacy name resolve it.
     * @param locName
     * @param extensions
     * @return
     * @throws StreamBaseException
     * @throws ModuleNotFoundException
     */
    private RunnableText resolveLegacy(LocatedString locName, String ... extensions) 
        throws StreamBaseException, ModuleNotFoundException {
        final String name = Loc.unwrap(locName);
        assert isLegacyName(name) : name;
        
        
        LinkedHashSet<String> suffixFilter = new LinkedHashSet<String>();
        // Explicit extensions replace the standard suffixes. The standard suffixes apply only when
        // no extensions are given.
        if (!Util.isEmpty(extensions)) {
            suffixFilter.addAll(Arrays.asList(extensions));
        } else {
            suffixFilter.addAll(Arrays.asList(App.STANDARD_APP_SUFFIXES));
        }
        
        
        boolean found = false;
        for (String f : suffixFilter) {
            // A legacy name whose suffix is outside the accepted set is reported as not found,
            // even if such a module exists.
            if (name.endsWith(f)) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new ModuleNotFoundException(name, locName);
        }

        //Legacy names are looked up as root-relative resource names.
        final String resourceName = "/" + name;
        final RunnableText source = resolver.findModule(resourceName, locName);
        // Cached without the leading slash, under the same key that resolveModuleText checks.
        resolvedModules.put(name, source);
        return source;
    }
    
    public void addModule(String name, AppIr module) throws StreamBaseException {
        // Rejects a name that is already present, whether from an earlier addModule or from a
        // successful resolution.
        if (resolvedModules.containsKey(name)) {
            throw new StreamBaseException(module, Msg.format("Module {0} is already defined", new Object[]{name}));
        }
        
        // The IR is stored as serialized XML with no filename. Later resolutions of this name
        // return this text from the cache before any resolver is consulted.
        Document doc = XmlVisitorIr.Out.createApplicationDoc(module, "modify");
        resolvedModules.put(name,
                new RunnableText(Xml.serialize(doc), null));
    }
    
    public Map<String, RunnableText> getModuleMap() {
        // A read-only view backed by the live cache, so later resolutions show through it.
        return Collections.unmodifiableMap(resolvedModules);
    }

    /** The parser calls this to note that a dummy "module" is being parsed. */
    public void pushPseudoModule() {
        this.modulesBeingParsed.push(PSEUDO_MODULE_NAME);
    }
    
    /** The parser calls this to note that the dummy "module" has finished being parsed. */
    public void popPseudoModule() {
        // Stack.pop throws EmptyStackException when nothing has been pushed. If the top entry is
        // not the sentinel, it has already been removed when the exception is thrown.
        Object popped = this.modulesBeingParsed.pop();
        if (popped != PSEUDO_MODULE_NAME) {
            throw new IllegalStateException("Popped a pseudo module without pushing it first.");
        }
    }
    
    /**
     * Set up the extension point context to include all of the contents of the 
     * extension points for this App.
     * 
     * @param extensionPoints the map from an extension point id to the instance
     *      specs it resolves to.
     */
    public void setExtensionPoints(Map<String, LinkedHashMap<LocatedString, 
            ConcreteInstanceSpecIr>> extensionPoints) {
        this.extensionPoints = extensionPoints;
    }
    
    /**
     * Return the contents of a given extension point.
     * 
     * @param extensionPointId the element to fetch the contents of.
     * @return the contents of the given element.
     */
    public LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> getExtensionPointContents(
            String extensionPointId) {
        // A fresh map is built on each call, so callers may modify it without affecting the stored
        // extension points.
        LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> ret = 
                new LinkedHashMap<LocatedString, ConcreteInstanceSpecIr>();
        
        if(!Util.isEmpty(extensionPoints) && 
                extensionPoints.containsKey(extensionPointId)) {
            for (ConcreteInstanceSpecIr spec :
                extensionPoints.get(extensionPointId).values()) {
                // Entries are rekeyed by each spec's located name and keep the stored order. A
                // later spec with an equal name replaces the earlier one. An unknown id gives an
                // empty map.
                ret.put(spec.name().getLocated(), spec);
            }
        }
        
        return ret;
    }
    
    /**
     * Clones the AppParseContext with fresh parsing state.
     * 
     * @param toClone the AppParseContext to clone.
     * @return a safely cloned AppParseContext.
     */
    public static AppParseContext createThreadSafeClone(AppParseContext toClone) {
        AppParseContext ret;
        try {
            // Object.clone copies fields shallowly, so the caches, suppression sets and extension
            // points stay shared with the source. Only the parse stack is replaced.
            ret = (AppParseContext) toClone.clone();
            //reset the stack of modules being parsed.
            ret.modulesBeingParsed = new Stack<Object>();
            
        } catch (CloneNotSupportedException e) {
            // This path copies only the resolver, the typecheck environment and the conf file. The
            // operator resolver, flags, suppressed kinds, caches and extension points start at
            // their defaults. The resolver is also wrapped in a further MultipleModuleResolver.
            ret = new AppParseContext(toClone.getModuleResolver(), 
                    toClone.getTypecheckEnv(), toClone.getConfFile());
        }
        
        return ret;
    }

    @Override
    public String toString() {
        return "AppParseContext [typecheckEnv="
                + typecheckEnv + ", resolver=" + resolver
                + ", opResolver=" + opResolver + ", confFile=" + confFile
                + ", intermediateStreamDequeueEnabled="
                + intermediateStreamDequeueEnabled + ", appDebuggingEnabled="
                + appDebuggingEnabled + ", suppressedWarnings="
                + suppressedWarnings + ", suppressedErrors=" + suppressedErrors
                + ", modulesBeingParsed=" + modulesBeingParsed
                + ", resolvedModules=" + resolvedModules
                + ", modulesParsedForImports=" + modulesParsedForImports
                + ", extensionPoints=" + extensionPoints + "]";
    }
}
