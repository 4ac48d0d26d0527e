// Stand-in for the ACTIV middleware's service access point: an id and a url.
package com.activfinancial.middleware.service;

public class ServiceAccessPoint {
    public String id;
    public String url;
}
