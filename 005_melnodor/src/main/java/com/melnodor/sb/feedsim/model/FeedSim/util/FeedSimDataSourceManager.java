package com.melnodor.sb.feedsim.model.FeedSim.util;

import com.melnodor.org.apache.tools.bzip2.CBZip2InputStream;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.feedsim.FeedSimCSVInputStream;
import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimFactory;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.SBBinaryInputStream;
import com.melnodor.sb.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.URIConverterImpl;

/**
 * Resolves data source paths to files and opens them as FeedSimDataSource readers. Compressed,
 * binary and plugin sources are all handled here.
 */
public class FeedSimDataSourceManager {
    /**
     * Should only be called from an eclipse context
     * @param feedsimIFile eclipse ifile of the feedsim model
     * @param dataFileRelOrAbsPath file name - could be abs or relative path to the feedsim file.
     * @return Object representing the file that will be used as data source.
     */
    public static File resolveDataFile(IFile feedsimIFile, String dataFileRelOrAbsPath) {
        File feedsimFile = feedsimIFile.getLocation().toFile();
        return getFileForDataSource(feedsimFile, dataFileRelOrAbsPath, false);
    }

    /**
     * Should only be called from an eclipse context
     * @param feedsimIFile eclipse ifile of the feedsim model
     * @param dataFileRelOrAbsPath file name - could be abs or relative path to the feedsim file.
     * @param lookInTheCurrentDirectory look in the feedsim working directory and test locations there, for things like test automation
     * @return Object representing the file that will be used as data source.
     */
    public static File resolveDataFile(IFile feedsimIFile, String dataFileRelOrAbsPath,  
            boolean lookInTheCurrentDirectory) {
        File feedsimFile = feedsimIFile.getLocation().toFile();
        return getFileForDataSource(feedsimFile, dataFileRelOrAbsPath, lookInTheCurrentDirectory);
    }

    /**
     * Find the input source file, given the Feedsim model file, and a path to the data source. If the data source is an absolute
     * path that exists, just return the File object.
     * @param feedsimFile the Feedsim model file
     * @param dataSourcePath the name of the data source file. Could be a relative or absolute path.
     * @param lookInTheCurrentDirectory try looking in the FeedSim application's working directory for the dat source before
     *            failing. Used for plugins and test automation where the user does not have access to eclise
     * @return the File object, or null if not found.
     */
    public static File getFileForDataSource(File feedsimFile, String dataSourcePath,  
            boolean lookInTheCurrentDirectory) {
        // Null and "" both mean "no data source" and give null without touching the file system.
        if (dataSourcePath == null || dataSourcePath.equals(""))
            return null;
        File dataSourceFile = new File(dataSourcePath);
        if (dataSourceFile.isAbsolute() && dataSourceFile.exists())
            return dataSourceFile;
        // Relative paths resolve against the model file's directory first. For example,
        // "data/ticks.csv" with the model at /w/p/m.sbfs is tried as /w/p/data/ticks.csv.
        if (feedsimFile != null) {
            dataSourceFile = new File(feedsimFile.getParentFile(), dataSourcePath);
            if (dataSourceFile.exists())
                return dataSourceFile;
        }
        // The working-directory fallbacks are tried in order: "./data/ticks.csv", then
        // "./ticks.csv". An absolute path that did not exist can still match here by its bare
        // name.
        if (lookInTheCurrentDirectory) {
            dataSourceFile = new File(dataSourcePath);
            if (dataSourceFile.exists())
                return dataSourceFile;
            
            // Try just the file name
            dataSourceFile = new File(dataSourceFile.getName());
            if (dataSourceFile.exists())
                return dataSourceFile;
        }
        return null;
    }

    /**
     * Returns a File object representing the data file, if it exists, otherwise null. File can be referenced
     * by relative path, or absolute path.
     * @param stream
     * @param lookInTheCurrentDirectory try looking in the FeedSim application's working directory for the dat source before
     *            failing. Used for plugins and test automation where the user does not have access to eclise
     * @return
     */
    public static File getFileForDataSource(SimStream stream, boolean lookInTheCurrentDirectory) {
        File result = null;
        DataSource streamDS = stream.getProcessingOptions().getDataSource();
        if (streamDS == null)
            return result;
        String dataSourcePath = streamDS.getDataSourceURI();

        // A stream outside any resource has no model file, so only absolute or working-directory
        // lookups can succeed.
        File feedsimFile = stream.eResource() != null ? URItoFile(stream.eResource().getURI()) : null;
        result = getFileForDataSource(feedsimFile, dataSourcePath, lookInTheCurrentDirectory);

        return result;
    }

