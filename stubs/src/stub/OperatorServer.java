/*
 * Parses the data file into named sections of rows once, in the constructor, then serves requests
 * on a cached thread pool. handle merges the query and form-body parameters, with body values
 * overriding query values, and dispatches on the path. The synchronized methods guard the shared
 * rows, which getData changes when it grants a credit, and the helpRequests list.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the operator's billing server, which can't be had here; not part of the app.
 * It reads its accounts, news and contacts from stubs/operator-data.tsv (or another file),
 * listens on 127.0.0.1 and answers what the app asks:
 * getData.php (the account, with days of the month from today's date; &credit=true grants one
 * credit), sendHelpRequest.php (keeps the request), newsAndContacts.php?operator=N and
 * support/&lt;N&gt;mb.bin (N megabytes). Every reply that the app URL-decodes is URL-encoded JSON.
 */
public class OperatorServer {

    public static final Path DATA = Paths.get("stubs", "operator-data.tsv");

    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> data;
    public final List<Map<String, String>> helpRequests = new ArrayList<>();

    public OperatorServer(Path dataFile, int port) throws IOException {
        data = read(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address that MainActivity.domain is set to. */
    public String address() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sections "[name]" of tab-separated rows; the first row of a section names its columns. */
    static Map<String, List<Map<String, String>>> read(Path file) throws IOException {
        Map<String, List<Map<String, String>>> sections = new HashMap<>();
        List<Map<String, String>> rows = null;
        String[] header = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                rows = new ArrayList<>();
                sections.put(line.substring(1, line.length() - 1), rows);
                header = null;
            } else if (header == null) {
                header = line.split("\t");
            } else {
                String[] cells = line.split("\t");
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i] : "");
                rows.add(row);
            }
        }
        return sections;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        try {
            if (path.equals("/getData.php")) {
                reply(exchange, 200, URLEncoder.encode(getData(params).toString(), "UTF-8"));
            } else if (path.equals("/sendHelpRequest.php")) {
                reply(exchange, 200, helpRequest(params));
            } else if (path.equals("/newsAndContacts.php")) {
                reply(exchange, 200, URLEncoder.encode(newsAndContacts(params.get("operator")).toString(), "UTF-8"));
            } else if (path.matches("/support/\\d+mb\\.bin")) {
                sendFile(exchange, Integer.parseInt(path.replaceAll("\\D", "")));
            } else {
                reply(exchange, 404, "Not found");
            }
        } catch (JSONException e) {
            reply(exchange, 500, e.toString());
        }
    }

    private synchronized Map<String, String> account(Map<String, String> params) {
        for (Map<String, String> account : data.get("accounts")) {
            if (account.get("login").equals(params.get("login"))
                    && account.get("password").equals(params.get("password"))) return account;
        }
        return null;
    }

    synchronized JSONObject getData(Map<String, String> params) throws JSONException {
        Map<String, String> account = account(params);
        JSONObject json = new JSONObject();
        if (account == null) {
            return json.put("errorStatus", true).put("statusMessage", "Неверный логин или пароль");
        }
        String creditMessage = "";
        if ("true".equals(params.get("credit"))) {
            if (Double.parseDouble(account.get("credit")) == 0 && !Boolean.parseBoolean(account.get("creditUsed"))) {
                account.put("credit", account.get("tarifCost"));
                account.put("creditUsed", "true");
                creditMessage = "Кредит установлен на сумму " + account.get("credit") + " " + account.get("currency");
            } else {
                creditMessage = "Кредит уже использован";
            }
        }
        json.put("errorStatus", false).put("statusMessage", "");
        for (Map.Entry<String, String> field : account.entrySet()) {
            if (!field.getKey().equals("password")) json.put(field.getKey(), field.getValue());
        }
        LocalDate today = LocalDate.now();
        return json.put("daysInMonth", today.lengthOfMonth()).put("dayToday", today.getDayOfMonth())
                .put("creditMessage", creditMessage)
                .put("version", "1.0").put("versionNumber", 1).put("apkLink", address() + "informer.apk")
                .put("token", UUID.nameUUIDFromBytes((account.get("login") + ":" + account.get("password"))
                        .getBytes(StandardCharsets.UTF_8)).toString());
    }

    synchronized String helpRequest(Map<String, String> params) {
        if (account(params) == null) return "Ошибка: неверный логин или пароль";
        helpRequests.add(params);
        return ("true".equals(params.get("isCall")) ? "Заявка на обратный звонок №" : "Заявка №")
                + helpRequests.size() + " принята. Мы свяжемся с вами.";
    }

    synchronized JSONObject newsAndContacts(String operator) throws JSONException {
        JSONArray news = new JSONArray();
        for (Map<String, String> item : data.get("news")) {
            if (item.get("operator").equals(operator)) {
                news.put(new JSONObject().put("id", item.get("id")).put("date", item.get("date"))
                        .put("title", item.get("title")).put("text", item.get("text")));
            }
        }
        JSONArray contacts = new JSONArray();
        for (Map<String, String> contact : data.get("contacts")) {
            if (contact.get("operator").equals(operator)) contacts.put(contact.get("phone"));
        }
        return new JSONObject().put("news", news).put("contacts", contacts);
    }

    private static void sendFile(HttpExchange exchange, int megabytes) throws IOException {
        byte[] block = new byte[1024 * 1024];
        exchange.sendResponseHeaders(200, (long) megabytes * block.length);
        try (OutputStream os = exchange.getResponseBody()) {
            for (int i = 0; i < megabytes; i++) os.write(block);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    // A value that is not valid percent-encoding stays as it is.
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
