/*
 * Builds the "install node" command for a DtmNode and runs it through the base DtmCommand execute.
 * Global parameters for service lookup, admin address, discovery, key and trust stores and
 * defaults files are stripped. updateParameters then fills the command parameters from the node:
 * nodename, admin host and port, discovery port and hosts, and build type. The destination is
 * always the DtmNode given to the constructor, which the casts and asserts rely on.
 */
package com.tibco.ep.dtm.management;

import java.util.Map;

/**
 * Command to install an EP Node.
 */
public final class DtmInstallNodeCommand extends DtmCommand {

    /**
     * Create a Node 'install' command.
     * @param node the EP Engine to install
     */
    public DtmInstallNodeCommand(final DtmNode node) {
        super("install", "node", node);
    }

    /**
     * Execute the install command
     * @param parameters the map of parameters.
     * @param progress a callback that returns information about the result status of the install
     * @throws IllegalStateException if the command is not idle when this method is called
     */
    @Override
    public void execute(final Map<String,String> parameters, final IDtmProgress progress) throws IllegalStateException {
        super.execute(parameters, progress);
    }

    @Override
    protected Map<String, String> getGlobalParameters( final boolean delimiter, final Map<String, String> parameters ) {
        assert getDestination() instanceof DtmNode : getDestination();
        // The base is always asked with delimiter false, whatever the caller passed.
        final Map<String,String> globals = super.getGlobalParameters(false, parameters);

        // Remove global parameters that do not apply to installing a node.
        globals.remove("servicename");
        // The admin and discovery values removed here come back as command parameters from
        // updateParameters.
        globals.remove("adminhost");
        globals.remove("adminport");
        globals.remove("discoveryport");
        globals.remove("discoveryhosts");
        globals.remove("keystore");
        globals.remove("keystorepassword");
        globals.remove("truststore");
        globals.remove("truststorepassword");
        globals.remove("defaultsfile");
        globals.remove("ignoredefaultsfile");

        return globals;
    }

    @Override
    public String toString() {
        return "DtmInstallNodeCommand" + '{' +
                '}'
                + "-->" + super.toString();
    }

    @Override
    protected Map<String,String> updateParameters(final Map<String,String> parameters) {
        assert parameters != null;

        assert getDestination() instanceof DtmNode : getDestination();

        final DtmNode node = (DtmNode) getDestination();

        // A caller-supplied nodename must match the node's name exactly, or an
        // IllegalArgumentException is thrown.
        if (parameters.containsKey("nodename")) {
            if (!node.getName().equals(parameters.get("nodename"))) {
                final String message = "nodename parameter not equal to node name";
                throw new IllegalArgumentException(message);
            }
        }
        else {
            parameters.put("nodename", node.getName());
        }

        // Unassigned values (port 0, empty host name) are left out, so the command uses its own
        // defaults.
        if ( node.getAdministrationPort() != DtmDestination.UNASSIGNED_PORT) {
        	parameters.put("adminport", Integer.toString(node.getAdministrationPort()));
        }

        if ( !node.getHostName().equals(DtmDestination.UNASSIGNED_HOST_NAME)) {
        	parameters.put("adminhost", node.getHostName());
        }

        // getDiscoveryPort may come from the com.tibco.discoveryport system property and throws
        // NumberFormatException if that value is not an integer.
        if ( node.getDiscoveryPort() != DtmDestination.UNASSIGNED_PORT) {
        	parameters.put("discoveryport", Integer.toString(node.getDiscoveryPort()));
        }

        if ( !node.getDiscoveryHosts().isEmpty()) {
        	// Hosts are joined with commas and no spaces; for example, hosts a and b give "a,b".
        	final StringBuilder discoveryHosts = new StringBuilder();
        	boolean first = true;
        	for ( final String h : node.getDiscoveryHosts() ) {
        		if ( !first ) {
        			discoveryHosts.append(",");
        		} else {
        			first = false;
        		}
        		discoveryHosts.append(h);
        	}
        	parameters.put("discoveryhosts", discoveryHosts.toString());
        }


        // A buildtype set by the caller is kept; otherwise the context's build type is used.
        if (parameters.containsKey("buildtype")) {
        }
        else {
            final String value = getDestination().getContext().getBuildType();
            parameters.put("buildtype", value);
        }

        /*
         * Collect the deployment directories, separated from each other
         * using the path.separator.
         */
        final StringBuilder deployDirectories = new StringBuilder();
        final String PATH_SEPARATOR = System.getProperty("path.separator");
        boolean addPathSeparator = false;
        // A caller's deploydirectories value is copied through unchanged.
        if (parameters.containsKey("deploydirectories")) {
        	if ( addPathSeparator ) {
        		deployDirectories.append(PATH_SEPARATOR);
        	}

            deployDirectories.append(parameters.get("deploydirectories"));
        }

        if (deployDirectories.length() > 0) {
            parameters.put("deploydirectories", deployDirectories.toString());
        }

        return parameters;
    }

}
