// Stand-in for the Helium API (the access-control cloud's user API): setup-token validation and
// use (provisioning, which signs the device's CSR), syncMobile, AWS credentials, feedback, ACU
// shadows, remote unprovisioning and terms of use. Answers come from CloudState.
package com.norvevik.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HeliumRoutes {
    private HeliumRoutes() {
    }

    static void register(CloudServer server, CloudState state) {
        String user = "/orgs/(\\d+)/users/(\\d+)";
        String credential = user + "/credentials/(\\d+)";
        server.route("POST", "/tokens/setupMobileTokens/([^/]+)/validate", r -> {
            CloudState.User u = bySetupToken(state, r.path.group(1));
            return u == null ? error(404, "Setup mobile token not found") : ok(Map.of("isValid", !u.setupTokenUsed && !u.suspended));
        });
        server.route("POST", "/tokens/setupMobileTokens/([^/]+)/use", r -> {
            CloudState.User u = bySetupToken(state, r.path.group(1));
            if (u == null || u.setupTokenUsed) {
                return error(404, "Setup mobile token not found");
            }
            if (u.suspended) {
                return error(400, "User is suspended");
            }
            u.userCertPem = StandInCa.get().signCsr((String) r.body.get("csr"));
            u.setupTokenUsed = true;
            u.provisioned = true;
            Map<String, Object> data = userData(state, u, true);
            data.put("environment", Map.of("opalEnv", state.env));
            data.put("accessToken", Map.of("token", u.apiToken));
            return ok(data);
        });
        server.route("POST", credential + "/syncMobile", r -> {
            Object denied = check(state, r, true);
            if (denied instanceof CloudServer.Response) {
                return (CloudServer.Response) denied;
            }
            CloudState.User u = (CloudState.User) denied;
            String query = String.valueOf(r.exchange.getRequestURI().getQuery());
            return ok(userData(state, u, query.contains("withUserIotCert")));
        });
        server.route("GET", credential + "/awsCredentials", r -> {
            Object denied = check(state, r, true);
            if (denied instanceof CloudServer.Response) {
                return (CloudServer.Response) denied;
            }
            CloudState.User u = (CloudState.User) denied;
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("expiration", CloudState.isoDate(System.currentTimeMillis() + 3_600_000L));
            data.put("atsEndpoint", u.thingName() + ".iot.us-east-1.amazonaws.com");
            data.put("accessKeyId", "ASIASTANDIN" + u.id);
            data.put("secretAccessKey", "standin-secret-" + u.id);
            data.put("sessionToken", "standin-session-" + u.id);
            return ok(data);
        });
        server.route("POST", credential + "/unprovisionMobile", r -> {
            Object denied = check(state, r, true);
            if (denied instanceof CloudServer.Response) {
                return (CloudServer.Response) denied;
            }
            ((CloudState.User) denied).provisioned = false;
            return ok(Map.of());
        });
        server.route("POST", user + "/sendFeedback", r -> {
            Object denied = check(state, r, false);
            if (denied instanceof CloudServer.Response) {
                return (CloudServer.Response) denied;
            }
            state.feedback.add(r.body);
            return ok(Map.of());
        });
        server.route("GET", user + "/acus/(\\d+)", r -> {
            Object denied = check(state, r, false);
            if (denied instanceof CloudServer.Response) {
                return (CloudServer.Response) denied;
            }
            CloudState.Acu acu = state.acus.get(Integer.parseInt(r.path.group(3)));
            if (acu == null) {
                return error(404, "ACU not found");
            }
            Map<String, Object> entries = new LinkedHashMap<>();
            for (CloudState.Entry entry : acu.entries.values()) {
                if (((CloudState.User) denied).entries.contains(entry.id)) {
                    entries.put("" + entry.id, Map.of("schedule", Map.of("current_state", entry.state)));
                }
            }
            return ok(Map.of("shadow", Map.of("state", Map.of("reported", Map.of("entries", entries)))));
        });
        server.route("GET", "/applications/1/termsVersions/latest", r -> ok(latestTerms(state)));
        server.route("POST", "/identities/(\\d+)/termsAgreements/(checkSigned|sign|unsign)", r -> {
            Object denied = check(state, r, false);
            if (denied instanceof CloudServer.Response) {
                return (CloudServer.Response) denied;
            }
            int identity = Integer.parseInt(r.path.group(1));
            Map<String, Object> agreement = state.termsAgreements.get(identity);
            switch (r.path.group(2)) {
                case "checkSigned": {
                    Map<String, Object> data = new LinkedHashMap<>();
                    boolean current = agreement != null && agreement.get("termsVersionId").equals(state.termsVersion);
                    data.put("termsAgreement", current ? agreement : null);
                    data.put("latestTermsVersion", latestTerms(state));
                    return ok(data);
                }
                case "sign": {
                    if (!Integer.valueOf(state.termsVersion).equals(r.body.get("termsVersionId"))) {
                        return error(400, "Not the latest terms version");
                    }
                    Map<String, Object> signed = new LinkedHashMap<>();
                    signed.put("id", 800 + state.termsAgreements.size());
                    signed.put("signedAt", CloudState.isoDate(System.currentTimeMillis()));
                    signed.put("termsVersionId", state.termsVersion);
                    state.termsAgreements.put(identity, signed);
                    return new CloudServer.Response(201, Map.of("data", signed));
                }
                default:
                    return state.termsAgreements.remove(identity) == null ? error(404, "No terms agreement") : ok(Map.of());
            }
        });
        server.route("GET", "/terms/(\\d+)\\.pdf", r -> new CloudServer.Response(200,
                ("%PDF-1.4\n% Terms of use, version " + r.path.group(1) + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII)));
    }

    private static CloudState.User bySetupToken(CloudState state, String token) {
        for (CloudState.User u : state.users) {
            if (u.setupToken.equals(token)) {
                return u;
            }
        }
        return null;
    }

    /**
     * The user whose API token the request carries, or the refusal: 401 for an unknown or expired
     * token, 403 for a suspended user, 400 "Credential not found" when the path names another user
     * or credential or the credential was unprovisioned.
     */
    static Object check(CloudState state, CloudServer.Request r, boolean credentialPath) {
        CloudState.User u = state.userByToken(r.header("Authorization"));
        if (u == null || (u.apiTokenExpiresAt > 0 && u.apiTokenExpiresAt < System.currentTimeMillis())) {
            return error(401, "Invalid or expired token");
        }
        if (u.suspended) {
            return error(403, "User is suspended");
        }
        String path = r.exchange.getRequestURI().getPath();
        boolean other = path.startsWith("/orgs/") && (Integer.parseInt(r.path.group(1)) != state.orgId || Integer.parseInt(r.path.group(2)) != u.id);
        if (other || !u.provisioned || (credentialPath && Integer.parseInt(r.path.group(3)) != u.credentialId)) {
            return error(400, "Credential not found");
        }
        return u;
    }

    private static Map<String, Object> userData(CloudState state, CloudState.User u, boolean withIot) {
        String ca = StandInCa.get().caPem();
        Map<String, Object> mobile = new LinkedHashMap<>();
        mobile.put("id", u.mobileId);
        mobile.put("provisionedAt", CloudState.isoDate(System.currentTimeMillis()));
        mobile.put("appId", "F5" + u.id);
        mobile.put("appReadKeyNumber", 1);
        mobile.put("appReadKey", String.format("%032x", u.credentialId));
        mobile.put("fileNumber", 1);
        mobile.put("fileOffset", 0);
        mobile.put("fileData", String.format("%016x", u.mobileId));
        if (u.telmetia != null) {
            mobile.put("telmetiaMobile", u.telmetia);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("credential", Map.of("id", u.credentialId, "mobile", mobile));
        data.put("user", Map.of("id", u.id, "email", u.email, "hasRemoteUnlock", u.hasRemoteUnlock, "isOverrideAllowed", u.isOverrideAllowed));
        data.put("cloudKeyCredentials", new ArrayList<>());
        data.put("userScopes", u.userScopes);
        data.put("credentialConfig", Map.of("logLevel", u.logLevel, "androidMaxReadersConnected", 5));
        data.put("credentialActions", new ArrayList<>());
        List<Map<String, Object>> chain = List.of(Map.of("pem", ca, "caOpal", "opal:" + state.env + ":helium:alpha:" + state.orgId + ":ca:1"));
        data.put("userCert", Map.of("certificate", u.userCertPem, "certChain", List.of(Map.of("pem", ca)), "caChain", chain));
        if (withIot) {
            data.put("userIotCert", Map.of("certificate", u.userCertPem, "thingName", u.thingName(), "caChain", List.of(Map.of("pem", ca))));
            data.put("aws", Map.of("endpoint", u.thingName() + ".iot.us-east-1.amazonaws.com"));
        }
        return data;
    }

    private static Map<String, Object> latestTerms(CloudState state) {
        return Map.of("id", state.termsVersion, "fileUrl", state.baseUrl + "/terms/" + state.termsVersion + ".pdf");
    }

    static CloudServer.Response ok(Object data) {
        return new CloudServer.Response(200, Map.of("data", data));
    }

    static CloudServer.Response error(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", status == 401 ? "Unauthorized" : status == 403 ? "Forbidden" : status == 404 ? "Not Found" : "Bad Request");
        body.put("statusCode", status);
        body.put("message", message);
        return new CloudServer.Response(status, body);
    }
}