    /**
     * For the given stream, read the {@link FeedSimDataSource} and load the {@link DataField} list.
     * @param stream 
     */
    public static void prepareDataSourceInputStream(SimStream stream) {
        FeedSimDataSource fsDataSource = getFeedSimDataSource(stream);
        if (fsDataSource == null) 
            return;
        try {	
            DataSource streamDS = stream.getProcessingOptions().getDataSource();
            List<String> headerNames = fsDataSource.readHeaderNames();
            // Existing fields are cleared before the header check, so a source without a header
            // leaves an empty field list.
            streamDS.getDataFields().clear();
            if (headerNames == null || headerNames.size() == 0)
                return;
            for (int i = 0; i < headerNames.size(); i++) {
                DataField newDF = FeedSimFactory.eINSTANCE.createDataField();
                // File positions are 1-based: the first header gets position 1.
                newDF.setFilePosition(i+1);
                newDF.setFieldName(headerNames.get(i));
                streamDS.getDataFields().add(newDF);
            }
        } finally {
            // The source is opened only to read headers and is always closed, even if reading
            // throws.
            Util.close(fsDataSource);
        }
    }

    /**
     * Returns null on any failure to find or open the source, after logging. The caller must close
     * a non-null result.
     */
    public static FeedSimDataSource getFeedSimDataSource(SimStream stream) {
        FeedSimDataSource result = null;
        DataSource streamDS = stream.getProcessingOptions().getDataSource();
        if (streamDS == null)
            return null;
        try {
            File dataSourceFile = getFileForDataSource(stream, true); 
            if (dataSourceFile == null) {
                throw new FileNotFoundException("Unable to find data source file: " + streamDS.getDataSourceURI());
            }
            String dsPath = null;
            try {
                // Falls back to the absolute path if the canonical path cannot be computed.
                dsPath = dataSourceFile.getCanonicalPath();
            } catch (IOException e1) {
                dsPath = dataSourceFile.getAbsolutePath();
            }
            // Got the source file - now try to open it for input, handling the various zip types
            // first, check if it's a plug-in
            ZipInputStream zipIS = null;
            GZIPInputStream gzipIS = null;
            CBZip2InputStream bz2IS = null;
            SBBinaryInputStream sbBinIS = null;
            InputStream inputStream = null;
            
            String dataSourceFileURI = streamDS.getDataSourceURI();
            // A plugin reader opens the file itself, so this returns before the file is opened
            // here. A plugin class that cannot be found also yields null.
            if (!Util.isEmpty(streamDS.getPluginReaderClass())) {
                try {
                    result = getFeedSimPlugin(stream, dsPath);
                } catch (ClassNotFoundException e) {
                    // Just return null
                    result = null;
                }
                return result;
            }
            InputStream retVal = null;
            BufferedInputStream bufIS = new BufferedInputStream(new FileInputStream(dataSourceFile));
            // Decompression is chosen by the suffix of the configured URI, not the resolved file
            // name. The match is case-sensitive, so ".GZ" is read as plain data.
            if (dataSourceFileURI.endsWith(".zip")) {
                zipIS = new ZipInputStream(bufIS);
                try {
                    // Positions the stream at the first entry; only that entry is read. If this
                    // fails, the error is logged and the stream is still returned.
                    zipIS.getNextEntry();
                } catch (IOException e) {
                    Msg.error(e);
                }
                inputStream = zipIS;
            } else if (dataSourceFileURI.endsWith(".gz")) {
                try {
                    gzipIS = new GZIPInputStream(bufIS);
                } catch (IOException e) {
                    Msg.error(e);
                    Util.close(bufIS);
                    return null;
                }
                inputStream = gzipIS;
            } else if (dataSourceFileURI.endsWith(".bz2")) {
                try {
                    // The Ant-derived CBZip2InputStream expects the "BZ" magic bytes already
                    // consumed, so they are read and checked here first.
                    int myB = bufIS.read();
                    int myZ = bufIS.read();
                    if (myB != 'B' || myZ != 'Z') {
                        Msg.error(Msg.format("Could not open {0}, it does not appear to be a bzip2 formatted file", new Object[] { dataSourceFileURI }));
                        Util.close(bufIS);
                        return null;
                    }
                    bz2IS = new CBZip2InputStream(bufIS);
                } catch (Exception e) {
                    Msg.debug(e);
                    Msg.error(Msg.format("Problem opening data source \"{0}\"", new Object[] { dataSourceFileURI }), new Object[] { e });
                    Util.close(bufIS);
                    return null;
                }
                inputStream = bz2IS;
            } else if (dataSourceFileURI.endsWith(".bin")) {
                try {
                    sbBinIS = new SBBinaryInputStream(bufIS, dataSourceFileURI);
                } catch (StreamBaseException e) {
                    Msg.error(e);
                    Util.close(bufIS);
                    return null;
                }
                inputStream = sbBinIS;
            } else {
                inputStream = bufIS;
            }
            // Plain and decoded streams all go through the same wrapper with the canonical path.
            result = new FeedSimInputStream(dsPath, inputStream, stream);
            return result;
        } catch (FileNotFoundException e) {
            Msg.error(e);
            return null;
        }
    }

