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
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Operator Jar Loader loads operators from a given set of jar files.
 *  
 */
@Deprecated
public class OperatorJarLoader {
	
	/**
	 * Manifest attribute names, read from each per-entry section of an operator jar's manifest.
	 */
	public static final String OPERATOR = "StreamBase-Operator";
	public static final String OPERATOR_NAME = "StreamBase-Operator-Name";
	public static final String HIDE_FROM_PALETTE = "Hide-From-Palette";
	public static final String ADAPTER = "StreamBase-Adapter";

	/*
	 * Mapping from class names and operator names to the loaded operator classes.
	 */
	private final Map<String, Class<? extends Operator>> _operatorClasses = 
			new HashMap<String, Class<? extends Operator>>();

    /**
     * A list of the file which were loaded, in the same order as passed in during the constructor.
     */
    private final List<String> _fileNames;

    /**
     * When true, per-jar failures are added to errorList instead of being thrown. The only
     * constructor sets it to false.
     */
    private final boolean continueOnError;

    
    /**
     * One recorded load failure: the jar, the class being loaded or the placeholder "unable to
     * load class", and the exception.
     */
    public class ErrorEntry {
    	private String offendingJar ;
    	private String offendingClass;
    	private Throwable offendingException;
    	ErrorEntry(String jar, String what, Throwable why) { offendingJar = jar; offendingClass = what; offendingException = why; }
    	public String getOffendingJar() { return offendingJar; }
    	public String getOffendingClass() { return offendingClass; }
    	public Throwable getOffendingException() { return offendingException ; }
    }
    private ArrayList<ErrorEntry> errorList = new ArrayList<ErrorEntry> ();

    /**
     * OperatorJarLoader constructor.
     *  
     * @param jar_files List of jar files to load the operators from.
     * @param liveViewClientJars List of File objects corresponding to the jar files necessary for a Live View Client
     * @param extJarLocation Directory of additional jars to put on the class path
     * 
     * @throws ClassNotFoundException If a class name defined in the manifest could not be found. 
     * @throws NoClassDefFoundError If a class name defined in the manifest could not be found. 
     * @throws FileNotFoundException if one of the jar files cannot be found
     * @throws MalformedURLException
     * @throws IOException
     */
    
    public OperatorJarLoader(List<String> jar_files, List <File> liveViewClientJars, File extJarLocation)
            throws ClassNotFoundException, NoClassDefFoundError,
                   FileNotFoundException, MalformedURLException, IOException{
        
        // Keeps the caller's list itself rather than a copy, so later changes to that list show
        // through getFileNames.
        _fileNames = jar_files;
        continueOnError = false;
        doJarLoad (jar_files, liveViewClientJars, extJarLocation);       
    }



