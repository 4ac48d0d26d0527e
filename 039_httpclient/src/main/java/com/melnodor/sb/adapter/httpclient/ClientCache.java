/*
 * Keeps a JAX-RS Client and a ClientRequestFilter together in final fields, so one lookup yields
 * both the client and the filter whose headers and cookies its setters can replace.
 */
package com.melnodor.sb.adapter.httpclient;

import javax.ws.rs.client.Client;

/**
 * 
 * Holds a JAX-RS client together with its client request filter
 * 
 */
public class ClientCache {
	private final Client client;
	private final ClientRequestFilter clientRequestFilter;
	
	public ClientCache(Client client, ClientRequestFilter clientRequestFilter) {
		this.client = client;
		this.clientRequestFilter = clientRequestFilter;
	}
	
	public Client getClient() {
		return client;
	}
	
	public ClientRequestFilter getClientRequestFilter() {
		return clientRequestFilter;
	}
}
