// Stand-in for the ACTIV middleware's service instance: its id and access points.
package com.activfinancial.middleware.service;

import java.util.ArrayList;
import java.util.List;

public class ServiceInstance {
    public String serviceId;
    public List<ServiceAccessPoint> serviceAccessPointList = new ArrayList<>();
}