    private void doJarLoad (List<String> jar_files, List <File> liveViewClientJars, File extJarLocation) 
            throws ClassNotFoundException, NoClassDefFoundError,
            FileNotFoundException, MalformedURLException, IOException {
        // create a JAR URL

        URL [] urls = new URL[jar_files.size()];
        // files and urls run parallel to jar_files by index; a null slot marks a jar that was
        // skipped.
        File [] files = new File[jar_files.size()];
        boolean skipFile = false;
        
        
        for (int i=0; i < files.length; i++)
        {
            String filename = jar_files.get(i).toString();
            Msg.debug2("Checking filename: {0}", new Object[] {filename});
            File jarfile = new File(filename);
            // Reset for each jar so that one bad jar does not skip the next one.
            skipFile = false;
            // The three checks all run. With continueOnError, a missing file also fails canRead
            // and isFile, so one jar can add three entries to errorList.
            if (! jarfile.exists()) {
            	if (!continueOnError) {
            		throw new FileNotFoundException(filename + ": does not exist");
            	} else {
            		errorList.add(new ErrorEntry (filename, "unable to load class", new FileNotFoundException(filename + ": does not exist" )));
            		skipFile = true;
            	}
            }

            if (! jarfile.canRead()) {
            	if (!continueOnError) {
            		throw new IOException("no read permission on " + filename);
            	} else {
            		errorList.add(new ErrorEntry (filename, "unable to load class", new IOException("no read permission on " + filename)));
            		skipFile = true;
            	}
            	
            }

            if (! jarfile.isFile()) {
            	if (!continueOnError) {
            		throw new IOException(filename + ": is not a file");
            	} else {
            		errorList.add(new ErrorEntry (filename, "unable to load class", new IOException(filename + ": is not a file")));
            		skipFile = true;
            	}
            }
            if (!skipFile) {
	            files[i] = jarfile;
	            urls[i] = files[i].toURI().toURL();
            } else {
            	files[i] = null;
            }
        }
        
        // Classpath order is LiveView client jars, then the extension jars with log4j first, and
        // the operator jars last. URLClassLoader searches its URLs in this order.
        List<URL> newUrls = new ArrayList<URL>();
        
        if (liveViewClientJars != null) {
        	for (File f : liveViewClientJars) {
        		// Directories and missing paths are dropped without any error.
        		if (f.isFile()) {
        			newUrls.add(f.toURI().toURL());
        		}
        	}
        }
    	
    	if (extJarLocation !=null) {
    		if (extJarLocation.exists()) {
    			//ensure that log4j-*.jar is placed first
        		ArrayList<File> fileList = new ArrayList<File>();
        		for (File f: extJarLocation.listFiles()) {
        			if (f.getName().startsWith("log4j-") && f.getName().endsWith(".jar")) {
        				// Each log4j jar is inserted at index 0. Listing a.jar, log4j-api.jar,
        				// log4j-core.jar therefore gives log4j-core, log4j-api, a.
        				fileList.add(0, f) ;
        			} else {
        				fileList.add(f);
        			}
        		}
        		for (File f: fileList) {
        			if (f.isFile()) {
        				newUrls.add(f.toURI().toURL());
        			}
        		}
    		}
    	}
    	
    	// The operator jars themselves go last
    	for (URL u: urls) {
    		if (u != null) {
    			newUrls.add(u);
    		}
    	}
    	
    	// urls now holds the full classpath. Only the operator jars in files[] are scanned for
    	// manifests below.
    	urls = newUrls.toArray(new URL [] {});
    	
        
        // generate a ClassLoader for the JAR files
        final URLClassLoader loader = new URLClassLoader( urls,
                this.getClass().getClassLoader() );
        
        // Walk the jar files
        for (int i = 0; i < files.length; i++)
        {
        	JarInputStream in = null;
        	FileInputStream fin = null;
        	// A jar that failed the existence, readability or file checks is skipped here.
        	if (files[i] == null) continue;
        	// Holds this placeholder until an entry is processed. After that, an error entry names
        	// the last class that was attempted.
        	String cname = "unable to load class"; // required for errorList and easy access within catch(es)
            try {
                in = new JarInputStream(fin = new FileInputStream(files[i]));
                Manifest manifest = in.getManifest();
                
                // A jar with no manifest, or with only main attributes and no per-entry sections,
                // is skipped with a warning and not recorded as an error.
                if (manifest == null || manifest.getEntries().size() == 0) {
                    // If we don't have a Manifest, then this jar is not an operator or adapter.
                    
                    // Watch out for temp file names from studios.  They have inserted gunk before the '.jar' which could
                    // confuse readers.  Fix this up.
                    int startOfTemp = files[i].getName().indexOf("_studio_jar_tmp_");
                    // Trims the studio temporary suffix for the message, e.g.
                    // "op_studio_jar_tmp_42.jar" becomes "op".
                    String name = files[i].getName().substring(0, (startOfTemp!=-1 ? startOfTemp : files[i].getName().length()));
                    
                    Msg.warn("Not loading {0} as StreamBase adapter or operator, no manifest or manifest has no entries", 
                             new Object[] { name });
                    continue;
                }
                
                // Walk the manifest entries
                for (Map.Entry<String, Attributes> entry: manifest.getEntries().entrySet()) { 
	                Attributes attr = entry.getValue();
	                String operator_name = attr.getValue(OPERATOR_NAME);
                
	                // Only load operators that are explicitly flagged as StreamBase-Operator: True or StreamBase-Adapter: True
	                if (!Util.isTrue(attr.getValue(OPERATOR)) && !Util.isTrue(attr.getValue(ADAPTER))) continue; 
                
	                // Check to see if the operator is hidden from the Studio palette View
	                if (Util.isTrueString(attr.getValue(HIDE_FROM_PALETTE))){
	                	Msg.debug2("Operator: \"{0}\" is being hidden from palette", new Object[] {entry.getKey() });
	                	continue;
	                }

	                // Turns an entry name into a class name, e.g. "com/x/MyOp.class" becomes
	                // "com/x/MyOp" and then "com.x.MyOp".
	                String[] name = entry.getKey().toString().split("\\.class");
	                cname = name[0].replace('/', '.');
	                
	                // Initializing the class runs its static initializers inside the jar loader. A
	                // flagged class that is not an Operator makes asSubclass throw
	                // ClassCastException, which none of the catches below handle.
	                final Class<?> genericC = Class.forName(cname, true, loader);
	                final Class<? extends Operator> operatorClass = genericC.asSubclass(Operator.class);
	                
	                // Class names and operator names share one map, so a later jar or an equal
	                // operator name replaces an earlier entry under the same key.
	                _operatorClasses.put(cname, operatorClass);
	                Msg.debug2("Adding class: \"{0}\" from class loader {1}", new Object[] {cname, operatorClass.getClassLoader() });

	                if (operator_name != null) {
	                    Msg.debug2("\tLinking Operator-Name \"{0}\" to class", 
	                              new Object[] { operator_name });
	                    _operatorClasses.put(operator_name, operatorClass);
	                }
                }
            } 
	        catch( ClassNotFoundException e ) {
	        		// Each catch records the error and goes on to the next jar when
	        		// continueOnError is set, and rethrows otherwise.
	        		if (continueOnError) {
	        			errorList.add(new ErrorEntry (files[i].getName(), cname, e));
	        		} else {
	        			throw e;
	        		}
	        } catch( NoClassDefFoundError e ) {
	        		if (continueOnError) {
	        			errorList.add(new ErrorEntry (files[i].getName(), cname, e));
	        		} else {
	        			throw e;
	        		}
	        } catch (FileNotFoundException e) {
	            	if (continueOnError) {
	            	    errorList.add(new ErrorEntry (files[i].getName(), cname, e));
	            	} else {
	            		throw e;
	            	}
	        } catch (MalformedURLException e) {
	            	if (continueOnError) {
	            	    errorList.add(new ErrorEntry (files[i].getName(), cname, e ));
	            	} else { 
	            		throw e;
	            	}
	        } catch (IOException e) {
            	if (continueOnError) {
            		errorList.add(new ErrorEntry (files[i].getName(), cname, e));
            	} else { 
            		throw e;
            	}
            }  finally {
            	// Closing in also closes fin, which it wraps; the second close has no further
            	// effect. Errors on close are ignored.
            	try { 
            		if (in != null) {
            			in.close();
            		}
            		if (fin != null) {
            			fin.close();
            		}
            	} catch (IOException exception) {
            		// Do nothing
            	}
            }
            
        }
    }

