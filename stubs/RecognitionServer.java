/*
 * A stand-in for the coin recognition server, to run and test the app here; it is not the real server
 * and has no neural network. It ranks the coin groups of stubs/catalog.tsv by how near each group's
 * colour (the mean of its types' colours) is to a photo's mean colour, and pairs the coin types that
 * both photos rank. JDK only; run from the project's root:
 *
 *     java stubs/RecognitionServer.java [port] [token]
 *
 * (defaults 8080 and meshok-stand-in-token). POST /recognize and /more take multipart/form-data;
 * GET /uploads/... serves the photos it got, GET /examples/... the catalog's example images.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the app's recognition requests from colours alone: the constructor groups catalog.tsv's
 * types, giving each group its types' per-channel mean colour and its place in id order as neuron.
 * handle routes by method and path, reads bodies with form, writes maps and lists through json and
 * turns a RuntimeException into a 500. recognize checks the token, ranks groups by Euclidean
 * distance to each photo's mean colour and lists the types of groups in both top fives, with ranks
 * counted from one. coinJson records each sent type in the stored Result, so /more for that
 * result_id returns the nearest three unsent types by summed distance to both photos.
 */
public class RecognitionServer {
    record CoinType(int id, String title, int side, int group, int[] rgb, boolean duplicate, String parserUrl, String lotsUrl) {}

    record Group(int id, int neuron, int[] rgb, List<CoinType> types) {}

    /** What /more needs of a recognition: both photos' mean colours and the types already sent. */
    record Result(int[] mean1, int[] mean2, Set<Integer> sent) {
        /** How far a colour is from both photos: the sum of its distances to their mean colours. */
        double distance(int[] rgb) {
            return RecognitionServer.distance(rgb, mean1) + RecognitionServer.distance(rgb, mean2);
        }
    }

    static final Path STUBS = Path.of("stubs");
    static final double MAX_DISTANCE = Math.sqrt(3 * 255 * 255);

