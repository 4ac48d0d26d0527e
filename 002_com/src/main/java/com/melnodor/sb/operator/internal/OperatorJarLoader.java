/*
 * Loads operator and adapter classes from a list of jar files through one shared URLClassLoader
 * and indexes them by name. The constructor first checks each path. When an extension directory is
 * given, its files are added to the loader's URLs. It then reads each jar's manifest and loads
 * every class whose per-entry section marks it as an operator or adapter. Loaded classes go into
 * one map, keyed by class name and, when declared, also by operator name. getOperatorClasses
 * exposes a read-only view of that map and release empties it. Each failure is either thrown or
 * recorded as an ErrorEntry, depending on continueOnError.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 *
 * URLClassLoader based operator loading class.
 * A common class loader is used for all jar files.  After construction,
 * getOperatorClasses(), will return a Map containing an entry for each
 * operator loaded that has a "StreamBase-Operator: true" or
 * "StreamBase-Adapter: true" entry in the manifest.
 * Each class is keyed by its class name and, if one is given in
 * "StreamBase-Operator-Name", also by that operator name.
 */

@Deprecated public class OperatorJarLoader {
    /**
     * Records one load failure: the jar path or name, the class name being loaded (or a
     * placeholder when none was parsed yet), and the exception. It is a non-static inner class, so
     * each instance is tied to the loader that created it.
     */
    public class ErrorEntry {
    	
        private String offendingJar;
        private String offendingClass;
        private Throwable offendingException;

        ErrorEntry(String jarClassPath, String className, Throwable exception)                     {
            offendingJar = jarClassPath;
            offendingClass = className;
            offendingException = exception;
        }

        public String getOffendingJar()   { return offendingJar; }
        public String getOffendingClass() { return offendingClass; }
        public Throwable getOffendingException() { return offendingException; }
    }    

    /**
     * A class is loaded when its manifest section has an OPERATOR or ADAPTER value that
     * Util.isTrue accepts; OPERATOR_NAME, which expands to "StreamBase-Operator-Name", supplies an
     * optional second key.
     */
    public static final String OPERATOR = "StreamBase-Operator";

    public static final String OPERATOR_NAME = OPERATOR + "-Name";
    public static final String ADAPTER = "StreamBase-Adapter";

    /**
     * Class names and operator names share this one key space, so a later put under the same key
     * replaces the earlier class.
     */
    private final Map<String, Class<? extends Operator>> _operatorClasses = new HashMap<String, Class<? extends Operator>>();
    private final List<String> _fileNames;
    
    // When continueOnError is false, a failure to Class.forName will cause an exception to be thrown.
    // When continueOnError is true, the error will be recorded silently, and the offending jar will 
    // be appended to an arraylist for later reference via the getOffendingJars call
    private final boolean continueOnError;
    private ArrayList<ErrorEntry> errorList = new ArrayList<ErrorEntry>();

    /**
     * The list is kept by reference as _fileNames, and continueOnError is set to false before
     * loading, so any check or load failure below is thrown out of the constructor.
     */
    public OperatorJarLoader(List<String> jarClassPaths, File extJarLocation)
        throws  ClassNotFoundException, NoClassDefFoundError, FileNotFoundException,
                MalformedURLException, IOException {
        _fileNames = jarClassPaths;
        continueOnError = false;
    	doJarLoad(jarClassPaths, extJarLocation);
    }
    
