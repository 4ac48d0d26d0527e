package com.tibco.ep.dtm.configuration.javaengine;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.nodeinstall.JavaEngineConfigCreator;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides the functionality to read an existing KDS file and create a new one reflecting the given Java Engine
 * configurations.
 */
class UpdatingJavaEngineConfigCreator extends JavaEngineConfigCreator {
    /**
     * The path of the existing KDS file.
     */
    final Path existingKDSFilePath;

    /**
     * Creates an instance that uses the given Java Engine configurations, based on system
     * property {@code com.tibco.ep.dtm.engine.data.area} to obtain the path of the existing KDS file.
     *
     * @param engineConfigs The Java Engine configuration that will be used to create a new KDS file based on the
     *                      existing KDS file.
     * @throws IOException If an error happens while parsing the existing KDS file.
     */
    UpdatingJavaEngineConfigCreator(List<JavaEngine> engineConfigs) throws IOException {
        // Falls back to the working directory when the property is unset.
        this(getKDSFilePath(Paths.get(System.getProperty("com.tibco.ep.dtm.engine.data.area", "."))),
                engineConfigs
        );
    }

    /**
     * Creates an instance that uses the given Java Engine configurations.
     *
     * @param existingKDSFilePath The path on this machine of the existing KDS file.
     * @param engineConfigs       The Java Engine configuration that will be used to create a new KDS file based on the
     *                            existing KDS file.
     * @throws IOException If an error happens while parsing the existing KDS file.
     */
    UpdatingJavaEngineConfigCreator(Path existingKDSFilePath, List<JavaEngine> engineConfigs) throws IOException {
        super(toCreatorInfo(existingKDSFilePath, engineConfigs));
        this.existingKDSFilePath = existingKDSFilePath;
    }

    /**
     * Returns the path of the existing KDS file.
     *
     * @return The path of the existing KDS file.
     */
    Path getExistingKDSFilePath() {
        return existingKDSFilePath;
    }

    private static CreatorInfo toCreatorInfo(Path existingKDSFilePath,
                                             List<JavaEngine> engineConfigs) throws IOException {
        // Null arguments are rejected before the existing KDS file is read.
        BasicUtils.assertNotNull("existingKDSFilePath", existingKDSFilePath);
        BasicUtils.assertNotNull("engineConfigs", engineConfigs);

        //Initialize
        CreatorInfo info = parseKDSFile(existingKDSFilePath);

        // Engines are applied in list order. For scheduler and shutdown settings the last engine
        // with jvmTuning or jvm wins, and jvmTuning takes precedence over jvm within one engine.
        for (JavaEngine engineConfig : engineConfigs) {
            if (engineConfig.jvmTuning != null) {
                info.jvmSchedulerPolicy = engineConfig.jvmTuning.schedulerPolicy.toString();
                info.jvmSchedulerPriority = (int) engineConfig.jvmTuning.schedulerPriority;
                info.shutdownTimerSeconds = (int) engineConfig.jvmTuning.shutdownTimerSeconds;
            } else if (engineConfig.jvm != null) {
                info.jvmSchedulerPolicy = engineConfig.jvm.schedulerPolicy.toString();
                info.jvmSchedulerPriority = (int) engineConfig.jvm.schedulerPriority;
                info.shutdownTimerSeconds = (int) engineConfig.jvm.shutdownTimerSeconds;
            }

            // JVM arguments accumulate across all engines in list order and are added to those
            // parsed from the existing file.
            if (engineConfig.jvmArgs != null) {
                for (String arg : engineConfig.jvmArgs) {
                    info.jvmArgs.add(arg);
                }
            }
            if (engineConfig.systemProperties != null) {
                for (Map.Entry<String, Object> ent : engineConfig.systemProperties.entrySet()) {
                    // A later engine overwrites an earlier value for the same key, and a
                    // non-String value fails here with ClassCastException.
                    info.systemProperties.put(ent.getKey(), (String) ent.getValue());
                }
            }
        }

        //Native library paths and class paths are added in reverse configuration order
        List<JavaEngine> reversedConfigs = new ArrayList<>(engineConfigs);
        Collections.reverse(reversedConfigs);

        for (JavaEngine engineConfig : reversedConfigs) {
            if (engineConfig.externalNativeLibraryPath != null) {
                // Paths for every DTM OS code are collected, not just those of the current
                // platform.
                for (String osCode : BasicUtils.getDTMOSCodes()) {
                    final String[] externalNativeLibraryPath =
                            (String[]) engineConfig.externalNativeLibraryPath.get(osCode);
                    if (externalNativeLibraryPath != null) {
                        for (String nativeLibPathElt : externalNativeLibraryPath) {
                            info.externalNativeLibraryPath.add(nativeLibPathElt);
                        }
                    }
                }
            }
            if (engineConfig.externalClassPath != null) {
                for (String classPathElt : engineConfig.externalClassPath) {
                    info.externalClassPath.add(classPathElt);
                }
            }
        }

        return info;
    }

    /**
     * <p>Creates a new KDS file that reflects the given Java Engine configurations and replaces the existing KDS
     * file with it.</p>
     * <p>This operation is effectively "atomic": it writes a temporary file and then moves that file over the existing
     * KDS file, which should leave parsers of that file with at least one valid state of that file, either the
     * before-update version or the after-update version.</p>
     *
     * @throws IOException         If an I/O error occurs while reading from the existing KDS file or writing to the new
     *                             KDS file.
     * @throws ValidationException If invalid configuration data is found while creating the new KDS file.
     */
    public void update() throws IOException, ValidationException {
        // The temporary file is created in the same directory as the KDS file so that the rename
        // below stays on one file system, where an atomic move is possible.
        final Path tempKDSFile = Files.createTempFile(existingKDSFilePath.getParent(), "engine", ".kds");
        try {
            create(tempKDSFile);
            try {
                Files.move(tempKDSFile, existingKDSFilePath, StandardCopyOption.ATOMIC_MOVE);
            } catch (FileAlreadyExistsException | AtomicMoveNotSupportedException e) {
                // This fallback replaces the target but is not guaranteed to be atomic, so a
                // reader may briefly see no file or a partial one.
                Files.move(tempKDSFile, existingKDSFilePath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (ValidationException e) {
            Files.delete(tempKDSFile);
            throw e;
        } catch (IOException e) {
            // Removes the temporary file so a failed update leaves only the original KDS file,
            // then rethrows the original error.
            Files.delete(tempKDSFile);
            throw e;
        }
    }
}
