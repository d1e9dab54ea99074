/*
 * Stand-in for the maker's platform server (device sign-in, catalog, pairing and purchase by QR,
 * library, licences, packages, app updates, usage monitoring), which cannot be had here. One HTTPS
 * port on loopback serves the REST API under /api/v1/, the Socket.IO realtime channel at
 * /api/v1/socket.io (netty-socketio, which speaks to socket.io-client 2.x) and the two web pages a
 * phone opens from the QR codes (/pair/<id>, /purchase/<id>). Its certificate is
 * stubs/platform/standin-server.p12; clients trust it through javax.net.ssl.trustStore =
 * stubs/platform/standin-truststore.p12 (password "standin").
 *
 * What it does, plainly: registers devices (checking the enrollment proof signature), issues and
 * rotates tokens, keeps a device "unclaimed" until it is paired, serves the catalog, vehicle
 * profiles, skins and packages of stubs/platform/platform-data.json, grants the courtesy products
 * to paired devices, and keeps the monitoring batches it receives (printed when started on its
 * own). Sign-in is played by opening the pairing page (as a phone would after signing in): the
 * session moves CLAIMED … COMPLETED and the device turns active. Billing never takes money: the
 * checkout page gets a session to CHECKOUT_CREATED and it ends EXPIRED. The licence endpoints
 * always refuse (403). The update manifest it serves is signed with a key of its own, which the
 * app does not trust.
 *
 * Start on its own: java standin.platform.PlatformStandIn [port] (README, "Stand-ins").
 */
package standin.platform;

