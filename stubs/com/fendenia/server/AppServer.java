/*
 * Stand-in for the app's server (https://app-server.example/core/v2/index.php/): a small working
 * replacement on the JDK's HttpServer, bound to 127.0.0.1 on a free port. It answers the paths of
 * WebApi and serves packet data, videos and files from a folder (with Last-Modified and Range, so
 * downloads can resume). Its state lives in memory: users, sent SMS (the SMS gateway is a log a test
 * reads), tokens, charge codes, feedback and the latest app version. Its license endpoint always
 * refuses.
 */
package com.fendenia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request runs handle on the cached pool. It decodes the path segments after BASE, where a
 * '+' stays a plus, unlike in the query, where it becomes a space. findFile picks a download;
 * otherwise the JSON body goes through answer, which holds the server's lock like the test
 * accessors. A Refusal from either path becomes a reply with its status and a null-data envelope.
 * Logging in takes two calls: activation_code logs a five-digit code as an SMS for 120 seconds,
 * and activate trades it for a token. payments and charge_codes require that token in the body,
 * while feedbacks reads it, optionally, from the query.
 */
public class AppServer {

    public static final String MSG_INVALID_MOBILE = "شماره موبایل معتبر نیست";
    public static final String MSG_WRONG_CODE = "کد فعال‌سازی نادرست است یا منقضی شده";
    public static final String MSG_NOT_LOGGED_IN = "ابتدا وارد حساب کاربری شوید";
    public static final String MSG_INVALID_CHARGE_CODE = "کد شارژ نامعتبر است یا قبلا استفاده شده";
    public static final String MSG_INVALID_PURCHASE = "اطلاعات خرید نامعتبر است";
    public static final String MSG_EMPTY_FEEDBACK = "عنوان و متن پیام لازم است";
    public static final String MSG_LICENSE_REFUSED = "مجوز جدیدی برای این نرم‌افزار صادر نمی‌شود";
    public static final String MSG_NOT_FOUND = "یافت نشد";
    private static final String BASE = "/core/v2/index.php/";
    private static final long CODE_LIFETIME_SECONDS = 120;

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final File filesDir;
    private HttpServer server;
    private ExecutorService executor;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, PendingCode> pendingCodes = new HashMap<>();
    private final Map<String, String> chargeCodes = new HashMap<>();
    private final List<Sms> sentSms = new ArrayList<>();
    private final List<Feedback> feedbacks = new ArrayList<>();
    private int latestVersionCode;
    private String latestVersionName;
    private String latestUrl;

    /** A message the SMS gateway sent. */
    public record Sms(String mobile, String text) {
    }

    /** A feedback as received; mobile is null when the sender was not logged in. */
    public record Feedback(String mobile, String subject, String message) {
    }

    private record PendingCode(String code, long expiresAt) {
    }

    private record User(String id, String mobile, Date registeredAt, Set<String> packets) {
    }

