// Stand-in for the host platform's trusted hosts: the hosts whose users may be taken as already
// authenticated. A request from a host in the list is trusted; from another, it is rejected when
// membership is required.
package com.tibco.ep.security.trustedhosts;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.authc.UsernamePasswordToken;

public class TrustedHostsManager {
	public enum TrustStatus { TRUSTED, NOT_TRUSTED, REJECTED }

	private final Set<String> hosts = ConcurrentHashMap.newKeySet();

	public TrustedHostsManager() {
	}

	public void addTrustedHost(String host) {
		hosts.add(host);
	}

	/**
	 * Whether the host of {@code token} is trusted. {@code allowLocal} counts this host as trusted;
	 * {@code allowMissingHost} accepts a token that names no host.
	 */
	public TrustStatus checkTrustStatus(boolean requireMembership, boolean allowLocal, boolean allowMissingHost,
			UsernamePasswordToken token, String realmName) {
		String host = token.getHost();
		boolean trusted;
		if (host == null || host.isEmpty()) {
			trusted = allowMissingHost;
		} else {
			trusted = hosts.contains(host) || (allowLocal && isLocal(host));
		}
		if (trusted) {
			return TrustStatus.TRUSTED;
		}
		return requireMembership ? TrustStatus.REJECTED : TrustStatus.NOT_TRUSTED;
	}

	private static boolean isLocal(String host) {
		try {
			InetAddress a = InetAddress.getByName(host);
			return a.isLoopbackAddress() || a.equals(InetAddress.getLocalHost());
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
