/*
 * Resolves module names to files. An absolute name that names an existing file is used directly;
 * other names are tried under each search directory in list order, and the first regular file
 * found wins. Each successful lookup adds the requested name to modulesFound, which findModule and
 * locateModule also feed because both go through findModuleFile. locateModule passes
 * ModuleNotFoundException through and rewraps any other StreamBaseException as one.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds modules as files under a list of search directories, tried in order. A module name may
 * carry subdirectories ("sub/Inner.sbapp"); an absolute name is used as it is, or else, with a
 * leading "/", taken from the search directories.
 */
public class FileModuleLocator implements ModuleLocator {

    /**
     * Kept in the given order, which is the lookup priority; it never contains null.
     */
    private final List<File> searchDirectories;
    /**
     * Holds names exactly as requested, not resolved paths. It keeps first-found order, and a
     * repeated name is stored once.
     */
    private final Set<String> modulesFound = new LinkedHashSet<String>();

    public FileModuleLocator(File... searchDirectories) throws StreamBaseException {
        this(Arrays.asList(searchDirectories));
    }

    public FileModuleLocator(List<File> searchDirectories) throws StreamBaseException {
        // Copies the list so later changes to the caller's list leave the search path alone. A
        // null entry aborts construction.
        this.searchDirectories = new ArrayList<File>(searchDirectories.size());
        for (File d : searchDirectories) {
            if (d == null) {
                throw new StreamBaseException("Null module search directory");
            }
            this.searchDirectories.add(d);
        }
    }

    public static FileModuleLocator fromStringList(List<String> directories) throws StreamBaseException {
        List<File> files = new ArrayList<File>(directories.size());
        for (String d : directories) {
            files.add(new File(d));
        }
        return new FileModuleLocator(files);
    }

    public List<File> getSearchDirectories() {
        return Collections.unmodifiableList(searchDirectories);
    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        // On Unix "/x.ssql" is absolute. If no such file exists it falls through to the search
        // directories. An absolute name without a leading "/" (e.g. a drive path) that names no
        // file fails at once.
        File f = new File(name);
        if (f.isAbsolute()) {
            if (f.isFile()) {
                modulesFound.add(name);
                return f;
            }
            // a name from the root of the module path ("/x.ssql", as legacy names are looked up)
            if (!name.startsWith("/")) {
                throw new ModuleNotFoundException(name, Location.NOWHERE);
            }
        }
        for (File dir : searchDirectories) {
            // Strips one leading "/", so directory "lib" and name "/sub/A.sbapp" give the
            // candidate lib/sub/A.sbapp.
            File candidate = new File(dir, name.startsWith("/") ? name.substring(1) : name);
            if (candidate.isFile()) {
                Msg.debug2("found module {0} as {1}", name, candidate);
                modulesFound.add(name);
                return candidate;
            }
        }
        // The message lists the directories joined with the platform path separator, or "<no
        // path>" when there are none.
        throw new ModuleNotFoundException(name, searchDirectories.isEmpty() ? "<no path>" : Util.join(File.pathSeparator, searchDirectories));
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        File f = findModuleFile(name);
        return new RunnableText(f, name);
    }

    @Override
    public URI locateModule(String name) throws ModuleNotFoundException {
        try {
            // ModuleNotFoundException is caught first so it propagates unwrapped; only other
            // StreamBaseException failures are wrapped with the name.
            return findModuleFile(name).toURI();
        } catch (ModuleNotFoundException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new ModuleNotFoundException(name, (Throwable) e);
        }
    }

    @Override
    public Set<String> modulesFound() {
        return Collections.unmodifiableSet(modulesFound);
    }

    @Override
    public List<File> getModuleSearchPath() {
        return getSearchDirectories();
    }

    @Override
    public String toString() {
        return "FileModuleLocator: " + searchDirectories;
    }
}