    /** A refusal: answered with its HTTP status and an envelope carrying the text. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    public AppServer() {
        this(new File("stubs/server-files"));
    }

    /** filesDir holds packets/<id>.zip, videos/<uid>/<video>.<ext> and files/<id>. */
    public AppServer(File filesDir) {
        this.filesDir = filesDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public synchronized List<Sms> getSentSms() {
        return new ArrayList<>(sentSms);
    }

    /** The code in the last SMS sent to mobile, or null when none was sent. */
    public synchronized String lastSmsCode(String mobile) {
        for (int i = sentSms.size() - 1; i >= 0; i--) {
            if (sentSms.get(i).mobile().equals(mobile))
                return sentSms.get(i).text().replaceAll("\\D", "");
        }
        return null;
    }

    public synchronized List<Feedback> getFeedbacks() {
        return new ArrayList<>(feedbacks);
    }

    /** A charge code that grants packetUid once. */
    public synchronized void addChargeCode(String code, String packetUid) {
        chargeCodes.put(code, packetUid);
    }

    /** The version that update checks offer to any client older than versionCode. */
    public synchronized void setLatestVersion(int versionCode, String versionName, String url) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
        latestUrl = url;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().substring(BASE.length()).split("/");
        for (int i = 0; i < path.length; i++)
            path[i] = URLDecoder.decode(path[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        try {
            File file = findFile(path);
            if (file != null) {
                serveFile(exchange, file);
            } else {
                JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(),
                        StandardCharsets.UTF_8), JsonObject.class);
                reply(exchange, 200, answer(path, query, body == null ? new JsonObject() : body));
            }
        } catch (Refusal refusal) {
            reply(exchange, refusal.status, envelope(null, refusal.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject answer(String[] path, Map<String, String> query, JsonObject body) throws Refusal {
        // clients/{client}/x/... routes as "clients/x"
        String route = path[0] + (path.length < 2 ? "" : "/" + path[path[0].equals("clients") && path.length > 2 ? 2 : 1]);
        switch (route) {
            case "accounts/activation_code": {
                String mobile = text(body, "mobile");
                if (!mobile.matches("09\\d{9}"))
                    throw new Refusal(400, MSG_INVALID_MOBILE);
                String code = String.format("%05d", random.nextInt(100000));
                pendingCodes.put(mobile, new PendingCode(code, System.currentTimeMillis() + CODE_LIFETIME_SECONDS * 1000));
                sentSms.add(new Sms(mobile, "کد فعال‌سازی شما: " + code));
                JsonObject info = new JsonObject();
                info.addProperty("mobile", mobile);
                info.addProperty("expires_in", CODE_LIFETIME_SECONDS);
                return envelope(info, "کد فعال‌سازی ارسال شد");
            }
            case "accounts/activate": {
                String mobile = text(body, "mobile");
                PendingCode pending = pendingCodes.get(mobile);
                if (pending == null || !pending.code().equals(text(body, "code")) || pending.expiresAt() < System.currentTimeMillis())
                    throw new Refusal(401, MSG_WRONG_CODE);
                pendingCodes.remove(mobile);
                User user = users.computeIfAbsent(mobile, m -> new User(String.valueOf(users.size() + 1), m, new Date(), new LinkedHashSet<>()));
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                return envelope(userJson(user, token), "خوش آمدید");
            }
            case "clients/payments": {
                User user = loggedIn(text(body, "token"));
                String sku;
                try {
                    JsonObject purchase = gson.fromJson(path[3], JsonObject.class);
                    sku = text(purchase, "productId");
                } catch (RuntimeException e) {
                    sku = "";
                }
                if (sku.isEmpty() || text(body, "transaction_id").isEmpty())
                    throw new Refusal(400, MSG_INVALID_PURCHASE);
                user.packets().add(sku);
                return envelope(userJson(user, text(body, "token")), "خرید ثبت شد");
            }
            case "clients/charge_codes": {
                User user = loggedIn(text(body, "token"));
                String packetUid = chargeCodes.remove(text(body, "code"));
                if (packetUid == null)
                    throw new Refusal(404, MSG_INVALID_CHARGE_CODE);
                user.packets().add(packetUid);
                return envelope(userJson(user, text(body, "token")), "کد شارژ فعال شد");
            }
            case "clients/update": {
                int version = Integer.parseInt(query.getOrDefault("version", "0"));
                if (latestVersionCode <= version)
                    return envelope(null, "نسخه شما به‌روز است");
                JsonObject update = new JsonObject();
                update.addProperty("version_code", latestVersionCode);
                update.addProperty("version_name", latestVersionName);
                update.addProperty("url", latestUrl);
                JsonObject data = new JsonObject();
                data.add("update", update);
                return envelope(data, "نسخه جدید موجود است");
            }
            case "clients/licenses":
                throw new Refusal(403, MSG_LICENSE_REFUSED);
            case "feedbacks": {
                String subject = text(body, "subject");
                String message = text(body, "message");
                if (subject.trim().isEmpty() || message.trim().isEmpty())
                    throw new Refusal(400, MSG_EMPTY_FEEDBACK);
                User user = tokens.get(query.getOrDefault("token", ""));
                feedbacks.add(new Feedback(user == null ? null : user.mobile(), subject, message));
                return envelope(null, "پیام شما دریافت شد");
            }
            default:
                throw new Refusal(404, MSG_NOT_FOUND);
        }
    }

    private User loggedIn(String token) throws Refusal {
        User user = tokens.get(token);
        if (user == null)
            throw new Refusal(401, MSG_NOT_LOGGED_IN);
        return user;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private JsonObject userJson(User user, String token) {
        JsonObject subscription = new JsonObject();
        subscription.addProperty("full_access", false);
        subscription.add("packets", gson.toJsonTree(user.packets()));
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id());
        json.addProperty("token", token);
        json.addProperty("username", user.mobile());
        json.add("registered_at", gson.toJsonTree(user.registeredAt()));
        json.add("subscription_info", subscription);
        return json;
    }

    private static JsonObject envelope(JsonElement data, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("text", text);
        JsonObject envelope = new JsonObject();
        envelope.add("data", data);
        envelope.add("message", message);
        return envelope;
    }

    private void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * The file a download URL names (files/{id}, clients/{c}/packets/{uid}/video/{video},
     * softwares/{s}/packets/{id}/data), null for an API path. A missing file is refused.
     */
    private File findFile(String[] path) throws Refusal {
        File file;
        if (path.length == 2 && path[0].equals("files")) {
            file = new File(filesDir, "files/" + path[1]);
        } else if (path.length == 5 && path[0].equals("softwares") && path[4].equals("data")) {
            file = new File(filesDir, "packets/" + path[3] + ".zip");
        } else if (path.length == 6 && path[0].equals("clients") && path[4].equals("video")) {
            file = new File(filesDir, "videos/" + path[3] + "/" + path[5]);
            File[] withExtension = file.getParentFile().listFiles((dir, name) -> name.startsWith(path[5] + "."));
            if (!file.isFile() && withExtension != null && withExtension.length > 0)
                file = withExtension[0];
        } else {
            return null;
        }
        if (!file.isFile())
            throw new Refusal(404, MSG_NOT_FOUND);
        return file;
    }

    /** Whole file (200) or, for "Range: bytes=a-", the part from a (206 with Content-Range). */
    private void serveFile(HttpExchange exchange, File file) throws IOException {
        long total = file.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        long start = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : -1;
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
        if (start >= total) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (start >= 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
            exchange.sendResponseHeaders(206, total - start);
        } else {
            exchange.sendResponseHeaders(200, total == 0 ? -1 : total);
        }
        try (InputStream in = new FileInputStream(file)) {
            in.skipNBytes(Math.max(start, 0));
            in.transferTo(exchange.getResponseBody());
        }
    }
}
