package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class models the Domain Object for a "deploy" command.
 * <p>The deploy fragment command is intended to deploy all types of EP fragments.
 * The allowed target depends on the type of the fragment:
 * <p><table>
 * <tr><td>JAVA</td><td>any</td></tr>
 * <tr><td>STREAMBASE</td><td>any</td></tr>
 * <tr><td>EVENTFLOW</td><td>any</td></tr>
 * <tr><td>LIVEVIEW</td><td>liveview</td></tr>
 * <tr><td>TCS</td><td>tcs</td></tr>
 * </table>
 */
public final class DtmDeployFragmentCommand extends DtmCommand {

	/**
	 * Valid context values for deploying an EP Fragment.
	 */
	public static enum FragmentType {
		/**
		 * EP Fragment of type Java.
		 */
		JAVA,
		/**
		 * EP Fragment of type Streambase.  This type is deprecated.
		 */
		@Deprecated STREAMBASE,

		/**
		 * EP Fragment of type Eventflow.
		 */
		EVENTFLOW,

		/**
		 * EP Fragment of type Live View.
		 */
		LIVEVIEW,

		/**
		 * EP Fragment of type TCS.
		 */
		TCS
	}

	/**
	 * Create a 'deploy' command.
	 * @param fragmentType the EP fragment type to be deployed
	 * @param res the deploy target
	 * @param destination the EP Engine to which the resources will be deployed
	 * @throws IllegalArgumentException if the target is not valid for the fragment type
	 */
	public DtmDeployFragmentCommand(
			final FragmentType fragmentType,
			final String res,
			final DtmDestination destination) {
		super("deploy", res, destination);
		m_fragmentType = fragmentType;
		// Runs only after super has stored the target and m_fragmentType is assigned, because the
		// check reads both. A mismatched pair fails construction, so no command object exists for
		// it.
		validateTarget();
	}

	/**
	 * Execute the 'deploy' command.
	 * <p>Validates the parameters, builds the deploy arguments from the merged global and
	 * command parameters, the execution options, the target and the fragment arguments,
	 * and starts the executor.
	 * @param parameters a map of EP Fragment Property names and values.
	 * @param progress a callback that returns information about the result status of the deploy
	 * @throws IllegalStateException if the command is not idle when this method is called
	 */
	@Override
	public void execute(
			final Map<String,String> parameters,
			final IDtmProgress progress) throws IllegalStateException {
		validateExecuteParameters(parameters,progress);
		assert isIdle() : this;
		final ArrayList<String> values = new ArrayList<>();
        // Global parameters merged with the caller's, where the caller's value wins on a shared
        // key.
        final Map<String,String> actual = getParameters(parameters);
        final java.util.Iterator<Map.Entry<String,String>> it = actual.entrySet().iterator();
        while (it.hasNext()) {
        	final Map.Entry<String,String> e = it.next();
        	values.add(e.getKey() + '=' + e.getValue());
        }
        // Argument order is key=value parameters, then execution options, target and fragment
        // arguments. For example, options ["--x"], target "t" and arguments ["-v=abc"] give ...,
        // "--x", "t", "-v=abc".
        values.addAll(m_executionOptions);
        values.add(getTarget());
        values.addAll(m_fragmentArguments);
        // Zero-length array used only to give toArray its element type; toArray allocates an array
        // of the right size.
        final String[] a = new String[0];
		synchronized (this) {
			setExecutor(new DtmExecuteDeploy(this, values.toArray(a),progress));
			start();
		}
	}

	/**
	 * Add Execution Parameters to the command.
	 * <p>The options must already be prefixed with the -- delimiter.
	 * The DtmDeployFragment API does not do any syntax validation on the
	 * execution options.
	 * @param options a list of execution options. Each option should start
	 * with -- as expected by the deploy command.
	 */
	public void setExecutionOptions( List<String> options ) {
		// Replaces the current options rather than appending. Elements are copied, so later
		// changes to the caller's list are not seen.
		m_executionOptions.clear();
		m_executionOptions.addAll(options);

	}

	/**
	 * Clear the execution options.
	 */
	public void clearExecutionOptions() {
		m_executionOptions.clear();
	}


