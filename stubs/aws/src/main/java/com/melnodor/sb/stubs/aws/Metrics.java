/*
 * Stand-in for Amazon CloudWatch and AWS STS as the Kinesis libraries call them: PutMetricData (Smithy RPC v2 CBOR
 * from the Java SDK, the query protocol from the producer library's native process) keeps the metric names it is
 * sent; GetCallerIdentity answers for one account.
 */
package com.melnodor.sb.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Metrics {
    private final List<String> metricNames = new ArrayList<>();

    /** Namespace/MetricName of every datum received, in order. */
    public synchronized List<String> metricNames() {
        return new ArrayList<>(metricNames);
    }

    synchronized void putMetricData(String operation, JsonNode input) {
        if (!operation.equals("PutMetricData")) {
            throw new AwsStandIn.AwsError("UnknownOperationException", "CloudWatch operation " + operation
                    + " is not served by the stand-in");
        }
        for (JsonNode datum : input.path("MetricData")) {
            metricNames.add(input.path("Namespace").asText() + "/" + datum.path("MetricName").asText());
        }
    }

    /** A query-protocol request (form parameters) answered in XML. */
    synchronized String query(Map<String, List<String>> form) {
        String action = form.containsKey("Action") ? form.get("Action").get(0) : "";
        String requestId = "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>";
        switch (action) {
        case "PutMetricData":
            String namespace = form.containsKey("Namespace") ? form.get("Namespace").get(0) : "";
            for (int i = 1; form.containsKey("MetricData.member." + i + ".MetricName"); ++i) {
                metricNames.add(namespace + "/" + form.get("MetricData.member." + i + ".MetricName").get(0));
            }
            return "<PutMetricDataResponse xmlns=\"http://monitoring.amazonaws.com/doc/2010-08-01/\">" + requestId
                    + "</PutMetricDataResponse>";
        case "GetCallerIdentity":
            return "<GetCallerIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><GetCallerIdentityResult>"
                    + "<Arn>arn:aws:iam::000000000000:user/stand-in</Arn><UserId>AIDASTANDIN</UserId>"
                    + "<Account>000000000000</Account></GetCallerIdentityResult>" + requestId + "</GetCallerIdentityResponse>";
        default:
            throw new AwsStandIn.AwsError("InvalidAction", "Action " + action + " is not served by the stand-in");
        }
    }
}
