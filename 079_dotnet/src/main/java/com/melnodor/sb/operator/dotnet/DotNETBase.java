package com.melnodor.sb.operator.dotnet;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/******************************************************************
 * DotNET CONNECTOR DOCUMENTATION BEGINS HERE
 *******************************************************************/

/**
 * <p>
 * The .NET Operator gives access to a Microsoft .NET assembly from StreamBase.
 * This .NET class must extend the StreambaseOperator class (defined in the .NET API), and implement
 * appropriate handling for tuples delivered to each of its input ports. Use of this operator requires that .NET
 * and the Visual C++ Redistributable are both installed locally. The scope of the .NET operator
 * is the JVM and the Data Transfer Mechanism.
 * </p>
 * 
 * <p>
 * In order to use this operator, you must
 * <ul>
 * <li>Ensure that the Microsoft .NET framework and the Microsoft Visual C++ Redistributable
 * are installed locally.
 *     <li>Obtain the dll file named "StreamBase.SB.Client.dll" and import it into a StreamBase project (via
 *     "File -> Import -> General File "). As a convenience, include also the runtime libraries
 *     (e.g. "concrt140.dll").</li>
 * </ul>
 * </p>
 * 
 * <p>
 * When you drop this operator onto a module canvas the property page for the
 * operator looks like this:
 * <img src="doc-files/dotnet_operator_details.png" /></em> <br/>
 * You will need to configure this operator properly before it can be
 * successfully validated or deployed.
 * </p>
 * 
 * 
 * <p>
 * The .NET operator requires at minimum that you enter the location of the
 * .NET assembly (a .dll file) and the name of the fully-qualified class within
 * that assembly that implements handling for the various supported callbacks.
 * These are the only required properties that do not have a defaults. In
 * addition, you must also specify the number of input and output ports
 * supported by the operator (if you keep these specifications in the range [0,
 * 10], the operator will automatically configure itself with the appropriate
 * number of typed output schema properties). You will need to specify the
 * output schemas for the various output ports, using the standard mechanism
 * used by other adapters. Use of the Schema Mapping Editor to map fields from
 * the incoming tuple to the resulting outgoing tuple is recommended.
 * </p>
 * 
 * <p>
 * Other properties on the operator property page have sensible defaults and
 * should not have to be modified unless special circumstances require it.
 * </p>
 *
 */
public class DotNETBase extends Operator implements Parameterizable {                
    
    /** The OPERATOR_SHORT_NAME is a constant that is used
     * to set the short display name of the operator. This name is shown in the Palette. */
    private static final String OPERATOR_SHORT_NAME = ".netbase";
    
    /** The OPERATOR_NAME is a constant that is used
     * to set the display name of the operator. This name is shown in the panel when editing the properties for the Java class. */
    private static final String OPERATOR_NAME = "base for TIBCO DotNet operators";
    
    /**
     * Appended after "The file <path> " in unpackAssembly to form the full message.
     */
    private static final String RESOURCE_NOT_FOUND_MESSAGE =
    "was not found when searching for the file as a resource in your project " +
    "or project archive. Please check that the file exists in the project " +
    "relative to the project's resource directory and/or exists in the fragment " +
    "archive relative to the root of archive.";
    
    
    /** Stores assemblies paths */
    protected List<String> assemblies = new ArrayList<String>();
    
    /** Stores the assembly name or full path */
    protected String assemblyName;

    /** Stores the .NET class name */
    protected String className;

    /** Stores the configuration file name */
    protected String configFileName = null;

    /** Stores the use private app domain flag */
    protected boolean usePrivateAppDomain = false;

    /** Stores the number of input ports */
    protected int numInputPorts = 1;

    /** Store the number of output ports */
    protected int numOutputPorts = 1;

    /** Stores the log level loglevel */
    protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    /** Stores the logger object */
    protected Logger logger = null;

    /** Stores the .NET helper object */
    protected IDotNetHelper helper = null;
    
