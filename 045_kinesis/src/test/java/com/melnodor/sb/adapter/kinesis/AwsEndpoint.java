package com.melnodor.sb.adapter.kinesis;

import com.melnodor.sb.stubs.aws.AwsStandIn;

/**
 * The AWS endpoints stand-in on a loopback port, with the SDK clients of this JVM (and the producer library) pointed
 * at it through the AWS endpoint setting, and credentials that it takes.
 */
final class AwsEndpoint {
    private AwsEndpoint() {
    }

    static AwsStandIn start() throws Exception {
        AwsStandIn standIn = new AwsStandIn(0);
        System.setProperty("aws.endpointUrl", standIn.endpoint());
        System.setProperty("aws.accessKeyId", "AKIDSTANDIN");
        // the SDK's name and the producer library's (SDK 1) name of the secret key setting
        System.setProperty("aws.secretAccessKey", "stand-in");
        System.setProperty("aws.secretKey", "stand-in");
        return standIn;
    }
}