import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class PlatformStandIn {
    public static final String API_PATH = "/api/v1/";
    public static final String SOCKET_PATH = "/api/v1/socket.io";
    private static final String[] PAIRING_STEPS = { "CLAIMED", "AUTHENTICATED", "AUTHORIZED", "COMPLETING", "COMPLETED" };
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static PlatformStandIn shared;

    /** Seconds a pairing session lives; tests shorten it. */
    public volatile long pairingTtlSeconds = 300;
    /** Seconds a purchase session lives; tests shorten it. */
    public volatile long purchaseTtlSeconds = 600;
    /** Delay before a licence request is refused (lets a caller act while it waits). */
    public volatile long licenceDelayMillis = 0;
    /** While set, every API call is answered 503, as by a platform that is down. */
    public volatile boolean unavailable = false;
    /** Prints each monitoring batch as it arrives (the start on its own turns it on). */
    public volatile boolean printMonitoring = false;

    private final int port;
    private final JsonNode data;
    private final SocketIOServer socketServer;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "platform-stand-in-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final KeyPair updateSigningKey;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> challenges = new ConcurrentHashMap<>();
    private final Map<String, Session> pairings = new ConcurrentHashMap<>();
    private final Map<String, Session> purchases = new ConcurrentHashMap<>();
    private final List<ObjectNode> monitoring = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** Realtime connection → the device its token named when it connected. */
    private final Map<UUID, String> socketDevices = new ConcurrentHashMap<>();

    private static final class Device {
        final String id = UUID.randomUUID().toString();
        String name;
        volatile String status = "unclaimed";
        String identityKeyId;
        Map<String, Object> hardwareIdentity;
        final Map<String, String> activations = new ConcurrentHashMap<>();
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String token = token();
        final String deviceId;
        final Instant expiresAt;
        volatile String state;
        volatile long seq = -1;
        volatile String completedAt;
        JsonNode continuation;
        String productId;
        String country;
        String termsVersion;
        String activationId;

        Session(String deviceId, String state, long ttlSeconds) {
            this.deviceId = deviceId;
            this.state = state;
            this.expiresAt = Instant.now().plusSeconds(ttlSeconds).truncatedTo(ChronoUnit.MILLIS);
        }
    }

    private PlatformStandIn(int port, File dataFile, File keyStore) throws Exception {
        this.port = port;
        this.data = JSON.readTree(dataFile);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        updateSigningKey = generator.generateKeyPair();
        for (JsonNode product : data.path("products")) {
            files.put(product.path("package").path("packageId").asText(), contentBytes(product.path("package").path("packageId").asText(), product.path("package").path("sizeBytes").asInt()));
        }
        for (JsonNode skin : data.path("skins").path("items")) {
            files.put(skin.path("packageId").asText(), contentBytes(skin.path("packageId").asText(), skin.path("sizeBytes").asInt()));
        }
        JsonNode release = data.path("appRelease");
        files.put("release:" + release.path("releaseId").asText(), contentBytes(release.path("releaseId").asText(), release.path("sizeBytes").asInt()));

        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        configuration.setContext(SOCKET_PATH);
        configuration.setMaxHttpContentLength(2 * 1024 * 1024);
        configuration.setKeyStoreFormat("PKCS12");
        configuration.setKeyStorePassword("standin");
        try (InputStream in = new FileInputStream(keyStore)) {
            configuration.setKeyStore(new java.io.ByteArrayInputStream(in.readAllBytes()));
        }
        socketServer = new SocketIOServer(configuration);
        RestHandler rest = new RestHandler();
        socketServer.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(HTTP_ENCODER, "standInRest", rest);
            }
        });
        SocketIONamespace namespace = socketServer.getNamespace("");
        namespace.addAuthTokenListener((auth, client) -> {
            String deviceId = deviceOf(auth);
            if (deviceId == null) {
                return new AuthTokenResult(false, Collections.singletonMap("message", "Authentication required"));
            }
            socketDevices.put(client.getSessionId(), deviceId);
            client.joinRoom("device:" + deviceId);
            // A purchase that a pairing continued reaches the device once it is online (sent just
            // after the connection is accepted).
            timer.schedule(() -> {
                for (Session purchase : purchases.values()) {
                    if (purchase.deviceId.equals(deviceId) && !isTerminalPurchase(purchase.state)) {
                        client.sendEvent("purchase.state", purchaseEvent(purchase));
                    }
                }
            }, 300, TimeUnit.MILLISECONDS);
            return AuthTokenResult.AuthTokenResultSuccess;
        });
        socketServer.addEventListener("pairing.subscribe", Map.class, (client, payload, ack) -> {
            Session session = pairings.get(String.valueOf(payload.get("sessionId")));
            String deviceId = socketDevice(client);
            if (session == null || !session.deviceId.equals(deviceId)) {
                client.sendEvent("pairing.error", Collections.singletonMap("message", "Unknown pairing session"));
                return;
            }
            client.joinRoom("pairing:" + session.id);
            client.sendEvent("pairing.subscribed", pairingEvent(session));
        });
        socketServer.addDisconnectListener(client -> socketDevices.remove(client.getSessionId()));
        socketServer.addEventListener("pairing.unsubscribe", Map.class, (client, payload, ack) ->
            client.leaveRoom("pairing:" + payload.get("sessionId")));
        socketServer.start();
        timer.scheduleWithFixedDelay(this::expireSessions, 250, 250, TimeUnit.MILLISECONDS);
    }

    /** The device whose access token a realtime connection presented, or null. */
    private String deviceOf(Object auth) {
        Object token = auth instanceof Map ? ((Map<?, ?>) auth).get("token") : null;
        return token == null ? null : accessTokens.get(token.toString());
    }

    private String socketDevice(SocketIOClient client) {
        return socketDevices.get(client.getSessionId());
    }

    /** Starts a server on the port (0 picks a free one), with the data and certificate in stubs/. */
    public static PlatformStandIn start(int port) throws Exception {
        File stubs = stubsDirectory();
        int chosen = port;
        if (chosen == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                chosen = probe.getLocalPort();
            }
        }
        return new PlatformStandIn(chosen, new File(stubs, "platform/platform-data.json"), new File(stubs, "platform/standin-server.p12"));
    }

    /** One server per class loader, started on first use; its addresses become the run's settings. */
    public static synchronized PlatformStandIn shared() throws Exception {
        if (shared == null) shared = start(0);
        shared.useAsPlatform();
        return shared;
    }

    /** Points the app at this server (the settings CentralPlatform reads). */
    public void useAsPlatform() {
        System.setProperty("branorel.apiBaseUrl", apiBaseUrl());
        System.setProperty("branorel.webBaseUrl", webBaseUrl());
    }

    public String apiBaseUrl() { return "https://localhost:" + port + API_PATH; }

    public String webBaseUrl() { return "https://localhost:" + port + "/"; }

    public void stop() {
        timer.shutdownNow();
        socketServer.stop();
    }

    /** Forgets every device, token, session and batch (a fresh platform for the next test). */
    public void reset() {
        devices.clear();
        accessTokens.clear();
        refreshTokens.clear();
        challenges.clear();
        pairings.clear();
        purchases.clear();
        monitoring.clear();
        requests.clear();
        pairingTtlSeconds = 300;
        purchaseTtlSeconds = 600;
        licenceDelayMillis = 0;
        unavailable = false;
    }

    /** Invalidates every access token, as the server does when they expire; refresh tokens stay. */
    public void expireAccessTokens() { accessTokens.clear(); }

    /** "METHOD path" of every API request received, oldest first. */
    public List<String> requests() { return new ArrayList<>(requests); }

    /** The monitoring batches received, each with the sending device's id. */
    public List<ObjectNode> monitoringBatches() { return new ArrayList<>(monitoring); }

    public List<String> deviceIds() { return new ArrayList<>(devices.keySet()); }

    public String deviceStatus(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.status;
    }

    /** The web path of the device's newest pairing session (what its QR code shows), or null. */
    public String latestPairingPath(String deviceId) {
        Session latest = null;
        for (Session session : pairings.values()) {
            if (session.deviceId.equals(deviceId) && (latest == null || session.expiresAt.isAfter(latest.expiresAt))) latest = session;
        }
        return latest == null ? null : "/pair/" + latest.id + "?token=" + latest.token;
    }

    /** Sales country of each purchase session, oldest first. */
    public List<String> purchaseCountries() {
        List<Session> sessions = new ArrayList<>(purchases.values());
        sessions.sort((a, b) -> a.expiresAt.compareTo(b.expiresAt));
        List<String> countries = new ArrayList<>();
        for (Session session : sessions) countries.add(session.country);
        return countries;
    }

    /** Whether the device's newest pairing session carries a purchase continuation. */
    public boolean latestPairingContinuesPurchase(String deviceId) {
        String path = latestPairingPath(deviceId);
        return path != null && pairings.get(path.substring(6, path.indexOf('?'))).continuation != null;
    }

    /** Activation id of a product in the device's library, or null. */
    public String activationId(String deviceId, String productId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.activations.get(productId);
    }

    /** Pushes library.changed to the device's realtime connections. */
    public void pushLibraryChanged(String deviceId, String reason, String productId) {
        ObjectNode event = JSON.createObjectNode();
        event.put("v", 1);
        event.put("eventId", UUID.randomUUID().toString());
        event.put("reason", reason);
        if (productId != null) {
            event.put("productId", productId);
            String activationId = activationId(deviceId, productId);
            if (activationId != null) event.put("activationId", activationId);
        }
        event.put("emittedAt", now());
        socketServer.getRoomOperations("device:" + deviceId).sendEvent("library.changed", JSON.convertValue(event, Map.class));
    }

    // ---- REST ---------------------------------------------------------------------------------

    private static final class HttpError extends Exception {
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    @ChannelHandler.Sharable
    private final class RestHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object message) {
            if (!(message instanceof FullHttpRequest)) {
                ctx.fireChannelRead(message);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) message;
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            if (uri.path().startsWith(SOCKET_PATH)) {
                ctx.fireChannelRead(message);
                return;
            }
            Reply reply;
            try {
                reply = handle(request, uri);
            } catch (HttpError error) {
                ObjectNode body = JSON.createObjectNode();
                body.put("statusCode", error.status);
                body.put("code", error.code);
                body.put("message", error.getMessage());
                reply = new Reply(error.status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                reply = new Reply(500, "application/json", "{\"code\":\"SERVICE_UNAVAILABLE\"}".getBytes(StandardCharsets.UTF_8));
            } finally {
                request.release();
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(reply.body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.contentType);
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, reply.body.length);
            reply.headers.forEach((name, value) -> response.headers().set(name, value));
            ctx.writeAndFlush(response);
        }
    }

    private Reply handle(FullHttpRequest request, QueryStringDecoder uri) throws Exception {
        String path = uri.path();
        HttpMethod method = request.method();
        if (path.startsWith("/pair/") && method == HttpMethod.GET) return page(openPairing(path.substring(6), uri));
        if (path.startsWith("/purchase/") && method == HttpMethod.GET) return page(openCheckout(path.substring(10), uri));
        if (!path.startsWith(API_PATH)) throw new HttpError(404, "NOT_FOUND", "No such page");
        String[] parts = path.substring(API_PATH.length()).split("/");
        String route = method.name() + " " + path.substring(API_PATH.length());
        requests.add(route);
        if (unavailable) throw new HttpError(503, "SERVICE_UNAVAILABLE", "The platform is down");
        JsonNode body = request.content().readableBytes() == 0 ? JSON.createObjectNode()
            : JSON.readTree(request.content().toString(StandardCharsets.UTF_8));
        String locale = request.headers().get("Accept-Language", "pt-BR").startsWith("en") ? "en" : "pt-BR";
        switch (route) {
            case "GET health": {
                ObjectNode health = JSON.createObjectNode();
                health.put("status", "ok");
                health.put("service", "platform-stand-in");
                health.put("mongodb", "none");
                health.put("timestamp", now());
                return json(health);
            }
            case "POST device-auth/challenge": return json(createChallenge());
            case "POST device-auth/register": return json(register(body));
            case "POST device-auth/refresh": return json(refresh(body));
            case "GET catalog/vehicle-profiles": return json(data.path("vehicleProfiles"));
            case "GET catalog/commerce-config": return json(data.path("commerce"));
            default: break;
        }
        if (parts.length == 2 && parts[0].equals("catalog") && method == HttpMethod.GET) {
            for (JsonNode product : data.path("products")) {
                if (product.path("slug").asText().equals(parts[1])) return json(catalogProduct(product, locale));
            }
            throw new HttpError(404, "NOT_FOUND", "No such product");
        }
        Device device = authenticate(request);
        switch (route) {
            case "POST device-auth/logout": return json(logout(device));
            case "GET device-auth/me": return json(principal(device, request));
            case "POST device-auth/hardware-identity": return json(bindHardware(device, body));
            case "GET device/catalog": {
                ArrayNode products = JSON.createArrayNode();
                for (JsonNode product : data.path("products")) products.add(catalogProduct(product, locale));
                return json(products);
            }
            case "POST device/pairing-sessions": return json(createPairing(device, body));
            case "POST device/purchase-sessions": return json(createPurchase(device, body));
            case "GET device/library": return json(library(device));
            case "POST device/licenses/lease":
            case "POST device/skins/lease":
                Thread.sleep(licenceDelayMillis);
                throw new HttpError(403, "FORBIDDEN", "This stand-in issues no licence leases");
            case "POST device/packages/download": return json(authorizeDownload(device, body));
            case "GET device/skins/catalog": return json(skinCatalog());
            case "POST device/skins/download": return json(authorizeSkinDownload(body));
            case "GET device/updates/manifest": return json(updateManifest());
            case "POST device/monitoring": return json(receiveMonitoring(device, body));
            default: break;
        }
        if (parts.length == 3 && parts[1].equals("pairing-sessions") && method == HttpMethod.GET) {
            return json(pairingStatus(device, parts[2]));
        }
        if (parts.length == 3 && parts[1].equals("purchase-sessions") && method == HttpMethod.GET) {
            return json(purchaseStatus(device, parts[2]));
        }
        if (parts.length == 4 && parts[1].equals("packages") && parts[2].equals("files")) return file(parts[3], request);
        if (parts.length == 4 && parts[1].equals("skins") && parts[2].equals("files")) return file(parts[3], request);
        if (parts.length == 4 && parts[1].equals("skins") && parts[3].equals("screenshot")) {
            return new Reply(200, "image/png", screenshot());
        }
        if (parts.length == 5 && parts[1].equals("updates") && parts[4].equals("download")) {
            return file("release:" + parts[3], request);
        }
        throw new HttpError(404, "NOT_FOUND", "No such endpoint");
    }

    private Device authenticate(FullHttpRequest request) throws HttpError {
        String header = request.headers().get(HttpHeaderNames.AUTHORIZATION, "");
        String deviceId = header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
        Device device = deviceId == null ? null : devices.get(deviceId);
        if (device == null) throw new HttpError(401, "AUTHENTICATION_REQUIRED", "Device authentication is required");
        return device;
    }

    private ObjectNode createChallenge() {
        byte[] challenge = new byte[32];
        RANDOM.nextBytes(challenge);
        ObjectNode created = JSON.createObjectNode();
        created.put("id", UUID.randomUUID().toString());
        created.put("challenge", base64Url(challenge));
        created.put("expiresAt", Instant.now().plusSeconds(300).toString());
        challenges.put(created.path("id").asText(), created);
        return created;
    }

    private ObjectNode register(JsonNode body) throws Exception {
        ObjectNode challenge = challenges.remove(body.path("challengeId").asText());
        if (challenge == null || !challenge.path("challenge").asText().equals(body.path("challenge").asText())
            || Instant.parse(challenge.path("expiresAt").asText()).isBefore(Instant.now())) {
            throw new HttpError(400, "BAD_REQUEST", "Enrollment challenge is unknown or expired");
        }
        PublicKey signingKey = publicKey("EC", body.path("signingPublicKey").asText());
        PublicKey encryptionKey = publicKey("RSA", body.path("encryptionPublicKey").asText());
        if (!keyId(signingKey).equals(body.path("deviceIdentityKeyId").asText())
            || !keyId(encryptionKey).equals(body.path("deviceKeyId").asText())) {
            throw new HttpError(400, "BAD_REQUEST", "Key ids do not match the keys");
        }
        String proof = "branorel.device-enrollment/v1\n" + challenge.path("challenge").asText() + "\n"
            + body.path("deviceIdentityKeyId").asText() + "\n" + body.path("deviceKeyId").asText();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(signingKey);
        verifier.update(proof.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getUrlDecoder().decode(body.path("proofSignature").asText()))) {
            throw new HttpError(400, "BAD_REQUEST", "Enrollment proof does not verify");
        }
        Device device = new Device();
        device.name = body.path("name").asText();
        device.identityKeyId = body.path("deviceIdentityKeyId").asText();
        devices.put(device.id, device);
        ObjectNode response = JSON.createObjectNode();
        ObjectNode summary = response.putObject("device");
        summary.put("id", device.id);
        summary.put("name", device.name);
        summary.put("status", device.status);
        summary.put("keyFingerprint", device.identityKeyId);
        summary.put("trustLevel", body.path("signingAttestation").path("certificateChainPem").size() > 1 ? "attested" : "self-signed");
        issueTokens(device, response);
        return response;
    }

    private void issueTokens(Device device, ObjectNode into) {
        String access = token();
        String refresh = token();
        accessTokens.values().removeIf(device.id::equals);
        refreshTokens.values().removeIf(device.id::equals);
        accessTokens.put(access, device.id);
        refreshTokens.put(refresh, device.id);
        into.put("accessToken", access);
        into.put("refreshToken", refresh);
    }

    private ObjectNode refresh(JsonNode body) throws HttpError {
        String deviceId = refreshTokens.remove(body.path("refreshToken").asText());
        Device device = deviceId == null ? null : devices.get(deviceId);
        if (device == null) throw new HttpError(401, "AUTHENTICATION_REQUIRED", "Refresh token is not valid");
        ObjectNode tokens = JSON.createObjectNode();
        issueTokens(device, tokens);
        return tokens;
    }

    private ObjectNode logout(Device device) {
        accessTokens.values().removeIf(device.id::equals);
        refreshTokens.values().removeIf(device.id::equals);
        device.status = "revoked";
        ObjectNode ok = JSON.createObjectNode();
        ok.put("ok", true);
        return ok;
    }

    private ObjectNode principal(Device device, FullHttpRequest request) {
        ObjectNode principal = JSON.createObjectNode();
        principal.put("sub", device.id);
        principal.put("sid", keyId(request.headers().get(HttpHeaderNames.AUTHORIZATION).getBytes(StandardCharsets.UTF_8)).substring(7, 23));
        principal.put("actorType", "device");
        principal.putArray("scopes").add("device");
        principal.put("name", device.name);
        principal.put("status", device.status);
        principal.put("channel", "stable");
        return principal;
    }

    private ObjectNode bindHardware(Device device, JsonNode body) {
        Map<String, Object> identity = JSON.convertValue(body, Map.class);
        ObjectNode result = JSON.createObjectNode();
        result.put("unchanged", identity.equals(device.hardwareIdentity));
        result.put("bound", true);
        device.hardwareIdentity = identity;
        return result;
    }

    private ObjectNode catalogProduct(JsonNode product, String locale) {
        ObjectNode out = JSON.createObjectNode();
        product.fields().forEachRemaining(field -> {
            if (field.getKey().equals("package") || field.getKey().equals("courtesy")) return;
            JsonNode value = field.getValue();
            out.set(field.getKey(), value.isObject() && value.has(locale) ? value.get(locale) : value);
        });
        return out;
    }

    private JsonNode product(String productId) {
        for (JsonNode product : data.path("products")) {
            if (product.path("publicId").asText().equals(productId)) return product;
        }
        return null;
    }

    private ObjectNode createPairing(Device device, JsonNode body) throws HttpError {
        if (!body.path("nonce").isTextual() || body.path("nonce").asText().length() < 32) {
            throw new HttpError(400, "BAD_REQUEST", "Pairing nonce is missing");
        }
        if (device.status.equals("active")) throw new HttpError(409, "CONFLICT", "Device is already paired");
        Session session = new Session(device.id, "PENDING", pairingTtlSeconds);
        if (body.hasNonNull("continuation")) {
            JsonNode continuation = body.get("continuation");
            checkPurchaseTerms(continuation.path("productId").asText(), continuation.path("country").asText(), continuation.path("termsVersion").asText());
            session.continuation = continuation;
        }
        session.seq = 0;
        pairings.put(session.id, session);
        return created(session, "/pair/");
    }

    private ObjectNode created(Session session, String prefix) {
        ObjectNode created = JSON.createObjectNode();
        created.put("id", session.id);
        created.put("path", prefix + session.id + "?token=" + session.token);
        created.put("token", session.token);
        created.put("expiresInSeconds", Math.max(0, session.expiresAt.getEpochSecond() - Instant.now().getEpochSecond()));
        return created;
    }

    private ObjectNode pairingStatus(Device device, String id) throws HttpError {
        Session session = pairings.get(id);
        if (session == null || !session.deviceId.equals(device.id) || session.state.equals("EXPIRED")) {
            throw new HttpError(404, "NOT_FOUND", "No such pairing session");
        }
        ObjectNode status = JSON.createObjectNode();
        status.put("publicId", session.id);
        status.put("state", session.state);
        status.put("expiresAt", session.expiresAt.toString());
        if (session.completedAt != null) status.put("completedAt", session.completedAt);
        return status;
    }

    /** The phone's sign-in: the session moves CLAIMED … COMPLETED and the device turns active. */
    private String openPairing(String id, QueryStringDecoder uri) throws HttpError {
        Session session = pairings.get(id);
        if (session == null || !session.token.equals(single(uri, "token"))) throw new HttpError(404, "NOT_FOUND", "No such pairing");
        synchronized (session) {
            if (session.state.equals("EXPIRED") || session.state.equals("CANCELED")) throw new HttpError(410, "GONE", "This code has expired");
            if (session.state.equals("COMPLETED")) return "Este dispositivo já está vinculado.";
            Device device = devices.get(session.deviceId);
            for (String step : PAIRING_STEPS) {
                if (step.equals("COMPLETED")) {
                    device.status = "active";
                    grantCourtesy(device);
                    session.completedAt = now();
                }
                advancePairing(session, step);
            }
            if (session.continuation != null) {
                JsonNode continuation = session.continuation;
                Session purchase = newPurchase(device, continuation.path("productId").asText(),
                    continuation.path("country").asText(), continuation.path("termsVersion").asText());
                purchase.state = "USER_AUTHENTICATED";
                purchase.seq = 0;
                pushPurchase(purchase);
                return "Dispositivo vinculado. Continue a compra: " + webBaseUrl() + "purchase/" + purchase.id + "?token=" + purchase.token;
            }
        }
        return "Dispositivo vinculado.";
    }

    private void advancePairing(Session session, String state) {
        session.state = state;
        session.seq++;
        socketServer.getRoomOperations("pairing:" + session.id).sendEvent("pairing.state", pairingEvent(session));
    }

    private Map<String, Object> pairingEvent(Session session) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("v", 1);
        event.put("sessionId", session.id);
        event.put("state", session.state);
        event.put("expiresAt", session.expiresAt.toString());
        event.put("emittedAt", now());
        event.put("seq", Math.max(0, session.seq));
        if (session.completedAt != null) event.put("completedAt", session.completedAt);
        Device device = devices.get(session.deviceId);
        if (device != null) event.put("deviceStatus", device.status);
        return event;
    }

    private void grantCourtesy(Device device) {
        for (JsonNode product : data.path("products")) {
            if (product.path("courtesy").asBoolean()) {
                device.activations.computeIfAbsent(product.path("publicId").asText(), key -> UUID.randomUUID().toString());
            }
        }
    }

    private void checkPurchaseTerms(String productId, String country, String termsVersion) throws HttpError {
        JsonNode product = product(productId);
        if (product == null) throw new HttpError(404, "NOT_FOUND", "No such product");
        if (!termsVersion.equals(data.path("commerce").path("termsVersion").asText())) {
            throw new HttpError(409, "CONFLICT", "Terms version is not current");
        }
        boolean priced = false;
        for (JsonNode price : product.path("prices")) priced |= price.path("country").asText().equals(country);
        if (!priced) throw new HttpError(409, "CONFLICT", "Product is not sold in " + country);
    }

    private ObjectNode createPurchase(Device device, JsonNode body) throws HttpError {
        if (!device.status.equals("active")) throw new HttpError(403, "FORBIDDEN", "Pair this device first");
        checkPurchaseTerms(body.path("productId").asText(), body.path("country").asText(), body.path("termsVersion").asText());
        Session session = newPurchase(device, body.path("productId").asText(), body.path("country").asText(), body.path("termsVersion").asText());
        return created(session, "/purchase/");
    }

    private Session newPurchase(Device device, String productId, String country, String termsVersion) {
        Session session = new Session(device.id, "CREATED", purchaseTtlSeconds);
        session.productId = productId;
        session.country = country;
        session.termsVersion = termsVersion;
        purchases.put(session.id, session);
        return session;
    }

    private ObjectNode purchaseStatus(Device device, String id) throws HttpError {
        Session session = purchases.get(id);
        if (session == null || !session.deviceId.equals(device.id)) throw new HttpError(404, "NOT_FOUND", "No such purchase session");
        ObjectNode status = JSON.createObjectNode();
        status.put("publicId", session.id);
        status.put("state", session.state);
        status.put("country", session.country);
        status.put("currency", session.country.equals("BR") ? "BRL" : "USD");
        status.put("termsVersion", session.termsVersion);
        status.put("expiresAt", session.expiresAt.toString());
        status.put("productId", session.productId);
        return status;
    }

    /** The phone's checkout: signed in, then checkout created; no payment ever arrives. */
    private String openCheckout(String id, QueryStringDecoder uri) throws HttpError {
        Session session = purchases.get(id);
        if (session == null || !session.token.equals(single(uri, "token"))) throw new HttpError(404, "NOT_FOUND", "No such checkout");
        synchronized (session) {
            if (isTerminalPurchase(session.state)) throw new HttpError(410, "GONE", "This checkout has ended");
            for (String step : new String[] { "USER_AUTHENTICATED", "CHECKOUT_CREATED" }) {
                if (session.state.equals(step) || session.state.equals("CHECKOUT_CREATED")) continue;
                session.state = step;
                session.seq++;
                pushPurchase(session);
            }
        }
        return "Pagamento pendente. Este ambiente não recebe pagamentos.";
    }

    private void pushPurchase(Session session) {
        socketServer.getRoomOperations("device:" + session.deviceId).sendEvent("purchase.state", purchaseEvent(session));
    }

    private Map<String, Object> purchaseEvent(Session session) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("v", 1);
        event.put("eventId", UUID.randomUUID().toString());
        event.put("sessionId", session.id);
        event.put("state", session.state);
        event.put("expiresAt", session.expiresAt.toString());
        event.put("seq", Math.max(0, session.seq));
        event.put("emittedAt", now());
        event.put("productId", session.productId);
        return event;
    }

    private static boolean isTerminalPurchase(String state) {
        return state.equals("FULFILLED") || state.equals("FULFILLMENT_FAILED") || state.equals("EXPIRED") || state.equals("CANCELED");
    }

    private void expireSessions() {
        Instant now = Instant.now();
        for (Session session : pairings.values()) {
            synchronized (session) {
                if (!session.expiresAt.isAfter(now) && !session.state.equals("COMPLETED") && !session.state.equals("EXPIRED")) {
                    advancePairing(session, "EXPIRED");
                }
            }
        }
        for (Session session : purchases.values()) {
            synchronized (session) {
                if (!session.expiresAt.isAfter(now) && !isTerminalPurchase(session.state)) {
                    session.state = "EXPIRED";
                    session.seq++;
                    pushPurchase(session);
                }
            }
        }
    }

    private ObjectNode library(Device device) {
        ObjectNode library = JSON.createObjectNode();
        ArrayNode items = library.putArray("items");
        if (!device.status.equals("active")) return library;
        for (JsonNode product : data.path("products")) {
            String activationId = device.activations.get(product.path("publicId").asText());
            if (activationId == null) continue;
            ObjectNode item = items.addObject();
            item.put("activationId", activationId);
            item.put("productId", product.path("publicId").asText());
            item.put("sourceType", "courtesy");
            item.put("licenseEpoch", 1);
            item.put("termsVersion", data.path("commerce").path("termsVersion").asText());
            item.set("publishedPackage", publishedPackage(product));
        }
        return library;
    }

    private ObjectNode publishedPackage(JsonNode product) {
        JsonNode pkg = product.path("package");
        ObjectNode published = JSON.createObjectNode();
        published.put("productVersionId", pkg.path("productVersionId").asText());
        published.put("contentVersion", pkg.path("contentVersion").asText());
        published.put("packageId", pkg.path("packageId").asText());
        published.put("packageHash", sha256Hex(files.get(pkg.path("packageId").asText())));
        published.put("packageFormat", "evsenc02");
        published.put("packageSchemaVersion", "2");
        published.put("minimumCentralVersion", product.path("minCentralVersion").asInt());
        published.put("sizeBytes", files.get(pkg.path("packageId").asText()).length);
        return published;
    }

    private ObjectNode authorizeDownload(Device device, JsonNode body) throws HttpError {
        for (JsonNode product : data.path("products")) {
            String activationId = device.activations.get(product.path("publicId").asText());
            if (activationId == null || !activationId.equals(body.path("activationId").asText())) continue;
            ObjectNode published = publishedPackage(product);
            if (!published.path("productVersionId").asText().equals(body.path("productVersionId").asText())) continue;
            return authorization(published.path("packageId").asText(), "device/packages/files/", published.path("contentVersion").asText());
        }
        throw new HttpError(404, "NOT_FOUND", "No such activation");
    }

    private ObjectNode authorization(String packageId, String route, String version) {
        ObjectNode authorization = JSON.createObjectNode();
        authorization.put("url", apiBaseUrl() + route + packageId);
        authorization.put("packageId", packageId);
        authorization.put("packageHash", sha256Hex(files.get(packageId)));
        authorization.put("sizeBytes", files.get(packageId).length);
        authorization.put("version", version);
        return authorization;
    }

    private ObjectNode skinCatalog() {
        ObjectNode catalog = data.path("skins").deepCopy();
        for (JsonNode item : catalog.path("items")) {
            ((ObjectNode) item).put("packageHash", sha256Hex(files.get(item.path("packageId").asText())));
        }
        return catalog;
    }

    private ObjectNode authorizeSkinDownload(JsonNode body) throws HttpError {
        for (JsonNode item : data.path("skins").path("items")) {
            if (item.path("id").asText().equals(body.path("skinId").asText())) {
                return authorization(item.path("packageId").asText(), "device/skins/files/", item.path("version").asText());
            }
        }
        throw new HttpError(404, "NOT_FOUND", "No such skin");
    }

    /** Whole file, or from the first byte a Range: bytes=N- asks for. */
    private Reply file(String key, FullHttpRequest request) throws HttpError {
        byte[] bytes = files.get(key);
        if (bytes == null) throw new HttpError(404, "NOT_FOUND", "No such file");
        String range = request.headers().get("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int start = Integer.parseInt(range.substring(6, range.length() - 1));
            if (start >= bytes.length) throw new HttpError(416, "RANGE_NOT_SATISFIABLE", "Range starts past the end");
            Reply partial = new Reply(206, "application/octet-stream", java.util.Arrays.copyOfRange(bytes, start, bytes.length));
            partial.headers.put("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
            return partial;
        }
        return new Reply(200, "application/octet-stream", bytes);
    }

    /** The current release, as a compact JWS signed with this stand-in's own key. */
    private ObjectNode updateManifest() throws Exception {
        JsonNode release = data.path("appRelease");
        String releaseId = release.path("releaseId").asText();
        Map<String, Object> manifest = new java.util.TreeMap<>();
        manifest.put("schemaVersion", "branorel.app-update/v1");
        manifest.put("releaseId", releaseId);
        manifest.put("packageName", "app.branorel.central");
        manifest.put("channel", release.path("channel").asText());
        manifest.put("versionCode", release.path("versionCode").asLong());
        manifest.put("versionName", release.path("versionName").asText());
        manifest.put("minimumSupportedVersionCode", release.path("minimumSupportedVersionCode").asLong());
        manifest.put("sha256", "sha256:" + sha256Hex(files.get("release:" + releaseId)));
        manifest.put("sizeBytes", files.get("release:" + releaseId).length);
        manifest.put("releaseNotes", JSON.convertValue(release.path("releaseNotes"), java.util.TreeMap.class));
        manifest.put("publishedAt", Instant.now().minusSeconds(3600).truncatedTo(ChronoUnit.SECONDS).toString());
        manifest.put("downloadUrl", apiBaseUrl() + "device/updates/releases/" + releaseId + "/download");
        manifest.put("mandatory", release.path("mandatory").asBoolean());
        Map<String, Object> header = new java.util.TreeMap<>();
        header.put("alg", "ES256");
        header.put("kid", "vps-app-update-signing-v1");
        header.put("typ", "branorel-app-update+jws");
        String input = base64Url(JSON.writeValueAsBytes(header)) + "." + base64Url(JSON.writeValueAsBytes(manifest));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(updateSigningKey.getPrivate());
        signer.update(input.getBytes(StandardCharsets.US_ASCII));
        ObjectNode envelope = JSON.createObjectNode();
        envelope.put("manifest", input + "." + base64Url(derToP1363(signer.sign())));
        return envelope;
    }

    private ObjectNode receiveMonitoring(Device device, JsonNode body) {
        ObjectNode received = JSON.createObjectNode();
        received.put("deviceId", device.id);
        received.set("batch", body);
        monitoring.add(received);
        if (printMonitoring) System.out.println("monitoring " + received);
        ObjectNode ack = JSON.createObjectNode();
        ack.put("acceptedEvents", body.path("events").size());
        ack.put("acceptedSamples", body.path("samples").size());
        return ack;
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Reply json(JsonNode node) {
        return new Reply(200, "application/json", node.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply page(String text) {
        String html = "<!doctype html><html><body><p>" + text + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String single(QueryStringDecoder uri, String name) {
        List<String> values = uri.parameters().get(name);
        return values == null || values.size() != 1 ? null : values.get(0);
    }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(); }

    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    private static String sha256Hex(byte[] bytes) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String keyId(PublicKey key) { return keyId(key.getEncoded()); }

    private static String keyId(byte[] bytes) { return "sha256:" + sha256Hex(bytes); }

    private static PublicKey publicKey(String algorithm, String pem) throws Exception {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /** Deterministic content of a given size for a package id (the stand-in has no real packages). */
    private static byte[] contentBytes(String seed, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (int counter = 0; out.size() < size; counter++) {
            digest.update(seed.getBytes(StandardCharsets.UTF_8));
            byte[] block = digest.digest(Integer.toString(counter).getBytes(StandardCharsets.UTF_8));
            out.write(block, 0, Math.min(block.length, size - out.size()));
        }
        return out.toByteArray();
    }

    private static byte[] derToP1363(byte[] der) {
        int offset = 2;
        byte[] result = new byte[64];
        for (int part = 0; part < 2; part++) {
            int length = der[offset + 1];
            byte[] value = java.util.Arrays.copyOfRange(der, offset + 2, offset + 2 + length);
            byte[] unsigned = new BigInteger(1, value).toByteArray();
            int skip = unsigned.length > 32 ? unsigned.length - 32 : 0;
            System.arraycopy(unsigned, skip, result, part * 32 + 32 - (unsigned.length - skip), unsigned.length - skip);
            offset += 2 + length;
        }
        return result;
    }

    /** A 16×9 PNG of one colour, as a skin screenshot. */
    private static byte[] screenshot() throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 9; y++) {
            raw.write(0);
            for (int x = 0; x < 16; x++) raw.write(new byte[] { 0x1a, 0x23, 0x3a });
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[4096];
        int compressed = deflater.deflate(buffer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(16).putInt(9).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, compressed));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(typeBytes);
        png.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static File stubsDirectory() {
        String configured = System.getProperty("branorel.stubsDir");
        File directory = configured != null ? new File(configured) : new File("stubs");
        if (!new File(directory, "platform/platform-data.json").isFile()) {
            throw new IllegalStateException("stubs/platform not found; run from the project root or set -Dbranorel.stubsDir");
        }
        return directory;
    }

    /** Runs the server until the process is stopped, printing its addresses and each monitoring batch. */
    public static void main(String[] args) throws Exception {
        PlatformStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        server.printMonitoring = true;
        System.out.println("Platform stand-in on " + server.webBaseUrl());
        System.out.println("Run the app with -Dbranorel.apiBaseUrl=" + server.apiBaseUrl()
            + " -Dbranorel.webBaseUrl=" + server.webBaseUrl()
            + " -Djavax.net.ssl.trustStore=stubs/platform/standin-truststore.p12 -Djavax.net.ssl.trustStorePassword=standin");
        Thread.currentThread().join();
    }
}
