/*
 * Builds the per-adapter bundle of quote-side services and, in init, loads the AutobahnFX
 * properties file named by the configuration service. init logs the properties with password
 * values masked, warns about a missing keystore, and pushes every entry into the adapter's
 * FxApiManager. The constructor creates the services, and init must follow because opening the
 * file needs the Operator. The admin event object also serves as the lifecycle and subscription
 * service, so those three views share one state. getRuntimeEnv returns null until init has run.
 */
package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterConfigurationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdminEventPublicationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.FxApiManager;
import com.melnodor.sb.adapter.deutsche.services.interfaces.LifeCycleService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.LoggingService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.QuotePublicationService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.StatusService;
import com.melnodor.sb.adapter.deutsche.services.interfaces.SubscriptionService;
import com.melnodor.sb.operator.Operator;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation of AdapterServices
 *
 */
public class AdapterServicesImpl implements AdapterServices {
    /**
     * Held as the concrete class; init sets its mock flag from the fxapi.mock property.
     */
    private AdapterConfigurationServiceImpl adapterConfigurationService = null;
    private AdminEventPublicationService adminEventPublicationService = null;
    private LoggingService loggingService;
    private QuotePublicationService quotePublicationService;
    private StatusService statusService;
    private Operator.RuntimeEnvironment runtimeEnv;
    private FxApiManager fxApiManager;

    /**
     * ServicesImplFactory constructs this and keeps one instance per adapter. Services are created
     * here, but init must run before the properties file is applied.
     */
    AdapterServicesImpl(DBAdapter hostAdapter) {
        adapterConfigurationService = new AdapterConfigurationServiceImpl(hostAdapter);
        adminEventPublicationService = new AdminEventPublicationServiceImpl(hostAdapter);
        loggingService = new LoggingServiceImpl(hostAdapter);
        quotePublicationService = new QuotePublicationServiceImpl(hostAdapter);
        // The flag false makes StatusServiceImpl build market-data status tuples rather than trade
        // status tuples.
        statusService = new StatusServiceImpl(hostAdapter, false);
        // Captured once here; init writes every loaded property into this same object.
        fxApiManager = hostAdapter.getFxApiManager();
    }

    /**
     * Initialize the admin event service, and load the AutobahnFX properties file
     * and use it to default the FxApiManager class properties.
     */
    @Override
    public void init(Operator operator, Operator.RuntimeEnvironment runtimeEnv) {
        // Only the admin service is initialised here; the other services created in the
        // constructor are not.
        adminEventPublicationService.init();
        this.runtimeEnv = runtimeEnv;
        // Created outside the try, so the loop below still runs after a failure. It sees no
        // entries if the file could not be opened, or whatever entries were read before the error.
        final Properties properties = new Properties();
        try {
            final String autobahnPropertiesFileName = getAdapterConfigurationService().getFxApiProperties();
            final ResourceOrFile autobahnProperties = ResourceOrFile.open(autobahnPropertiesFileName, operator);
            // try-with-resources closes the stream even when load throws.
            try (InputStream autobahnPropertiesStream = autobahnProperties.getInputStream()) {
                properties.load(autobahnPropertiesStream);
            }

            //  List the properties with passwords masked, and check keystore existence
            String keystoreWarning = null;
            final StringBuffer sb = new StringBuffer();
            for (Object key : properties.keySet()) {
                final String value = properties.get(key).toString();
                // Any key containing "password" in any letter case is masked; for example,
                // keystore.Password is listed as "keystore.Password -> xxx".
                final boolean isPassword = key.toString().toLowerCase().contains("password");
                sb.append(String.format("\n    %s -> %s", key, isPassword ? "xxx" : value));
                // The value is checked as a plain file path. A missing file only produces a
                // warning, after the property list, and loading goes on.
                if (key.toString().equalsIgnoreCase("keystore.url")) {
                    final File keystore = new File(value);
                    if (!keystore.exists()) {
                        keystoreWarning = String.format("AutobahnFX keystore file '%s' does not exist", keystore.getCanonicalPath());
                    }
                }
            }
            // One info line gives the source path, followed by one indented line per property.
            loggingService.info(String.format("AutobahnFX properties loaded from %s%s",
                    autobahnProperties.getAbsolutePath(), sb.toString()));
            if (keystoreWarning != null) {
                loggingService.warn(keystoreWarning);
            }
        } catch (Exception e) {
            // Catching Exception covers an unopenable file, a read error and a failing
            // getCanonicalPath; each is logged and init continues.
            loggingService.error("Error opening AutobahnFX properties file", e);
        }
        // Unlike the log output, passwords are passed here unmasked.
        for (Map.Entry<Object, Object> kv : properties.entrySet()) {
            // The casts hold because Properties.load only stores String keys and values.
            String key = (String) kv.getKey();
            String value = (String) kv.getValue();
            fxApiManager.setProperty(key, value);
            // The key matches in any letter case. Boolean.parseBoolean gives true only for "true"
            // in any case, so "yes" or "1" turns mock mode off.
            if (key.equalsIgnoreCase("fxapi.mock")) {
                adapterConfigurationService.setMockMode(Boolean.parseBoolean(value));
            }
        }
    }

    @Override
    public AdapterConfigurationService getAdapterConfigurationService() {
        return adapterConfigurationService;
    }

    @Override
    public Operator.RuntimeEnvironment getRuntimeEnv() {
        // null until init has stored the runtime environment.
        return runtimeEnv;
    }

    @Override
    public AdminEventPublicationService getAdminEventPublicationService() {
        return adminEventPublicationService;
    }

    @Override
    public LifeCycleService getLifeCycleService() {
        // This return compiles only because the admin service type is assignable to
        // LifeCycleService.
        return adminEventPublicationService; // Yes, same object
    }

    @Override
    public LoggingService getLoggingService() {
        return loggingService;
    }

    @Override
    public QuotePublicationService getQuotePublicationService() {
        return quotePublicationService;
    }

    @Override
    public SubscriptionService getSubscriptionService() {
        // Subscription state is therefore kept in the same object that publishes admin events.
        return adminEventPublicationService; // Yes, same object
    }

    @Override
    public StatusService getStatusService() {
        return statusService;
    }
}
