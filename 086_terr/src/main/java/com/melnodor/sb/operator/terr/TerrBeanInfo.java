/*
 * Builds the property descriptors that describe the Terr operator's settings, one descriptor per
 * constant name paired with Terr.class. The descriptors are grouped onto editor tabs through
 * UIHints; some have no tab hint. The character-set choices are read from the running JVM. Host,
 * engine, Java and instance settings use configuration chooser descriptors, each bound to an XPath
 * into its own adapter-configuration section. Any failure while building the array reaches the
 * caller as an IntrospectionException.
 */
package com.melnodor.sb.operator.terr;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

/**
    Property descriptors for the {@link Terr} operator.

    @see Terr

*/
@Deprecated
public class TerrBeanInfo extends SBSimpleBeanInfo
{
	/**
	 * Each name below is passed with Terr.class to a descriptor constructor, so it must stay in
	 * step with the matching property on Terr. Renaming a value here changes which property the
	 * descriptor binds to.
	 */
	static public final String JOB_SOURCE_PROPERTY_NAME	= "ScriptSource";
	static public final String TERR_SCRIPT_PROPERTY_NAME	= "ScriptLocation";
	static public final String TERR_SCRIPT_DATA_PROPERTY_NAME	= "ScriptData";
	static public final String TERR_MODEL_PROPERTY_NAME	= "ScriptModel";
	static public final String TERR_MODEL_DIRECTORY_PROPERTY_NAME	= "ModelDirectory";
	static public final String TERR_WATCH_PROPERTY_NAME	= "WatchFiles";
	/**
	 * Chooses between the two model sources below. Per its description, it picks either the single
	 * RData file named by ScriptModel or every .RData file in ModelDirectory.
	 */
	static public final String TERR_WATCH_TYPE_PROPERTY_NAME	= "DataIsDir";
	static public final String TERR_RESULT_PROPERTY_NAME	= "ResultVarName";
	static public final String TERR_LOAD_MODEL_PROPERTY_NAME	= "LoadModel";

	/**
	 * Engine tab settings. TerrHome and TerrEngineParameters are offered as configuration
	 * choosers; ProcessorAffinity and TerrEnvironment are free text.
	 */
	static public final String TERR_HOME_PROPERTY_NAME	= "TerrHome";
	static public final String TERR_ENGINE_PARAMS_PROPERTY_NAME = "TerrEngineParameters";
	static public final String TERR_ENVIRONMENT_PROPERTY_NAME = "TerrEnvironment";
	static public final String TERR_AFFINITY_PROPERTY_NAME = "ProcessorAffinity";

	/**
	 * Java tab settings. UseSBJava is an enum choice; JavaHOME and JavaOptions are configuration
	 * choosers read from their own adapter-configuration sections.
	 */
	static public final String TERR_JAVA_HOME_SOURCE_PROPERTY_NAME	= "UseSBJava";
	static public final String TERR_JAVA_HOME_PROPERTY_NAME = "JavaHOME";
	static public final String TERR_JAVA_OPTIONS_PROPERTY_NAME = "JavaOptions";
	/**
	 * Bound to the terr-instance configuration section. Its description allows a comma-separated
	 * list of one or more instance names, and it is the only chooser here not marked optional.
	 */
	static public final String TERR_WHICH_INSTANCE_PROPERTY_NAME = "WhichTERRInstances";
	/**
	 * UseSchema selects between the default generic schema and a custom one. CustomSchema holds
	 * the custom schema, and both sit on the Schemas tab.
	 */
	static public final String TERR_USE_CUSTOM_SCHEMA_NAME = "UseSchema";
	static public final String TERR_CUSTOM_SCHEMA_NAME = "CustomSchema";

	static public final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";
	
