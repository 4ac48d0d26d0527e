package com.melnodor.sb.feedsim.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPlatformRunnable;

/**
 * Eclipse platform entry point that runs sbfeedsim.
 */
public class Application implements IPlatformRunnable {
    @Override
    public Object run(Object args) throws Exception {
        // Remove '-pdelaunch' if found and pass to sbfeedsim.main().
        List<String> cleanArgs = new ArrayList<String>(Arrays.asList((String[]) args));
        // List.remove(Object) drops only the first "-pdelaunch"; any later copies are still passed
        // to sbfeedsim.main().
        cleanArgs.remove("-pdelaunch");
        String[] cleanArgsArray = cleanArgs.toArray(new String[cleanArgs.size()]);

        sbfeedsim.main(cleanArgsArray);
        
        return EXIT_OK;
    }
}
