/*
 * Finds modules and operator resources by name, first as plain files reachable through this
 * class's class loader and then as class-path resources. Each name is first expanded into
 * candidate resource paths. findModule reads the text of a match. findModuleFile returns a local
 * file, copying a resource into a working folder when it is not already a file. Every successful
 * lookup records the requested name in one shared set, which modulesFound and resolvedResources
 * both return as copies. The search path reported is the JVM class path split on the platform path
 * separator.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ModuleAndOperatorResourceResolver} that looks in the module search
 * path or the user-specified class path.
 */
public class ResourcePathResolver implements ModuleAndOperatorResourceResolver {

    /**
     * Local file lookup is on, and copies go to the folder named by a system property, or else the
     * JVM temporary directory.
     */
    public ResourcePathResolver() {
        m_useLocalResolution = true;
        String tempDir = System.getProperty("com.tibco.ep.dtm.engine.data.area");        
        if(tempDir != null){
            m_copiedModulesFolder = Paths.get(tempDir);
        } else {
        	m_copiedModulesFolder = Paths.get(System.getProperty("java.io.tmpdir"));
        }
    }

    /**
     * Same as the public constructor, but reads a different system property for the copy folder
     * and lets callers turn off local file lookup. With it off, every lookup goes to a class-path
     * stream.
     */
    ResourcePathResolver(boolean useLocalResourceResolution) {
        m_useLocalResolution = useLocalResourceResolution;
        String tempDir = System.getProperty(_TEMP_FOLDER_PROPERTY);
        if (tempDir != null) {
            m_copiedModulesFolder = Paths.get(tempDir);
        } else {
        	m_copiedModulesFolder = Paths.get(System.getProperty("java.io.tmpdir"));
        }
    }

