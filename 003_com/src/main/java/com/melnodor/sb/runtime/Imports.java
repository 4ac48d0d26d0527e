/*
 * Keeps a module's import statements in two views at once. One is the ImportsIr list, which
 * toElement writes out as XML. The other is a sorted map from each import's from string to an
 * ImportedFile holding that file's imports. Every mutator updates both views. changeImports and
 * clear notify the ImportsChangedListener objects, and removeImports does so when asked.
 * fireImportsResolvedEvent, which tells the ImportsResolvedListener objects, is not called by this
 * class itself. toSSQLString renders a single import as an IMPORT statement.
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
    public interface ImportsResolvedListener {
        public void importsResolved();
    }

    public interface ImportsChangedListener {
        public void importsChanged();
    }

    /**
     * Backing IR list that toElement serialises and getIrObj exposes. The mutators keep it in step
     * with fileNamesToImportedFiles.
     */
    private final ImportsIr imports;
    /**
     * Imports grouped by their from string. A TreeMap is used, so getFiles and getAllImports
     * return files in sorted key order.
     */
    private final Map<String, ImportedFile> fileNamesToImportedFiles = new TreeMap<String, ImportedFile>();
    /**
     * Despite the field names, listeners holds ImportsChangedListener instances and
     * importChangedListeners holds ImportsResolvedListener instances.
     */
    private final ListenerList listeners = new ListenerList();
    private final ListenerList importChangedListeners = new ListenerList();

    public Imports(ImportsIr imports) {
        this.imports = imports;
        // Only builds the grouping map. These imports are already in the IR list, so they are not
        // added to it again.
        for (ImportIr anImport : imports)
            addImportImpl(anImport);
    }

    /**
     * Adds an import to the list.
     */
    public void addImport(ImportIr newImport) {
        // The import is appended to the IR list only when it was new for its from key, so a
        // duplicate (by equals) is ignored in both views. No listener is notified.
        if (addImportImpl(newImport))
            getIrObj().add(newImport);
    }

    private boolean addImportImpl(ImportIr newImport) {
        final String from = newImport.getFrom();
        List<ImportIr> fromImports = getExistingImports(from);
        // Returns true only when the import was not yet in its file's list. getExistingImports
        // creates that file's entry on first use.
        if (!fromImports.contains(newImport)) {
            fromImports.add(newImport);
            return true;
        }
        return false;
    }

    /**
     * Writes the imports into the given element.
     */
    public void toElement(Element add) {
        XmlVisitorIr.Out.visit(add, null, getIrObj());
    }

    /**
     * @return a Collection<ImportedFile> for the files represented in the imports
     */
    public Collection<ImportedFile> getFiles() {
        return fileNamesToImportedFiles.values();
    }

    /**
     * @param file
     * @return true if there are any imports in this model for the specified file
     */
    public boolean anyImportsForFile(File file) {
        // Looks up the file by its bare name, so this is true only when some import's from string
        // equals that name with no directory part.
        String fileName = file.getName();
        List<ImportIr> importsForFile = getImportsFor(fileName);
        return importsForFile != null;
    }

    /**
     * @param fileName
     * @return the List<Import> for this file
     */
    public List<ImportIr> getImportsFor(String fileName) {
        // Returns null, not an empty list, for a file with no imports.
        ImportedFile importedFile = fileNamesToImportedFiles.get(fileName);
        if (importedFile == null)
            return null;
        return importedFile.getImports();
    }

    /**
     * @param fileName
     * @return the ImportedFile for this file
     */
    public ImportedFile getImportedFile(String fileName) {
        return fileNamesToImportedFiles.get(fileName);
    }

    /**
     * @return a List<Import> made up of every import for every file
     */
    public List<ImportIr> getAllImports() {
        // Builds a fresh list by concatenating each file's imports in sorted file-name order.
        List<ImportIr> allImports = new ArrayList<ImportIr>();
        for (ImportedFile importedFile : fileNamesToImportedFiles.values())
            allImports.addAll(importedFile.getImports());
        return allImports;
    }


    /**
     * Removes imports from the list.
     */
    public void removeImports(String from, List<ImportIr> importsToRemove, boolean notifyListeners) {
        ImportedFile importedFile = fileNamesToImportedFiles.get(from);
        if (importedFile != null) {
            List<ImportIr> importsForFile = importedFile.getImports();
            if (importsForFile != null) {
                // Removes the given imports from the IR list, then from this file's group. The
                // group is dropped once it is empty, after which getImportsFor returns null.
                // Nothing happens at all when from has no entry.
                imports.removeAllItems(importsToRemove);

                importsForFile.removeAll(importsToRemove);
                if (importsForFile.isEmpty()) {
                    fileNamesToImportedFiles.remove(from);
                }
                if (notifyListeners)
                    fireImportsChangedEvent();
            }
        }
    }


    public void changeImports(String from, List<ImportIr> newImports) {
        // Replaces every import for from. The old imports leave both views, and the new ones are
        // added to both without a duplicate check. Listeners are told even when nothing changed.
        // An empty newImports list still leaves an empty entry for from.
        ImportedFile removedFile = fileNamesToImportedFiles.remove(from);
        // remove all the existing imports for the file.
        if (removedFile != null) {
            imports.removeAllItems(removedFile.getImports());
        }

        // Add all the new imports for the file.
        List<ImportIr> existingImports = getExistingImports(from);
        existingImports.addAll(newImports);
        imports.addAll(newImports);

        fireImportsChangedEvent();
    }

    /**
     * Creates and registers an ImportedFile for from on first use, so callers always get a list
     * they can add to.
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
        // getListeners returns the listeners registered at the moment of the call, so any listener
        // added or removed during notification only takes part from the next event on.
        Object[] l = listeners.getListeners();
        for (Object element : l) {
            ((ImportsChangedListener) element).importsChanged();
        }
    }

    public void addImportsResolvedListener(ImportsResolvedListener listener) {
        importChangedListeners.add(listener);
    }

    public void removeImportsResolvedListener(ImportsResolvedListener listener) {
        importChangedListeners.remove(listener);
    }

    public void fireImportsResolvedEvent() {
        Object[] l = importChangedListeners.getListeners();
        for (Object element : l) {
            ((ImportsResolvedListener) element).importsResolved();
        }
    }

    /**
     * Clear out the import list - so there are no imports.
     */
    public void clear() {
        // Empties both views, then notifies the change listeners.
        imports.clear();
        fileNamesToImportedFiles.clear();
        fireImportsChangedEvent();
    }

    public ListIrObjs<ImportIr> getIrObj() {
        return imports;
    }

    /**
     * Example: what null, from "a.sbapp", alias null, prefix "p_" and suffix null give IMPORT *
     * FROM "a.sbapp" AS p_*; while an alias X replaces the prefix and suffix part with X.
     */
    public static String toSSQLString(ImportIr anImport) {
        StringBuilder builder = new StringBuilder("import".toUpperCase() + " ");
        if (anImport.getWhat() == null)
            builder.append("* ");
        else
            builder.append(anImport.getWhat()).append(" ");
        builder.append("FROM ").append('\"').append(anImport.getFrom()).append('\"')
               .append(" ").append("AS ");
        if (anImport.getAlias() != null)
            builder.append(anImport.getAlias());
        else {
            // not an alias, so process prefix and suffix
            builder.append(anImport.getPrefix() != null ? anImport.getPrefix() : "");
            builder.append("*");
            builder.append(anImport.getSuffix() != null ? anImport.getSuffix() : "");
        }
        builder.append(";");
        return builder.toString();
    }
}
