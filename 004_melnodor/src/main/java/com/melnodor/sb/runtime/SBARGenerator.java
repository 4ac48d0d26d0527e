package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerDescriptor;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.ConfTag;
import com.melnodor.sb.sbd.RuntimeConf;
import com.melnodor.sb.sbd.SBBundle;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;

import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Turns applications into application archives (SBARs): generates the Java code of a
 * parsed {@link App}, compiles it, and packs it, in memory or as a jar file, with the deployment
 * configuration it runs under. Also writes bundles: a deployment file with the modules and
 * resources it names.
 */
public class SBARGenerator {

    /**
     * An application archive: compiled application classes that a {@link ContainerManager} can run
     * as a container.
     */
    public interface SBAR extends CompilationUnit.Compilable {

        /** Creates the container of this application described by {@code descriptor}. */
        Container createContainer(ContainerManager containerManager, ContainerDescriptor descriptor,
                                  OperatorResourceResolver resolver) throws ContainerException;

        /** Whether the classes are held in memory rather than in a file. */
        boolean inMemory();

        /**
         * The deployment configuration packed with the application, or null if there is none.
         *
         * @param fallbackConf configuration to read values the deployment does not set from
         */
        RuntimeConf getRuntimeConf(RuntimeConf fallbackConf) throws StreamBaseException;

        CompilationInfo getCompilationInfo() throws StreamBaseException;

        /** Finds the modules and resources packed with the application. */
        ModuleAndOperatorResourceResolver getResolver();

        /** The application archive (.sbar) as bytes, as sbadmin saveContainer writes it. */
        byte[] getArchive() throws StreamBaseException;
    }

    /** Constructor option: bundles include compiled applications. */
    public static final int INCLUDE_COMPILED = 1;
    /** Option: bundles include the module files the deployment names. */
    public static final int INCLUDE_MODULES = 2;
    /** Option: bundles include the required resources. */
    public static final int INCLUDE_RESOURCES = 4;
    /** Option: bundles include the deployment configuration. */
    public static final int INCLUDE_CONFIGURATION = 8;

    /** Typecheck option: generate Java code as well, catching code generation errors. */
    public static final int TYPECHECK_GENERATE = 1;

    /** Where a deployment file is kept inside an archive. */
    public static final String DEPLOY_DIR = "deploy";
    private static final String MODULE_DIR = "modules";
    private static final String JAVA_RESOURCE_DIR = "java-resources";
    /** Where a bundle keeps its server configuration. */
    private static final String BUNDLE_CONF = "bundle.sbconf";

    private final RuntimeEnv env;
    private final AppParseContext parseContext;
    private final Params containerScopeParams;
    private final Params moduleScopeParams;
    private final int options;
    private final List<String> ignores = new ArrayList<>();
    private final List<Pair<File, IPath>> requiredResources = new ArrayList<>();

    public SBARGenerator(RuntimeEnv env, ModuleResolver resolver, Params containerScopeParams,
                         Params moduleScopeParams, int options) {
        this(env, newContext(env, resolver), containerScopeParams, moduleScopeParams, options);
    }

    public SBARGenerator(RuntimeEnv env, AppParseContext parseContext, Params containerScopeParams,
                         Params moduleScopeParams, int options) {
        this.env = env;
        this.parseContext = parseContext;
        this.containerScopeParams = containerScopeParams == null ? new Params() : containerScopeParams;
        this.moduleScopeParams = moduleScopeParams == null ? new Params() : moduleScopeParams;
        this.options = options;
    }

    private static AppParseContext newContext(RuntimeEnv env, ModuleResolver resolver) {
        AppParseContext c = new AppParseContext(resolver, env.getOperatorResourceResolver(),
                                                env.getTypecheckEnv(), env.getConfFile());
        c.setIntermediateStreamDequeueEnabled(env.intermediateStreamDequeueEnabled());
        return c;
    }

    public AppParseContext getParseContext() {
        return parseContext;
    }

    /** Files (names or path suffixes) not to pack into bundles. */
    public void addIgnore(List<String> names) {
        ignores.addAll(names);
    }

    /** Resource files to pack into bundles, each with its path inside the bundle. */
    public void addRequiredResourcesToInclude(List<Pair<File, IPath>> resources) {
        requiredResources.addAll(resources);
    }

