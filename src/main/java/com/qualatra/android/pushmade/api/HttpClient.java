/*
 * Performs one blocking HTTP call per request, to a URL made of a gateway base, a fixed "mqtt"
 * segment, the api and the action. The parameter map is written as the JSON body. If the normal
 * response stream opens, its body is parsed as JSON and wrapped in an ApiResponse when it has a
 * "code" field. A body from the error stream is only logged. Every exception is logged and
 * rethrown as ApiException with a code from PushConstants. The writer, the response stream and the
 * connection are closed on every path.
 */
package com.qualatra.android.pushmade.api;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.qualatra.android.pushmade.PushConstants;
import com.qualatra.android.pushmade.diagnostic.log.Logger;

/**
 * Every call goes to one gateway: the pushmade.gateway setting, else the fixed default.
 * Parameters always travel as a JSON object of strings, whatever the method.
 */
public final class HttpClient {

    private static final String baseUrl = "gateway.example/push";

    /**
     * Differs from post only in the method string handed to request.
     */
    public static HttpResult get(String api, String action, Map<String, String> headers,
            Map<String, String> parameters) throws ApiException {
        return HttpClient.request("GET", buildUrl(api, action), headers, parameters);
    }

    public static HttpResult post(String api, String action, Map<String, String> headers,
            Map<String, String> parameters) throws ApiException {
        return HttpClient.request("POST", buildUrl(api, action), headers, parameters);
    }

    /**
     * Returns a non-null HttpResult or throws. A null parameters map ends in ApiException with
     * ERROR_UNKNOWN, because its toString is logged before anything is sent.
     */
    public static HttpResult request(String method, String urlString, Map<String, String> headers,
            Map<String, String> parameters) throws ApiException {
        StringBuilder logSession = new StringBuilder();
        logSession.append("Perform HTTP request\n");

        HttpResult httpResult = null;
        HttpURLConnection conn = null;
        BufferedWriter writer = null;
        InputStream responseStream = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // A read wait over 12 seconds or a connect wait over 18 seconds raises
            // SocketTimeoutException, which is reported as ERROR_REQUEST_TIMEOUT.
            conn.setReadTimeout(12000);
            conn.setConnectTimeout(18000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Caller headers are applied after the defaults, so a caller header with the same
            // name, such as Content-Type, replaces the default value.
            if (headers != null && !headers.isEmpty()) {
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    conn.setRequestProperty(key, headers.get(key));
                    logSession
                            .append(String.format("[out] %s: %s\n", key, headers.get(key)));
                }
            }
            logSession.append(String.format("[out] %s %s\n", method,
                    urlString));
            logSession.append(String.format("[out] %s", parameters.toString()));
            // The outgoing log is emitted before connecting, so it appears even when the request
            // then fails.
            Logger.debug(logSession.toString());

            // Opening the output stream connects, so an unreachable host fails here and lands in
            // the IOException branch.
            writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));

            writer.write(toJson(parameters));
            writer.flush();

            // Blocks until the status line arrives; the log buffer is then reused for the incoming
            // side.
            int statusCode = conn.getResponseCode();
            logSession.delete(0, logSession.length());
            logSession.append("Receive HTTP response\n");
            logSession.append(String.format("[in] StatusCode: %d\n", statusCode));

            // 1 means the normal stream opened. HttpURLConnection throws from getInputStream for
            // error statuses such as 404 or 500, and the error stream is read instead. That error
            // stream may be null.
            int defaultResponseHandler = 1;
            try {
                responseStream = conn.getInputStream();
            } catch (Exception e) {
                defaultResponseHandler = 0;
                responseStream = conn.getErrorStream();
            }

            ApiResponse result = null;
            // Only a normal body is parsed. For example, {"code":3000,...} becomes
            // ApiResponse(3000, whole text). A JSON body without "code" leaves result null, and a
            // non-JSON body throws JSONException, which ends as ERROR_UNKNOWN.
            if (defaultResponseHandler == 1) {
                String message = readStream(responseStream);
                logSession.append(String.format("[in] %s", message));
                JSONObject jo = new JSONObject(message);
                if (jo.has("code")) {
                    int code = jo.getInt("code");
                    result = new ApiResponse(code, message);
                }
            } else {
                // An error body is logged but never parsed, so the caller gets a null ApiResponse
                // and must rely on the status.
                logSession.append(String.format("[in] %s", responseStream == null ? "" : readStream(responseStream)));
            }

			// The success flag depends only on the HTTP status, not on the code inside the body.
			httpResult = new HttpResult(statusCode, result);
            Logger.debug(logSession.toString());
        } catch (MalformedURLException e) {
            // Reached when the gateway property or the api and action give an unparsable URL.
            Logger.error(e, e.getMessage());
            throw new ApiException(PushConstants.ERROR_UNKNOWN);
        } catch (SocketTimeoutException ste) {
            // Timeouts get their own code because this branch precedes the broader IOException
            // branch.
            Logger.error(ste, ste.getMessage());
            throw new ApiException(PushConstants.ERROR_REQUEST_TIMEOUT);
        } catch (IOException e) {
            Logger.error(e, e.getMessage());
            throw new ApiException(PushConstants.ERROR_SERVER_INNER);
        } catch (JSONException e) {
            Logger.error(e, e.getMessage());
            throw new ApiException(PushConstants.ERROR_UNKNOWN);
        } catch (Exception e) {
            // Catches anything else, including the NullPointerException from a null parameters
            // map.
            Logger.error(e, e.getMessage());
            throw new ApiException(PushConstants.ERROR_UNKNOWN);
        } finally {
            // Closing the writer also closes the request stream; disconnect then releases the
            // connection even after a failure.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {

                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
        // Only reached without an exception, so httpResult is set here.
        return httpResult;
    }

    private final static String buildUrl(String api, String action) {
        StringBuilder sb = new StringBuilder();
        sb.append(System.getProperty("pushmade.gateway", "https://" + baseUrl));
        sb.append("/");
        sb.append("mqtt");
        sb.append("/");
        sb.append(api);
        sb.append("/");
        sb.append(action);
        return sb.toString();
    }

    /**
     * A null map is sent as "{}". A JSONException stops the loop, and the keys already put are
     * still sent.
     */
    private static String toJson(Map<String, String> requestBody) {
        JSONObject obj = new JSONObject();
        if (requestBody != null) {
            Set<String> keys = requestBody.keySet();
            Iterator<String> it = keys.iterator();
            try {
                while (it.hasNext()) {
                    String key = it.next();
                    obj.put(key, requestBody.get(key));
                }
            } catch (JSONException e) {
             // do nothing
            }
        }
        return obj.toString();
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks and decodes UTF-8 only at the end, so
     * a character split across two chunks still decodes correctly.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int read = -1;
        while ((read = inputStream.read(data)) != -1) {
            bao.write(data, 0, read);
        }
        byte[] result = bao.toByteArray();
        return new String(result, "UTF-8");
    }

}
