/*
 * Collects from a server configuration what expression typechecking reads: jars that make up a
 * lazily built class loader, custom Java functions merged lazily into the builtin function and
 * aggregate tables, JDBC data sources, operator parameters, constant overrides, and named and
 * per-stream schemas. setupFromConfFile fills this state and, when serverEnv is true, publishes
 * the instance so that getBuiltinTypecheckEnv returns it; until then that method returns a static
 * instance with builtins only. The cached tables and class loader are set back to null whenever a
 * custom function or jar is added, so the next getter rebuilds them from everything added so far.
 * Custom functions load their classes through that class loader, so jars must be added before the
 * functions that need them.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.expr.op.CStandardAggregates;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.op.CNowOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.CallJavaAliasedAggregateOp;
import com.melnodor.sb.expr.op.CallJavaAliasedOp;
import com.melnodor.sb.expr.op.PluginSignature;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.JDBCConnectionProvider;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.JavaOperatorClassProvider;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.ConfFileResolver;
import com.melnodor.sb.sbd.ConfTag;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.TimeServiceType;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What expressions of a server's applications are typechecked against, beyond the expressions
 * themselves: the builtin functions and the custom functions of the configuration, the classes
 * of the configured jars, JDBC data sources, named schemas, operator parameters and constant
 * overrides, and where now() takes the time from.
 */
public class TypecheckEnv implements JDBCConnectionProvider, JavaOperatorClassProvider, SchemaUtil.SchemaProvider {

    /** Builtin functions only. */
    private static final TypecheckEnv STATIC_BUILTIN = new TypecheckEnv();

    /** The environment of the server, once one is set up from its configuration. */
    private static volatile TypecheckEnv builtin;

    /**
     * Starts as the empty configuration, so getSBDConf and the configuration accessor have a value
     * before setupFromConfFile runs.
     */
    private SBDConf conf = SBDConf.EMPTY_CONF;
    private NowImplementation nowImpl = CNowOp.IMPL_DEFAULT;
    private final Map<String, Schema> namedSchemas = new LinkedHashMap<String, Schema>();
    /** Every schema of the applications' streams, by hash, so clients can ask for them. */
    private final Map<String, Schema> anonSchemas = new java.util.concurrent.ConcurrentHashMap<String, Schema>();
    /**
     * Stays false unless setupFromConfFile finds a global element.
     */
    private boolean ignoreUnboundCaptures;

    /**
     * Simple custom functions are bound here and in customAggregates, so they can also be found
     * where aggregates are looked up; aggregate ones go only into customAggregates.
     */
    private final List<COpTable.Binding<String>> customFunctions = new ArrayList<COpTable.Binding<String>>();
    private final List<COpTable.Binding<String>> customAggregates = new ArrayList<COpTable.Binding<String>>();
    /**
     * Null means stale: the getters rebuild the table from the builtins plus the custom bindings,
     * and addCustomFunction sets both back to null.
     */
    private COpTable<String> functions;
    private COpTable<String> aggregates;

    /**
     * Both jars and classLoader are read and written only inside methods synchronized on this
     * object.
     */
    private final List<File> jars = new ArrayList<File>();
    private ClassLoader classLoader;

    /**
     * Keyed by data source name; a later data-source element with the same name replaces the
     * earlier one, and insertion order is kept for the list of known names in error messages.
     */
    private final Map<String, DataSourceInfoImpl> dataSources = new LinkedHashMap<String, DataSourceInfoImpl>();
    private final LocatedStringMap operatorParameters = new LocatedStringMap();
    /**
     * Keyed by constant name; a later element with the same name replaces the earlier value.
     */
    private final Map<String, LocatedString> constantOverwrites = new LinkedHashMap<String, LocatedString>();
    private OperatorResourceResolver resourceResolver = OperatorResourceResolver.EMPTY_RESOLVER;
    private TimeServiceType timeServiceType;
    private Long targetTime;

    /**
     * Everything starts empty: builtin functions only, no jars, no data sources, no schemas.
     */
    public TypecheckEnv() {
    }

