/*
 * Stand-in for the push gateway's HTTP API, which can't be had here. It serves the endpoints that
 * api/PushApi calls under <gateway>/mqtt/<api>/<action>, in memory, on a loopback port: devices,
 * tags and message status reports. Answers are {"code": N, ...} with PushConstants' codes.
 */
package gateway;

import com.qualatra.android.pushmade.PushConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushGateway {

    private final HttpServer server;
    /** apiKey + "/" + clientId: the device's fields as last sent */
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    /** apiKey + "/" + deviceId: the device's tags */
    private final Map<String, Set<String>> tags = new HashMap<>();
    private final List<Map<String, String>> statuses = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    /** Listens on 127.0.0.1 at the given port (0 picks a free one). */
    public PushGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/push/mqtt/", this::handle);
        server.start();
    }

    /** The value for the pushmade.gateway setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/push";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, String> device(String apiKey, String clientId) {
        return devices.get(apiKey + "/" + clientId);
    }

    public synchronized List<Map<String, String>> statuses() {
        return new ArrayList<>(statuses);
    }

    /** The actions called so far, such as "registerDevice". */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/push/mqtt/".length());
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> params = new HashMap<>();
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, body.getString(key));
            }
            answer = answer(action, params);
        } catch (Exception e) {
            answer = code(PushConstants.ERROR_PARAM_INVALID);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String action, Map<String, String> params) throws Exception {
        calls.add(action.substring(action.lastIndexOf('/') + 1));
        String apiKey = params.get("apiKey");
        if (isEmpty(apiKey)) {
            return code(PushConstants.ERROR_PARAM_EMPTY);
        }
        String device = apiKey + "/" + (params.containsKey("clientId") ? params.get("clientId") : params.get("deviceId"));
        switch (action) {
            case "device/api/checkExist":
                return code(devices.containsKey(device) ? PushConstants.ERROR_DATA_NOT_EXIST : PushConstants.ERROR_CODE_SUCCESS);
            case "device/api/registerDevice":
                if (isEmpty(params.get("clientId"))) {
                    return code(PushConstants.ERROR_PARAM_EMPTY);
                }
                if (devices.containsKey(device)) {
                    return code(PushConstants.ERROR_DATA_ALREADY_EXIST);
                }
                devices.put(device, new HashMap<>(params));
                return code(PushConstants.ERROR_CODE_SUCCESS);
            case "device/api/updateDevice":
                if (!devices.containsKey(device)) {
                    return code(PushConstants.ERROR_DATA_NOT_EXIST);
                }
                devices.get(device).putAll(params);
                return code(PushConstants.ERROR_CODE_SUCCESS);
            case "tags/api/setTagName":
            case "tags/api/unSetTagName":
                String tag = params.get("tagName");
                if (isEmpty(tag) || isEmpty(params.get("deviceId"))) {
                    return code(PushConstants.ERROR_PARAM_EMPTY);
                }
                Set<String> deviceTags = tags.computeIfAbsent(device, k -> new LinkedHashSet<>());
                if (action.endsWith("/setTagName")) {
                    return code(deviceTags.add(tag) ? PushConstants.ERROR_CODE_SUCCESS : PushConstants.ERROR_DATA_ALREADY_EXIST);
                }
                return code(deviceTags.remove(tag) ? PushConstants.ERROR_CODE_SUCCESS : PushConstants.ERROR_DATA_NOT_EXIST);
            case "tags/api/getTagList":
                return tagList(apiKey, Integer.parseInt(params.get("pageIndex")), Integer.parseInt(params.get("pageSize")));
            case "pushMsg/api/updateStatus":
                if (isEmpty(params.get("messageId")) || isEmpty(params.get("status"))) {
                    return code(PushConstants.ERROR_PARAM_EMPTY);
                }
                statuses.add(Collections.unmodifiableMap(new HashMap<>(params)));
                return code(PushConstants.ERROR_CODE_SUCCESS);
            default:
                return null;
        }
    }

    /** The apiKey's distinct tags, over all its devices, one page of them. */
    private JSONObject tagList(String apiKey, int pageIndex, int pageSize) throws Exception {
        Set<String> all = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> entry : tags.entrySet()) {
            if (entry.getKey().startsWith(apiKey + "/")) {
                all.addAll(entry.getValue());
            }
        }
        List<String> names = new ArrayList<>(all);
        JSONArray list = new JSONArray();
        for (int i = (pageIndex - 1) * pageSize; i >= 0 && i < names.size() && i < pageIndex * pageSize; i++) {
            list.put(new JSONObject().put("tagName", names.get(i)));
        }
        return code(PushConstants.ERROR_CODE_SUCCESS)
                .put("data", new JSONObject().put("list", list).put("total", names.size()));
    }

    private static JSONObject code(int code) {
        try {
            return new JSONObject().put("code", code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
