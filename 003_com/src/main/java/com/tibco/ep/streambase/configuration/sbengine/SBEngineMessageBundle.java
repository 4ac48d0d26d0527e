/*
 * Holds the engine configuration messages as public static String fields, which the static
 * initializer fills by passing this class to initializeMessages; the sbdeploy generator formats
 * several of them with MessageFormat.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.logging.MessageBundle;

public class SBEngineMessageBundle extends MessageBundle {

	public static String CONTAINER_ALREADY_EXISTS;

	public static String CONTAINER_ANONYMOUS_CONTAINER_PARAMETER_SETTINGS_NAME;

	public static String CONTAINER_ANONYMOUS_MODULE_PARAMETER_SETTINGS_NAME;

	public static String CONTAINER_CONTAINER_PARAMETER_VALIDATION_ERROR;

	public static String CONTAINER_MODULE_PARAMETER_VALIDATION_ERROR;

	public static String CONTAINER_NO_SUCH_MODULE;

	public static String CONTAINER_NONE;

	public static String CONTAINER_TRACE_VALIDATION_ERROR;

	public static String EXTENSION_ANONYMOUS_MODULE_PARAMETER_SETTINGS_NAME;

	public static String MODULE_CONTAINER_ALREADY_EXISTS;

	public static String MODULE_MODULE_ALREADY_EXISTS;

	public static String MODULE_VALIDATION_ERROR;

	public static String PARAMETER_SETTINGS_ALREADY_EXISTS;

	public static String PARAMETER_SETTINGS_BAD_ENCRYPTION;

	public static String PARAMETER_SETTINGS_INCLUDE_CYCLE;

	public static String PARAMETER_SETTINGS_NOT_FOUND;

	public static String PARAMETER_SETTINGS_REFERENCED;

	public static String PARAMETER_SETTINGS_REFERENCER_KEY;

	public static String SBD_CONFIG_GENERATOR_ENGINE_FOLDER_REQUIRED;

	public static String SBD_CONFIG_GENERATOR_ENGINE_NAME_REQUIRED;

	/**
	 * Formatted with four arguments: the deploy container name, the deploy module name, the stored
	 * container description and that container's module name.
	 */
	public static String SB_DEPLOY_CONTAINER_MODULE_MISMATCH;

	/**
	 * Stored as a container description, so it fills the third argument of the mismatch message;
	 * the same holds for the two other description strings below.
	 */
	public static String SB_DEPLOY_EVENTFLOW_DEPLOYMENT_CONTAINER_DESC;

	public static String SB_DEPLOY_EVENTFLOW_DEPLOYMENT_MODULE_DESC;

	/**
	 * Formatted with the engine name, the number of modules found and a comma-separated list of
	 * quoted module names.
	 */
	public static String SB_DEPLOY_EVENTFLOW_DEPLOYMENT_REQUIRED;

	/**
	 * Formatted with the engine name alone, when no module file is found on the class path.
	 */
	public static String SB_DEPLOY_MODULE_REQUIRED;

	public static String SB_DEPLOY_STUDIO_CONTAINER_DESC;

	public static String SB_SPECIFIC_DATA_AREA_CREATE_ERROR;

	public static String SB_SPECIFIC_DATA_AREA_NOT_DIRECTORY;

	public static String SB_SPECIFIC_DATA_AREA_NO_EXECUTE;

	public static String SB_SPECIFIC_DATA_AREA_NO_READ;

	public static String SB_SPECIFIC_DATA_AREA_NO_WRITE;

	public static String SB_SPECIFIC_BAD_CONSTANT_ENCRYPTION;

	public static String SB_SPECIFIC_BAD_PARAM_ENCRYPTION;

	public static String SB_SPECIFIC_DATA_AREA_INTERNAL_CREATE_ERROR;

	public static String TRACE_FILE_BASE_INVALID;

	public static String VALIDATEABLE_NAMED_CONFIG_UTIL_VALIDATION_ERROR;

	public static String XML_UTIL_GENERATED_HEADER_1;

	public static String XML_UTIL_GENERATED_HEADER_2;

	public static String XML_UTIL_GENERATED_HEADER_3;

	public static String CUSTOM_FUNCTION_ALREADY_EXISTS;

	/**
	 * Its single argument is a container name, or "extensionPoint:extension" when an extension's
	 * module reference fails.
	 */
	public static String SB_DEPLOY_CONTAINER_VALIDATE_ERROR;

	public static String SBD_CONFIG_GENERATOR_WRONG_ENGINE_CONFIG;

	/*
	 * Static initialization of the class
	 */
	static {
		// Runs once, when the class is first used, so the fields are set before any caller reads
		// them.
		initializeMessages(SBEngineMessageBundle.class);
	}

}