    /** The environment of the running server, or the builtin one when there is none. */
    public static TypecheckEnv getBuiltinTypecheckEnv() {
        // The volatile field is read once into a local, so the null test and the returned value
        // see the same instance even if another thread publishes a server environment meanwhile.
        TypecheckEnv ret = builtin;
        return ret == null ? STATIC_BUILTIN : ret;
    }

    /** An environment with the builtin functions only, whatever the server's configuration. */
    public static TypecheckEnv getStaticBuiltinTypecheckEnv() {
        return STATIC_BUILTIN;
    }

    /**
     * A fresh instance that is never published as the server environment.
     */
    public static TypecheckEnv createTestTypecheckEnv() {
        return new TypecheckEnv();
    }

    // ---- configuration ----

    /**
     * Reads the server configuration: the jars of java-vm, the custom functions, data sources and
     * operator resource directories of global, the operator parameters and the constant
     * overrides.
     * @param serverEnv this is the environment of the running server
     */
    public void setupFromConfFile(SBDConf conf, boolean serverEnv) throws StreamBaseException {
        this.conf = conf;
        // Jars and class directories are added first because addCustomFunction, further down,
        // loads classes through getClassLoader, which only sees jars added so far.
        for (ConfTag jar : conf.getModuleTags(Xml.NOT_REQUIRED, SBDConf.TAG_JAVA_VM, SBDConf.JavaVm.JAR)) {
            addJar(new File(jar.attribute(SBDConf.JavaVm.JarAttribute.FILE, Xml.REQUIRED)));
        }
        for (ConfTag dir : conf.getModuleTags(Xml.NOT_REQUIRED, SBDConf.TAG_JAVA_VM, SBDConf.JavaVm.DIR)) {
            // A directory goes through addJar as well, so its URL is added to the class loader's
            // search path alongside the jars.
            addJar(new File(dir.attribute(SBDConf.JavaVm.PATH, Xml.REQUIRED)));
        }
        for (ConfTag p : conf.getModuleTags(Xml.NOT_REQUIRED, SBDConf.OperatorParameters.TAG, SBDConf.OperatorParameters.OP_PARAM)) {
            // The name must be non-empty; a repeated name is put again into the same map.
            operatorParameters.put(LocatedString.wrap(p.attribute(SBDConf.OperatorParameters.OperatorParameter.NAME, Xml.NON_EMPTY)),
                    LocatedString.wrap(p.attribute(SBDConf.OperatorParameters.OperatorParameter.VALUE, Xml.REQUIRED)));
        }
        ConfTag constants = conf.getModuleTag(Xml.NOT_REQUIRED, SBDConf.ConstantsOverwrite.TAG);
        if (constants != null) {
            // Every child element of the constants-overwrite element is read for name and value,
            // whatever its tag name.
            for (Element c : children(constants.getTag())) {
                constantOverwrites.put(Xml.attribute(c, "name", Xml.NON_EMPTY),
                        LocatedString.wrap(Xml.attribute(c, "value", Xml.REQUIRED)));
            }
        }
        for (ConfTag ds : conf.getModuleTags(Xml.NOT_REQUIRED, SBDConf.Global.TAG, SBDConf.Global.DATA_SOURCES, "data-source")) {
            DataSourceInfoImpl info = new DataSourceInfoImpl(this, ds.getTag());
            dataSources.put(info.getDataSourceName(), info);
        }
        for (ConfTag f : conf.getModuleTags(Xml.NOT_REQUIRED, SBDConf.Global.TAG, SBDConf.Global.CUSTOM_FUNCTIONS,
                SBDConf.CustomFunctions.CUSTOM_FUNCTION)) {
            // Each custom function is resolved now, so an unknown language or type or a class that
            // cannot be loaded aborts setup with a StreamBaseException.
            addCustomFunction(f.getTag());
        }
        ConfTag global = conf.getModuleTag(Xml.NOT_REQUIRED, SBDConf.Global.TAG);
        if (global != null) {
            // Only assigned when a global element exists; otherwise the flag keeps its earlier
            // value.
            ignoreUnboundCaptures = Util.isTrueString(global.getParameter("false", SBDConf.Global.IGNORE_UNBOUND_CAPTURE));
        }
        resourceResolver = new ConfFileResolver(conf);
        if (serverEnv) {
            // Only a server environment is published; other instances set up from a configuration
            // stay private to their caller.
            builtin = this;
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> ret = new ArrayList<Element>();
        // Walks the direct children only, keeping element nodes in document order and skipping
        // text and comment nodes.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                ret.add((Element) n);
            }
        }
        return ret;
    }

    /**
     * A Java method usable in expressions under its alias (a custom-function element): class,
     * name (the method), alias, type ("simple" or "aggregate"), and either args="auto" or the
     * args and return elements.
     */
    private void addCustomFunction(Element elt) throws StreamBaseException {
        // The language defaults to java and is compared without case; any other value is rejected.
        String language = Xml.attribute(elt, "language", "java");
        if (!"java".equalsIgnoreCase(language)) {
            throw new StreamBaseException(Msg.format("Custom functions in language \"{0}\" are not supported", language));
        }
        String method = Xml.attribute(elt, "name", Xml.NON_EMPTY);
        // The alias defaults to the method name, so name="foo" without alias makes the function
        // callable as foo.
        String alias = Xml.attribute(elt, "alias", method);
        String type = Xml.attribute(elt, "type", "simple");
        Class<?> clazz = loadClassOrFail(Xml.attribute(elt, "class", Xml.NON_EMPTY));
        // With args="auto" the signatures come from the class itself and may give several
        // operations; otherwise PluginSignature reads one explicit signature from the element.
        boolean auto = "auto".equalsIgnoreCase(Xml.attribute(elt, "args", ""));
        // Configuration elements have no position in an expression, so every operation made here
        // carries no location.
        Location loc = Location.NOWHERE;
        List<COp> ops;
        if ("aggregate".equalsIgnoreCase(type)) {
            if (auto) {
                ops = CallJavaAliasedAggregateOp.makeAllMatches(alias, loc, clazz);
            } else {
                PluginSignature sig = new PluginSignature(elt);
                ops = Arrays.<COp>asList(new CallJavaAliasedAggregateOp(alias, loc, clazz, sig.getArgArray(),
                        sig.getRetType(), sig.isVarargs()));
            }
            for (COp op : ops) {
                customAggregates.add(new COpTable.Binding<String>(alias, op));
            }
        } else if ("simple".equalsIgnoreCase(type)) {
            if (auto) {
                ops = CallJavaAliasedOp.makeAllMatches(loc, clazz, method);
            } else {
                PluginSignature sig = new PluginSignature(elt);
                ops = Arrays.<COp>asList(new CallJavaAliasedOp(loc, clazz, method, sig.getArgArray(),
                        sig.getRetType(), sig.isVarargs()));
            }
            for (COp op : ops) {
                customFunctions.add(new COpTable.Binding<String>(alias, op));
                customAggregates.add(new COpTable.Binding<String>(alias, op));
            }
        } else {
            throw new StreamBaseException(Msg.format("Custom function {0} has unknown type \"{1}\"", alias, type));
        }
        // Clears both cached tables so the next getStandardFunctions or getStandardAggregates call
        // includes the new bindings.
        functions = null;
        aggregates = null;
    }

    public SBDConf getSBDConf() {
        return conf;
    }

    public OperatorResourceResolver getOperatorResourceResolver() {
        return resourceResolver;
    }

    /** Values of the operator-parameter elements, by name. */
    public LocatedStringMap getOperatorParameters() {
        return operatorParameters;
    }

    /** The value the configuration gives constant name instead of its own, or null. */
    public LocatedString getConstantOverite(String name) {
        return constantOverwrites.get(name);
    }

    /** Whether a module reference may leave capture fields of its module unbound. */
    public boolean ignoreUnboundCaptureFields() {
        return ignoreUnboundCaptures;
    }

    public TimeServiceType getTimeServiceType() {
        return timeServiceType;
    }

    public Long getTargetTime() {
        return targetTime;
    }

    /**
     * Reads the configuration with XPath, for operators and adapters: the xpath (e.g.
     * "adapter-configuration[@name='jms']") is evaluated from each adapter-configurations element.
     */
    public Operator.ConfigurationAccessor getOperatorConfigurationAccessor() {
        // The anonymous class reads the conf field when called rather than when created, so it
        // sees a configuration set up later.
        return new Operator.ConfigurationAccessor() {
            @Override
            public NodeList getConfigurationBlocksAsXML(String xpath) throws XPathExpressionException {
                // The xpath is compiled once per call and evaluated relative to each
                // adapter-configurations child of the configuration's root element; matches are
                // concatenated in document order.
                javax.xml.xpath.XPathExpression expr = XPathFactory.newInstance().newXPath().compile(xpath);
                final List<Node> found = new ArrayList<Node>();
                for (Element blocks : children(conf.getTag())) {
                    if (SBDConf.AdapterConfigurations.TAG.equals(blocks.getTagName())) {
                        NodeList nodes = (NodeList) expr.evaluate(blocks, XPathConstants.NODESET);
                        for (int i = 0; i < nodes.getLength(); ++i) {
                            found.add(nodes.item(i));
                        }
                    }
                }
                return new NodeList() {
                    @Override
                    public Node item(int index) {
                        // Out-of-range indices give null rather than throwing, as the DOM NodeList
                        // contract requires.
                        return index < 0 || index >= found.size() ? null : found.get(index);
                    }

                    @Override
                    public int getLength() {
                        return found.size();
                    }
                };
            }
        };
    }

    // ---- functions ----

    public COpTable<String> getStandardFunctions() {
        if (functions == null) {
            // With no custom functions the shared builtin table itself is used; otherwise an
            // extended table is built from it and the custom bindings.
            functions = customFunctions.isEmpty() ? CStandardFunctions.get() : CStandardFunctions.get().extend(customFunctions);
        }
        return functions;
    }

    public COpTable<String> getStandardAggregates() {
        if (aggregates == null) {
            aggregates = customAggregates.isEmpty() ? CStandardAggregates.get() : CStandardAggregates.get().extend(customAggregates);
        }
        return aggregates;
    }

    public NowImplementation getNowImpl() {
        return nowImpl;
    }

    public void setNowImpl(NowImplementation nowImpl) {
        this.nowImpl = nowImpl;
    }

    // ---- named schemas ----

    public void addNamedSchema(String name, Schema schema) {
        namedSchemas.put(name, schema);
    }

    public boolean hasNamedSchema(String name) {
        return namedSchemas.containsKey(name);
    }

    @Override
    public Schema getNamedSchema(String name) {
        return namedSchemas.get(name);
    }

    /** Registers the schema of a stream, see {@link #getSchemaByHash}. */
    public void addAnonSchema(Schema schema) {
        // Keyed by hash string, so registering the same schema again only replaces the entry.
        anonSchemas.put(schema.getHashString(), schema);
    }

    /** A named schema or a stream's schema with the given hash, or null. */
    @Override
    public Schema getSchemaByHash(byte[] hash) throws StreamBaseException {
        // Named schemas are scanned first, so when a named schema and a stream's schema share a
        // hash, the named one is returned; both scans are linear.
        for (Schema s : namedSchemas.values()) {
            if (Arrays.equals(s.getHash(), hash)) {
                return s;
            }
        }
        for (Schema s : anonSchemas.values()) {
            if (Arrays.equals(s.getHash(), hash)) {
                return s;
            }
        }
        return null;
    }

    public Map<String, Schema> getNamedSchemas() {
        return namedSchemas;
    }

    // ---- classes ----

    /** The jar files in dir. */
    public static File[] addJarsFromDirectory(File dir) {
        // Only lists the files; nothing is added to the class path here. The suffix test ignores
        // case, so LIB.JAR matches, and a null from listFiles (not a directory, or an I/O error)
        // becomes an empty array.
        File[] ret = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
        return ret == null ? new File[0] : ret;
    }

    /** Jars (adapters and operators) whose classes the applications may use. */
    public void addGlobalAdapters(List<File> adapterJars) {
        for (File f : adapterJars) {
            addJar(f);
        }
    }

    /** Adds jars (or class directories) to what {@link #getClassLoader()} loads from; temporary ones go at exit. */
    public void addFilesToClassPath(List<File> files, JarClassLoader.IsTemp temp) {
        for (File f : files) {
            addJar(f);
            if (temp == JarClassLoader.IsTemp.TEMPORARY) {
                // Temporary files are only marked for deletion when the JVM exits; they stay
                // usable by the class loader until then.
                f.deleteOnExit();
            }
        }
    }

    private synchronized void addJar(File f) {
        jars.add(f);
        // A class loader already handed out stays as it is; only the next getClassLoader call
        // builds one that includes the new file.
        classLoader = null;
    }

    public synchronized ClassLoader getClassLoader() {
        if (classLoader == null) {
            // The loader from BinDirManager is the parent, so classes it can load come from it
            // before the configured jars are searched.
            ClassLoader parent = BinDirManager.getManager().getClassLoader();
            List<URL> urls = new ArrayList<URL>();
            for (File f : jars) {
                try {
                    urls.add(f.toURI().toURL());
                } catch (MalformedURLException e) {
                    // A file whose URL cannot be formed is skipped with a warning and the
                    // remaining files are still used.
                    Msg.warn("Ignoring jar {0}: {1}", f, e.getMessage());
                }
            }
            // With no usable files the parent is returned itself; each rebuild makes a new
            // URLClassLoader, so classes loaded before and after a jar was added come from
            // different loaders.
            classLoader = urls.isEmpty() ? parent : new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
        }
        return classLoader;
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        // Passing true runs the class's static initializers when it is loaded.
        return Class.forName(name, true, getClassLoader());
    }

    private Class<?> loadClassOrFail(String name) throws StreamBaseException {
        try {
            return loadClass(name);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new StreamBaseException(Msg.format("Class {0} cannot be loaded: {1}", name, e), e);
        }
    }

    @Override
    public Class<? extends Operator> loadJavaOperatorClass(String className) throws ClassNotFoundException {
        Class<?> ret = loadClass(className);
        // A class that exists but is not an Operator is reported as not found, so callers handle
        // both cases through one exception.
        if (!Operator.class.isAssignableFrom(ret)) {
            throw new ClassNotFoundException(Msg.format("{0} is not a Java operator class", className));
        }
        return ret.asSubclass(Operator.class);
    }

    // ---- JDBC ----

    /** The data source called name, or null. */
    @Override
    public DataSourceInfo getDataSource(String name) throws ApplicationValidationException {
        // Unlike the LocatedString overload, an unknown name gives null rather than an error.
        return dataSources.get(name);
    }

    public DataSourceInfo getDataSource(LocatedString name) throws ExprException {
        // The key is the plain string; the located name is kept only so the error can point at
        // where it was written.
        DataSourceInfo ret = dataSources.get(LocatedString.unwrap(name));
        if (ret == null) {
            throw new ExprException(name, Msg.format("There is no data source named \"{0}\" in the configuration; known: {1}",
                    name, dataSources.keySet()));
        }
        return ret;
    }

    public Collection<? extends DataSourceInfo> getAllDataSources() {
        return dataSources.values();
    }

    /** Lets the data sources connect for the running server. */
    public void setupJdbcConnections(RuntimeEnv env) {
        // Every configured data source receives the same runtime environment; this is separate
        // from setupFromConfFile, which only reads their definitions.
        for (DataSourceInfoImpl ds : dataSources.values()) {
            ds.setRuntimeEnv(env);
        }
    }
}
