/*
 * Stand-in for the two servers the SDK talks to and that cannot be had here: the web API and the
 * event tracker. It is a small HTTP server on the JDK's com.sun.net.httpserver that answers every
 * request the SDK sends, computing each answer from the request and from its data in
 * stubs/stub-data.json; it serves its own placeholder icon, stubs/icon.png. Tests and the example
 * start it in-process; the README gives the command that starts it on its own.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HokoStub {

    /** Servers refuse request lines longer than this, which sends the SDK to the content POST. */
    private static final int MAX_REQUEST_LINE = 2000;

    /** One request as the stand-in received it; params hold the query or the JSON body, flattened. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final Map<String, List<String>> params;

        Request(String method, String path, Map<String, String> headers, Map<String, List<String>> params) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.params = params;
        }

        public String param(String key) {
            List<String> values = params.get(key);
            return values == null ? null : values.get(0);
        }
    }

    private final HttpServer mServer;
    private final String mToken;
    private final String mBase;
    private final JSONObject mData;
    private final byte[] mIcon;
    private final Map<String, Integer> mCounts = new HashMap<>();
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final List<Request> mRequests = new ArrayList<>();
    private final List<String> mHkCodes = new ArrayList<>();

    private HokoStub(String token, int port) throws IOException {
        mToken = token;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        String data = new String(Files.readAllBytes(Paths.get("stubs", "stub-data.json")), StandardCharsets.UTF_8);
        try {
            mData = new JSONObject(data.replace("{base}", mBase));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        mIcon = Files.readAllBytes(Paths.get("stubs", "icon.png"));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "hoko-stub");
            thread.setDaemon(true);
            return thread;
        }));
        mServer.start();
    }

    /** Starts the stand-in on a free port of this machine, accepting only the given token. */
    public static HokoStub start(String token) throws IOException {
        return new HokoStub(token, 0);
    }

    public static HokoStub start(String token, int port) throws IOException {
        return new HokoStub(token, port);
    }

    public static void main(String[] args) throws IOException {
        HokoStub stub = start(args.length > 0 ? args[0] : "stub-token", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("API and tracker stand-in on " + stub.url() + " (token " + stub.mToken + ")");
    }

    /** Base URL for both the API and the tracker. */
    public String url() {
        return mBase;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** How often a metric (impression, tap, open, install, link_open, link_tap) was counted for a code. */
    public synchronized int count(String metric, String code) {
        Integer count = mCounts.get(metric + ":" + code);
        return count == null ? 0 : count;
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(mEvents);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(mRequests);
    }

    /** The hk_codes handed out, oldest first. */
    public synchronized List<String> hkCodes() {
        return new ArrayList<>(mHkCodes);
    }

    // region HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/icon.png")) {
                respond(exchange, 200, "image/png", mIcon);
                return;
            }

            Map<String, String> headers = new HashMap<>();
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name.toLowerCase(Locale.US), exchange.getRequestHeaders().getFirst(name));
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, List<String>> params = method.equals("GET")
                    ? parseQuery(exchange.getRequestURI().getRawQuery()) : parseBody(body);
            synchronized (this) {
                mRequests.add(new Request(method, path, headers, params));
            }

            if (!("Token " + mToken).equals(headers.get("authorization"))) {
                respondJSON(exchange, 401, error("invalid token"));
                return;
            }
            String requestLine = method + " " + exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
                    + " HTTP/1.1";
            if (method.equals("GET") && requestLine.length() > MAX_REQUEST_LINE) {
                respondJSON(exchange, 400, error("request line too long"));
                return;
            }

            JSONObject answer = route(method, path.substring(1).split("/"), params, body);
            if (answer == null) {
                respondJSON(exchange, 404, error("not found: " + method + " " + path));
            } else {
                respondJSON(exchange, 200, answer);
            }
        } catch (Exception e) {
            respondJSON(exchange, 500, error(String.valueOf(e)));
        }
    }

    private JSONObject route(String method, String[] p, Map<String, List<String>> params, String body)
            throws JSONException {
        String route = method + " " + p[0] + "/" + p.length;
        switch (route) {
            case "GET campaigns/1":
                return array(campaigns(params, null));
            case "GET content/3":
                return p[2].equals("campaigns") ? array(campaigns(params, contentOf(params))) : null;
            case "POST content/2":
                return array(campaigns(params, contentOf(params)));
            case "POST campaigns/2":
                return p[1].equals("report") ? report(new JSONObject(body)) : null;
            case "POST campaigns/3":
                return p[2].equals("opens") ? openCampaign(p[1], params) : null;
            case "GET campaigns/3":
                return p[2].equals("extra") ? services(p[1]) : null;
            case "GET partners/1":
                return array(advertisers(params));
            case "GET partners/2":
                JSONObject advertiser = find("advertisers", p[1]);
                return advertiser == null ? null : new JSONObject().put("advertiser", advertiser);
            case "GET groups/1":
                return array(groups(params));
            case "GET menus/2":
                return find("menus", p[1]);
            case "GET menus/1":
                return firstMenu(params);
            case "POST clients/5":
                return p[2].equals("links") ? appLinkMetric(p[3], p[4]) : null;
            case "POST collect/2":
                return p[1].equals("event") ? event(new JSONObject(body)) : null;
            default:
                return null;
        }
    }

    private static void respondJSON(HttpExchange exchange, int code, JSONObject json) throws IOException {
        respond(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Gzips the answer when the client asks for it, as servers do. */
    private static void respond(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    /** tags[]=a&tags[]=b&user%5Buid%5D=x becomes tags[] -> [a, b], user[uid] -> [x]. */
    private static Map<String, List<String>> parseQuery(String rawQuery) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    /** A JSON body flattened the way the SDK flattens a query: arrays as key[], objects as key[sub]. */
    private static Map<String, List<String>> parseBody(String body) throws JSONException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (body.trim().isEmpty()) {
            return params;
        }
        JSONObject json = new JSONObject(body);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    values.add(((JSONArray) value).get(i).toString());
                }
                params.put(key + "[]", values);
            } else if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                for (Iterator<String> subKeys = object.keys(); subKeys.hasNext(); ) {
                    String subKey = subKeys.next();
                    params.put(key + "[" + subKey + "]", Collections.singletonList(object.get(subKey).toString()));
                }
            } else {
                params.put(key, Collections.singletonList(value.toString()));
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject array(List<JSONObject> items) throws JSONException {
        return new JSONObject().put("hk_array", new JSONArray(items));
    }

    // endregion

    // region Answers

    private static String contentOf(Map<String, List<String>> params) {
        String content = first(params, "content");
        return content == null ? "" : content;
    }

    /** Campaigns matching the filters; with content, only those with a tag that occurs in it. */
    private List<JSONObject> campaigns(Map<String, List<String>> params, String content) throws JSONException {
        String group = first(params, "group");
        String partner = first(params, "partner");
        String count = first(params, "count");
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject campaign : list("campaigns")) {
            if (!tagsMatch(campaign, params)
                    || (group != null && !inGroup(campaign.getString("group"), group))
                    || (partner != null && !partner.equals(campaign.getString("advertiser")))
                    || (content != null && !tagOccursIn(campaign, content))) {
                continue;
            }
            if (count != null && result.size() >= Integer.parseInt(count)) {
                break;
            }
            result.add(campaignJSON(campaign));
        }
        if ("true".equals(first(params, "add_impressions"))) {
            for (JSONObject campaign : result) {
                add("impression", campaign.getString("code"));
            }
        }
        return result;
    }

    /** A campaign as the API sends it: its group and advertiser as objects, its services left out. */
    private JSONObject campaignJSON(JSONObject campaign) throws JSONException {
        JSONObject json = new JSONObject(campaign.toString());
        json.remove("services");
        json.put("group", findGroup(list("groups"), campaign.getString("group")));
        json.put("advertiser", find("advertisers", campaign.getString("advertiser")));
        return json;
    }

    private JSONObject openCampaign(String code, Map<String, List<String>> params) throws JSONException {
        if (find("campaigns", code) == null) {
            return null;
        }
        if ("true".equals(first(params, "add_tap"))) {
            add("tap", code);
        }
        if ("true".equals(first(params, "add_open"))) {
            add("open", code);
        }
        return new JSONObject().put("hk_code", newHkCode());
    }

    private JSONObject services(String code) throws JSONException {
        JSONObject campaign = find("campaigns", code);
        if (campaign == null) {
            return null;
        }
        JSONArray services = campaign.optJSONArray("services");
        return new JSONObject().put("hk_array", services == null ? new JSONArray() : services);
    }

    private JSONObject report(JSONObject body) throws JSONException {
        JSONArray entries = body.getJSONArray("campaigns");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            add(entry.getString("type"), entry.getString("code"));
        }
        return new JSONObject();
    }

    /** Advertisers with a campaign matching the tag and group filters, or all when none is given. */
    private List<JSONObject> advertisers(Map<String, List<String>> params) throws JSONException {
        String group = first(params, "group");
        return withCampaigns("advertisers", params, "group", (advertiser, campaign) ->
                campaign.getString("advertiser").equals(advertiser.getString("code"))
                        && (group == null || inGroup(campaign.getString("group"), group)));
    }

    /** Top groups with a campaign in their tree matching the tag and partner filters, or all when none is given. */
    private List<JSONObject> groups(Map<String, List<String>> params) throws JSONException {
        String partner = first(params, "partner");
        return withCampaigns("groups", params, "partner", (group, campaign) ->
                inGroup(campaign.getString("group"), group.getString("code"))
                        && (partner == null || partner.equals(campaign.getString("advertiser"))));
    }

    private interface CampaignOf {
        boolean test(JSONObject item, JSONObject campaign) throws JSONException;
    }

    /** The items with a campaign of theirs that matches the tags, when tags, the filter or active_only is given. */
    private List<JSONObject> withCampaigns(String name, Map<String, List<String>> params, String filter,
                                           CampaignOf campaignOf) throws JSONException {
        boolean filtered = params.containsKey("tags[]") || params.containsKey(filter)
                || "true".equals(first(params, "active_only"));
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : list(name)) {
            boolean hasCampaign = false;
            for (JSONObject campaign : list("campaigns")) {
                hasCampaign |= tagsMatch(campaign, params) && campaignOf.test(item, campaign);
            }
            if (hasCampaign || !filtered) {
                result.add(item);
            }
        }
        return result;
    }

    private JSONObject firstMenu(Map<String, List<String>> params) throws JSONException {
        for (JSONObject menu : list("menus")) {
            if (tagsMatch(menu, params)) {
                return menu;
            }
        }
        return null;
    }

    private JSONObject appLinkMetric(String code, String metric) throws JSONException {
        if (!metric.equals("opens") && !metric.equals("taps")) {
            return null;
        }
        add(metric.equals("opens") ? "link_open" : "link_tap", code);
        return new JSONObject().put("hk_code", newHkCode());
    }

    private JSONObject event(JSONObject event) {
        synchronized (this) {
            mEvents.add(event);
        }
        return new JSONObject();
    }

    // endregion

    // region Data

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray array = mData.getJSONArray(name);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private JSONObject find(String name, String code) throws JSONException {
        for (JSONObject item : list(name)) {
            if (item.getString("code").equals(code)) {
                return item;
            }
        }
        return null;
    }

    private static JSONObject findGroup(List<JSONObject> groups, String code) throws JSONException {
        for (JSONObject group : groups) {
            if (group.getString("code").equals(code)) {
                return group;
            }
            List<JSONObject> children = new ArrayList<>();
            for (int i = 0; i < group.getJSONArray("children").length(); i++) {
                children.add(group.getJSONArray("children").getJSONObject(i));
            }
            JSONObject found = findGroup(children, code);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the group is the given one or lies in its tree. */
    private boolean inGroup(String groupCode, String treeCode) throws JSONException {
        JSONObject tree = findGroup(list("groups"), treeCode);
        return tree != null && findGroup(Collections.singletonList(tree), groupCode) != null;
    }

    /** tags[] with match_all: 0 any of them, 1 all of them, 2 exactly those; no tags match all. */
    private static boolean tagsMatch(JSONObject item, Map<String, List<String>> params) throws JSONException {
        List<String> wanted = params.get("tags[]");
        if (wanted == null || wanted.isEmpty()) {
            return true;
        }
        Set<String> tags = new HashSet<>();
        JSONArray array = item.getJSONArray("tags");
        for (int i = 0; i < array.length(); i++) {
            tags.add(array.getString(i));
        }
        String mode = first(params, "match_all");
        if ("1".equals(mode)) {
            return tags.containsAll(wanted);
        }
        if ("2".equals(mode)) {
            return tags.equals(new HashSet<>(wanted));
        }
        return !Collections.disjoint(tags, wanted);
    }

    private static boolean tagOccursIn(JSONObject campaign, String content) throws JSONException {
        JSONArray tags = campaign.getJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            if (content.toLowerCase(Locale.US).contains(tags.getString(i).toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private synchronized void add(String metric, String code) {
        mCounts.merge(metric + ":" + code, 1, Integer::sum);
    }

    private synchronized String newHkCode() {
        String code = "hk" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        mHkCodes.add(code);
        return code;
    }

    // endregion
}
