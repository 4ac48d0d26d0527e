/*
 * Holds the settings for opening one eFTL connection. The constructor sets every value at once and
 * only getters follow, so the class offers no way to change a parameter set after it is built.
 * EFTLConnection builds one either from its own properties or from a control tuple that may
 * override the url, client id, authentication key and username.
 */
package com.melnodor.sb.adapter.eftl;

public class EFTLConnectParams {
		private String url;
		private String clientId;
		private String authenticationKey;
		private String username;
		private int connectionTimeout;
		private String trustStoreFilePath;
		private String trustStorePassword;
		private int autoReconnectAttempts;
		private int autoReconnectMaxDelay;
		private String notificationToken;
		
		/**
		 * The trust store path and password come last here, after the notification token, although
		 * the fields declare them earlier, so positional callers must follow this order.
		 */
		public EFTLConnectParams(String url, String clientId,
				String authenticationKey, String username,
				int connectionTimeout, 
				int autoReconnectAttempts, 
				int autoReconnectMaxDelay,
				String notificationToken,
				String trustStoreFilePath,
				String trustStorePassword) {
			this.url = url;
			this.clientId = clientId;
			this.authenticationKey = authenticationKey;
			this.username = username;
			this.connectionTimeout = connectionTimeout;
			this.autoReconnectAttempts = autoReconnectAttempts;
			this.autoReconnectMaxDelay = autoReconnectMaxDelay;
			this.notificationToken = notificationToken;
			this.trustStoreFilePath = trustStoreFilePath;
			this.trustStorePassword = trustStorePassword;
		}

		public String getURL() {
			return url;
		}

		public String getClientId() {
			return clientId;
		}

		public String getAuthenticationKey() {
			return authenticationKey;
		}

		public String getUsername() {
			return username;
		}

		public int getConnectionTimeout() {
			return connectionTimeout;
		}

		public String getTrustStoreFilePath() {
			return trustStoreFilePath;
		}

		public String getTrustStorePassword() {
			return trustStorePassword;
		}

		public int getAutoReconnectAttempts() {
			return autoReconnectAttempts;
		}

		public int getAutoReconnectMaxDelay() {
			return autoReconnectMaxDelay;
		}

		public String getNotificationToken() {
			return notificationToken;
		}
	}
