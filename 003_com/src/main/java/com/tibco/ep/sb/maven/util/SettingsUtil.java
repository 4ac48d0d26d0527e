package com.tibco.ep.sb.maven.util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import org.apache.maven.settings.Settings;
import org.apache.maven.settings.building.DefaultSettingsBuilderFactory;
import org.apache.maven.settings.building.DefaultSettingsBuildingRequest;
import org.apache.maven.settings.building.SettingsBuildingException;

/**
 * Reads Maven settings the way Maven does: the installation's global settings overlaid with the
 * user's settings.
 */
public class SettingsUtil {

    private SettingsUtil() {
    }

    /**
     * @param mavenHome the Maven installation, whose conf/settings.xml holds the global settings
     * @param userProperties properties that settings may refer to as ${name}
     * @param settingsPath the user settings file; ~/.m2/settings.xml if empty
     * @return the effective settings
     */
    public static Settings getSettings(Path mavenHome, Optional<Properties> userProperties, Optional<Path> settingsPath)
            throws SettingsBuildingException {
        DefaultSettingsBuildingRequest request = new DefaultSettingsBuildingRequest();
        request.setGlobalSettingsFile(mavenHome.resolve("conf").resolve("settings.xml").toFile());
        request.setUserSettingsFile(settingsPath.map(Path::toFile)
                .orElse(new File(getUserMavenDirectory().toFile(), "settings.xml")));
        request.setSystemProperties(System.getProperties());
        request.setUserProperties(userProperties.orElse(new Properties()));
        return new DefaultSettingsBuilderFactory().newInstance().build(request).getEffectiveSettings();
    }

    /**
     * @return the local repository the settings name, or ~/.m2/repository
     */
    public static Path getLocalRepositoryPath(Settings settings) {
        String local = settings.getLocalRepository();
        return local == null || local.isEmpty() ? getUserMavenDirectory().resolve("repository") : Paths.get(local);
    }

    private static Path getUserMavenDirectory() {
        return Paths.get(System.getProperty("user.home"), ".m2");
    }
}
