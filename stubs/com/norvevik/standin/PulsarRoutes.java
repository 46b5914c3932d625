// Stand-in for the Pulsar API (the access-control cloud's configuration service): the phone
// configs of the ACUs a user has rights on, and the user's entry-permission tokens, each sent
// again only when it differs from the hash / revision the device already holds. Answers come from
// CloudState.
package com.norvevik.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PulsarRoutes {
    private PulsarRoutes() {
    }

    static void register(CloudServer server, CloudState state) {
        String credential = "/orgs/(\\d+)/users/(\\d+)/credentials/(\\d+)";
        server.route("POST", credential + "/phoneConfigs", r -> answer(state, r, "phoneConfigs", "hash"));
        server.route("POST", credential + "/entryPermissionTokens", r -> answer(state, r, "tokenRevisions", "revision"));
    }

    @SuppressWarnings("unchecked")
    private static CloudServer.Response answer(CloudState state, CloudServer.Request r, String listKey, String versionKey) throws Exception {
        Object denied = HeliumRoutes.check(state, r, true);
        if (denied instanceof CloudServer.Response) {
            return (CloudServer.Response) denied;
        }
        CloudState.User u = (CloudState.User) denied;
        Map<String, String> held = new LinkedHashMap<>();
        Map<String, Object> data = r.body == null ? null : (Map<String, Object>) r.body.get("data");
        if (data != null && data.get(listKey) instanceof List) {
            for (Map<String, Object> item : (List<Map<String, Object>>) data.get(listKey)) {
                held.put((String) item.get("acuOpal"), String.valueOf(item.get(versionKey)));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (state) {
            for (CloudState.Acu acu : state.acus.values()) {
                Map<String, Object> token = token(u, acu);
                if (((List<?>) token.get("command")).isEmpty()) {
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("acuOpal", acu.opal);
                if (versionKey.equals("hash")) {
                    item.put("hash", "" + acu.createdTs);
                    item.put("phoneConfig", phoneConfig(state, acu));
                } else {
                    item.put("revision", Integer.toHexString(CloudState.JSON.writeValueAsString(token.get("command")).hashCode()));
                    item.put("token", token);
                }
                if (!String.valueOf(item.get(versionKey)).equals(held.get(acu.opal))) {
                    out.add(item);
                }
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", out);
        body.put("nextLinkQueryString", "");
        body.put("totalShardsCount", 1);
        return new CloudServer.Response(200, body);
    }

    /** The user's rights on the ACU: its entries and the lockdown plans the user may act on. */
    private static Map<String, Object> token(CloudState.User u, CloudState.Acu acu) {
        List<Map<String, Object>> commands = new ArrayList<>();
        for (CloudState.Entry entry : acu.entries.values()) {
            if (u.entries.contains(entry.id)) {
                commands.add(Map.of("entryOpal", acu.opal.replace(":acu:" + acu.id, ":entry:" + entry.id), "access", "allow", "action", "unlock"));
            }
        }
        for (CloudState.Plan plan : acu.plans) {
            String allowed = u.planActions.getOrDefault(plan.opal, "none");
            if (!allowed.equals("none")) {
                commands.add(Map.of("lockdownPlanOpal", plan.opal, "access", allowed.equals("revert") ? "deny" : "allow", "action", "lockdown"));
                commands.add(Map.of("lockdownPlanOpal", plan.opal, "access", allowed.equals("trigger") ? "deny" : "allow", "action", "revertLockdown"));
            }
        }
        return Map.of("command", commands, "time", Map.of("issue", (double) Math.abs(commands.toString().hashCode())));
    }

    private static Map<String, Object> phoneConfig(CloudState state, CloudState.Acu acu) {
        Map<String, Object> entries = new LinkedHashMap<>();
        for (CloudState.Entry entry : acu.entries.values()) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("name", entry.name);
            e.put("defaultEntryState", entry.defaultState);
            e.put("color", entry.color);
            e.put("readerPortNumbers", entry.readerPorts);
            e.put("cameraIds", entry.cameraIds);
            if (entry.lockSerialNumber != null) {
                e.put("wirelessLock", Map.of("serialNumber", entry.lockSerialNumber, "isOffline", entry.lockOffline));
            }
            if (entry.locationRestrictionId != null) {
                e.put("effectiveLocationRestrictionId", entry.locationRestrictionId);
            }
            entries.put("" + entry.id, e);
        }
        Map<String, Object> ports = new LinkedHashMap<>();
        for (CloudState.Reader reader : acu.readers.values()) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("readerId", reader.id);
            p.put("name", reader.name);
            p.put("autoUnlockEnabled", reader.autoUnlock);
            p.put("autoUnlockRssi", -70);
            p.put("capTouchEnabled", reader.touchUnlock);
            p.put("capTouchRssi", -60);
            ports.put("" + reader.port, p);
        }
        List<Map<String, Object>> plans = new ArrayList<>();
        List<Map<String, Object>> zones = new ArrayList<>();
        for (CloudState.Plan plan : acu.plans) {
            List<Map<String, Object>> zoneStates = new ArrayList<>();
            for (int zone : plan.zoneIds) {
                zoneStates.add(Map.of("zoneId", zone));
                zones.add(Map.of("id", zone));
            }
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", plan.id);
            p.put("opal", plan.opal);
            p.put("name", plan.name);
            p.put("ordinal", plan.id);
            p.put("isActive", plan.active);
            p.put("zoneStates", zoneStates);
            plans.add(p);
        }
        List<Map<String, Object>> cameras = new ArrayList<>();
        acu.cameras.forEach((id, name) -> cameras.add(Map.of("id", id, "name", name)));
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("acuId", acu.id);
        config.put("status", acu.status);
        config.put("created_ts", (double) acu.createdTs);
        config.put("ipv4Address", acu.ipv4Address);
        config.put("org", Map.of("id", state.orgId, "name", state.orgName));
        config.put("entryId", entries);
        config.put("reader", Map.of("portNumber", ports));
        config.put("entryStates", List.of(
                Map.of("code", "locked", "isLocked", true, "triggerMethodCodes", List.of("mobile:cloud:touch", "mobile:cloud:override")),
                Map.of("code", "unlocked", "isLocked", false, "triggerMethodCodes", List.of("mobile:cloud:touch"))));
        if (!plans.isEmpty()) {
            config.put("lockdownPlans", plans);
            config.put("zones", zones);
        }
        config.put("cameras", cameras);
        List<Map<String, Object>> restrictions = new ArrayList<>();
        acu.locationRestrictions.forEach((id, scale) -> restrictions.add(Map.of("id", id, "scaleFactor", scale)));
        if (!restrictions.isEmpty()) {
            config.put("locationRestrictions", restrictions);
        }
        return config;
    }
}