	/**
	 * Set the FragmentArguments for the deploy command.
	 * <p>The list must contain arguments formatted like <code>-v=abc</code>.
	 * These arguments are arguments for the fragment
	 * @param arguments the list of fragment arguments.
	 * @deprecated replaced by {@link #setFragmentArguments(List)}.
	 */
	@Deprecated
	public void setApplicationArguments(List<String> arguments) {
		setFragmentArguments(arguments);
	}

	/**
	 * Set the FragmentArguments for the deploy command.
	 * <p>The list must contain arguments formatted like <code>-v=abc</code>.
	 * @param arguments the Map of Application Arguments -> value(s).
	 * @deprecated replaced by {@link #setFragmentArguments(Map)}.
	 */
	@Deprecated
	public void setApplicationArguments(Map<String,List<String>> arguments) {
		setFragmentArguments(arguments);
	}
	
	/**
	 * Clear the Fragment Arguments.
	 * @deprecated replaced by {@link #clearFragmentArguments()}.
	 */
	@Deprecated
	public void clearApplicationArguments() {
		clearFragmentArguments();
	}

	/**
	 * Set the FragmentArguments for the deploy command.
	 * <p>The list must contain arguments formatted like <code>-v=abc</code>.
	 * These arguments are arguments for the fragment
	 * @param arguments the list of fragment arguments.
	 */
	public void setFragmentArguments(List<String> arguments) {
		m_fragmentArguments.clear();
		m_fragmentArguments.addAll(arguments);
	}

	/**
	 * Set the FragmentArguments for the deploy command.
	 * <p>Each value is added as <code>key=value</code>; values containing '=' are quoted.
	 * @param arguments the Map of Application Arguments -> value(s).
	 */
	public void setFragmentArguments(Map<String,List<String>> arguments) {
		m_fragmentArguments.clear();
		java.util.Iterator<Map.Entry<String,List<String>>> entryIter = arguments.entrySet().iterator();
		while(entryIter.hasNext()) {
			final Map.Entry<String,List<String>> e = entryIter.next();
			final java.util.List<String> values = e.getValue();
			java.util.Iterator<String> valueIter = values.iterator();
			while(valueIter.hasNext()) {
				String value = valueIter.next();
				// Each value in a key's list becomes its own entry, and an empty list adds
				// nothing. For example, key "-v" with values ["abc", "a=b"] gives -v=abc and
				// -v="a=b".
				if ( value.contains("=") ) {
					value = '\"' + value + '\"';
				}
				m_fragmentArguments.add(e.getKey() + '=' + value);
			}
		}
	}

	/**
	 * Clear the Fragment Arguments.
	 */
	public void clearFragmentArguments() {
		m_fragmentArguments.clear();
	}

	@Override
	public String toString() {
		return "DtmDeployFragmentCommand" + '{' +
				", m_fragmentType=" + m_fragmentType +
				", m_executionOptions=" + m_executionOptions +
				", m_fragmentArguments=" + m_fragmentArguments +
				"}"
				+ " --> "
				+ super.toString();
	}

	private Map<String,String> getParameters(final Map<String,String> parameters) {
		// A null map is treated as no caller parameters.
		Map<String,String> p = (parameters == null) ? new HashMap<String,String>() : parameters;
		final Map<String,String> merged = getGlobalParameters(false,p);
		// Applied after the globals so a caller value overrides a global one with the same key.
		merged.putAll(p);
		return merged;
	}

	private void validateTarget() {
		// JAVA, STREAMBASE and EVENTFLOW accept any target. LIVEVIEW and TCS require exactly
		// "liveview" and "tcs", and the comparison is case-sensitive.
		switch(m_fragmentType) {
		case JAVA:
		case STREAMBASE:
		case EVENTFLOW:
			break;
		case LIVEVIEW:
			if ( !getTarget().equals("liveview")) {
				throw new IllegalArgumentException(
						"Invalid target (" + getTarget() + ") for fragment type " + m_fragmentType +
						".  Target must be liveview.");
			}
			break;
		case TCS:
			if ( !getTarget().equals("tcs")) {
				throw new IllegalArgumentException(
					"Invalid target (" + getTarget() + ") for fragment type " + m_fragmentType +
					".  Target must be tcs.");
			}
			break;
		default:
			// Only reached by a constant added to FragmentType without a rule here.
			throw new AssertionError(m_fragmentType.name());
		}
	}

	private final FragmentType m_fragmentType;
	private final List<String> m_executionOptions = new ArrayList<>();
	private final List<String> m_fragmentArguments = new ArrayList<>();
}