    /**
     * Get the operator classes from the jar files.
     *  
     * @return A map from the alias names to the operator classes.
     */
    public Map<String, Class<? extends Operator>> getOperatorClasses() {
        // A read-only view, but still live: it reflects later puts and release().
        return Collections.unmodifiableMap(_operatorClasses);
        
    }
    
    /**
     * Get the modifiable contents of the operator classes from the jar files.
     * 
     * @return Map<String, Class<? extends Operator>> A map (String, Class) from the alias names to the operator classes.
     */
    public Map<String, Class<? extends Operator>> getModifiableOperatorClasses() {
    	// Returns the backing map, so changes made through it also appear in getOperatorClasses.
    	return _operatorClasses;
    }

    /**
     * 
     * @return immutable list of filenames (in the same order they were passed in the constructor).
     */
    public List<String> getFileNames () {

        return Collections.unmodifiableList(_fileNames);
    }

    // return a List of the jars that had problems loading this time.  
    public List<ErrorEntry> getOffendingJars () {
    	// Returns the live list; callers see entries added later.
    	return errorList; 
    }
    
    /**
     * Main method for testing purposes to quickly list the operator classes
     * in the jar files.
     */
    public static void main(String args[]) {
        if(args.length < 1) {
            System.out
                    .println("Syntax: java com.melnodor.sb.operator.internal.OperatorJarLoader file1.jar ...");
            System.exit(1);
        }

        try {
            // No LiveView client jars and no extension directory, so only the named jars go on the
            // classpath.
            final OperatorJarLoader jl = new OperatorJarLoader(Arrays.asList(args), null, null);
            System.out.println("found operators: " + jl.getOperatorClasses());
        } catch(Throwable e) {
            System.out.println("Exception: " + e);
            e.printStackTrace();
        }

    }


    /**
     * Clears the loaded operator classes.
     */
    public void release() {
        // Also empties any views returned earlier by getOperatorClasses.
        _operatorClasses.clear();
    }

}
