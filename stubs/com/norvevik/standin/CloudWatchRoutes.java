// Stand-in for AWS CloudWatch Logs (the JSON protocol of the AWS SDK's client: POST / with an
// X-Amz-Target header): DescribeLogStreams, CreateLogStream and PutLogEvents on log streams kept
// in CloudState, with the sequence tokens the service hands out and checks.
package com.norvevik.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CloudWatchRoutes {
    private CloudWatchRoutes() {
    }

    @SuppressWarnings("unchecked")
    static void register(CloudServer server, CloudState state) {
        server.route("POST", "/", r -> {
            String target = String.valueOf(r.header("X-Amz-Target"));
            String stream = (String) r.body.get("logStreamName");
            synchronized (state.logStreams) {
                // logGroupName is never read, so all groups share one set of streams here, unlike
                // CloudWatch Logs, where each stream belongs to a group and an unknown group gives
                // ResourceNotFoundException.
                List<Map<String, Object>> events = state.logStreams.get(stream);
                switch (target.substring(target.indexOf('.') + 1)) {
                    case "DescribeLogStreams": {
                        String prefix = String.valueOf(r.body.getOrDefault("logStreamNamePrefix", ""));
                        List<Map<String, Object>> streams = new ArrayList<>();
                        state.logStreams.forEach((name, list) -> {
                            if (name.startsWith(prefix)) {
                                // All matches come back in one page with only the name and token,
                                // while the service pages its answer with nextToken and reports
                                // more about each stream.
                                streams.add(Map.of("logStreamName", name, "uploadSequenceToken", "" + list.size()));
                            }
                        });
                        return new CloudServer.Response(200, Map.of("logStreams", streams));
                    }
                    case "CreateLogStream":
                        if (events != null) {
                            return awsError("ResourceAlreadyExistsException", "The specified log stream already exists", null);
                        }
                        state.logStreams.put(stream, new ArrayList<>());
                        return new CloudServer.Response(200, Map.of());
                    case "PutLogEvents":
                        if (events == null) {
                            return awsError("ResourceNotFoundException", "The specified log stream does not exist.", null);
                        }
                        Object token = r.body.get("sequenceToken");
                        if (!events.isEmpty() && !String.valueOf(events.size()).equals(token)) {
                            return awsError("InvalidSequenceTokenException", "The given sequenceToken is invalid.", "" + events.size());
                        }
                        events.addAll((List<Map<String, Object>>) r.body.get("logEvents"));
                        return new CloudServer.Response(200, Map.of("nextSequenceToken", "" + events.size()));
                    default:
                        return awsError("UnknownOperationException", target, null);
                }
            }
        });
    }

    private static CloudServer.Response awsError(String type, String message, String expectedSequenceToken) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("__type", type);
        body.put("message", message);
        if (expectedSequenceToken != null) {
            body.put("expectedSequenceToken", expectedSequenceToken);
        }
        return new CloudServer.Response(400, body);
    }
}
