/*
 * Acts as a license that grants every feature, is always valid, never expires and reports no
 * warnings or errors; LicenseHolder starts out holding one.
 */
package com.melnodor.sb.util.license;

import com.melnodor.sb.util.Version;

public class PermissiveLicense extends SBLicense
{
    public PermissiveLicense()
    {
        super();
    }

    @Override
    public boolean allowFeature(String featureName)
    {
        // Unlike a file license listing all-features, this also grants warn on expire and
        // terminate on expire, and it makes isDeveloperEdition return false.
        return true;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    public boolean isExpired()
    {
        return false;
    }

    @Override
    public String getExpiration()
    {
        // The exact text never is what makes SBLicense.expires return false for this license.
        return "never";
    }

    @Override
    public int getDaysRemaining()
    {
        return (Integer.MAX_VALUE);
    }

    @Override
    public String getVersion()
    {
        return (Version.VERSION_STRING);
    }

    @Override
    public String getLicensee()
    {
        return ("");
    }

    @Override
    public boolean hasWarnings()
    {
        return (false);
    }

    @Override
    public String getErrorMessage()
    {
        return ("");
    }

    @Override
    public String getWarningMessage()
    {
        return ("");
    }

}
