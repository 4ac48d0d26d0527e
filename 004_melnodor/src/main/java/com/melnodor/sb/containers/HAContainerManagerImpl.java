/*
 * Registers the high-availability application as a system-generated container on a node. A module
 * resolver is chosen from compiler properties: a file-based locator when HA_APP_FILE_LOCATION is
 * set, otherwise a class-loader resolver over HA_APP_JAR_LOCATION. That resolver finds the HA
 * module's text, which is wrapped in a byte-array descriptor along with module-scope parameters
 * from the node's configuration. The node then adds the container using the same resolver.
 * StreamBaseException failures are rethrown as HAException with the message "HA setup error".
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.ClassLoaderModuleResolver;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.sbd.HAException;
import com.melnodor.sb.sbd.StreamBaseNode;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.util.EnumSet;

public class HAContainerManagerImpl implements HAContainerManager {

	@Override
	public void addContainer(StreamBaseNode node) throws HAException {

		Msg.debug("Adding HA Container: {0}",
				CompilerProperties.getInstance().HA.HA_CONTAINER);

		// If a specific file was not specified for the ha-app, create a
		// ClassLoaderModuleResolver
		// looking at the jarlocation the user specified.
		ModuleResolver modResolver;
		// An empty file location falls back to the jar location, so a set file location takes
		// precedence over the jar.
		if (Util.isEmpty(CompilerProperties.getInstance().HA.HA_APP_FILE_LOCATION)) {
			
			modResolver = new ClassLoaderModuleResolver(this.getClass()
					.getClassLoader(), CompilerProperties.getInstance().HA.HA_APP_JAR_LOCATION);
		} else {
			try {
				modResolver = new FileModuleLocator(new File(
						CompilerProperties.getInstance().HA.HA_APP_FILE_LOCATION));
			} catch (StreamBaseException e) {
				throw new HAException("HA setup error", e);
			}
		}

		
		try { // resolve ha app and create a descriptor for it
			// prepare the parameters
			RunnableText haMod = modResolver.findModule(
					CompilerProperties.getInstance().HA.HA_APP);
			// The descriptor carries the container name from HA_CONTAINER, plus the module's full
			// text and the filename it was found under.
			final ByteArrayContainerDescriptor descriptor = new ByteArrayContainerDescriptor(
					CompilerProperties.getInstance().HA.HA_CONTAINER, 
					haMod.getText().toString(), haMod.getFilename());

			// pass on the module scope parameters given for the high-avaliability construct
			for (Pair<String, String> param : node.getEnv()
					.getConfFile()
					.getAllParameters(Xml.NOT_REQUIRED, new String[] { "high-availability", "ha-application" })) {
				// Each name/value pair found under the high-availability/ha-application
				// configuration path becomes a module-scope parameter of the HA container.
				descriptor.getModuleScopeParams().addParam(LocatedString.wrap(
						param.first), LocatedString.wrap(param.second));
			}
			
			// The HA container is flagged as SYSTEM_GENERATED.
			descriptor.setContainerType(EnumSet
					.of(Container.ContainerType.SYSTEM_GENERATED));

			// actually add the container
			node.addContainer(descriptor, modResolver, null,
					ProgressMonitorWithWarnings.nullMonitor());

		} catch (StreamBaseException e) {
			// Failures while finding the module, building the descriptor or adding the container
			// surface under the same HAException message as resolver setup failures.
			throw new HAException("HA setup error", e);
		}
	}
}
