package com.melnodor.sb.unittest;

import com.kabira.platform.Transaction;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.internal.embedded.EmbeddedServerManager;
import com.melnodor.sb.util.Msg;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.javaengine.JavaEngine;
import com.tibco.ep.streambase.configuration.sbengine.SBDConfigGenerator;
import com.tibco.ep.testing.framework.Configuration;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides static factory methods to get SBServerManager implementations
 * for unit tests to use.
 */
public class ServerManagerFactory {

    /**
     * Only the static factory methods are meant to be used; this class is not instantiated.
     */
    private ServerManagerFactory() {
    }

    /**
     * Returns an embedded server.
     * <p>
     * If configurations are loaded, a server configuration file is generated
     * from them and the embedded server is constructed with a
     * BaseTestEnvironment using that file and the generated engine system
     * properties. Otherwise a default embedded server is returned.
     *
     * @return new instance of SBServerManager
     * @throws StreamBaseException if an engine configuration contains JVM arguments
     */
    public static SBServerManager getEmbeddedServer() throws StreamBaseException {
        EmbeddedServerManager server;
        // With no loaded configurations, a default embedded server is returned and no transactions
        // run.
        if (Configuration.getLoadedConfigurations().size() > 0) {
            // run() may only throw Rollback, so the failure is kept in a field and thrown after
            // execute() returns, outside the transaction.
            StreamBaseException failureException = new Transaction() {
                       private StreamBaseException failureException = null;
                       @Override
                       protected void run() throws Rollback {
                           // Prevent engine JVM arguments in the system configuration
                           List<JavaEngine> allEngineConfigsForThisEngine = new ArrayList<>();
                           JavaEngine.getOrderedAffinityWithCurrentEngine(null, null, allEngineConfigsForThisEngine);
                           for (JavaEngine engineConfig : allEngineConfigsForThisEngine) {
                               // The scan stops at the first engine configuration that has JVM
                               // arguments. That configuration's group id, kind and version appear
                               // in the message.
                               if (engineConfig.getEngineJVMArgs().size() > 0) {
                                   failureException = new StreamBaseException(MessageFormat.format("Embedded server cannot be started: engine configuration ({0}, {1}, {2}) contains JVM argument settings that cannot be used because the unit test engine JVM is already running",
                                                                                                  engineConfig.groupId, engineConfig.groupKind, engineConfig.versionId));
                                   break;
                               }
                           }
                       }
                       StreamBaseException getFailureException() {
                           execute();
                           return this.failureException;
                       }
                   }
                   .getFailureException();
            if (failureException != null) {
                throw failureException;
            }
            // Validation and I/O errors are only logged and leave result null. A null result falls
            // back to the default server below.
            SBDConfigGenerator.GenerateResult result = new Transaction() {
                       SBDConfigGenerator.GenerateResult result = null;
                       @Override
                       protected void run() throws Rollback {
                           try {
                               SBDConfigGenerator.ConfigOptions configOptions = new SBDConfigGenerator.ConfigOptions();
                               // If the engine name property is unset, getProperty returns null
                               // and null is passed on.
                               configOptions.setEngineName(System.getProperty("com.kabira.platform.engine.name"));
                               // An empty path resolves against the current working directory.
                               configOptions.setEngineInstanceFolder(java.nio.file.Paths.get(""));
                               // Fixed module and container names for the unit test deployment
                               configOptions.setDeployModuleName("unit.test.case");
                               configOptions.setDeployContainerName("unit.test.case");
                               SBDConfigGenerator generator = new SBDConfigGenerator(configOptions);
                               result = generator.generate();
                           } catch (ValidationException e) {
                               Msg.error(e.getMessage());
                           } catch (IOException e) {
                               Msg.error(e.getMessage());
                           }
                       }

                       SBDConfigGenerator.GenerateResult getResult() {
                           execute();
                           return this.result;
                       }
                   }
                   .getResult();
            // The generated file must also exist on disk. Its absolute path is passed on so later
            // use does not depend on the working directory.
            if (result != null && result.getSBConfFile().toFile().exists())
            {
                server = new EmbeddedServerManager(new BaseTestEnvironment(result.getSBConfFile().toAbsolutePath()
                        .toString(), result.getEngineSystemProperties()));
            }
            else
            {
                server = new EmbeddedServerManager();
            }
        } else {
            server = new EmbeddedServerManager();
        }
        return server;
    }

    /**
     * Returns an embedded server using the given test environment.
     *
     * @param testEnv required to be non null value
     * @return new instance of SBServerManager
     * @throws StreamBaseException
     */
    public static SBServerManager getEmbeddedServer(SBTestEnvironment testEnv)
            throws StreamBaseException
    {
        // The given environment is passed on unchanged.
        return new EmbeddedServerManager(testEnv);
    }


    /**
     * Returns an embedded server using the given configuration file.
     * <p>
     * Wraps the passed configuration file path into an instance of
     * BaseTestEnvironment.
     *
     * @param confFilePath the path of the configuration file
     * @return new instance of SBServerManager
     * @throws StreamBaseException
     */
    public static SBServerManager getEmbeddedServer(final String confFilePath)
            throws StreamBaseException
    {
        return new EmbeddedServerManager(new BaseTestEnvironment(confFilePath));
    }
}
