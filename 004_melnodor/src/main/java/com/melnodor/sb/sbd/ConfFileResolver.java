/*
 * Resolves module and operator resource files from directory lists built from caller arguments,
 * fixed defaults and the global section of a configuration file. buildDirectoryList produces each
 * ordered, de-duplicated list; the module list goes to the FileModuleLocator base, while the
 * operator resource list is filtered to existing directories and kept here. getResourceFile
 * searches those directories in order and records each name it finds, and getResourceContents
 * opens the file it returns.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleAndOperatorResourceResolver;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An OperatorResourceResolver that loads resources from the locations
 * specified in a configuration file.
 *
 *
 */
public class ConfFileResolver extends FileModuleLocator implements ModuleAndOperatorResourceResolver {

    /**
     * Names that getResourceFile has found, each recorded once however often it is looked up.
     */
    private final Set<String> operatorResourcesResolved = new HashSet<String>();
    /**
     * Operator resource directories in search order, holding only entries that existed as
     * directories at construction.
     */
    private final List<File> operatorResourceSearchDirectories = new ArrayList<File>();

    /**
     * Throws StreamBaseException if there is a problem reading the configuration
     * file.
     *
     * @param confFile The configuration file to read for
     * resource search locations.
     */
    public ConfFileResolver(ConfFile confFile) throws StreamBaseException {
        // With no caller lists, only the defaults and the configuration supply directories.
        this(confFile, null, null);
    }

    public ConfFileResolver(ConfFile confFile, List<String> moduleDirectories, List<String> resourceDirectories) throws StreamBaseException {
        super(buildDirectoryList(confFile, "module-search", moduleDirectories)); //$NON-NLS-1$
        // Operator resources also search the current directory, Util.TEMP_DIR and the path from
        // CGUtil.createTempDirectory(), after any caller directories and before configuration
        // entries; missing or non-directory entries are warned about and dropped.
        for (File f : buildDirectoryList(confFile, "operator-resource-search", resourceDirectories, ".", Util.TEMP_DIR, CGUtil.createTempDirectory().getPath())) { //$NON-NLS-1$ //$NON-NLS-2$
            if (!f.exists()) {
                Msg.warn("Nonexistent operator resource search directory {0}", f.getAbsolutePath()); //$NON-NLS-1$
            } else if (!f.isDirectory()) {
                Msg.warn("Operator resource search directory {0} is not a directory", f.getAbsolutePath()); //$NON-NLS-1$
            } else {
                operatorResourceSearchDirectories.add(f);
                Msg.debug2("adding operator resource search directory: {0}", f.getAbsolutePath()); //$NON-NLS-1$
            }
        }

    }

    /**
     * Order is caller directories, then the extra defaults, then each child of the global element
     * named tag, in document order. Duplicates are dropped by File equality on the pathname as
     * written, keeping the first position: caller ["a"] with configuration entries "b" and "a"
     * gives [a, b]. A null confFile or a missing global element contributes nothing.
     */
    private static File [] buildDirectoryList(ConfFile confFile, String tag, List<String> extraDirectories, String ... extra) throws StreamBaseException {
        // using a set preserves the insertion order and ensures there are no duplicates
        Set<File> files = new LinkedHashSet<File>();
        // command-specified directories should take precedence over conf directories
        if (extraDirectories != null) {
            for (String d : extraDirectories) {
                files.add(new File(d));
            }
        }
        for (String d : extra) {
            files.add(new File(d));
        }

        if (confFile != null) {
            ConfTag global = confFile.getModuleTag(Xml.NOT_REQUIRED, "global"); //$NON-NLS-1$;
            if (global != null) {
                NodeList list = global.getClonedElement().getChildNodes();
                String directory;
                for (int i = 0; i < list.getLength(); i ++) {
                    Node node = list.item(i);
                    // Only direct children of global are matched, and only by node name; text and
                    // comment nodes have names that never equal tag.
                    if (tag.equals(node.getNodeName())) {
                        directory = Xml.attribute((Element) node, "directory", Xml.NON_EMPTY); //$NON-NLS-1$
                        files.add(new File(directory));
                    }
                }
            }
        }
        return files.toArray(new File[files.size()]);
    }

    /**
     * Reports the module search directories held by the base class, not the operator resource
     * ones.
     */
    @Override
    public String toString() {
        return MessageFormat.format("ConfFileResolver: {0}", getSearchDirectories()); //$NON-NLS-1$
    }

    /**
     * The returned stream is open and belongs to the caller, who must close it.
     */
    @Override
    public InputStream getResourceContents(String name) throws StreamBaseException {
        File file = getResourceFile(name);
        if (file == null) {
            throw new StreamBaseException(Msg.format("Unable to locate operator resource file {0}", file)); //$NON-NLS-1$
        }

        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Unable to load operator resource file {0}", file), e); //$NON-NLS-1$
        }
    }

    /**
     * Returns the first directory's match, so earlier search directories shadow later ones. On a
     * miss the exception lists the directories joined with ':', or "<no path>" when none survived
     * construction.
     */
    @Override
    public File getResourceFile(String name) throws ResourceNotFoundException {
        for (File f : operatorResourceSearchDirectories) {
            File file = new File(f, name);
            if (file.exists()) {
                operatorResourcesResolved.add(name);
                return file;
            }
        }
        String path = Util.join(":", operatorResourceSearchDirectories); //$NON-NLS-1$
        if (operatorResourceSearchDirectories.size() == 0) {
            path = "<no path>"; //$NON-NLS-1$
        }
        throw new ResourceNotFoundException(name, path);
    }

    /**
     * Returns the set itself, not a copy, so it grows as later lookups succeed.
     */
    @Override
    public Set<String> resolvedResources() {
        return operatorResourcesResolved;
    }

    /**
     * Returns the field itself, not a copy.
     */
    @Override
    public List<File> getOperatorResourceSearchPath() {
        return operatorResourceSearchDirectories;
    }

    /**
     * True only if every candidate operator resource directory was missing or not a directory at
     * construction.
     */
    @Override
    public boolean isEmpty() {
        return operatorResourceSearchDirectories.isEmpty();
    }




}
