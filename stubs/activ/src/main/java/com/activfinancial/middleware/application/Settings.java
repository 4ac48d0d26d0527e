// Stand-in for the ACTIV middleware's application settings.
package com.activfinancial.middleware.application;

public class Settings {
    /** The service-location file naming the services and their access points. */
    public String serviceLocationIniFile;
}
