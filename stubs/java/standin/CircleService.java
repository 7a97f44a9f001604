package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.norneto.common.AppInfo;
import org.norneto.common.circle.json.CircleInfo;
import org.norneto.common.circle.json.CommentInfo;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.circle.json.SessionInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the circle service (api.example, app.example, circle.example) and the maker's app
 * list (www.workshop.example), which can't be had here. An HTTPS proxy on 127.0.0.1: it answers
 * CONNECT for any host and serves TLS itself with the certificate in the given key store, so a JVM
 * started with https.proxyHost/https.proxyPort and a trust store for that certificate reaches it
 * with no app code changed. Users, sessions, posts, comments, pictures and avatars live in memory
 * and start empty; WeChat sign-in is not rebuilt: wechat_login makes a session for the user that
 * the code names. The app list is app_list.json beside it; its icons (icon/ beside it) and its
 * download URLs are served here. What it doesn't serve answers 404 with an error page.
 * Alone: java standin.CircleService PORT KEYSTORE PASSWORD (README).
 */
public class CircleService {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final Gson gson = new Gson();
    private final Map<String, SessionInfo> sessions = new HashMap<>();
    private final Map<String, Map<String, Object>> profiles = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    /**
     * Newest first.
     */
    private final List<CircleInfo> circles = new ArrayList<>();
    private long lastId = 0;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2].toCharArray());
        System.out.println("circle service stand-in: https proxy on 127.0.0.1:" + args[0]);
    }

    public static CircleService start(int port, String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now, before a test's Android host puts its own provider first.
        tls.createSSLEngine();

        final CircleService service = new CircleService();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", service::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        final int httpsPort = https.getAddress().getPort();
        final ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, httpsPort)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-proxy").start();
        return service;
    }

    /**
     * Answers CONNECT, then relays the bytes both ways to the HTTPS server.
     */
    private static void tunnel(Socket client, int httpsPort) {
        try (Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
            InputStream in = client.getInputStream();
            String head = "";
            while (!head.endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head += (char) b;
            }
            if (!head.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> copy(in, server));
            up.start();
            copy(server.getInputStream(), client);
            up.join();
        } catch (IOException | InterruptedException ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void copy(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /**
     * Empties the store.
     */
    public synchronized void clear() {
        sessions.clear();
        profiles.clear();
        avatars.clear();
        pictures.clear();
        circles.clear();
        lastId = 0;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int status = 404;
        String type = "application/octet-stream";
        synchronized (this) {
            if (path.equals("/app_list_json.jsp")) {
                try (InputStream in = CircleService.class.getResourceAsStream("/app_list.json")) {
                    body = in.readAllBytes();
                }
                type = "application/json; charset=utf-8";
            } else if (path.startsWith("/icon/")) {
                try (InputStream in = CircleService.class.getResourceAsStream(path)) {
                    body = in == null ? null : in.readAllBytes();
                }
                type = "image/png";
            } else if (path.startsWith("/download/") || path.startsWith("/mirror/")) {
                body = ("stand-in APK " + path).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/service/p/")) {
                body = pictures.get(path.substring(path.lastIndexOf('/') + 1));
            } else if (path.startsWith("/service/avatar/")) {
                body = avatars.get(path.substring("/service/avatar/".length()));
            } else if (path.startsWith("/service/") && exchange.getRequestMethod().equals("POST")) {
                byte[] request = exchange.getRequestBody().readAllBytes();
                if (request.length > Long.getLong("standin.maxUpload", 20 << 20)) {
                    // Like a real server's upload cap; the setting standin.maxUpload lowers it.
                    status = 413;
                } else {
                    Object answer = answer(path.substring("/service/".length()), form(exchange, request));
                    if (answer != null) {
                        body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                        type = "application/json; charset=utf-8";
                    }
                }
            }
        }
        if (body == null) {
            // An error status comes with an error page, as a real server's does.
            body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else {
            status = 200;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The fields of a url-encoded or multipart form, by name.
     */
    private static Map<String, byte[]> form(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> fields = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part.substring(0, Math.max(split, 0)));
                if (split >= 0 && name.find()) {
                    String value = part.substring(split + 4, part.length() - 2);
                    fields.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static JsonResult<Object> result(int code, String message, Object value) {
        JsonResult<Object> result = new JsonResult<>();
        result.retCode = code;
        result.retMsg = message;
        result.result = value;
        return result;
    }

    /**
     * The JSON answer of one service path, or null for an unknown path.
     */
    private Object answer(String name, Map<String, byte[]> form) {
        if (name.equals("wechat_login")) {
            return login(text(form, "app_name"), text(form, "code"));
        } else if (name.equals("recent_circle_list")) {
            return page(text(form, "app_name"), null, form);
        }
        SessionInfo session = sessions.get(String.valueOf(text(form, "session_id")));
        if (session == null) {
            return result(401, "请先登录", null);
        }
        String userId = session.getBindUserId();
        switch (name) {
            case "my_circle_list":
                return page(session.getBindAppName(), userId, form);
            case "post_circle":
                return post(session, form);
            case "circle_delete": {
                CircleInfo circle = find(text(form, "circle_id"));
                if (circle == null || !circle.getUserId().equals(userId)) {
                    return result(403, "不能删除别人的圈子", null);
                }
                circles.remove(circle);
                return result(0, "删除成功", null);
            }
            case "comment_add":
                return comment(session, form);
            case "comment_delete": {
                CircleInfo circle = find(text(form, "circle_id"));
                CommentInfo comment = null;
                for (CommentInfo c : circle == null ? new ArrayList<CommentInfo>() : circle.getCommentList()) {
                    if (String.valueOf(c.getCommentId()).equals(text(form, "comment_id"))) {
                        comment = c;
                    }
                }
                if (comment == null || !comment.getAuthorUserId().equals(userId)) {
                    return result(403, "不能删除别人的评论", null);
                }
                circle.getCommentList().remove(comment);
                return result(0, "删除成功", circle.getCommentList());
            }
            case "wechat_profile": {
                Map<String, Object> profile = profiles.get(String.valueOf(text(form, "user_id")));
                return profile == null ? result(404, "用户不存在", null) : result(0, "", profile);
            }
            case "my_wechat_profile":
                return result(0, "", profiles.get(userId));
            case "my_wechat_profile_update":
                return update(userId, form);
            default:
                return null;
        }
    }

    private Object login(String appName, String code) {
        if (appName == null || code == null || code.isEmpty()) {
            return result(400, "登录失败", null);
        }
        SessionInfo session = new SessionInfo();
        session.setSessionId(UUID.randomUUID().toString());
        session.setBindUserId(code);
        session.setBindAppName(appName);
        session.setUserType(SessionInfo.USER_TYPE_WECHAT);
        session.setActiveCount(1);
        session.setLastActiveTime(System.currentTimeMillis());
        sessions.put(session.getSessionId(), session);
        if (!profiles.containsKey(code)) {
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("nickName", code);
            profile.put("sex", 0);
            profile.put("country", "");
            profile.put("province", "");
            profile.put("city", "");
            profile.put("localImageVersion", 0);
            profiles.put(code, profile);
        }
        return result(0, "登录成功", session);
    }

    /**
     * A page of the app's posts, or of one user's when userId is given.
     */
    private Object page(String appName, String userId, Map<String, byte[]> form) {
        int size = Integer.parseInt(text(form, "page_size"));
        int from = (Integer.parseInt(text(form, "page_no")) - 1) * size;
        List<CircleInfo> matching = new ArrayList<>();
        for (CircleInfo circle : circles) {
            if (circle.getAppName().equals(appName) && (userId == null || circle.getUserId().equals(userId))) {
                matching.add(circle);
            }
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("record", matching.subList(Math.min(from, matching.size()), Math.min(from + size, matching.size())));
        page.put("hasNextPage", from + size < matching.size());
        return result(0, "", page);
    }

    private Object post(SessionInfo session, Map<String, byte[]> form) {
        CircleInfo circle = new CircleInfo();
        circle.setCircleId(++lastId);
        List<String> ids = new ArrayList<>();
        for (int i = 0; form.containsKey("picture" + i); i++) {
            String id = String.valueOf(++lastId);
            pictures.put(circle.getCircleId() + "_" + id, form.get("picture" + i));
            ids.add(id);
        }
        circle.setPictures(ids);
        circle.setTextMsg(text(form, "text_msg"));
        circle.setAddressType(Integer.parseInt(text(form, "address_type")));
        circle.setAddress(text(form, "address"));
        if (form.containsKey("latitude")) {
            circle.setLatitude(Double.parseDouble(text(form, "latitude")));
            circle.setLongitude(Double.parseDouble(text(form, "longitude")));
        }
        circle.setAddTime(System.currentTimeMillis());
        circle.setUserType(session.getUserType());
        circle.setUserId(session.getBindUserId());
        circle.setAppName(session.getBindAppName());
        circle.setNickName((String) profiles.get(session.getBindUserId()).get("nickName"));
        circle.setAuthorLogoPath("/avatar/" + session.getBindUserId());
        circle.setCommentList(new ArrayList<CommentInfo>());
        circles.add(0, circle);
        return result(0, "发送成功", null);
    }

    private Object comment(SessionInfo session, Map<String, byte[]> form) {
        CircleInfo circle = find(text(form, "circle_id"));
        if (circle == null) {
            return result(404, "圈子已删除", null);
        }
        CommentInfo comment = new CommentInfo();
        comment.setCircleId(circle.getCircleId());
        comment.setCommentId(++lastId);
        comment.setAuthorUserId(session.getBindUserId());
        comment.setAuthorAppName(session.getBindAppName());
        comment.setAuthorUserType(session.getUserType());
        comment.setAuthorNickName((String) profiles.get(session.getBindUserId()).get("nickName"));
        comment.setTypeId(Integer.parseInt(text(form, "type_id")));
        comment.setTextMsg(text(form, "text_msg"));
        comment.setAddTime(System.currentTimeMillis());
        String replyUserId = text(form, "reply_user_id");
        if (replyUserId != null) {
            comment.setReplyUserId(replyUserId);
            comment.setReplyAppName(text(form, "reply_app_name"));
            comment.setReplyUserType(Integer.parseInt(text(form, "reply_user_type")));
            Map<String, Object> replyTo = profiles.get(replyUserId);
            comment.setReplyNickName(replyTo == null ? replyUserId : (String) replyTo.get("nickName"));
        }
        circle.getCommentList().add(comment);
        return result(0, "评论成功", circle.getCommentList());
    }

    private Object update(String userId, Map<String, byte[]> form) {
        Map<String, Object> profile = profiles.get(userId);
        for (String field : new String[]{"nick_name", "country", "province", "city"}) {
            String key = field.equals("nick_name") ? "nickName" : field;
            profile.put(key, text(form, field) == null ? "" : text(form, field));
        }
        if ("true".equals(text(form, "logo_uploaded")) && form.containsKey("logo_content")) {
            avatars.put(userId, form.get("logo_content"));
            profile.put("localImageUrl", "/avatar/" + userId);
            profile.put("localImageVersion", (Integer) profile.get("localImageVersion") + 1);
        }
        return result(0, "保存成功", null);
    }

    private CircleInfo find(String circleId) {
        for (CircleInfo circle : circles) {
            if (String.valueOf(circle.getCircleId()).equals(circleId)) {
                return circle;
            }
        }
        return null;
    }
}
