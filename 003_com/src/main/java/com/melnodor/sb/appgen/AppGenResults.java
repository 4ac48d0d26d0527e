/*
 * Collects everything an application build produces: compilable artifacts, generated interfaces,
 * constants keyed by tuple handle, the main class and manifest entries. Interfaces are registered
 * by file name, and each one contributes its main and parallel declarations as compilables.
 * compile first adds the standard manifest entries, then compiles all collected compilables
 * together with the rendered manifest as the META-INF/MANIFEST.MF resource. Manifest sections and
 * their keys print in insertion order, with the main section first.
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

public class AppGenResults implements CompilationUnit.Compilable
{
    public static final String MANIFEST_MAIN_SECTION = "";

    /**
     * isEmpty and addToCompilationUnit look only at this list, not at constants or manifest
     * entries.
     */
    private final List<CompilationUnit.Compilable> compilables = new ArrayList<CompilationUnit.Compilable>();
    private final Map<TupleHandle, CExpr> constantMap = new HashMap<TupleHandle, CExpr>();
    private CG.MainClassDecl mainClass;
    private final Map<String, InterfaceGen> interfaces = new HashMap<String, InterfaceGen>();
    // Map<Section label, Map<key, value>>
    private LinkedHashMap<String, Map<String, String>> manifestEntries =
            new LinkedHashMap<String, Map<String, String>>();

    @Override
    public String getName()
    {
        // Needs setMainClass to have been called first.
        return "AppGenResults:" + mainClass.getName();
    }

    public CGCompilationResults compile(ClassLoader parentClassLoader, CompilationUnit.WhatToCompile what) throws CompilationException
    {
        CompilationUnit cu = new CompilationUnit(compilables);
        // Runs on every compile, so repeated compiles overwrite the standard keys with a fresh UID
        // and date rather than adding duplicates.
        makeStandardManifest();
        cu.addAuxContent(new AuxData.StringAux("META-INF/MANIFEST.MF", buildManifest()));
        CGCompilationResults rslt = cu.compile(parentClassLoader, what);
        return rslt;
    }

    public CGCompilationResults compile() throws CompilationException
    {
        // Passes a null parent class loader and asks for everything to be compiled.
        return compile((ClassLoader)null, CompilationUnit.WhatToCompile.EVERYTHING);
    }

    public CG.MainClassDecl getMainClass()
    {
        return mainClass;
    }

    public void addCompilableArtifact(CompilationUnit.Compilable comp)
    {
        compilables.add(comp);
    }

    public InterfaceGen getInterface(String filename)
    {
        return interfaces.get(filename);
    }

    public void registerInterface(InterfaceGen inter)
    {
        InterfaceGen isItThere = getInterface(inter.getFileName());
        // Duplicate file names are rejected, so each interface's declarations are added as
        // compilables only once.
        if(isItThere != null)
            throw new RuntimeException("Trying to register the same interface twice");
        interfaces.put(inter.getFileName(), inter);
        addCompilableArtifact(inter.getMainInterfaceDecl());
        addCompilableArtifact(inter.getParallelInterfaceDecl());
    }

    public void recordConstant(TupleHandle h, CExpr constant)
    {
        // A later call for the same handle replaces the earlier constant; getConstant returns null
        // for a handle that was never recorded.
        constantMap.put(h, constant);
    }

    public CExpr getConstant(TupleHandle h)
    {
        return constantMap.get(h);
    }

    void setMainClass(CG.MainClassDecl mainClass)
    {
        this.mainClass = mainClass;
    }

    public boolean isEmpty()
    {
        return compilables.isEmpty();
    }

    @Override
    public void addToCompilationUnit(CompilationUnit compUnit)
    {
        // Adds only the compilables, so a unit that absorbs this object gets no manifest from it.
        compUnit.addAll(compilables);
    }

    public void addManifestEntry(String section, String key, String value)
    {
        // A section is created on first use; a repeated key within a section replaces its value
        // but keeps its first position.
        if(!manifestEntries.containsKey(section))
            manifestEntries.put(section, new LinkedHashMap<String, String>());
        Map<String, String> sectionMap = manifestEntries.get(section);
        sectionMap.put(key, value);
    }

    private void makeStandardManifest()
    {
        addManifestEntry(MANIFEST_MAIN_SECTION, "Manifest-Version", "1.0");
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-Version", Version.VERSION);
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-JVM-Vendor", System.getProperty("java.vendor"));
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-Jar-UUID", new UID().toString());
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-GenerationDate", new Date().toString());
        addManifestEntry(MANIFEST_MAIN_SECTION, "StreamBase-Error-Stream-Version",
                String.valueOf(CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION));
        if(mainClass != null)
            addManifestEntry("StreamBase-MainClass", "StreamBase-MainClass", mainClass.type.getName());
    }

    public String buildManifest()
    {
        StringBuilder ret = new StringBuilder();
        // The main section must already exist here, and compile ensures this by calling
        // makeStandardManifest first; its body is printed with no Name header and ends with a
        // blank line.
        printManifestSectionBody(ret, MANIFEST_MAIN_SECTION);
        ret.append('\n');
        for(String section : manifestEntries.keySet())
        {
            // The main section was already printed above, so its label is skipped here.
            if(Util.isEmpty(section))
                continue;
            ret.append("Name").append(": ").append(section).append('\n');
            printManifestSectionBody(ret, section);
            ret.append('\n');           // end of section
        }
        Msg.debug2("Wrote manifest:\n{0}", ret);
        return ret.toString();
    }

    private void printManifestSectionBody(StringBuilder ret, String section)
    {
        Map<String, String> sectionMap = manifestEntries.get(section);
        for(String key : sectionMap.keySet())
        {
            ret.append(key).append(": ").append(sectionMap.get(key)).append('\n');
        }
    }

}
