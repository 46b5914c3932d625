// Stand-in for the Ozone API (the access-control cloud's device-facing service): the cloud unlock
// of an entry (used for wireless locks) and the location measurements a device posts for an ACU.
// The user is the one of the body's userId; the entry must exist and the user must hold a right on
// it. Answers come from CloudState.
package com.norvevik.standin;

import java.util.LinkedHashMap;
import java.util.Map;

final class OzoneRoutes {
    private OzoneRoutes() {
    }

    static void register(CloudServer server, CloudState state) {
        server.route("POST", "/entry/(\\d+)/unlock", r -> {
            if (!String.valueOf(r.header("Authorization")).startsWith("Mutual ")) {
                return new CloudServer.Response(401, Map.of("message", "no client certificate"));
            }
            int entryId = Integer.parseInt(r.path.group(1));
            CloudState.User user = state.user(((Number) r.body.get("userId")).intValue());
            synchronized (state) {
                CloudState.Acu acu = state.acuOfEntry(entryId);
                int code = user != null && user.mobileId != ((Number) r.body.get("mobileId")).intValue()
                        ? 1567 : state.refusal(user, acu, entryId, null);
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("intCode", code == 0 ? 200 : code);
                body.put("intCodeName", code == 0 ? "SUCCESS" : code == 487 ? "ENTRY_NOT_FOUND" : "FAILED_UNLOCK_NO_MATCHING_TOKEN");
                body.put("message", code == 0 ? "unlocked" : "refused");
                if (code == 0) {
                    acu.entries.get(entryId).unlocks++;
                }
                return new CloudServer.Response(code == 0 ? 200 : code == 487 ? 404 : 403, body);
            }
        });
        server.route("POST", "/acu/(\\d+)/locationMeasurement", r -> {
            CloudState.Acu acu = state.acus.get(Integer.parseInt(r.path.group(1)));
            if (acu == null || r.body == null || !(r.body.get("prox") instanceof java.util.List)) {
                return new CloudServer.Response(acu == null ? 404 : 400, Map.of("message", "refused"));
            }
            acu.locationPosts.add(r.body);
            return new CloudServer.Response(200, Map.of("data", Map.of()));
        });
    }
}
