/*
 * Tracks imports in two views: the ordered ImportsIr list that is written out as XML, and a
 * name-sorted map from each import's source name to an ImportedFile holding that source's imports.
 * Each method that changes imports updates both views together so they stay in step, and most then
 * notify the import-changed listeners; a separate listener set is told when imports are resolved.
 * A static helper renders one import as an SSQL statement.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ir.ImportIr;
import com.melnodor.sb.ir.ImportsIr;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.ListenerList;
import org.w3c.dom.Element;

public class Imports {

    private final ImportsIr imports;

    private final Map<String, ImportedFile> fileNamesToImportedFiles;

    private final ListenerList listeners;
    private final ListenerList importChangedListeners;

    /**
     * The map is filled from the IR items already present without adding them back to the IR list;
     * duplicates within one source stay in the IR but are indexed only once.
     */
    public Imports(ImportsIr imports) {
        fileNamesToImportedFiles = new TreeMap<String, ImportedFile>();
        listeners = new ListenerList();
        importChangedListeners = new ListenerList();

        this.imports = imports;
        for (ImportIr anImport : imports) {
            addImportImpl(anImport);
        }
    }

    /**
     * Unlike changeImports and clear, this fires no import-changed event.
     */
    public void addImport(ImportIr newImport) {
        if (addImportImpl(newImport)) {
            // Only add it to the overall list of imports if it was not
            // already present for its file.
            getIrObj().add(newImport);
        }

    }

    /**
     * Returns true only when the import is new for its source, judged by the list's contains
     * (equals); the source's entry is created on first use by getExistingImports.
     */
    private boolean addImportImpl(ImportIr newImport) {
        String from = newImport.getFrom();
        List<ImportIr> fromImports = getExistingImports(from);
        if (!fromImports.contains(newImport)) {
            fromImports.add(newImport);
            return true;
        } else {
            return false;
        }
    }

    public void toElement(Element add) {
        XmlVisitorIr.Out.visit(add, null, getIrObj());
    }

    public Collection<ImportedFile> getFiles() {
        return fileNamesToImportedFiles.values();
    }

    /**
     * Are there any imports that reference the specified file?
     */
    public boolean anyImportsForFile(File file) {
        // Only the file's bare name, without its directory, is looked up, so it matches only map
        // keys stored as bare names. A source whose entry exists but is empty still counts as
        // having imports.
        String fileName = file.getName();
        List<ImportIr> importsForFile = getImportsFor(fileName);
        return importsForFile != null;
    }

    public List<ImportIr> getImportsFor(String fileName) {
        ImportedFile importedFile = fileNamesToImportedFiles.get(fileName);
        if (importedFile == null) {
            return null;
        }
        return importedFile.getImports();
    }

    public ImportedFile getImportedFile(String fileName) {
        return fileNamesToImportedFiles.get(fileName);
    }

    public List<ImportIr> getAllImports() {
        List<ImportIr> allImports = new ArrayList<ImportIr>();

        for (ImportedFile importedFile : fileNamesToImportedFiles.values()) {
            allImports.addAll(importedFile.getImports());
        }

        return allImports;
    }

    public void removeImports(String from, List<ImportIr> importsToRemove, boolean notifyListeners) {
        // The given items are removed from the overall IR list as well as from this source's list.
        // A source left with no imports is dropped from the map, so later lookups for it return
        // null; listeners hear of it only when notifyListeners is true.
        ImportedFile importedFile = fileNamesToImportedFiles.get(from);
        if (importedFile != null) {
            List<ImportIr> importsForFile = importedFile.getImports();

            if (importsForFile != null) {
                imports.removeAllItems(importsToRemove);
                importsForFile.removeAll(importsToRemove);
                if (importsForFile.isEmpty()) {
                    fileNamesToImportedFiles.remove(from);
                }
                if (notifyListeners) {
                    fireImportsChangedEvent();
                }
            }
        }
    }

    /**
     * Replaces all imports for a source: the old entry and its items leave both views, then a
     * fresh entry receives newImports as given, with no duplicate check. An empty newImports still
     * leaves an empty entry, so getImportsFor then returns an empty list rather than null.
     */
    public void changeImports(String from, List<ImportIr> newImports) {
        // Remove the old ones
        ImportedFile removedFile = fileNamesToImportedFiles.remove(from);
        if (removedFile != null) {
            imports.removeAllItems(removedFile.getImports());
        }

        // Add the new ones
        List<ImportIr> existingImports = getExistingImports(from);
        existingImports.addAll(newImports);
        imports.addAll(newImports);

        fireImportsChangedEvent();
    }

    /**
     * Creating and registering an empty ImportedFile here is a side effect, which is why the
     * lookup methods read the map directly instead.
     */
    private List<ImportIr> getExistingImports(String from) {
        ImportedFile importedFile = fileNamesToImportedFiles.get(from);
        if (importedFile == null) {
            importedFile = new ImportedFile(from);

            fileNamesToImportedFiles.put(from, importedFile);
        }

        return importedFile.getImports();
    }

    public void addImportsChangedListener(ImportsChangedListener listener) {
        listeners.add(listener);
    }

    public void removeImportsChangedListener(ImportsChangedListener listener) {
        listeners.remove(listener);
    }

    public void fireImportsChangedEvent() {
        // ListenerList hands back an array snapshot, so a listener may add or remove listeners
        // while being notified without disturbing this loop.
        Object[] targets = listeners.getListeners();
        for (Object target : targets) {
            ImportsChangedListener listener = (ImportsChangedListener) target;
            listener.importsChanged();
        }
    }

    public void addImportsResolvedListener(ImportsResolvedListener listener) {
        importChangedListeners.add(listener);
    }

    public void removeImportsResolvedListener(ImportsResolvedListener listener) {
        importChangedListeners.remove(listener);
    }
    
    public void fireImportsResolvedEvent() {
        Object[] listeners = importChangedListeners.getListeners();
        for (Object object : listeners) {
            ImportsResolvedListener listener  = (ImportsResolvedListener) object;
            listener.importsResolved();
        }
    }

    /**
     * Empties both views and then always notifies import-changed listeners.
     */
    public void clear() {
        imports.clear();
        fileNamesToImportedFiles.clear();

        fireImportsChangedEvent();
    }

    public ListIrObjs<ImportIr> getIrObj() {
        return imports;
    }

    public static interface ImportsChangedListener {
        public void importsChanged();
    }

    public static interface ImportsResolvedListener {
        public void importsResolved();
        
    }
    
    /**
     * Example: what null, from "lib", alias null, prefix "p_", suffix null gives IMPORT * FROM
     * "lib" AS p_*; whereas an alias x replaces the prefix, star and suffix, giving AS x;.
     */
    public static String toSSQLString(ImportIr anImport) {

        StringBuilder builder = new StringBuilder("import".toUpperCase() + " ");

        if (anImport.getWhat() == null) {
            builder.append("* ");
        } else {
            builder.append(anImport.getWhat()).append(" ");
        }

        builder.append("FROM \"").append(anImport.getFrom()).append("\" ");
        builder.append("AS ");

        // determine whether we have an alias
        if (anImport.getAlias() != null) {
            builder.append(anImport.getAlias());
        } else {
            builder.append(anImport.getPrefix() != null ? anImport.getPrefix() : "");
            builder.append("*");
            builder.append(anImport.getSuffix() != null ? anImport.getSuffix() : "");
        }

        builder.append(";");

        return builder.toString();
    }

}