    @Override
    public RunnableText findModule(String name) throws ModuleNotFoundException, StreamBaseException {
        // Lines are re-joined with "\n", so CRLF endings become LF and a final newline is always
        // added; an empty resource yields empty text.
        InputStream input = null;
        BufferedReader reader = null;
        String absolutePath = null;
        try {
            File file = checkForFileLocally(name);
            if (file != null) {
                input = new FileInputStream(file);
                absolutePath = file.getAbsolutePath();
            } else {
                input = getResourceInputStream(name);
                assert input != null : name;
                // A class-path resource has no file, so the requested name itself is reported as
                // the path.
                absolutePath = name;
            }

            try {
                reader = new BufferedReader(new InputStreamReader(input, m_characterSet));
            } catch (UnsupportedEncodingException e) {
                throw new StreamBaseException("Unsupported character set encoding: " + e.getLocalizedMessage());
            }

            StringBuilder source = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                source.append(line);
                source.append("\n");
            }
            // Recorded only after the whole text was read, so a read failure leaves the name
            // unrecorded.
            addFoundResource(name);
            return new RunnableText(source.toString(), absolutePath);
        } catch (IOException e) {
            throw new StreamBaseException("Error reading module", e);
        } finally {
            Util.close(input);
            Util.close(reader);
        }

    }

    @Override
    public File findModuleFile(String name) throws ModuleNotFoundException, StreamBaseException {
        // A resource that is already a regular file is returned in place and never copied.
        File file = checkForFileLocally(name);
        if (file != null) {
            addFoundResource(name);
            return file;
        }

        InputStream input = getResourceInputStream(name);
        assert input != null : name;
        Path path;
        // The copy keeps the name as given, not its translated form, so "a.b.c" lands in
        // "<folder>/a.b.c" and "/x/y" in "<folder>/x/y".
        if (name.startsWith("/")) {
            path = m_copiedModulesFolder.resolve(name.substring(1));
        } else {
            path = m_copiedModulesFolder.resolve(name);
        }
        try {           
            // Overwrites an earlier copy of the same name. Files.copy does not create parent
            // folders, so they are created first for a name with a subfolder.
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.copy(input, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new StreamBaseException(MessageFormat.format("Error writing resource \"{0}\" to local file {1}: {2}", name, path, e.getLocalizedMessage()), e);
        } finally {
            Util.close(input);
        }

        addFoundResource(name);
        file = path.toFile();
        assert file.exists() : file;
        assert file.isFile() : file;
        return file;
    }

    @Override
    public Set<String> modulesFound() {
        // Returns a copy, so callers cannot change the recorded names.
        return new HashSet<String>(m_resourcesFound);
    }

    @Override
    public List<File> getModuleSearchPath() {
        ArrayList<File> files = new ArrayList<File>();
        String[] entries = getModuleSearchPathEntries();
        for (String e : entries) {
            File file =new File(e);
            files.add(file);
        }
        return files;
    }

    @Override
    public boolean isEmpty() {
        // Always false, since a split class path yields at least one entry, even if that entry is
        // empty.
        assert getModuleSearchPathEntries().length != 0 : this;
        return false;
    }

    @Override
    public InputStream getResourceContents(String name) throws ResourceNotFoundException, StreamBaseException {
        // The caller owns and must close the returned stream; the name is recorded once a stream
        // is opened.
        InputStream input = getResourceInputStream(name);
        addFoundResource(name);
        return input;
    }

    @Override
    public File getResourceFile(String name) throws ResourceNotFoundException {
        File file = null;
        try {
            file = findModuleFile(name);
            return file;
        } catch (StreamBaseException e) {
            throw new ResourceNotFoundException(e.getLocalizedMessage());
        }
    }

    @Override
    public Set<String> resolvedResources() {
        // Holds the same names as modulesFound.
        return new HashSet<String>(m_resourcesFound);
    }

    @Override
    public List<File> getOperatorResourceSearchPath() {
        return getModuleSearchPath();
    }

    @Override
    public String toString() {
        return "ResourcePathResolver [ m_resourcesFound=" + m_resourcesFound + " m_characterSet=" + m_characterSet
                + " m_copiedModulesFolder=" + m_copiedModulesFolder+ " module search path=" + getClassPath() + "]";
    }

    /**
     * Affects only findModule calls made afterwards; the name is passed to InputStreamReader, so
     * an unknown charset fails there as a StreamBaseException.
     */
    void setCharacterSet(String characterSet) {
        assert characterSet != null : this;
        m_characterSet = characterSet;
    }
    
    private InputStream getResourceInputStream(String name) throws ModuleNotFoundException {
        assert name != null : this;
        
        // Candidates are tried in order, and each one is tried on this class's loader before the
        // thread's context loader. The first stream found wins, so a bare name beats its suffixed
        // forms.
        String resourceNames[] = convertToResourceNames(name);
        for (String resourceName : resourceNames) {
            InputStream input = getClass().getClassLoader().getResourceAsStream(resourceName);
            if (input != null) {
                return input;
            }
          
            input = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
          
            if (input != null) {
              _LOGGER.debug(MessageFormat.format("Found resource \"{0}\" as \"{1}\" in classpath", name, resourceName));
              return input;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String resourceName : resourceNames) {
            sb.append('"');
            sb.append(resourceName);
            sb.append("\", ");
        }
        // The candidate array is never empty, so the trailing ", " is always present to trim.
        sb.setLength(sb.length() - 2); 

        _LOGGER.debug(MessageFormat.format("Resource \"{0}\" not found as {1} in classpath", name, sb.toString()));

        // Thrown only after every candidate missed on both loaders.
        throw new ModuleNotFoundException(name, "class path");
    }
    
    private File checkForFileLocally(String name) throws ModuleNotFoundException {
        assert name != null : this;
        
        if (!m_useLocalResolution) {
            return null;
        }
        
        String resourceNames[] = convertToResourceNames(name);
        
        StringBuilder sb = new StringBuilder();
        for (String resourceName : resourceNames) {
            sb.append('"');
            sb.append(resourceName);
            sb.append("\", ");
            // Only this class's own loader is asked here, unlike the stream lookup, which also
            // tries the context loader.
            URL url = getClass().getClassLoader().getResource(resourceName);
            if (url != null) {
                Path path = null;
                try {
                    // A resource inside an archive usually has no default-file-system path. The
                    // conversion then throws, and that candidate is skipped rather than failing
                    // the lookup.
                    path = Paths.get(url.toURI());
                } catch (URISyntaxException | 
                        FileSystemNotFoundException |
                        IllegalArgumentException |
                        SecurityException e) {
                    _LOGGER.debug("Invalid URI for " + resourceName + ": " + e);
                    continue;
                }

                // A directory of that name does not count, and the search moves to the next
                // candidate.
                if (path.toFile().exists() && path.toFile().isFile()) {
                    _LOGGER.debug("Found resource locally " + resourceName);
                    return path.toFile();
                }
            }
        }
     
        sb.setLength(sb.length() - 2); 

        _LOGGER.debug(MessageFormat.format("Resource \"{0}\" not found as {1} on local file system", name, sb.toString()));
      
        // Null, rather than an exception, tells callers to fall back to the class-path stream.
        return null;        
    }

    /**
     * Convert a module name (a.b.c) into candidate resource names (a/b/c, and a/b/c with
     * each standard application suffix, unless the name already ends in one).
     */
    private static String[] convertToResourceNames(String moduleReference) {
        // The loop does not stop at a match, so if several suffixes match, the last one in array
        // order sets stem and suffix.
        int len = moduleReference.length();
        String stem = null;
        String suffix = null;
        for (String s : App.STANDARD_APP_SUFFIXES) {
            if (moduleReference.endsWith(s)) {
                stem = moduleReference.substring(0, len - s.length());
                suffix = s;
            }
        }
        if (suffix == null) {
            stem = moduleReference;
        }

        String translatedReference;
        // A leading slash marks a path: it is stripped and any dots are kept. Otherwise every dot
        // becomes a slash, so "a.b.c" gives "a/b/c" and "/a/b.c" gives "a/b.c".
        if (stem.startsWith("/")) {
            translatedReference = stem.substring(1);
        } else {
            translatedReference = stem.replaceAll("\\.", "/");
        }

        if (suffix == null) {
            // With N standard suffixes a bare name yields N+1 candidates: the bare path first,
            // then the path plus each suffix in array order.
            String[] resourceNames = new String[App.STANDARD_APP_SUFFIXES.length + 1];
            resourceNames[0] = translatedReference;
            for (int i = 0; i < App.STANDARD_APP_SUFFIXES.length; i++) {
                resourceNames[i + 1] = translatedReference + App.STANDARD_APP_SUFFIXES[i];
            }
            return resourceNames;
        }
        // A name that already ends in a suffix gives one candidate, and the suffix's own dots are
        // not turned into slashes.
        return new String[] { translatedReference + suffix };
    }
    
    private void addFoundResource(String name) {
        _LOGGER.debug("Found resource " + name);
        // The name is stored as requested, not as the candidate that matched, and repeated lookups
        // collapse to one entry.
        m_resourcesFound.add(name);
    }

    private String[] getModuleSearchPathEntries() {
        String classPath = getClassPath();
        String classPathSeparator = System.getProperty("path.separator");
        // split takes a regular expression; the usual ":" and ";" separators match themselves
        // literally.
        return classPath.split(classPathSeparator);
    }

    
    private String getClassPath() {
        return System.getProperty("java.class.path");
    }

    /**
     * Defaults to the UTF-8 charset name and is used only to decode text in findModule.
     */
    private String m_characterSet = StandardCharsets.UTF_8.toString();
    /**
     * Set once by each constructor and never changed afterwards.
     */
    private Path m_copiedModulesFolder;
    private final boolean m_useLocalResolution;
    private final Set<String> m_resourcesFound = new HashSet<String>();

    private static final Logger _LOGGER = LoggerFactory.getLogger(ResourcePathResolver.class);
    
    private static final String _TEMP_FOLDER_PROPERTY = "com.tibco.builddirectory";
}
