// Stand-in for the AWS SDK for Android's CloudWatch Logs client (aws-android-sdk-logs, not served by
// Maven Central): the same client of the AWS SDK for Java v1 (aws-java-sdk-logs), under the Android
// SDK's name, with the constructor the core calls. Requests go to the CloudWatch Logs endpoint of the
// region that setRegion picks.
package com.amazonaws.services.logs;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AmazonCloudWatchLogsClient extends AWSLogsClient {
    @SuppressWarnings("deprecation")
    public AmazonCloudWatchLogsClient(AWSCredentialsProvider credentialsProvider) {
        super(credentialsProvider);
    }
}
