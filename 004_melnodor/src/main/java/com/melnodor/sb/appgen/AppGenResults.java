/*
 * Collects the compilable artifacts from app generation, together with constants, registered
 * interfaces keyed by file name, the main class and manifest entries. compile adds the standard
 * manifest entries and renders the manifest. It attaches the result as META-INF/MANIFEST.MF and
 * then delegates to CompilationUnit.compile. Manifest sections and keys keep insertion order. The
 * main section, keyed by MANIFEST_MAIN_SECTION, is written first and has no Name header.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.classloader.AuxData;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;

import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container class to hold the compilable artifacts and metadata of those artifacts that results from
 * AppGeneration.
 */
public class AppGenResults implements CompilationUnit.Compilable {
    /**
     * Name of the main manifest section.
     */
    public static final String MANIFEST_MAIN_SECTION = "";

    /**
     * Kept in the order added. compile and addToCompilationUnit both hand this list to a
     * CompilationUnit.
     */
    private final List<CompilationUnit.Compilable> compilables = new ArrayList<>();
    private final Map<TupleHandle, CExpr> constantMap = new HashMap<>();
    private final Map<String, InterfaceGen> interfaces = new HashMap<>();
    private CG.MainClassDecl mainClass;

    /**
     * Maps each section name to its key/value map. Both levels are LinkedHashMaps, so sections and
     * keys are written in the order they were first added.
     */
    private LinkedHashMap<String, Map<String, String>> manifestEntries = new LinkedHashMap<>();

    @Override
    public String getName() {
        // Throws NullPointerException if called before setMainClass has set a main class.
        return "AppGenResults:" + mainClass.getName();
    }

    public CGCompilationResults compile(final ClassLoader parentClassLoader, final CompilationUnit.WhatToCompile what)
            throws CompilationException {
        final CompilationUnit cu = new CompilationUnit(compilables);
        // Runs on every compile. A repeated compile replaces the standard keys with a fresh UID
        // and date instead of duplicating them, because putting an existing key overwrites its
        // value.
        makeStandardManifest();
        cu.addAuxContent(new AuxData.StringAux("META-INF/MANIFEST.MF", buildManifest()));
        return cu.compile(parentClassLoader, what);
    }

    public CGCompilationResults compile() throws CompilationException {
        return compile(null, CompilationUnit.WhatToCompile.EVERYTHING);
    }

    public CG.MainClassDecl getMainClass() {
        return mainClass;
    }

    public void addCompilableArtifact(CompilationUnit.Compilable comp) {
        compilables.add(comp);
    }

    public InterfaceGen getInterface(String filename) {
        return interfaces.get(filename);
    }

    public void registerInterface(InterfaceGen inter) {
        // A second registration with the same file name throws before anything is added. Each
        // file's main and parallel declarations therefore join compilables only once.
        InterfaceGen isItThere = getInterface(inter.getFileName());

        if (isItThere != null) {
            throw new RuntimeException("Trying to register the same interface twice");
        }

        interfaces.put(inter.getFileName(), inter);
        addCompilableArtifact(inter.getMainInterfaceDecl());
        addCompilableArtifact(inter.getParallelInterfaceDecl());
    }

    public void recordConstant(TupleHandle h, CExpr constant) {
        constantMap.put(h, constant);
    }

    public CExpr getConstant(TupleHandle h) {
        return constantMap.get(h);
    }

    void setMainClass(CG.MainClassDecl mainClass) {
        this.mainClass = mainClass;
    }

    public boolean isEmpty() {
        return compilables.isEmpty();
    }

    @Override
    public void addToCompilationUnit(CompilationUnit compUnit) {
        compUnit.addAll(compilables);
    }

    public void addManifestEntry(String section, String key, String value) {
        // Creates the section on first use. A repeated key in the same section replaces the
        // earlier value but keeps its original position.
        if (!manifestEntries.containsKey(section)) {
            manifestEntries.put(section, new LinkedHashMap<String, String>());
        }

        final Map<String, String> sectionMap = manifestEntries.get(section);
        sectionMap.put(key, value);
    }

    private void makeStandardManifest() {
        addManifestEntry(MANIFEST_MAIN_SECTION, "Manifest-Version", "1.0");
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-Version", Version.VERSION);
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-JVM-Vendor", System.getProperty("java.vendor"));

        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-Jar-UUID", new UID().toString());
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-GenerationDate", new Date().toString());

        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-Error-Stream-Version", String
                .valueOf(CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION));

        // Without a main class, no StreamBase-MainClass section is written.
        if (mainClass != null) {
            addManifestEntry("StreamBase-MainClass", "StreamBase-MainClass", mainClass.type.getName());
        }
    }

    public String buildManifest() {
        final StringBuilder ret = new StringBuilder();
        // The main section is printed first. printManifestSectionBody needs it to exist, so
        // calling buildManifest before any main-section entry was added throws
        // NullPointerException. compile avoids this by calling makeStandardManifest first.
        printManifestSectionBody(ret, MANIFEST_MAIN_SECTION);
        ret.append("\n");
        for (String section : manifestEntries.keySet()) {
            // Skipping the "" entry that counts as the "main section"
            if (Util.isEmpty(section)) {
                continue;
            }
            // For example, the StreamBase-MainClass section yields a line "Name:
            // StreamBase-MainClass". That is followed by "StreamBase-MainClass: " plus the type
            // name, then a blank line.
            ret.append("Name: ").append(section).append("\n");
            printManifestSectionBody(ret, section);
            ret.append("\n");
        }

        Msg.debug2("Wrote manifest:\n{0}", ret);

        return ret.toString();
    }

    private void printManifestSectionBody(StringBuilder ret, String section) {
        final Map<String, String> sectionMap = manifestEntries.get(section);
        for (String key : sectionMap.keySet()) {
            // Each entry becomes one "key: value" line, in insertion order.
            ret.append(key).append(": ").append(sectionMap.get(key)).append("\n");
        }

    }
}
