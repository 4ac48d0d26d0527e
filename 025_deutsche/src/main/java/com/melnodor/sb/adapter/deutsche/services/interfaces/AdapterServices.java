/*
 * Single access point for the adapter's configuration, publication, lifecycle, subscription,
 * logging and status services; init takes the operator and its runtime environment.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.operator.Operator;

public interface AdapterServices {
	
	void init(Operator operator, Operator.RuntimeEnvironment runtimeEnvironment);
	
	AdapterConfigurationService getAdapterConfigurationService();
	AdminEventPublicationService getAdminEventPublicationService();
	LifeCycleService getLifeCycleService();
	SubscriptionService getSubscriptionService();
	QuotePublicationService getQuotePublicationService();
	LoggingService getLoggingService();
	StatusService getStatusService();
	Operator.RuntimeEnvironment getRuntimeEnv();

	
}