    private void doJarLoad(List<String> jarFiles, File extJarLocation) 
    	throws  ClassNotFoundException, NoClassDefFoundError, FileNotFoundException,
    			MalformedURLException, IOException {
    	
        // urls and jf run in parallel with jarFiles: slot i stays null when path i was skipped,
        // and the second loop uses a null jf[i] to pass over that jar.
        URL[] urls = new URL[jarFiles.size()];
        // make sure we can read the jar files now
        boolean skip = false;
        File[] jf = new File[jarFiles.size()];
        for (int i = 0; i < jf.length; ++i) {
            String s = jarFiles.get(i).toString();
            Msg.debug("Checking filename: {0}", s);
            File jfile = new File(s);
            // Reset for each file; all three checks run even after one fails, so a missing path
            // can add up to three error entries when errors are collected.
            skip = false;
            if (!jfile.exists()) {
            	if (!continueOnError)
            		throw new FileNotFoundException(s + ": does not exist");
            	else {
            		errorList.add(new ErrorEntry(s, "unable to load class",new FileNotFoundException(s + ": does not exist")));
            		skip = true;
            	}
            }
            if (!jfile.canRead()) {
            	if (!continueOnError)
            		throw new IOException("no read permission on " + s);
            	else {
            		errorList.add(new ErrorEntry(s, "unable to load class",new IOException("no read permission on " + s)));
            		skip = true;
            	}
            }
            if (!jfile.isFile()) {
            	if (!continueOnError)
            		throw new IOException(s + ": is not a file");
            	else {
            		errorList.add(new ErrorEntry(s, "unable to load class",new IOException(s + ": is not a file")));
            		skip = true;
            	}
            }
            if (!skip) {
	            jf[i] = jfile;
	            urls[i] = jf[i].toURI().toURL();
            }
            else
            	jf[i] = null;
        }
        // When the extension directory exists, each regular file in it is added first and the
        // checked jars after, so the loader searches extension files before the listed jars;
        // subdirectories are ignored. If listFiles returns null, the original urls array is used
        // as is.
        if (extJarLocation != null && extJarLocation.exists()) {
        	File[] listOfFiles = extJarLocation.listFiles();
        	if (listOfFiles != null) {
        		ArrayList<URL> urlList = new ArrayList<URL>();
        		for (File f : listOfFiles) 
        			if (f.isFile())
        				urlList.add(f.toURL());
        		for (URL url : urls)
        			if (url != null)
        				urlList.add(url);
        		urls = new URL[0];
        		urls = urlList.toArray(urls);
        	}
        }
        // One loader for all jars lets classes in one jar resolve classes in another; its parent
        // is the loader of this class, which standard delegation asks first.
        URLClassLoader urlCl = new URLClassLoader(urls, getClass().getClassLoader()); // single class loader shared by all the jars
        
        for (int i = 0; i < jf.length; ++i) {
            JarInputStream jarIn = null;
            FileInputStream in = null;
            // Placeholder reported in an error entry when a failure happens before any class name
            // is parsed; it is overwritten for each matching manifest entry, so on a load failure
            // it names the class that failed.
            String cname = "unable to load class";
            try {
                if (jf[i] != null) { 
                    jarIn = new JarInputStream(in = new FileInputStream(jf[i]));
                    Manifest manifest = jarIn.getManifest();
                    // getEntries holds only the per-entry sections, not the main attributes, so a
                    // jar whose markers sit only in the main section is skipped with this warning.
                    // The file name shown is cut at the "_studio_jar_tmp_" marker when that marker
                    // is present.
                    if (manifest == null || manifest.getEntries().size() == 0) {
                   		int idx = jf[i].getName().indexOf("_studio_jar_tmp_");
                        Msg.warn("Not loading {0} as StreamBase adapter or operator, " +
                                    "no manifest or manifest has no entries", jf[i].getName().substring(0, idx != -1 ? idx : jf[i].getName().length()));
                    }
                    else {
                        for (Iterator<Map.Entry<String, Attributes>> iter = manifest.getEntries().entrySet().iterator(); iter.hasNext(); ) {
                            Map.Entry<String, Attributes> me = iter.next();
                            Attributes attr = me.getValue();
                            String operatorName = attr.getValue(OPERATOR_NAME);
                            // Look for the StreamBase-Operator or StreamBase-Adapter attribute in 
                            // each MANIFEST entry
                            if (Util.isTrue(attr.getValue(OPERATOR)) ||
                                Util.isTrue(attr.getValue(ADAPTER))) {
                                // Turns the entry name into a binary class name:
                                // "com/acme/MyOp.class" splits to "com/acme/MyOp" and becomes
                                // "com.acme.MyOp". The split argument is a regex, so the escaped
                                // dot matches a literal dot.
                                String[] ar = me.getKey().toString().split("\\.class");
                                cname = ar[0].replace('/','.');
                                // Passing true for initialize runs the class's static initializers
                                // now. asSubclass throws ClassCastException if the class is not an
                                // Operator, and that exception is not among those caught below.
                                Class<?> clazz = Class.forName(cname, true, urlCl);
                                Class<? extends Operator> clazz2 = clazz.asSubclass(Operator.class);
                                _operatorClasses.put(cname, clazz2);
                                Msg.debug("Adding class: \"{0}\" from class loader {1}", cname, clazz2.getClassLoader());
                                if (operatorName != null) {
                                    Msg.debug("\tLinking Operator-Name \"{0}\" to class", operatorName);
                                    _operatorClasses.put(operatorName, clazz2);
                                }
                            }
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // Each caught failure aborts the constructor when continueOnError is false;
                // otherwise it is recorded and the loop moves to the next jar, leaving the rest of
                // this jar's entries unread.
                if (!continueOnError)
                	throw e;
                else 
                	errorList.add(new ErrorEntry(jf[i].getName(), cname, e));
            } catch (NoClassDefFoundError e) {
            	if (!continueOnError)
            		throw e;
            	else 
            		errorList.add(new ErrorEntry(jf[i].getName(), cname, e));
            } catch (FileNotFoundException e) {
            	if (!continueOnError)
            		throw e;
            	else 
            		errorList.add(new ErrorEntry(jf[i].getName(), cname, e));
            } catch (IOException e) {
            	if (!continueOnError)
            		throw e;
            	else 
            		errorList.add(new ErrorEntry(jf[i].getName(), cname, e));
            } finally {
                // Close errors are swallowed so they cannot replace an exception already leaving
                // the try block.
                try {
                    if (jarIn != null) {
                        jarIn.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }    

    /// This Map will consist of String keys (classnames or short operatornames)
    /// and Class<? extends Operator> values.
    public Map<String, Class<? extends Operator>> getOperatorClasses() {
        // The returned view is read-only but live, so it reflects a later release() call.
        return Collections.unmodifiableMap(_operatorClasses);
    }
    
    public List<String> getFileNames() {
    	// Wraps the caller's list without copying, so later changes the caller makes to that list
    	// show through here.
    	return Collections.unmodifiableList(_fileNames);
    }
    
    public List<ErrorEntry> getOffendingJars() {
    	// Returns the internal list itself, not a copy or a read-only view.
    	return errorList;
    }
    
    /**
     * Loads the jars named on the command line with no extension directory and prints the
     * resulting map; with no arguments it prints usage and exits with status 1.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Syntax: java com.melnodor.sb.operator.internal.OperatorJarLoader file1.jar ...");
            System.exit(1);
        }
        try {
            OperatorJarLoader jl = new OperatorJarLoader(Arrays.asList(args), null);
            System.out.println("found operators: " + jl.getOperatorClasses());
        } catch (Throwable e) {
            System.out.println("Exception: " + e);
            e.printStackTrace();
        }
    }

	/**
	 * Empties the class map, which also empties any view returned by getOperatorClasses; the class
	 * loader and the error list are left as they are.
	 */
	public void release() {
		_operatorClasses.clear();
	}
}