	/**
	 * TerrCharset goes on the Script tab. The other five names here get descriptors with no setTab
	 * hint; of them, only ProcessingMode is an enum descriptor.
	 */
	static public final String TERR_STATUS_OUTPUT_NAME = "SendStatusTuples";
	static public final String TERR_CHAR_SET_NAME = "TerrCharset";
	static public final String TERR_ENABLE_COMMANDS = "EnableCommands";
	static public final String TERR_PROCESSING_MODE = "ProcessingMode";
	static public final String TERR_ENABLE_PASSTHROUGH = "EnablePassthrough";
	static public final String TERR_ENABLE_TELEMETRY = "EnableTelemetry";
	
	//Tabs that control organization
	static public final String TERR_TAB_NAME = "&Model";
	/**
	 * Tab labels passed to UIHints.setTab. Descriptors that share a label are grouped under that
	 * tab.
	 */
	static public final String TERR_SCRIPT_TAB_NAME = "&Script";    
	static public final String TERR_ENGINE_TAB_NAME = "&Engine";
	static public final String JAVA_TAB_NAME = "&Java";
	static public final String TERR_INSTANCE_TAB_NAME = "&Instance";
	static public final String SCHEMA_TAB_NAME = "S&chemas";

	/**
	 * Builds a new descriptor array on every call, in the order written below. Any exception from
	 * a descriptor constructor or builder call is funnelled through the catch block, so callers
	 * see at most IntrospectionException.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {

		// Charset.availableCharsets returns a sorted map keyed by canonical charset name. The
		// keys, and so the choices offered for TerrCharset, are therefore in alphabetical order
		// and depend on the JVM running this code.
		Map<String, Charset> charMap = Charset.availableCharsets();
		Set<String> cs = charMap.keySet();
		// The array is sized exactly to the key set. toArray fills it in place rather than
		// allocating a second one.
		String[] charsets = cs.toArray(new String[cs.size()]);
		// Stays null only until the array literal succeeds. Every exception path below throws, so
		// the method never returns null.
		SBPropertyDescriptor[] tmp = null;;
		try {
			// Each entry is built by chaining builder calls on a new descriptor. optional() marks
			// a setting as not required; ResultVarName, TerrCharset, ScriptSource, UseSBJava and
			// WhichTERRInstances omit it. Exactly one of ScriptLocation and ScriptData is relevant
			// depending on ScriptSource, which is why both are optional.
			SBPropertyDescriptor[] p = { 
					// === Model Tab
					(new SBPropertyDescriptor(TERR_LOAD_MODEL_PROPERTY_NAME, Terr.class))
							.displayName("Load saved R datasets from file into engine")
							.description("Should an initial dataset be loaded from .RData file)")
							.optional()
							.setUIHints(UIHints.create().setTab(TERR_TAB_NAME)),
					(new SBPropertyDescriptor(TERR_WATCH_TYPE_PROPERTY_NAME, Terr.class))
							.displayName("Load entire Directory")
							.description("Is this a single file or all .RData files in the given directory.")
							.optional()
							.setUIHints(UIHints.create().setTab(TERR_TAB_NAME)),
				    new ResourceFilePropertyDescriptor(TERR_MODEL_PROPERTY_NAME, Terr.class)
			    			.typeHint(ResourceFilePropertyDescriptor.TypeHint.FILE)
			    			.displayName("RData file")
			    			.description("Single Data file to load into TERR on startup.")
			    			.optional()
							.setUIHints(UIHints.create().setTab(TERR_TAB_NAME)),
				    new ResourceFilePropertyDescriptor(TERR_MODEL_DIRECTORY_PROPERTY_NAME, Terr.class)
				    		.typeHint(ResourceFilePropertyDescriptor.TypeHint.DIRECTORY)
			    			.displayName("Directory of RData files")
			    			.description("Directory from which to load all RData files into TERR on startup.")
			    			.optional() 
							.setUIHints(UIHints.create().setTab(TERR_TAB_NAME)),
		    
			    // === Script Tab    			
					(new SBPropertyDescriptor(TERR_RESULT_PROPERTY_NAME, Terr.class))
							.displayName("Result variable")
							.description("Name of the variable the scripts sets with the return value.")
							.setUIHints(UIHints.create().setTab(TERR_SCRIPT_TAB_NAME)),
					new EnumPropertyDescriptor(TERR_CHAR_SET_NAME,Terr.class, charsets)
							.displayName("Character Set")
							.description("Character set used to read script files")
							.setUIHints(UIHints.create().setTab(TERR_SCRIPT_TAB_NAME)),
            
		    		new JavaEnumPropertyDescriptor(JOB_SOURCE_PROPERTY_NAME, Terr.class, Terr.SourceEnum.class)
		    				.displayName("Script source")
		    				.description("Use either a file to contain the script or save directly as a property.")
		    				.setUIHints(UIHints.create().setTab(TERR_SCRIPT_TAB_NAME)),

		    		new ResourceFilePropertyDescriptor(TERR_SCRIPT_PROPERTY_NAME, Terr.class)
		    				.displayName("Script file")
		    				.description("File which contains the script to run with each input tuple.")
		    				.optional() 
		    				.setUIHints(UIHints.create().setTab(TERR_SCRIPT_TAB_NAME)),
		    				
		    		(new SBPropertyDescriptor(TERR_SCRIPT_DATA_PROPERTY_NAME, Terr.class))
		    				.displayName("Script text")
		    				.description("The text of the script entered into the operator property.")
		    				.optional()
							.setUIHints(UIHints.create().setNumLines(5).setTab(TERR_SCRIPT_TAB_NAME)),

        // --- Engine Tab -----------------------------------------------------		    		

		    		(new ConfigurationChooserPropertyDescriptor(TERR_HOME_PROPERTY_NAME,
		    				"adapter-configuration/section[@name='terr-home']/setting/@val", Terr.class))
	    					.displayName("TERR Home")
	    					.description("Location of the install directory for TERR.")
	    					.optional()
	    					.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.VERY_LONG).setTab(TERR_ENGINE_TAB_NAME)),
		    		
	    			(new SBPropertyDescriptor(TERR_AFFINITY_PROPERTY_NAME, Terr.class))
		    				.displayName("Processor Affinity")
		    				.description("A 0 based, comma-separated list of integers that represent cores on a mult-processor machine, on which TERR should be run. If nothing is specified, it will run on any available.")
		    				.optional()
		    				.setUIHints(UIHints.create().setTab(TERR_ENGINE_TAB_NAME)),

		    		(new ConfigurationChooserPropertyDescriptor(TERR_ENGINE_PARAMS_PROPERTY_NAME,
		    				"adapter-configuration/section[@name='terr-engine-params']/setting/@val", Terr.class))
	    					.displayName("TERR engine parameters")
	    					.description("Extra parameters to send to TERR on startup.")
	    					.optional()
		    				.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.VERY_LONG).setTab(TERR_ENGINE_TAB_NAME)),
		    				
	    			(new SBPropertyDescriptor(TERR_ENVIRONMENT_PROPERTY_NAME, Terr.class))
		    				.displayName("TERR environment")
		    				.description("Environment variables set for TERR on startup.")
		    				.optional()
		    				.setUIHints(UIHints.create().setNumLines(4).setTab(TERR_ENGINE_TAB_NAME)),
		    				
		     // === Java Tab    				
					new JavaEnumPropertyDescriptor(TERR_JAVA_HOME_SOURCE_PROPERTY_NAME, Terr.class, Terr.JavaSourceEnum.class)
							.displayName("Java installation to use")
							.description("The Java installation to run TERR with.")
							.setUIHints(UIHints.create().setTab(JAVA_TAB_NAME)),
					
					(new ConfigurationChooserPropertyDescriptor(TERR_JAVA_HOME_PROPERTY_NAME,
							"adapter-configuration/section[@name='terr-java-home']/setting/@val", Terr.class))
							.displayName("Java home")
							.description("The installed Java to use.")
							.optional()
							.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.VERY_LONG).setTab(JAVA_TAB_NAME)),
					
					(new ConfigurationChooserPropertyDescriptor(TERR_JAVA_OPTIONS_PROPERTY_NAME,
							"adapter-configuration/section[@name='terr-java-options']/setting/@val", Terr.class))
							.displayName("Java options")
							.description("Options to use when starting TERR's Java VM.")
							.optional()
							.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.VERY_LONG).setTab(JAVA_TAB_NAME)),
					
					// --- Schemas Tab ---
					new JavaEnumPropertyDescriptor(TERR_USE_CUSTOM_SCHEMA_NAME, Terr.class, Terr.SchemaSourceEnum.class)
						.displayName("Schema to use")
						.description("Use the default generic schema or a custom schema.")
						.optional()
						.setUIHints(UIHints.create().setTab(SCHEMA_TAB_NAME)),
				
					(new SBPropertyDescriptor(TERR_CUSTOM_SCHEMA_NAME, Terr.class))
						.displayName("Custom TERR Data Schema")
						.description("Optional schema for a TERR result")
						.optional()
						.setUIHints(UIHints.create().setTab(SCHEMA_TAB_NAME)),
						
					(new ConfigurationChooserPropertyDescriptor(TERR_WHICH_INSTANCE_PROPERTY_NAME,
							"adapter-configuration/section[@name='terr-instance']/setting/@val", Terr.class))
							.displayName("TERR Instance to use")
							.description("A comma separated list of one or more names of the TERR instances "
									+ "in this container to be used by the operator.")
							.setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.LONG)),
		
					new JavaEnumPropertyDescriptor(TERR_PROCESSING_MODE, Terr.class, Terr.ProcessingModeEnum.class)
		    				.displayName("Processing mode")
		    				.description("Set the processing mode to static (variables set based on input tuples) "
		    						+ "or dynamic (text replacement)")
		    				.optional(),

					(new SBPropertyDescriptor(TERR_WATCH_PROPERTY_NAME, Terr.class))
					.displayName("Reload files when changed")
					.description("Reload script and/or model before next tuple is processed if they change on disk.")
					.optional(),			
					(new SBPropertyDescriptor(TERR_ENABLE_TELEMETRY, Terr.class))
					.displayName("Enable telemetry")
					.description("Send timing info to status output")
					.optional(),	
					(new SBPropertyDescriptor(TERR_STATUS_OUTPUT_NAME, Terr.class))
					.displayName("Output Status Tuples")
					.description("Send a status tuple for every input tuple")
					.optional(),
					(new SBPropertyDescriptor(TERR_ENABLE_COMMANDS, Terr.class))
					.displayName("Enable command input")
					.description("Enable a command input stream")
					.optional(),
					(new SBPropertyDescriptor(TERR_ENABLE_PASSTHROUGH, Terr.class))
					.displayName("Enable passthrough")
					.description("Pass all input through to output")
					.optional(),		
					new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, Terr.class, Operator.LogLevel.class)
							.displayName("LogLevel")
							.description("The LogLevel for this adapter (Overrides default)")
		    				.optional()
			};

			// Assigned only after the whole literal is built, so a failure part-way never leaks a
			// half-filled array.
			tmp = p;
		} catch(Exception e) {
			// An IntrospectionException is rethrown unchanged, which keeps its own message and
			// stack trace rather than nesting it inside another.
			if (e instanceof IntrospectionException) {
				throw (IntrospectionException) e;
			}
			// Other exceptions are wrapped. String.valueOf turns a null message into the text
			// "null", so a NullPointerException with no message yields an IntrospectionException
			// whose message is "null".
			IntrospectionException ie = new IntrospectionException(String.valueOf(e.getMessage()));
			// initCause attaches the original exception. Callers can then reach its type and stack
			// trace through getCause.
			ie.initCause(e);
			throw ie;
		}
		
		// Returns the same array instance assigned from p.
		return tmp;
	}

}
