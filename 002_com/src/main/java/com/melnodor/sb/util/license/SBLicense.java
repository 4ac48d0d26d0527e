/*
 * Declares the queries every license answers and the feature names they are asked about;
 * subclasses supply the data, and the two concrete checks here are built only on getExpiration and
 * allowFeature.
 */
package com.melnodor.sb.util.license;

public abstract class SBLicense
{
    /**
     * Each name is compared exactly, case included, with the feature entries a license holds, so
     * it must match the license's wording character for character.
     */
    public static final String DQT_FEATURE = "disk query tables";
    public static final String ALL_FEATURES = "all-features";
    public static final String COMMAND_SBD = "command line sbd";
    public static final String WARN_EXPIRE = "warn on expire";
    public static final String TERMINATE_EXPIRE = "terminate on expire";
    public static final String JDBC_DATASOURCE = "jdbc data source";
    public static final String CHRONICLE = "chronicle";
    public static final String SECURITY = "security";
    public static final String REUTERS_PUBLISH = "Reuters publish";
    public static final String REUTERS_SUBSCRIBE = "Reuters subscribe";

    public abstract boolean allowFeature(String feature);
    public abstract boolean isValid();
    public abstract boolean hasWarnings();
    public abstract String getExpiration();
    public boolean expires() {
        // Only the exact lowercase text never counts as not expiring; a null expiration or any
        // other text, such as Never, counts as expiring.
        return !"never".equals(getExpiration());
    }

    public abstract int getDaysRemaining();
    public abstract String getVersion();
    public abstract String getLicensee();
    public abstract String getErrorMessage();
    public abstract String getWarningMessage();
    /**
     * Is this StreamBase Developer Edition
     * This is determined from the license
     * @return true if the license does not allow command line sbd
     */
    public final boolean isDeveloperEdition() {
        // Declared final so it always follows allowFeature: PermissiveLicense gives false here,
        // and so does a file license with all-features, which grants command line sbd.
        return !allowFeature(COMMAND_SBD);
    }

}
