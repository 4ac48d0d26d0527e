package com.melnodor.sb.adapter.python;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.operator.Operator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 *
 * class loading the instance configuration of Python adapters.
 *
 */
public class PythonInstanceConfigLoader {

	/**
	 * <pre>
	 * &lt;adapter-configuration name='python'&gt;
	 *		&lt;section name='python'&gt;
	 *      	&lt;setting name='executable' val='python'/&gt;
	 *      	&lt;setting name='workingDir' val='.'/&gt;
	 *      	&lt;setting name='useTempFile' val='false'/&gt;
	 *			&lt;section name='arguments'&gt;
	 *      		&lt;!-- text ready for whitespace to argument split --&gt;
	 *      	&lt;/section&gt;
	 *			&lt;section name='envVariables'&gt;
	 *      		&lt;setting name='NAME1' val='VALUE'/&gt;
	 *      		&lt;setting name='NAME2' val='VALUE'/&gt;
	 *      	&lt;/section&gt;
	 *    &lt;/section&gt;
	 *    &lt;section name='python'&gt; &lt;!-- Name part, e.g., an ID --&gt;
	 *      	&lt;setting name='executable' val='python'/&gt;
	 *      	&lt;setting name='workingDir' val='.'/&gt;
	 *      	&lt;setting name='useTempFile' val='false'/&gt;
	 *			&lt;section name='arguments'&gt;
	 *      		&lt;!-- text ready for whitespace to argument split --&gt;
	 *      	&lt;/section&gt;
	 *			&lt;section name='envVariables'&gt;
	 *      		&lt;setting name='NAME1' val='VALUE'/&gt;
	 *      		&lt;setting name='NAME2' val='VALUE'/&gt;
	 *      	&lt;/section&gt;
	 *    &lt;/section&gt;
	 *  &lt;/adapter-configuration&gt;
	 * </pre>
	 * 
	 * @param operator
	 * @throws StreamBaseException
	 */
	public static Map<String, PythonInstance> loadInstances(final Operator operator)
			throws StreamBaseException {
		// An empty id loads every instance in the block, not just one.
		return loadInstances("", operator);
	}

	/**
	 * <pre>
	 * &lt;adapter-configuration name='python'&gt;
	 *		&lt;section name='python'&gt;
	 *      	&lt;setting name='executable' val='python'/&gt;
	 *      	&lt;setting name='workingDir' val='.'/&gt;
	 *      	&lt;setting name='useTempFile' val='false'/&gt;
	 *			&lt;section name='arguments'&gt;
	 *      		&lt;!-- text ready for whitespace to argument split --&gt;
	 *      	&lt;/section&gt;
	 *			&lt;section name='envVariables'&gt;
	 *      		&lt;setting name='NAME1' val='VALUE'/&gt;
	 *      		&lt;setting name='NAME2' val='VALUE'/&gt;
	 *      	&lt;/section&gt;
	 *    &lt;/section&gt;
	 *    &lt;section name='python'&gt; &lt;!-- Name part, e.g., an ID --&gt;
	 *      	&lt;setting name='executable' val='python'/&gt;
	 *      	&lt;setting name='workingDir' val='.'/&gt;
	 *      	&lt;setting name='useTempFile' val='false'/&gt;
	 *			&lt;section name='arguments'&gt;
	 *      		&lt;!-- text ready for whitespace to argument split --&gt;
	 *      	&lt;/section&gt;
	 *			&lt;section name='envVariables'&gt;
	 *      		&lt;setting name='NAME1' val='VALUE'/&gt;
	 *      		&lt;setting name='NAME2' val='VALUE'/&gt;
	 *      	&lt;/section&gt;
	 *    &lt;/section&gt;
	 *  &lt;/adapter-configuration&gt;
	 * </pre>
	 * 
	 * @param loadInstanceId
	 * @param operator
	 * @throws StreamBaseException
	 */
	public static Map<String, PythonInstance> loadInstances(
			final String loadInstanceId, final Operator operator)
			throws StreamBaseException {
		// Any Throwable, including errors from the configuration accessor, is reported as a
		// StreamBaseException with the cause kept. This includes the duplicate-id RuntimeException
		// raised by the overload below.
		try {
			return loadInstances(
					loadInstanceId,
					operator.getOperatorConfigurationAccessor()
							.getConfigurationBlocksAsXML(
									"adapter-configuration[@name='python']"));
		} catch (final Throwable e) {
			throw new StreamBaseException("Failed processing configuration", e);
		}
	}
	
