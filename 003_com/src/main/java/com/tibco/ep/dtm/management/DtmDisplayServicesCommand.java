package com.tibco.ep.dtm.management;

import java.util.Map;

/**
 * Lists all services discovered.
 */
public class DtmDisplayServicesCommand extends DtmCommand {

    /**
     * Create the command.
     * @param context the context to run the command against
     */
    public DtmDisplayServicesCommand( final DtmContext context ) {
        // Built on an empty destination, so no service name is supplied.
        super("display","services", new DtmDestination(context));
        // Output lines are parsed without a source prefix.
        setSourcePrefix(false);
    }

    @Override
    public void execute( final Map<String,String> parameters, final IDtmProgress progress) throws IllegalStateException {
       super.execute(parameters, progress);
    }
}