    /**
     * Returns 0 when the source cannot be opened or reading the count fails. The source is closed
     * in both cases.
     */
    public static int getColumnCount(SimStream stream) {
    	FeedSimDataSource ds = getFeedSimDataSource(stream);
    	if (ds == null) 
    		return 0;
        int result = 0;
    	try {
        	try {
        		result = ds.readColumnCount();
        	} finally {
        		ds.close();
        	}
    	} catch (IOException e) {
           Msg.error(e);
    	}
    	return result;
    }

    public static File URItoFile(URI uri){
        File res = null;
        
        // Plain file URIs map directly, even without a workspace.
        if (uri.isFile()){
            return new File(uri.toFileString()); 
        }
        
        IWorkspaceRoot root = EcorePlugin.getWorkspaceRoot();
        if (root == null) {
            return null;
        }
        
        
        String scheme = uri.scheme();
        // A URI like platform:/resource/Proj/dir/m.sbfs becomes workspace path /Proj/dir/m.sbfs,
        // with each segment URI-decoded. Any other scheme gives null.
        if ("platform".equals(scheme) && uri.segmentCount() > 1 &&
                "resource".equals(uri.segment(0))){
            StringBuffer platformResourcePath = new StringBuffer();
            for (int i = 1, size = uri.segmentCount(); i < size; i++){
                platformResourcePath.append('/');
                platformResourcePath.append(URI.decode(uri.segment(i)));
            }
         
            return root.getFile(new Path(platformResourcePath.toString())).getRawLocation().toFile();
        }

        return res;
    }
    
    /**
     * Opens the URI through EMF's default converter, so any scheme it supports can be read.
     */
    public static InputStream URItoInputStream(URI uri) throws IOException{
        URIConverter uic = new URIConverterImpl();
        return uic.createInputStream(uri);
    }

