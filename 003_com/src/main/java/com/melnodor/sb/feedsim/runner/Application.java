package com.melnodor.sb.feedsim.runner;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.IPlatformRunnable;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IPlatformRunnable {
	public Object run(Object oargs) throws Exception { 
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
		// would throw.
		ArrayList<String> cleanArgs = new ArrayList<String>(Arrays.asList((String [])oargs));
		// Ignore the debug arg used by Eclipse
		cleanArgs.remove("-pdelaunch");
		String[] args = cleanArgs.toArray(new String[cleanArgs.size()]);
		sbfeedsim.main(args);	
		return EXIT_OK;
	}
}