    final String token;
    final Path uploads;
    final List<CoinType> types = new ArrayList<>();
    final List<Group> groups = new ArrayList<>();
    final Map<Long, Result> results = new ConcurrentHashMap<>();
    long lastResultId = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String token = args.length > 1 ? args[1] : "meshok-stand-in-token";
        RecognitionServer recognition = new RecognitionServer(token);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", recognition::handle);
        server.start();
        System.out.println("Recognition stand-in on http://localhost:" + port + "/");
    }

    RecognitionServer(String token) throws IOException {
        this.token = token;
        uploads = Files.createTempDirectory("recognition-uploads");
        Map<Integer, List<CoinType>> byGroup = new TreeMap<>();
        for (String line : Files.readAllLines(STUBS.resolve("catalog.tsv"))) {
            if (line.startsWith("#") || line.isBlank())
                continue;
            String[] f = line.split("\t", -1);
            int rgb = Integer.parseInt(f[4].substring(1), 16);
            CoinType type = new CoinType(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    new int[]{rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff}, f[5].equals("1"), f[6], f[7]);
            types.add(type);
            byGroup.computeIfAbsent(type.group(), g -> new ArrayList<>()).add(type);
        }
        for (Map.Entry<Integer, List<CoinType>> e : byGroup.entrySet()) {
            int[] mean = new int[3];
            for (CoinType t : e.getValue())
                for (int c = 0; c < 3; c++)
                    mean[c] += t.rgb()[c] / e.getValue().size();
            groups.add(new Group(e.getKey(), groups.size(), mean, e.getValue()));
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/uploads/"))
                sendFile(exchange, uploads.resolve(path.substring("/uploads/".length())));
            else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/examples/"))
                sendFile(exchange, STUBS.resolve(path.substring(1)));
            else if (exchange.getRequestMethod().equals("POST") && path.equals("/recognize"))
                sendJson(exchange, recognize(form(exchange), base));
            else if (exchange.getRequestMethod().equals("POST") && path.equals("/more"))
                sendJson(exchange, more(form(exchange), base));
            else
                exchange.sendResponseHeaders(404, -1);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    Map<String, Object> recognize(Map<String, byte[]> form, String base) throws IOException {
        if (!token.equals(text(form, "token")))
            return failure("Неверный токен", false);
        int[][] means = new int[2][];
        for (int side = 1; side <= 2; side++) {
            byte[] photo = form.get("photo" + side);
            BufferedImage image = photo == null ? null : ImageIO.read(new ByteArrayInputStream(photo));
            if (image == null)
                return failure("Фото стороны " + side + " не распознано как изображение", true);
            means[side - 1] = meanColour(image);
        }
        long resultId;
        synchronized (this) {
            resultId = ++lastResultId;
        }
        List<Map<String, Object>> classify = new ArrayList<>();
        List<List<Group>> top5 = new ArrayList<>();
        for (int side = 1; side <= 2; side++) {
            Files.write(uploads.resolve(resultId + "-" + side), form.get("photo" + side));
            List<Group> ranked = new ArrayList<>(groups);
            int[] mean = means[side - 1];
            ranked.sort(Comparator.comparingDouble(g -> distance(g.rgb(), mean)));
            top5.add(ranked.subList(0, Math.min(5, ranked.size())));
            List<Map<String, Object>> top5Json = new ArrayList<>();
            for (Group g : top5.get(side - 1))
                top5Json.add(map("neuron", g.neuron(), "group_id", g.id(), "percent", percent(distance(g.rgb(), mean)),
                        "ainet_cointypes", g.types().stream().map(this::typeJson).toList(),
                        "example_url", base + "examples/" + g.types().get(0).id() + "-" + side + ".png"));
            classify.add(map("recognition_id", resultId * 10 + side, "upload_url", base + "uploads/" + resultId + "-" + side,
                    "top5", top5Json));
        }
        Result result = new Result(means[0], means[1], ConcurrentHashMap.newKeySet());
        results.put(resultId, result);
        List<Map<String, Object>> coins = new ArrayList<>();
        for (int rank1 = 0; rank1 < top5.get(0).size(); rank1++) {
            int rank2 = top5.get(1).indexOf(top5.get(0).get(rank1));
            if (rank2 >= 0)
                for (CoinType t : top5.get(0).get(rank1).types())
                    coins.add(coinJson(t, new int[]{rank1 + 1, rank2 + 1}, result, base));
        }
        Map<String, Object> answer = map("success", 1, "authenticated", 1, "mobile_result_id", resultId);
        answer.put("classify", classify);
        answer.put("coins", coins);
        return answer;
    }

    /** Up to three coin types not yet sent for the result, nearest to both photos first. */
    Map<String, Object> more(Map<String, byte[]> form, String base) {
        if (!token.equals(text(form, "token")))
            return failure("Неверный токен", false);
        long resultId = Long.parseLong(text(form, "result_id"));
        Result result = results.get(resultId);
        if (result == null)
            return failure("Нет результата " + resultId, true);
        List<CoinType> left = new ArrayList<>();
        for (CoinType t : types)
            if (!result.sent().contains(t.id()))
                left.add(t);
        left.sort(Comparator.comparingDouble(t -> result.distance(group(t).rgb())));
        List<Map<String, Object>> coins = new ArrayList<>();
        for (CoinType t : left.subList(0, Math.min(3, left.size())))
            coins.add(coinJson(t, new int[]{0, 0}, result, base));
        Map<String, Object> answer = map("success", 1, "authenticated", 1, "mobile_result_id", resultId);
        answer.put("coins", coins);
        return answer;
    }

    /** A pair of the answer, which /more will not send again for the result. */
    Map<String, Object> coinJson(CoinType t, int[] ranks, Result result, String base) {
        result.sent().add(t.id());
        return map("index", ranks, "percent", percent(result.distance(group(t).rgb()) / 2),
                "ainet_cointype", typeJson(t),
                "example1_url", base + "examples/" + t.id() + "-1.png", "example2_url", base + "examples/" + t.id() + "-2.png");
    }

    Map<String, Object> typeJson(CoinType t) {
        return map("id", t.id(), "title", t.title(), "side", t.side(), "parser_url", t.parserUrl(), "cnt_images", 2,
                "is_duplicate", t.duplicate(), "meshok_lots_url", t.lotsUrl());
    }

    Group group(CoinType t) {
        for (Group g : groups)
            if (g.id() == t.group())
                return g;
        throw new IllegalStateException("no group " + t.group());
    }

    static Map<String, Object> failure(String error, boolean authenticated) {
        return map("success", 0, "authenticated", authenticated ? 1 : 0, "error", error);
    }

    static int[] meanColour(BufferedImage image) {
        long[] sum = new long[3];
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                sum[0] += rgb >> 16 & 0xff;
                sum[1] += rgb >> 8 & 0xff;
                sum[2] += rgb & 0xff;
            }
        long n = (long) image.getWidth() * image.getHeight();
        return new int[]{(int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n)};
    }

    static double distance(int[] a, int[] b) {
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }

    static String percent(double distance) {
        return String.format(Locale.ROOT, "%.1f", 100 * (1 - distance / MAX_DISTANCE));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, byte[]> form(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> form = new HashMap<>();
        if (type == null || !type.contains("boundary="))
            return form;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd)
                continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            form.put(name, part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        send(exchange, Files.readAllBytes(file), file.toString().endsWith(".png") ? "image/png" : "application/octet-stream");
    }

    static void sendJson(HttpExchange exchange, Object value) throws IOException {
        send(exchange, json(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringJoiner out = new StringJoiner(",", "{", "}");
            map.forEach((k, v) -> out.add(json(k) + ":" + json(v)));
            return out.toString();
        }
        if (value instanceof List<?> list) {
            StringJoiner out = new StringJoiner(",", "[", "]");
            list.forEach(v -> out.add(json(v)));
            return out.toString();
        }
        if (value instanceof int[] ints)
            return json(Arrays.stream(ints).boxed().toList());
        if (value instanceof String s)
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return String.valueOf(value);
    }
}