    public DotNETBase() { 
        setPortHints(1, 1); // Sets the initial number of ports on the Canvas Overlay
        setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);
    }
    
    /**
     * Port counts come straight from the properties. DotNET.typecheck limits each count to the
     * range 0..10.
     */
    public PortCounts getPortCounts() throws TypecheckException { 
        return new PortCounts(getNumInputPorts(), getNumOutputPorts());
    }

    /**
     * Returns URLs for Canvas Overlay and Palette images.
     */
    public URL getIconResource(IconKind iconType) {
        // Any other icon kind gets null, meaning no icon is supplied.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("DotNETOperator-48x48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("DotNETOperator-32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("DotNETOperator-16x16.png");
            default:
                return null;
        }
    }
    
    /**
     * See {@link com.melnodor.sb.operator.Operator#typecheck Operator.typecheck}
     * */
    public void typecheck() throws TypecheckException {
    }

    /**
     * On a Windows platform, unpacks the configured assemblies and loads the
     * .NET helper. On other platforms the operator stays disabled.
     *
     * @throws StreamBaseException
     */
	@Override
    public void init() throws StreamBaseException {
		Class<?> helperClass = null;
		
		try {
			
			// The logger is created first so the Windows branch and the catch block below can log.
			this.logger = AdapterUtil.getLogger(this, this.getLogLevel());
	    
	    	// Is this a windows platform? 
	    	String os = System.getProperty("os.name").toLowerCase();
	    	// On any other OS the helper stays null, so processTuple and the lifecycle methods do
	    	// nothing.
	    	if (os.indexOf("windows") >= 0){
			    if (this.logger.isDebugEnabled())
			        logger.debug(String.format("Loading .NET class '%s' from assembly '%s'", this.className, this.assemblyName));
	
                // Only the main assembly name is replaced with the path of the extracted file. The
                // extra assemblies are just extracted into the resource directory, and their
                // returned paths are not kept.
                this.assemblyName = unpackAssembly(this.assemblyName);
                for (String ass : assemblies) {
                    unpackAssembly(ass);
                }
                String resourcePath = configFileName;
                if (resourcePath != null && resourcePath.length() > 0 && DotNETResourceHelper.isResource(resourcePath))
                    this.configFileName = DotNETResourceHelper.getResource(resourcePath, DotNETResourceHelper.getResourceDirectory());
			    // The helper is loaded by reflection, so its static initializer, which loads the
			    // native client DLL, runs only on Windows.
			    helperClass = Class.forName("com.melnodor.sb.operator.dotnet.DotNETHelper");
			    helper = (IDotNetHelper) helperClass.newInstance();
			    // This must follow the unpacking above, because the helper reads getAssemblyName()
			    // and needs the extracted path.
			    helper.init(this);
			    logger.debug(".NET class successfully loaded and initialized");
	    	}
	    	else{
	    		logger.warn("Not running on a Windows platform -- this operator will be disabled and all tuples sent to it will be swallowed.");
	    	}
	
	    // super.init runs only if every step above succeeded.
	    super.init();
		}catch (Throwable t) {
			// Catches Throwable so that native load failures (link errors, initializer errors) are
			// also reported on the error port. They are then rethrown, which stops initialization.
			String message = String.format("Error initializing %s: %s", OPERATOR_NAME, t.getMessage());
			sendErrorOutput(message);
			if (logger.isDebugEnabled())
				logger.debug(message, t);
			// Rethrow
			throw new StreamBaseException(message, t);
		}
    }

    /**
     * Returns the input unchanged unless it is a non-null, relative, non-URI path ending in ".dll"
     * (case-insensitive). In that case it returns the path of the extracted file. For example,
     * "lib/My.dll" yields a file under the resource directory, while "C:\x\My.dll" is returned as
     * is.
     */
    protected String unpackAssembly(String ass) throws Exception {
        String resourcePath = "";
        try {
            if (
                    ass != null 
                    && ass.toLowerCase().endsWith(".dll")
                    && DotNETResourceHelper.isResource(ass)) {
                
                    // Recorded before the lookup so the not-found message can name the file.
                    resourcePath = ass;
                    ass = DotNETResourceHelper.getResource(resourcePath, DotNETResourceHelper.getResourceDirectory());
            }
        } catch (FileNotFoundException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("The file ");
            sb.append(resourcePath);
            sb.append(" ");
            sb.append(RESOURCE_NOT_FOUND_MESSAGE);
            throw new StreamBaseException(sb.toString());
        }
        return ass;
    }
    
    /**
     * {@link com.melnodor.sb.operator.Operator#processTuple Operator.processTuple}
     * 
     * For notes on implementing your processTuple, see {@link com.melnodor.sb.operator.Operator#processTuple Operator.processTuple}.
     */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// With no helper (non-Windows), tuples are dropped without any output.
		if (helper == null) return;
		
		// A failure in one tuple does not stop the operator. It is reported on the error port and
		// logged at info, with the stack trace only when debug is enabled.
		try{
			helper.processTuple(inputPort, tuple);
		} catch (Throwable t) {
			String message = String.format("Error processing tuple on port %d: %s", inputPort, t.getMessage());
			sendErrorOutput(message);
			if (logger.isInfoEnabled())
				logger.info(message, logger.isDebugEnabled() ? t : null);
		}
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resume() throws Exception {
		// Null when not on Windows or before init has loaded the helper.
		if (helper != null)
			helper.resume();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void suspend() throws Exception {
		if (helper != null)
			helper.suspend();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown() {
		if (helper != null)
			helper.shutdown();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postShutdown() {
		if (helper != null)
			helper.postShutdown();
	}
    
    /******************************************************************
     * GETTERS AND SETTERS FOR PROPERTIES THAT ARE VISIBLE ON THE
     * OPERATOR PROPERTIES PAGE BEGIN HERE
     *******************************************************************/

    public String getAssemblyName() {
        return assemblyName;
    }

    public void setAssemblyName(String assemblyName) {
        // init replaces this value with the extracted file path when the name is a project
        // resource.
        this.assemblyName = assemblyName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public void setConfigFileName(String config) {
        this.configFileName = config;
    }

    public boolean getUsePrivateAppDomain() {
        return usePrivateAppDomain;
    }

    public void setUsePrivateAppDomain(boolean use) {
        this.usePrivateAppDomain = use;
    }

    public int getNumInputPorts() {
        return numInputPorts;
    }

    public void setNumInputPorts(int num) {
        this.numInputPorts = num;
    }

    public int getNumOutputPorts() {
        return numOutputPorts;
    }

    public void setNumOutputPorts(int num) {
        this.numOutputPorts = num;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

   /*
    * Called through DotNETHelper to get the value of a parameter.
    * This base implementation always returns an empty string.
    */
    public String getParameterAsString(String name) { return ""; }

}
