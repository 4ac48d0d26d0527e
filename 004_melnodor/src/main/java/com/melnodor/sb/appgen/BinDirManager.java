package com.melnodor.sb.appgen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.CompilationUnit;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.containers.ContainerException;
import com.melnodor.sb.google.common.util.concurrent.ThreadFactoryBuilder;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Manages runtime compilation of generated Java classes into a local cache.
 * It keeps a class loader over a runtime cache directory where compiled Java
 * classes are saved and loaded from.
 */
@SkipForCodeGenComments
public class BinDirManager {

    /**
     * Prefix for cached classes inside a saved jar or directory. loadFromJar strips it and
     * saveIntoJar adds it, so both must agree. The trailing '/' matches jar entry names and keeps
     * the prefix from matching a sibling name that merely starts the same way.
     */
    private static final String CACHE_SUB_DIR = "cached-bin-dir/";
    /**
     * Background job that compiles one builder's artifact and saves it into the cache dir. Checked
     * exceptions are wrapped so they escape run() and surface from the Future's get as an
     * ExecutionException.
     */
    private class CompilationTask implements Runnable {
        
        private final ArtifactBuilder<?> builder;
        public CompilationTask(ArtifactBuilder<?> builder) {
            this.builder = builder; 
        }

        @Override
        public void run() {
            try {
                compileImmediately(classLoader, builder, true);
            } catch (CompilationException e) {
                throw new RuntimeException(e);
            } catch (StreamBaseException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Supplies the class to compile, a hash that names its tag file in the cache dir, and a header
     * built around the pending compilation. Builders with equal hashes are treated as the same
     * artifact and compiled once.
     */
    public interface ArtifactBuilder<Header> {
        CG.TopClassDecl buildArtifact();
        String getHash();
        Header getHeader(Future<?> task);
    }

    /**
     * One process-wide instance, so the cache dir is created or opened when this class is
     * initialized.
     */
    private static final BinDirManager manager = new BinDirManager();
    public static BinDirManager getManager() {
        return manager;
    }

    /**
     * Daemon threads, so pending compilations do not keep the VM alive. The cached pool adds a
     * thread whenever all are busy.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("Separate compilation - %d")
            .build()
            );

    private final JarClassLoader classLoader;


    private File cacheDir;
    /**
     * Guarded by its own monitor. There is one Future per tag file, which means one per artifact
     * hash in the current cache dir.
     */
    private final Map<File,Future<?>> startedCompilations = new HashMap<File,Future<?>>();
    /**
     * One lock per artifact hash, created on first use and never removed.
     */
    private final Map<String, Lock> lockPool = new ConcurrentHashMap<String, Lock>();

    /**
     * Create the manager and make it live by opening a cacheDir. It is not a good idea
     * to let users have access to this method. For instance the contructor may acquire
     * filesystem resources and it may register shutdown hooks.
     */
    private BinDirManager() {
        this.classLoader = new JarClassLoader(getClass().getClassLoader(), "Binary Directory Manager");
        try {
            CompilerProperties.Codegen codegenProps = CompilerProperties.getInstance().CODEGEN;
            // An unset or empty property gives a private temp dir that is deleted at shutdown.
            updateCacheDir(Util.getSystemProperty("streambase.codegen.cachedir"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Flushes the cache dir that this instance points to. Prior to the cache dir being
     * flushed all classes will be unloaded from the global classloader.
     * @return true if all files in the cache dir were deleted
     * @throws IOException 
     */
    public boolean clear() throws IOException {
        
        // Wait first so no compilation writes into the directory while it is being emptied.
        finishAllCompilations();
        
        boolean allOk = true;
        synchronized (startedCompilations) {
            // We are closing streams so no classes will be loadable after this point.
            // Closing the streams is required before the directory is deleted.
            classLoader.closeAll(true);
            
            // Delete all files in the cache directory 
            for(File f:cacheDir.listFiles()) {
                // Keeps deleting after a failure; the result reports whether every entry went.
                allOk &= Util.deleteDir(f);
            }
            // The files are gone so this set will no longer correspond to anything in the cachedir.
            startedCompilations.clear();
            
            // Re-register the emptied cache dir with the class loader.
            classLoader.addToClassPath(cacheDir, JarClassLoader.IsTemp.NOT_TEMPORARY);
        }
        return allOk;
    }

    
    /**
     * Starts a background compilation for this builder unless one has already been
     * started, and returns the builder's header for that compilation.
     */
    public <T> T getHeader(ArtifactBuilder<T> builder) {

        // The tag path includes the current cacheDir, so after updateCacheDir the same builder
        // maps to a new key.
        File builderTag = getFileForBuilder(builder);

        Future<?> task;
        synchronized (startedCompilations) {
            task = startedCompilations.get(builderTag);     // maybe a compilation has been started already
            // Only the first caller for a tag submits. Later callers share that Future, even one
            // that failed.
            if (task == null) {
                task = executor.submit(new CompilationTask(builder));
                startedCompilations.put(builderTag, task);
            }
        }
        // Called outside the monitor so a builder that waits on the task does not block other
        // callers.
        return builder.getHeader(task);
    }

    public File getCacheDir() {
        return cacheDir;
    }
    
    public JarClassLoader getClassLoader() {
        return classLoader;
    }
    
    /**
     * Copies dir/cached-bin-dir/ into the current cache dir. A missing subdirectory is skipped
     * without error.
     */
    public void loadFromDir(File dir) throws IOException {
        File remoteCache = new File(dir, CACHE_SUB_DIR);
        if (remoteCache.exists()) {
            Util.copyDirectory(remoteCache, cacheDir);
        }
    }

    @SuppressWarnings("resource")
    public void loadFromJar(File file) throws IOException {
        JarFile jf = new JarFile(file);
        try {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Entries outside the prefix are ignored. For example, "cached-bin-dir/a/B.class"
                // is stored as "a/B.class".
                if (entry.getName().startsWith(CACHE_SUB_DIR)) {
                    String name = entry.getName().substring(CACHE_SUB_DIR.length());
                    InputStream in = jf.getInputStream(entry);
                    addStreamToCache(in, name);
                }
            }
        } finally {
            Util.close(jf);
        }
    }

    /**
     * Like {@link #loadFromDir(File)} or {@link #loadFromJar(File)}, depending on
     * whether the argument is a directory or a jar file.
     * @param jarOrDirectory
     * @throws ContainerException
     */
    public void loadJarOrDirectoryForContainer(File jarOrDirectory) throws ContainerException {
        try {
            // Anything that is not a directory, including a path that does not exist, is opened as
            // a jar.
            if (jarOrDirectory.isDirectory()) {
                loadFromDir(jarOrDirectory);
            }
            else {
                loadFromJar(jarOrDirectory);
            }
        } catch (IOException e) {
            throw new ContainerException("Unable to load shared classes", e);
        }
    }

    
    /**
     * Saves the CacheDir into the supplied output jar stream.
     * This method will finish all in-flight compilation to ensure that
     * only a complete snapshot of the cacheDir is saved.
     * 
     * @param jarOut
     * @throws IOException
     */
    public void saveIntoJar(JarOutputStream jarOut) throws IOException {
        finishAllCompilations();

        List<File> files = Util.recursiveListFiles(cacheDir,
                new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isFile();
                    }
        });
        
        // Absolute path length plus one separator. For "/tmp/c" this gives 7, so
        // "/tmp/c/a/B.class" becomes "a/B.class".
        int sub = cacheDir.getAbsolutePath().length() + 1;
        for (File f: files) {
            InputStream inFile = new BufferedInputStream(new FileInputStream(f));
            String path = f.getAbsolutePath();
            assert path.startsWith(cacheDir.getAbsolutePath());
            // Jar entry names always use '/', whatever the platform separator is.
            String filePath = path.substring(sub).replace(File.separatorChar, '/');
            jarOut.putNextEntry(new JarEntry(CACHE_SUB_DIR + filePath));
            Util.drainStream(inFile, jarOut);
        }        
    }

    /**
     * Set newCacheDirString as the new Cache Dir for BinDirManager. 
     * 
     * Only when the newCacheDirString is empty, a private temporary directory
     * is created and a shutdown-hook is installed to wipe out and delete it.
     * 
     * @param newCacheDirString
     * @throws IOException
     */
    public void updateCacheDir(String newCacheDirString) throws IOException {
        // Drain pending work so nothing writes into the old dir after it is swapped out.
        finishAllCompilations();
        File oldCacheDir = cacheDir;
        
        File newCacheDir;
        // Each empty argument creates a fresh temp dir, so it never equals the old dir and always
        // switches.
        if (Util.isEmpty(newCacheDirString)) {
            
            // This will be the new private tmp-dir
            newCacheDir = Util.createTempDirectory(".sb-bindir-XXXXXX");
            
            // No cacheDir has been specified, so the temporary one is deleted at shutdown.
            installShutdownHook(newCacheDir);
        } else {
            newCacheDir = new File(Util.unquote(newCacheDirString));
        }
        
        if( newCacheDir.equals(oldCacheDir) ) {
            return;
        }
        
        if(oldCacheDir != null){
            // The old dir's classes leave the class path; its files stay on disk.
            classLoader.removeFromClassPath(oldCacheDir);
        }
        
        try {
            Msg.debug("Installing BinDirManager at " + newCacheDir.getAbsolutePath());
            
            // These lines should be near atomic. 
            cacheDir = newCacheDir;
            
            Util.mkdirs(cacheDir);
            if (!cacheDir.isDirectory()) {
                // The path may exist as a plain file, so check that it really is a directory.
                throw new Util.MkdirFailedException(MessageFormat.format("{0} is not a directory", cacheDir.getAbsolutePath()));
            }
            
            classLoader.addToClassPath(cacheDir, JarClassLoader.IsTemp.NOT_TEMPORARY);
        }catch(Util.MkdirFailedException mfe) {
            // The caller gets an IOException, and cacheDir again names the previous dir.
            cacheDir = oldCacheDir; // this line should restore to original dir
            if (oldCacheDir != null) {
                classLoader.addToClassPath(oldCacheDir, JarClassLoader.IsTemp.NOT_TEMPORARY);
            }
            throw new IOException(mfe.getMessage());
        }catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one cached file unless it already exists. Canonical paths resolve ".." and links, so
     * a name that lands outside the cache dir is rejected.
     */
    private void addStreamToCache(InputStream stream, String name) throws IOException {
        File outFile = new File(cacheDir, name);
        String basePath = cacheDir.getCanonicalPath();
        String outPath = outFile.getCanonicalPath();
        // Append a separator unless the path already ends with one, so "/tmp/c" does not accept
        // "/tmp/cx".
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!outPath.equals(basePath) && !outPath.startsWith(basePrefix)) {
            throw new IOException(MessageFormat.format("{0} is not inside {1}", name, cacheDir.getAbsolutePath()));
        }
        // An existing file is kept; the first copy written wins.
        if (!outFile.exists() ) {
            outFile.getParentFile().mkdirs();
            Util.drainStream(stream, outFile);
        }
    }

    /**
     * Block until all outstanding compilations have finished
     */
    public void finishAllCompilations() {
        //
        // Keep waiting for compilations as long as more keep being queued. The compilations
        // may start other compilations. We are done when one round produces no more work.
        //
        Set<Future<?>> started = new HashSet<Future<?>>();
        // Holds every future already waited for. The loop ends when a fresh snapshot adds no
        // future, which covers compilations started by other compilations.
        Set<Future<?>> previous = new HashSet<Future<?>>();
        while (true) {
            previous.addAll(started);
            started.clear();
            synchronized (startedCompilations) {
                started.addAll(startedCompilations.values());
            }
            if (!previous.containsAll(started)) {
                for (Future<?> f : started) {
                    Util.force(f);
                }
            } else {
                return;
            }
        }
    }

    /*
     * The tag file in the cache dir that marks the builder's artifact as compiled,
     * named after the builder's hash.
     */
    private File getFileForBuilder(ArtifactBuilder<?> builder) {
        // The hash becomes a file name, so it must be valid as one.
        String key = builder.getHash();
        return new File(cacheDir, key + ".key");
    }

    /*
     * Install a shutdown hook that will remove the given directory when the VM gets shutdown. Of
     * course, if the VM is terminated in a harsh way this may still leave items in the cache
     * dir.
     */
    private static void installShutdownHook(final File dir) {
        if (dir != null) {
            Thread shutdownHook = new Thread() {
                @Override
                public void run() {
                    // Runs only on orderly shutdown.
                    Util.removeAll(dir);
                }
            };
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }
    
    /*
     * Compiles the given builder if not previously compiled, and returns the compiled results
     * immediately. Returns null if the artifact was already compiled or is pre-generated.
     *
     * @param classLoader the class loader used for the compilation
     * @param builder the artifact to compile
     * @param save whether to save the results into the cache dir and mark the artifact as compiled
     */
    @SkipForCodeGenComments
    public CGCompilationResults compileImmediately(ClassLoader classLoader,
                                                   ArtifactBuilder<?> builder,
                                                   boolean save)
    throws CompilationException, StreamBaseException, IOException {
        
        File builderTag = getFileForBuilder(builder);
        Lock lock = null;
        /*
         * Lock per artifact hash rather than globally, so different artifacts can be
         * compiled at the same time while the same artifact is not compiled twice.
         */
        synchronized (lockPool) {
            lock = lockPool.get(builder.getHash());
            if (lock == null) {
                lockPool.put(builder.getHash(), lock = new ReentrantLock());
            }
        }
        
        // The monitor of the per-hash lock object serializes compilation of the same artifact.
        synchronized (lock) {
            /*
             * If the tag file exists the artifact has already been compiled (or loaded from
             * a saved cache directory) and there is nothing to do.
             */
            if (!builderTag.exists()) {
                if (builderTag.exists()) {
                    return null;
                }
                CG.TopClassDecl toCompile = builder.buildArtifact();
                // Pre-generated artifacts get no tag file, so buildArtifact is called again on
                // each later request.
                if (toCompile == CG.TopClassDecl.PRE_GENNED) {
                    return null;
                }
                CompilationUnit cu = new CompilationUnit(toCompile);
                CGCompilationResults results = cu.compile(classLoader);

                // Save the compiled classes and mark the artifact as compiled.
                if (save) {
                    results.saveToDir(cacheDir);
                    // The tag is created only after the classes are saved, so a present tag means
                    // the classes are on disk. With save false nothing is marked, and the next
                    // call compiles again.
                    builderTag.createNewFile();
                }
                return results;
            }
        }
        // Reached when the tag file already exists.
        return null;
    }
}