    /**
     * Parses "true"/"false" (as sent by the typecheck client command) or a number into typecheck
     * options; true means {@link #TYPECHECK_GENERATE}.
     */
    public static int parseTypecheckOptions(String options) {
        if (Util.isEmpty(options)) {
            return 0;
        }
        String s = options.trim();
        if (Util.isTrueString(s)) {
            return TYPECHECK_GENERATE;
        }
        if (Util.isFalseString(s)) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The name of the main class generated for an application, e.g. {@code sb._default_.MyApp}
     * for type "default" and application MyApp.sbapp.
     */
    public static String createClassName(String type, App app) {
        String name = app == null ? null : app.getName();
        if (Util.isEmpty(name)) {
            name = type;
        }
        name = new File(name).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return "sb._" + identifier(type) + "_." + identifier(name);
    }

    private static String identifier(String s) {
        if (Util.isEmpty(s)) {
            return "app";
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if (!Character.isJavaIdentifierStart(b.charAt(0))) {
            b.insert(0, '_');
        }
        return b.toString();
    }

    /**
     * Parses a top-level application with this generator's parameters.
     */
    public App parse(RunnableText text, ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        return App.create(text, parseContext,
                          new ModuleParseContext(containerScopeParams, moduleScopeParams, Flags.TOP_LEVEL),
                          monitor == null ? ProgressMonitorWithWarnings.nullMonitor() : monitor);
    }

    /**
     * Generates the Java classes of an application.
     *
     * @param flags {@link AppGenerator} flags, e.g. {@link AppGenerator#CHECK_LOCKS}
     */
    public AppGenResults generate(App app, String className, int flags) throws StreamBaseException {
        return AppGenerator.generate(app, CG.Type.forName(className), parseContext.getTypecheckEnv(), flags);
    }

    /**
     * Compiles generated classes into an in-memory SBAR, with the deployment configuration, if
     * any, packed in.
     */
    public SBAR create(String name, AppGenResults results, RuntimeConf conf, ProgressMonitorWithWarnings monitor)
        throws StreamBaseException {
        if (results == null) {
            throw new StreamBaseException("No application to create an archive of");
        }
        addDeployment(results, name, conf);
        CGCompilationResults compiled = results.compile();
        return compiled.createSBAR(name);
    }

    /**
     * Writes an archive file. With generated classes, they are compiled into the archive (a jar
     * whose manifest names the main class); without, a bundle is written: the deployment
     * configuration and, by {@code createOptions} ({@link #INCLUDE_MODULES},
     * {@link #INCLUDE_RESOURCES}, {@link #INCLUDE_CONFIGURATION}), the modules it names and those
     * they reference, the required resources, and the server configuration with its java-vm jars.
     */
    public SBAR create(String name, AppGenResults results, RuntimeConf conf, int createOptions, File out,
                       ProgressMonitorWithWarnings monitor) throws StreamBaseException {
        if (results != null) {
            addDeployment(results, name, conf);
            CGCompilationResults compiled = results.compile();
            File jar = compiled.createJar(out);
            return new FileSBAR(jar, JarClassLoader.IsTemp.NOT_TEMPORARY);
        }
        writeBundle(name, conf, createOptions | options, out, monitor);
        return new FileSBAR(out, JarClassLoader.IsTemp.NOT_TEMPORARY);
    }

    private void addDeployment(AppGenResults results, String name, RuntimeConf conf) throws StreamBaseException {
        if (conf == null) {
            return;
        }
        String path = deployPath(name);
        results.addManifestEntry(AppGenResults.MANIFEST_MAIN_SECTION, CompilationInfo.DEPLOYMENT_PATH, path);
        results.addCompilableArtifact(new AuxData.StringAux(path, conf.getTranslatedDeployText()));
    }

    private static String deployPath(String name) {
        String base = new File(name).getName();
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        return DEPLOY_DIR + "/" + base + ".sbdeploy";
    }

    private boolean ignored(String path) {
        for (String i : ignores) {
            if (path.equals(i) || path.endsWith("/" + i) || new File(path).getName().equals(i)) {
                return true;
            }
        }
        return false;
    }

    private void writeBundle(String name, RuntimeConf conf, int opts, File out, ProgressMonitorWithWarnings monitor)
        throws StreamBaseException {
        if (conf == null) {
            throw new StreamBaseException("A bundle needs a deployment configuration");
        }
        String deployPath = deployPath(name);
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue(CompilationInfo.VERSION, Version.VERSION);
        main.putValue(CompilationInfo.JAR_UUID, new UID().toString());
        main.putValue(CompilationInfo.GENERATION_DATE, new Date().toString());
        main.putValue(CompilationInfo.DEPLOYMENT_PATH, deployPath);
        main.putValue(SBBundle.BUNDLE_VERSION, SBBundle.THIS_BUNDLER_VERSION);
        Set<String> written = new LinkedHashSet<>();
        try (OutputStream fo = new FileOutputStream(out); JarOutputStream jar = new JarOutputStream(fo, manifest)) {
            put(jar, deployPath, conf.getTranslatedDeployText().getBytes(StandardCharsets.UTF_8), written);
            if ((opts & INCLUDE_MODULES) != 0) {
                for (ConfTag app : conf.getModuleTags(Xml.NOT_REQUIRED, RuntimeConf.RUNTIME_TAG, "application")) {
                    Element e = app.getTag();
                    String module = Xml.attribute(e, "module", Xml.NON_EMPTY);
                    writeModule(jar, module, opts, e, written, monitor);
                }
            }
            if ((opts & INCLUDE_RESOURCES) != 0) {
                // each goes to the folder its path names, below the bundle root; a folder brings
                // the files immediately inside it
                for (Pair<File, IPath> r : requiredResources) {
                    File[] files = r.first.isDirectory() ? r.first.listFiles(File::isFile) : new File[] { r.first };
                    for (File f : files) {
                        String path = r.second.makeRelative().addTrailingSeparator().toPortableString() + f.getName();
                        if (!ignored(path)) {
                            put(jar, path, Files.readAllBytes(f.toPath()), written);
                        }
                    }
                }
            }
            ConfFile serverConf = conf instanceof SBDConf ? conf : conf.getParentConf();
            if ((opts & INCLUDE_CONFIGURATION) != 0 && serverConf instanceof SBDConf) {
                // the server configuration, its java-vm jars and class folders moved to java-resources
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                List<String> javaResources = SBBundle.writeTranslatedConf((SBDConf) serverConf, b);
                put(jar, BUNDLE_CONF, b.toByteArray(), written);
                for (String p : javaResources) {
                    File f = new File(ConfFile.expandEnvironmentVariables(p, serverConf.getEnvironmentVariableSubstitutions()));
                    if (f.isDirectory()) {
                        try (Stream<Path> files = Files.walk(f.toPath())) {
                            for (Path c : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                                put(jar, JAVA_RESOURCE_DIR + "/" + f.toPath().relativize(c).toString().replace(File.separatorChar, '/'),
                                    Files.readAllBytes(c), written);
                            }
                        }
                    } else {
                        put(jar, JAVA_RESOURCE_DIR + "/" + f.getName(), Files.readAllBytes(f.toPath()), written);
                    }
                }
            }
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Cannot write bundle {0}: {1}", out, e.getMessage()), e);
        }
    }

    /** Packs a module the deployment names, and the compiled application if asked. */
    private void writeModule(JarOutputStream jar, String module, int opts, Element app, Set<String> written,
                             ProgressMonitorWithWarnings monitor) throws StreamBaseException, IOException {
        String path = MODULE_DIR + "/" + module;
        if (ignored(path) || (written.contains(path) && (opts & INCLUDE_COMPILED) == 0)) {
            return;
        }
        ModuleResolver resolver = parseContext.getModuleResolver();
        if (module.toLowerCase(Locale.ROOT).endsWith(".sbar") || module.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            put(jar, path, Files.readAllBytes(resolver.findModuleFile(module).toPath()), written);
            return;
        }
        RunnableText text = resolver.findModule(module);
        put(jar, path, text.getText().toString().getBytes(StandardCharsets.UTF_8), written);
        // parsing resolves the modules the application references: they go along
        App parsed = parse(text, monitor);
        for (Map.Entry<String, RunnableText> m : parseContext.getModuleMap().entrySet()) {
            String p = MODULE_DIR + "/" + m.getKey();
            if (!ignored(p)) {
                put(jar, p, m.getValue().getText().toString().getBytes(StandardCharsets.UTF_8), written);
            }
        }
        if ((opts & INCLUDE_COMPILED) != 0) {
            String container = Xml.attribute(app, "container", ContainerManager.DEFAULT_CONTAINER);
            AppGenResults results = generate(parsed, createClassName(container, parsed), 0);
            File tmp = Util.createTempFile("bundle", ".sbar");
            try {
                results.compile().createJar(tmp);
                String sbar = MODULE_DIR + "/" + container + ".sbar";
                put(jar, sbar, Files.readAllBytes(tmp.toPath()), written);
            } finally {
                tmp.delete();
            }
        }
    }

    private static void put(JarOutputStream jar, String path, byte[] bytes, Set<String> written) throws IOException {
        if (!written.add(path)) {
            return;
        }
        jar.putNextEntry(new JarEntry(path));
        jar.write(bytes);
        jar.closeEntry();
    }
}
