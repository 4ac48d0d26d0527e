/*
 * Keeps one process-wide license in a static field that starts as a PermissiveLicense until
 * setLicense replaces it; allowFeature asks whichever license is current.
 */
package com.melnodor.sb.util.license;

/**
 * Holds the license currently in effect.
 *
 */
public class LicenseHolder
{
    private static SBLicense license = new PermissiveLicense();

    public static SBLicense getLicense()
    {
        return license;
    }
    
    public static void setLicense(SBLicense l)
    {
        license = l;
    }
    
    public static boolean allowFeature(String featureName)
    {
        return license.allowFeature(featureName);
    }
}