    /**
     * Loads a plugin class and checks it has a public constructor taking one String path. An empty
     * name gives null, not an exception.
     */
    public static Class<? extends FeedSimCSVInputStream> getFeedSimPluginClass(String qualifiedClassName) throws StreamBaseException {
        if (Util.isEmpty(qualifiedClassName))
            return null;
        Class<?> pluginClass = null;
        try {
            ClassLoader cl = FeedSimDataSourceManager.class.getClassLoader();
            if (cl == null) {
                Msg.warn("Could not get FeedSimDataSourceManager Class loader, using forName() lookup.");
                pluginClass = Class.forName(qualifiedClassName);
                if (pluginClass == null) {
                    String err = Msg.format("Could not load Class {0} with the default loader.", new Object[] { qualifiedClassName});
                    Msg.warn(err);
                    throw new StreamBaseException(err);
                }
            } else {
                // Add the plugin class path, if set, to the class loader
                String fsPluginCPString = Util.getSystemProperty("streambase.feedsim.plugin-classpath");
                if (fsPluginCPString != null) {
                    List<String> cpEntries = Util.split(File.pathSeparator, fsPluginCPString);
                    List<URL> cpEntriesAsUrl = new ArrayList<URL>();
                    for (String cpEntryString : cpEntries ) {
                        URL myURL;
                        try {
                            myURL = new File(cpEntryString).toURI().toURL();
                            cpEntriesAsUrl.add(myURL);
                        } catch (MalformedURLException e) {
                            Msg.debug(e);
                            Msg.warn("streambase.feedsim.plugin-classpath is set with invalid url string " + cpEntryString );
                        }
                    }
                    // The plugin loader delegates to this class's loader first. A new loader is
                    // built on every call.
                    URLClassLoader pluginClassLoader = new URLClassLoader(cpEntriesAsUrl.toArray(new URL[cpEntriesAsUrl.size()]), cl );
                    cl = pluginClassLoader;
                }
                pluginClass = cl.loadClass(qualifiedClassName);
            }
        } catch (Throwable e) {
            Msg.debug(e);
            throw new StreamBaseException(e);
        }
        
        if (!FeedSimCSVInputStream.class.isAssignableFrom(pluginClass)) {
            String err = Msg.format("FeedSim Plugin Class \"{0}\" does not extend \"{1}\"", qualifiedClassName, FeedSimCSVInputStream.class.getName());
            Msg.warn(err);
            throw new StreamBaseException(err);
        }
        
        Class<? extends FeedSimCSVInputStream> result = null;
        if (FeedSimCSVInputStream.class.isAssignableFrom(pluginClass)) {
            result = (Class<? extends FeedSimCSVInputStream>) pluginClass;
            try {
                pluginClass.getConstructor(String.class);
            } catch (NoSuchMethodException e) {
                String err = Msg.format("FeedSim Plugin Class \"{0}\" does not have a public constructor that has exactly one String path parameter", qualifiedClassName, FeedSimCSVInputStream.class.getName(), FeedSimCSVInputStream.class.getName());
                Msg.warn(err);
                throw new StreamBaseException(err);
            } catch (Throwable e) {
                Msg.debug(e);
                throw new StreamBaseException(e);
            }
        } else {
            String err = Msg.format("FeedSim Plugin Class \"{0}\" is not a subclass of \"{1}\" or \"{2}\"", qualifiedClassName, FeedSimCSVInputStream.class.getName(), FeedSimCSVInputStream.class.getName());
            Msg.warn(err);
            throw new StreamBaseException(err);
        }
        return result;
    }

	/**
	 * Returns null after logging for most failures. ClassNotFoundException is thrown only when the
	 * plugin's constructor hits a missing class, so the caller can treat that case separately.
	 */
	public static FeedSimDataSource getFeedSimPlugin(SimStream stream, String absPath) throws ClassNotFoundException {
	    String pluginClass = stream.getProcessingOptions().getDataSource().getPluginReaderClass();
        Class<? extends FeedSimCSVInputStream> c = null;
        Constructor<? extends FeedSimCSVInputStream>  constructor;
        try {
            c = getFeedSimPluginClass(pluginClass);
        } catch (StreamBaseException e) {
            Msg.debug(e);
            Msg.warn(Msg.format("Error for stream {0}: {1}", stream.getName(), e.getMessage()));
            return null;
        }
        try {
            constructor = c.getConstructor(String.class); 
        } catch (Throwable e) {
           // Can't happen, since we've tested in getFeedSimPluginClass
            Msg.debug(e);
            Msg.warn(Msg.format("Error for stream {0}: {1}", stream.getName(), e.getMessage()));
            return null;
        }
        
        // Use the constructor to create an instance
        try {
            // The plugin receives the canonical path of the resolved file.
            Object pluginObject = constructor.newInstance(absPath);
            return FeedSimDataSource.wrap(pluginObject, stream);
         } catch (InvocationTargetException e) {
             // Get the cause
             Throwable targetException = e.getTargetException();
             if (targetException instanceof ClassNotFoundException) {
                 throw (ClassNotFoundException) e.getTargetException();
             }
             // A missing class met inside the constructor is reported as ClassNotFoundException,
             // the same as one it throws directly.
             if (targetException instanceof NoClassDefFoundError) {
                 throw new ClassNotFoundException(Msg.format("Constructor calls missing class : {1}", pluginClass, targetException.getMessage()));
             }
             Msg.debug(e);
             Msg.warn(Msg.format("Error for stream {0}: {1}", stream.getName(), e.getMessage()));
             return null;
        } catch (Throwable e) {
           Msg.debug(e);
           Msg.warn(Msg.format("Error for stream {0}: {1}", stream.getName(), e.getMessage()));
           return null;
        }

	}
}
