package com.norvevik.standin;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContextBuilder;

import com.telmetia.accessblecredential.StandInLock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Properties;
import java.util.UUID;

/**
 * The cloud on this machine, for the tests and the start: the stand-in HTTPS server with the
 * cloud's state, and a real MQTT broker (Moquette) in the place of AWS IoT, on TLS with the
 * stand-in CA's certificate and a client certificate required, as AWS IoT does. A command that the
 * device publishes to an ACU's topic is answered by the ACU (CloudState) on the user's topic.
 * Sets norvevik.cloud.url and norvevik.mqtt.host while it runs.
 */
public final class StandInCloud implements AutoCloseable {
    public final CloudServer server;
    public final CloudState state;
    private final Server broker = new Server();
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> telmetiaPayloads = new ConcurrentHashMap<>(); // email -> the payload of the user's right

    public StandInCloud(String env, int orgId) throws IOException {
        server = new CloudServer(0).start();
        state = new CloudState(env, orgId).register(server);
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "disabled");
        config.setProperty("websocket_port", "disabled");
        config.setProperty("ssl_port", "0");
        config.setProperty("need_client_auth", "true");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("netty.mqtt.message_size", "65536");
        broker.startServer(new io.moquette.broker.config.MemoryConfig(config), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "standin-acus";
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                String[] answer = state.answerAcuCommand(msg.getTopicName(), msg.getPayload().toString(StandardCharsets.UTF_8));
                if (answer != null) {
                    publish(answer[0], answer[1]);
                }
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscriptions.add(msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }), () -> {
            try {
                StandInCa ca = StandInCa.get();
                return SslContextBuilder.forServer(ca.serverKeyManagers()).trustManager(ca.trustManagers())
                        .clientAuth(ClientAuth.REQUIRE).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, null, null);
        state.publisher = this::publish;
        for (int i = 0; i < 100 && broker.getSslPort() <= 0; i++) {
            try {
                Thread.sleep(10); // the port is known once the broker has bound it
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        System.setProperty("norvevik.cloud.url", server.url());
        System.setProperty("norvevik.mqtt.host", "127.0.0.1:" + broker.getSslPort());
    }

    /** Publishes as the cloud does (QoS 0, not retained). */
    public void publish(String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "standin-cloud");
    }

    /** Drops every client's connection, as a network loss does. */
    public void dropClients() {
        subscriptions.clear();
        broker.listConnectedClients().forEach(client -> broker.disconnectClient(client.getClientID()));
    }

    /** The device listens for the user's answers and commands. */
    public boolean subscribed(CloudState.User user) {
        return subscriptions.contains(user.opal.replace(':', '/') + "/notify");
    }

    public int connectedClients() {
        return broker.listConnectedClients().size();
    }

    /**
     * A "cloud" step of the start, seeding or showing the cloud's state; prints its result.
     *   acu ID | reader ACU ID PORT NAME | entry ACU ID PORT NAME | plan ACU ID ZONE NAME
     *   user EMAIL [ENTRY,..] (prints opal and setup token) | allow EMAIL ENTRY | planrights EMAIL PLAN trigger|revert|both
     *   set EMAIL remoteUnlock|override|suspended true|false | expire EMAIL (its API token) | sync EMAIL (MQTT command)
     *   drop (every MQTT client's connection) | show (unlocks, plans, feedback, terms, location posts, log streams, hub)
     *   readerset READER autoUnlock|touchUnlock true|false | restrict ACU ENTRY RESTRICTION SCALE (a location restriction)
     *   telmetia EMAIL ENTRY SERIAL [offline] (the user's Telmetia credential and right, the entry's wireless lock with
     *   that serial, 16 hex digits, and a stand-in lock that accepts the right's payload)
     */
    public void step(String args) {
        String[] a = args.split("\\s+", 5);
        CloudState.User user = a.length > 1 ? user(a[1]) : null;
        switch (a[0]) {
            case "acu":
                state.addAcu(Integer.parseInt(a[1]));
                break;
            case "reader":
                state.acus.get(Integer.parseInt(a[1])).addReader(Integer.parseInt(a[2]), Integer.parseInt(a[3]), a[4]);
                break;
            case "entry":
                state.acus.get(Integer.parseInt(a[1])).addEntry(Integer.parseInt(a[2]), a[4], Integer.parseInt(a[3]));
                break;
            case "plan":
                state.acus.get(Integer.parseInt(a[1])).addLockdownPlan(Integer.parseInt(a[2]), a[4], Integer.parseInt(a[3]));
                break;
            case "user":
                user = state.addUser(a[1]);
                for (int i = 2; i < a.length; i++) {
                    for (String entry : a[i].split(",")) {
                        user.allow(Integer.parseInt(entry));
                    }
                }
                System.out.println("  cloud user " + user.opal + " setup token " + user.setupToken);
                break;
            case "allow":
                user.allow(Integer.parseInt(a[2]));
                break;
            case "planrights":
                for (CloudState.Acu acu : state.acus.values()) {
                    for (CloudState.Plan plan : acu.plans) {
                        if (plan.id == Integer.parseInt(a[2])) {
                            user.allowPlan(plan, !a[3].equals("revert"), !a[3].equals("trigger"));
                        }
                    }
                }
                break;
            case "set":
                boolean value = Boolean.parseBoolean(a[3]);
                if (a[2].equals("remoteUnlock")) user.hasRemoteUnlock = value;
                if (a[2].equals("override")) user.isOverrideAllowed = value;
                if (a[2].equals("suspended")) user.suspended = value;
                break;
            case "expire":
                user.apiTokenExpiresAt = 1;
                break;
            case "sync":
                state.requestSync(user);
                break;
            case "drop":
                dropClients();
                break;
            case "readerset":
                for (CloudState.Acu acu : state.acus.values()) {
                    CloudState.Reader reader = acu.reader(Integer.parseInt(a[1]));
                    if (reader != null) {
                        if (a[2].equals("autoUnlock")) reader.autoUnlock = Boolean.parseBoolean(a[3]);
                        if (a[2].equals("touchUnlock")) reader.touchUnlock = Boolean.parseBoolean(a[3]);
                        acu.changed();
                    }
                }
                break;
            case "restrict": {
                CloudState.Acu acu = state.acus.get(Integer.parseInt(a[1]));
                acu.locationRestrictions.put(Integer.parseInt(a[3]), Double.parseDouble(a[4]));
                acu.entries.get(Integer.parseInt(a[2])).locationRestrictionId = Integer.parseInt(a[3]);
                acu.changed();
                break;
            }
            case "telmetia": {
                CloudState.Acu acu = state.acuOfEntry(Integer.parseInt(a[2]));
                CloudState.Entry entry = acu.entries.get(Integer.parseInt(a[2]));
                entry.lockSerialNumber = a[3].toUpperCase(); // as the lock reports it
                entry.lockOffline = a.length > 4 && a[4].equals("offline");
                acu.changed();
                byte[] payload = telmetiaPayloads.get(user.email);
                if (payload == null) { // the user's credential and right, once
                    String integration = UUID.randomUUID().toString();
                    user.telmetia = Map.of("idToken", state.jwt(Map.of("email", user.email, "exp", System.currentTimeMillis() / 1000 + 3600)),
                            "accessRightsToken", "rights-" + user.id, "credentialIdExt", "ext-" + user.id,
                            "subscriptionKey", UUID.randomUUID().toString().replace("-", ""), "integrationId", integration);
                    payload = new byte[8];
                    new SecureRandom().nextBytes(payload);
                    server.giveRight(integration, user.email, Map.of(), Map.of("BLE_Platinum", HexFormat.of().formatHex(payload)));
                    telmetiaPayloads.put(user.email, payload);
                }
                byte[] serial = HexFormat.of().parseHex("0000000000000000" + a[3]);
                StandInLock.add(new StandInLock(HexFormat.ofDelimiter(":").withUpperCase().formatHex(serial, 10, 16), serial, entry.name)
                        .give(payload));
                break;
            }
            case "show":
                for (CloudState.Acu acu : state.acus.values()) {
                    acu.entries.values().forEach(e -> System.out.println("  cloud entry " + e.id + " " + e.name + ": " + e.state + ", unlocked " + e.unlocks + "x"));
                    acu.plans.forEach(p -> System.out.println("  cloud lockdown plan " + p.id + " " + p.name + (p.active ? ": active" : ": inactive")));
                    acu.locationPosts.forEach(l -> System.out.println("  cloud location post for acu " + acu.id + ": " + l));
                }
                state.feedback.forEach(f -> System.out.println("  cloud feedback: " + f.get("subject")));
                state.termsAgreements.forEach((id, t) -> System.out.println("  cloud terms signed by identity " + id + ": " + t));
                state.logStreams.forEach((name, events) -> System.out.println("  cloud log stream " + name + ": " + events.size() + " events"));
                state.commands.forEach(c -> System.out.println("  cloud acu command " + c));
                System.out.println("  cloud telmetia hub: " + server.hubRecord());
                break;
            default:
                throw new IllegalArgumentException("unknown cloud step " + a[0]);
        }
    }

    /** The line with each {token:EMAIL}, {opal:EMAIL} and {identity:EMAIL} replaced by that user's value. */
    public String expand(String line) {
        for (CloudState.User user : state.users) {
            line = line.replace("{token:" + user.email + "}", user.setupToken).replace("{opal:" + user.email + "}", user.opal)
                    .replace("{identity:" + user.email + "}", "" + user.identityId);
        }
        return line;
    }

    private CloudState.User user(String email) {
        for (CloudState.User user : state.users) {
            if (user.email.equals(email)) {
                return user;
            }
        }
        return null;
    }

    @Override
    public void close() {
        broker.stopServer();
        server.stop();
        StandInLock.removeAll();
        System.clearProperty("norvevik.cloud.url");
        System.clearProperty("norvevik.mqtt.host");
    }
}
