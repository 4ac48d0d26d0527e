// Stand-in for the ACTIV middleware's service lookup: the service-location file (XML: <ServiceLocation><Service
// id="Service.ContentGateway"><Instance id="..."><AccessPoint id="..." url="ams://host:port"/></Instance></Service>)
// names the instances and access points of each service.
package com.activfinancial.middleware.service;

import com.activfinancial.middleware.StatusCode;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ServiceApi {
    private ServiceApi() {
    }

    public static StatusCode findServices(int flags, String serviceId, Map<String, Object> attributes,
            List<ServiceInstance> found) {
        Object file = attributes.get("file_location");
        if (file == null || !new File(file.toString()).isFile()) {
            return StatusCode.STATUS_CODE_NOT_FOUND;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file.toString()))
                    .getDocumentElement();
            NodeList services = root.getElementsByTagName("Service");
            for (int i = 0; i < services.getLength(); ++i) {
                Element s = (Element) services.item(i);
                if (!serviceId.equals(s.getAttribute("id"))) {
                    continue;
                }
                NodeList instances = s.getElementsByTagName("Instance");
                for (int j = 0; j < instances.getLength(); ++j) {
                    Element in = (Element) instances.item(j);
                    ServiceInstance si = new ServiceInstance();
                    si.serviceId = in.getAttribute("id");
                    NodeList points = in.getElementsByTagName("AccessPoint");
                    for (int k = 0; k < points.getLength(); ++k) {
                        Element p = (Element) points.item(k);
                        ServiceAccessPoint sap = new ServiceAccessPoint();
                        sap.id = p.getAttribute("id");
                        sap.url = p.getAttribute("url");
                        si.serviceAccessPointList.add(sap);
                    }
                    found.add(si);
                }
            }
            return found.isEmpty() ? StatusCode.STATUS_CODE_NOT_FOUND : StatusCode.STATUS_CODE_SUCCESS;
        } catch (Exception e) {
            return StatusCode.STATUS_CODE_FAILURE;
        }
    }
}