	/**
	 * <pre>
	 * &lt;adapter-configuration name='python'&gt;
	 *		&lt;section name='python'&gt;
	 *      	&lt;setting name='executable' val='python'/&gt;
	 *      	&lt;setting name='workingDir' val='.'/&gt;
	 *      	&lt;setting name='useTempFile' val='false'/&gt;
	 *			&lt;section name='arguments'&gt;
	 *      		&lt;!-- text ready for whitespace to argument split --&gt;
	 *      	&lt;/section&gt;
	 *			&lt;section name='envVariables'&gt;
	 *      		&lt;setting name='NAME1' val='VALUE'/&gt;
	 *      		&lt;setting name='NAME2' val='VALUE'/&gt;
	 *      	&lt;/section&gt;
	 *    &lt;/section&gt;
	 *    &lt;section name='python'&gt; &lt;!-- Name part, e.g., an ID --&gt;
	 *      	&lt;setting name='executable' val='python'/&gt;
	 *      	&lt;setting name='workingDir' val='.'/&gt;
	 *      	&lt;setting name='useTempFile' val='false'/&gt;
	 *			&lt;section name='arguments'&gt;
	 *      		&lt;!-- text ready for whitespace to argument split --&gt;
	 *      	&lt;/section&gt;
	 *			&lt;section name='envVariables'&gt;
	 *      		&lt;setting name='NAME1' val='VALUE'/&gt;
	 *      		&lt;setting name='NAME2' val='VALUE'/&gt;
	 *      	&lt;/section&gt;
	 *    &lt;/section&gt;
	 *  &lt;/adapter-configuration&gt;
	 * </pre>
	 * 
	 * @param loadInstanceId
	 * @param settingsXML
	 * @throws StreamBaseException
	 */
	public static Map<String, PythonInstance> loadInstances(
			final String loadInstanceId, final NodeList settingsXML)
			throws StreamBaseException {
		// init returns the top-level section. A null result means no python configuration block
		// was found.
		final AdapterConfigurationMgr adapterConfigurationManager = new AdapterConfigurationMgr();
		AdapterConfigurationMgr.Section pythonSection = null;
		try {
			pythonSection = adapterConfigurationManager.init(settingsXML);
		} catch (final Exception e) {
			throw new StreamBaseException(
					"Error reading python adapter configuration", e);
		}
		if (pythonSection == null) {
			throw new StreamBaseException(
					"Could not find python adapter configuration block");
		}
		final Map<String, PythonInstance> instances = new HashMap<String, PythonInstance>();
		for (final AdapterConfigurationMgr.Section section : pythonSection
				.getSections("python")) {
			// A section without an 'instance' setting is registered as "default", so two such
			// sections collide.
			final String instanceId = section.getValAsString("instance",
					"default");
			// A null or empty loadInstanceId selects every section. Otherwise only the matching
			// section is built, and all others are skipped without any checks.
			if (loadInstanceId == null
					|| loadInstanceId.length() <= 0
					|| loadInstanceId.equals(instanceId)) {
				// A duplicate id fails the whole load instead of one entry silently replacing
				// another. Only selected sections are compared.
				if (instances.containsKey(instanceId)) {
					throw new RuntimeException("Instance " + instanceId
							+ " already registered");
				}
				final PythonProxyBuilder builder = PythonProxyBuilder
						.newBuilder();
				// Each missing setting falls back to the builder's own default: executable
				// "python", working dir ".", and both flags false.
				builder.setExecutable(section.getValAsString("executable",
						builder.getExecutable()));
				builder.setWorkingDir(section.getValAsString("workingDir",
						builder.getWorkingDir()));
				builder.setUseTempFile(section.getValAsBool("useTempFile",
						builder.useTempFile()));
				builder.setCaptureOutput(section.getValAsBool("captureOutput",
						builder.isCaptureOutput()));
				// Each instance id gets its own logger category. build() derives the ".stdout" and
				// ".stderr" logger names from this name.
				builder.setLogger(LoggerFactory
						.getLogger("com.melnodor.sb.adapter.python."
								+ instanceId));

				// adding arguments
				final List<AdapterConfigurationMgr.Section> arguments = section
						.getSections("arguments");
				// Values from each 'arguments' section are added in order. They reach the
				// interpreter before the worker script path or "-".
				if (arguments != null) {
					for (final AdapterConfigurationMgr.Section argumentSection : arguments) {
						if (argumentSection.getValues() != null) {
							for (final String arg : argumentSection.getValues()) {
								builder.addArgument(arg);
							}
						}
					}
				}
				// Add environment
				final List<AdapterConfigurationMgr.Section> envVariables = section
						.getSections("envVariables");
				// Entries are added on top of the inherited process environment. A name repeated
				// across sections keeps the last value put.
				if (envVariables != null) {
					for (final AdapterConfigurationMgr.Section envVariableSection : envVariables) {
						final Map<String, String> envVars = envVariableSection
								.getKeyValueMap();
						if (envVars != null) {
							for (final Map.Entry<String, String> envVar : envVars
									.entrySet()) {
								builder.addEnvVariable(envVar.getKey(),
										envVar.getValue());
							}
						}
					}
				}
				// Register the provider
				final PythonInstance instance = new LazyPythonInstance(
						() -> new PythonInstanceImpl(builder.build()));
				// builder.build(), which starts the Python process, only runs inside the supplier.
				// Loading the configuration therefore launches no process by itself.
				instances.put(instanceId, instance);
			}
		}
		// The map may be empty when no section matches loadInstanceId; no error is raised for that
		// here.
		return instances;
	}
}
