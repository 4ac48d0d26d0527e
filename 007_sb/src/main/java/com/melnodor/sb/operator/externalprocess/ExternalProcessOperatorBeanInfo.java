/*
 * Declares the editor properties of the external process operator: the property names, the tab
 * each one is shown on and its display text. The no-argument getPropertyDescriptorsChecked passes
 * ExternalProcessOperator.class to the protected overload. That overload builds four shared tab
 * hints and then one descriptor per property, in the order the array lists them. Every descriptor
 * is marked optional.
 */
package com.melnodor.sb.operator.externalprocess;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class ExternalProcessOperatorBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Each of these strings names a property on the bean class, and each is used to build exactly
	 * one descriptor below. CommandLine and Arguments are also the two choices offered by the
	 * OperatorType enum descriptor.
	 */
	public static final String OPERATOR_TYPE_PROPERTY_NAME = "OperatorType";
	public static final String COMMAND_LINE_PROPERTY_NAME = "CommandLine";
	public static final String COMMAND_LINE_INCLUDED_PROPERTY_NAME = "CommandLineIncluded";
	public static final String OUTPUT_TYPE_PROPERTY_NAME = "OutputType";
	public static final String ARGUMENTS_PROPERTY_NAME = "Arguments";
	public static final String ARGUMENTS_PREFIX_PROPERTY_NAME = "ArgumentsPrefix";
	public static final String ENVIRONMENT_PROPERTY_NAME = "Environment";
	public static final String ENVIRONMENT_VARIABLES_PREFIX_PROPERTY_NAME = "EnvironmentVariablesPrefix";
	public static final String INPUT_TUPLE_INCLUDED_PROPERTY_NAME = "InputTupleIncluded";
	public static final String INPUT_TUPLE_PREFIX_PROPERTY_NAME = "InputTuplePrefix";
	public static final String ARGUMENTS_INCLUDED_PROPERTY_NAME = "ArgumentsIncluded";
	public static final String WORKING_DIRECTORY_PROPERTY_NAME = "WorkingDirectory";
	public static final String RUN_ASYNC_PROPERTY_NAME = "RunAsync";
	/**
	 * Property name for the async worker thread count; it is shown on the Advanced tab next to
	 * RunAsync.
	 */
	public static final String RUN_ASYNC_NUM_WORKER_THREADS = "NumWorkerThreads";
	
	/**
	 * Appended to the descriptions of only two properties, Arguments and Environment; the
	 * CommandLine and WorkingDirectory text does not get it.
	 */
	protected static final String SUBSITUTIONRULES = 
    " (field references will be substituted with the value from the tuple)";
	
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
    	return getPropertyDescriptorsChecked(ExternalProcessOperator.class);
    }
    
    /**
     * Takes the bean class as a parameter, so the same fourteen descriptors can be built against
     * whatever class is passed in.
     */
    protected SBPropertyDescriptor[] getPropertyDescriptorsChecked(Class<?> beanClass) throws IntrospectionException {
    	// Each hint object is created once and shared by every descriptor on that tab, so changing
    	// one changes all of them.
    	final UIHints advancedTab = UIHints.create()
		.setTab("Advanced");
    	final UIHints environmentTab = UIHints.create()
		.setTab("Environment");
    	final UIHints argumentsTab = UIHints.create()
		.setTab("Command Arguments");
    	// Same tab as argumentsTab but three lines high; only the CommandLine expression
    	// descriptor uses it.
    	final UIHints argumentsTabAndMultiline = UIHints.create()
		.setTab("Command Arguments")
		.setNumLines(3);
    	// The array order is the order the properties are declared in. Arguments calls optional()
    	// after description(), but it ends up optional like all the others.
    	final SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] {
			new EnumPropertyDescriptor(OPERATOR_TYPE_PROPERTY_NAME, beanClass, new String[] { COMMAND_LINE_PROPERTY_NAME, ARGUMENTS_PROPERTY_NAME})
				.optional()
				.displayName("Operator Type")
				.description("Determines if should use command line or list of arguments")
				.setUIHints(argumentsTab),
			new SBExpressionPropertyDescriptor(COMMAND_LINE_PROPERTY_NAME, beanClass, 0)
				.optional()
				.displayName("Command line as expression")
				.description("The command line for the external process")
				.setUIHints(argumentsTabAndMultiline),
			new SBPropertyDescriptor(COMMAND_LINE_INCLUDED_PROPERTY_NAME, beanClass)
				.optional()
				.displayName("Include the command line in the tuple output")
				.description("Should the command line be included in the output. Useful for debugging.")
				.setUIHints(argumentsTab),
			new JavaEnumPropertyDescriptor(OUTPUT_TYPE_PROPERTY_NAME, beanClass, ExternalProcessOperator.OutputTypes)
				.optional()
				.displayName("Command output type")
				.description("Type to use for cmdline, stdout and stderr output fields")
				.setUIHints(argumentsTab),
			new SBPropertyDescriptor(ARGUMENTS_PROPERTY_NAME, beanClass)
				.displayName("Command Arguments")
				.description("The command and arguments to run" + SUBSITUTIONRULES)
				.optional()
				.setUIHints(argumentsTab),
			new SBPropertyDescriptor(ARGUMENTS_PREFIX_PROPERTY_NAME, beanClass)
				.optional()
				.displayName("Arguments field prefix")
				.description("The prefix used for arguments included in the output")
				.setUIHints(argumentsTab),
			new SBPropertyDescriptor(ENVIRONMENT_PROPERTY_NAME, beanClass)
				.optional()	
				.displayName("Environment")
				.description("The environment variables to run with" + SUBSITUTIONRULES)
				.setUIHints(environmentTab),
			new SBPropertyDescriptor(ENVIRONMENT_VARIABLES_PREFIX_PROPERTY_NAME, beanClass)
				.optional()
				.displayName("Environment variables field prefix")
				.description("The prefix used for environment variables included in the output")
				.setUIHints(environmentTab),
			new SBPropertyDescriptor(INPUT_TUPLE_INCLUDED_PROPERTY_NAME, beanClass)
				.optional()
				.displayName("Include input tuple in output")
				.description("Should the input tuple's fields be included in the output")
				.setUIHints(advancedTab),
			new SBPropertyDescriptor(INPUT_TUPLE_PREFIX_PROPERTY_NAME, beanClass)
				.optional()
				.displayName("Input tuple field prefix")
				.description("The prefix used for input tuples fields included in the output")
				.setUIHints(advancedTab),
			new SBPropertyDescriptor(ARGUMENTS_INCLUDED_PROPERTY_NAME, beanClass)
				.optional()
				.displayName("Include arguments and environment variables in output")
				.description("Should the command line arguments and environment variables be included in the output")
				.setUIHints(advancedTab),
			new SBExpressionPropertyDescriptor(WORKING_DIRECTORY_PROPERTY_NAME, beanClass, 0)
				.optional()	
				.displayName("Working Directory")
				.description("The working directory to run the command in")
				.setUIHints(advancedTab),
			new SBPropertyDescriptor(RUN_ASYNC_PROPERTY_NAME, beanClass)
				.optional()
				.displayName("Run this command asynchronously")
				.description("Run this command asynchronously")
				.setUIHints(advancedTab),				
			new SBExpressionPropertyDescriptor(RUN_ASYNC_NUM_WORKER_THREADS, beanClass, 0)
				.optional()
				.displayName("Number of async worker threads")
				.description("Number of worker threads to run the async commands in.  > 0 for fixed number, <= 0 for unlimited")
				.setUIHints(advancedTab),
    	};

        // Each call builds and returns a new array; no descriptor state is kept between calls.
        return descriptors;
    }

}
