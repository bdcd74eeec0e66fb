// Stand-in for the business server and the SLB upload servlet, which can't be had here: a small
// working replacement on loopback, plain JDK. It keeps what is uploaded in the folder it is given
// and computes each answer from what it holds. Comparing faces is left to a plain measure of how
// alike two images are (grey 16x16 thumbnails), not a face match.
// Start: java stubs/stubserver/StubServer.java [port] [folder]   (defaults 8686, stub-data)
// The reference photo of an id number is <folder>/reference/<id_no>.jpg (or .png), put there by hand.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StubServer {
    static final double PASS_SIMILARITY = 0.8;
    private final File folder;
    private final String base;
    private final byte[] secret = new byte[32];
    /** authId -> fileName, urlSign, before of an issued SLB upload */
    private final Map<String, String[]> issued = new HashMap<>();
    /** fileName -> afterSign of a finished SLB upload */
    private final Map<String, String> afterSigns = new HashMap<>();
    private final List<String> queue = new ArrayList<>();

    StubServer(int port, File folder) {
        this.folder = folder;
        this.base = "http://127.0.0.1:" + port + "/";
        new SecureRandom().nextBytes(secret);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        StubServer stub = new StubServer(port, folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        start(port, new File(args.length > 1 ? args[1] : "stub-data"));
        System.out.println("stub server on http://127.0.0.1:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, Object> form = parse(exchange);
            reply = exchange.getRequestURI().getPath().startsWith("/servlet/UploadServlet")
                    ? uploadServlet(query(exchange.getRequestURI().getRawQuery()), form) : business(form);
        } catch (MissingField e) {
            reply = error(-1, "缺少参数：" + e.getMessage());
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String business(Map<String, Object> form) throws IOException {
        String funcNo = String.valueOf(form.get("funcNo"));
        switch (funcNo) {
        case "501939":
            return ok(result("uploadToken", UUID.randomUUID().toString(), "gateway", base));
        case "501526":
            byte[] photo = Base64.getMimeDecoder().decode(field(form, "photo"));
            Files.write(file("photos", field(form, "user_id") + ".jpg").toPath(), photo);
            return ok(result());
        case "501932":
            return form.containsKey("file_type") ? uploadService(form) : faceVerify(form);
        case "501933":
            return uploadVideo(form);
        case "501990":
            String user = field(form, "user_id");
            if (!queue.contains(user)) {
                queue.add(user);
            }
            return ok(result("queue_index", String.valueOf(queue.indexOf(user) + 1),
                    "upload_flag", file("video", user + ".mp4").exists() ? "1" : "0"));
        default:
            return error(-2, "未知功能号：" + funcNo);
        }
    }

    private String faceVerify(Map<String, Object> form) throws IOException {
        BufferedImage photo = image(file("photos", field(form, "user_id") + ".jpg"));
        String idNo = field(form, "id_no");
        BufferedImage reference = image(file("reference", idNo + ".jpg"));
        if (reference == null) {
            reference = image(file("reference", idNo + ".png"));
        }
        if (photo == null || reference == null) {
            return error(-3, photo == null ? "未上传照片" : "无该证件号的留存照片");
        }
        double similarity = similarity(photo, reference);
        return ok(result("similarity", String.format("%.4f", similarity),
                "pass_similarity", String.valueOf(PASS_SIMILARITY), "pass_flag", similarity >= PASS_SIMILARITY ? "1" : "0"));
    }

    private String uploadService(Map<String, Object> form) {
        String authId = UUID.randomUUID().toString();
        String before = String.valueOf(System.currentTimeMillis() + 10 * 60 * 1000);
        String fileName = field(form, "user_id") + "_" + System.currentTimeMillis() + ".mp4";
        String urlSign = sign(authId + before);
        issued.put(authId, new String[] {fileName, urlSign, before});
        return ok(result("serverUrl", base, "fileName", fileName, "filePath", "slb/", "fileType", field(form, "file_type"),
                "authId", authId, "before", before, "sign", sign(fileName), "urlSign", urlSign));
    }

    private String uploadVideo(Map<String, Object> form) throws IOException {
        String user = field(form, "user_id");
        for (Object value : form.values()) {
            if (value instanceof byte[]) {
                Files.write(file("video", user + ".mp4").toPath(), (byte[]) value);
                return ok(result());
            }
        }
        String fileName = field(form, "file_name");
        if (!field(form, "keyData").equals(afterSigns.get(fileName))) {
            return error(-4, "视频签名校验失败");
        }
        Files.copy(file("slb", fileName).toPath(), file("video", user + ".mp4").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return ok(result());
    }

    private String uploadServlet(Map<String, Object> query, Map<String, Object> form) throws IOException {
        String[] upload = issued.get(String.valueOf(query.get("authId")));
        if (upload == null || !upload[1].equals(query.get("urlSign")) || !upload[2].equals(query.get("before"))) {
            return "{\"success\":false,\"errMsg\":\"签名错误\"}";
        }
        if (Long.parseLong(upload[2]) < System.currentTimeMillis()) {
            return "{\"success\":false,\"errMsg\":\"签名已过期\"}";
        }
        for (Object value : form.values()) {
            if (value instanceof byte[]) {
                Files.write(file("slb", upload[0]).toPath(), (byte[]) value);
                String endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                String afterSign = sign(upload[0] + endTime);
                afterSigns.put(upload[0], afterSign);
                issued.remove(String.valueOf(query.get("authId")));
                return "{\"success\":true,\"errMsg\":\"\"," + fields(result("fileName", upload[0], "filePath", "slb/",
                        "endTime", endTime, "afterSign", afterSign)) + "}";
            }
        }
        return "{\"success\":false,\"errMsg\":\"未收到文件\"}";
    }

    /** 1 minus the mean grey difference of two 16x16 thumbnails: 1 for the same picture. */
    static double similarity(BufferedImage a, BufferedImage b) {
        double diff = 0;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                diff += Math.abs(grey(a, x, y) - grey(b, x, y));
            }
        }
        return 1 - diff / (256 * 255);
    }

    private static int grey(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x * image.getWidth() / 16, y * image.getHeight() / 16);
        return ((rgb >> 16 & 0xff) * 306 + (rgb >> 8 & 0xff) * 601 + (rgb & 0xff) * 117) >> 10;
    }

    private static BufferedImage image(File file) throws IOException {
        return file.exists() ? ImageIO.read(file) : null;
    }

    private File file(String dir, String name) {
        File d = new File(folder, dir);
        d.mkdirs();
        return new File(d, new File(name).getName());
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(Map<String, Object> form, String name) {
        Object value = form.get(name);
        if (value == null || value.toString().isEmpty() || value.toString().equals("null")) {
            throw new MissingField(name);
        }
        return value.toString();
    }

    private static Map<String, String> result(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String ok(Map<String, String> result) {
        return "{\"error_no\":0,\"error_info\":\"成功\",\"results\":[{" + fields(result) + "}]}";
    }

    private static String error(int code, String info) {
        return "{\"error_no\":" + code + ",\"error_info\":\"" + info + "\"}";
    }

    private static String fields(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append(sb.length() > 0 ? "," : "").append('"').append(e.getKey()).append("\":\"")
                    .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.toString();
    }

    private static Map<String, Object> query(String raw) throws IOException {
        Map<String, Object> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** Form fields as Strings; for a multipart body, file parts as byte[]. */
    private static Map<String, Object> parse(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) {
            return query(new String(body, StandardCharsets.ISO_8859_1));
        }
        Map<String, Object> map = new HashMap<>();
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, boundary, 0);
        while (start >= 0) {
            int headStart = start + boundary.length + 2;
            int next = indexOf(data, boundary, headStart);
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (next < 0 || headEnd < 0) {
                break;
            }
            String head = new String(data, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, next);
            String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            map.put(name, head.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            start = next;
        }
        return map;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static class MissingField extends RuntimeException {
        MissingField(String name) {
            super(name);
        }
    }
}
