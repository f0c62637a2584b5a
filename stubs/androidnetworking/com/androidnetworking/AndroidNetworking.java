package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the com.androidnetworking library, which no registry here serves: only the members
 * that the app calls. A request really goes out, on a background thread, through the JDK's
 * HttpClient, and its listener is called back on the main thread. Setting: when the system
 * property "panel.url" is set (such as http://127.0.0.1:8089), it replaces each request's scheme,
 * host and port.
 */
public final class AndroidNetworking {
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private AndroidNetworking() {
    }

    public static RequestBuilder get(String url) {
        return new RequestBuilder("GET", url);
    }

    public static RequestBuilder post(String url) {
        return new RequestBuilder("POST", url);
    }

    public static final class RequestBuilder {
        private final String method;
        private final String url;
        private final StringBuilder form = new StringBuilder();

        RequestBuilder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public RequestBuilder addBodyParameter(String key, String value) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            return this;
        }

        // Tags and priorities order and cancel queued requests; here each request has its own thread.
        public RequestBuilder setTag(Object tag) {
            return this;
        }

        public RequestBuilder setPriority(Priority priority) {
            return this;
        }

        public RequestBuilder build() {
            return this;
        }

        /** onResponse gets the parsed body of a 2xx answer; anything else goes to onError. */
        public void getAsJSONObject(final JSONObjectRequestListener listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                HttpResponse<String> response = null;
                try {
                    HttpRequest.Builder request = HttpRequest.newBuilder(target());
                    if (method.equals("POST")) {
                        request.header("Content-Type", "application/x-www-form-urlencoded")
                                .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
                    }
                    response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
                    if (response.statusCode() / 100 != 2) {
                        throw new ANError(response, "HTTP " + response.statusCode());
                    }
                    JSONObject json = new JSONObject(response.body());
                    main.post(() -> listener.onResponse(json));
                } catch (ANError error) {
                    main.post(() -> listener.onError(error));
                } catch (Exception e) {
                    ANError error = new ANError(response, e.toString());
                    main.post(() -> listener.onError(error));
                }
            }, "AndroidNetworking").start();
        }

        private URI target() {
            URI uri = URI.create(url);
            String base = System.getProperty("panel.url");
            if (base == null || base.isEmpty()) return uri;
            return URI.create(base.replaceAll("/+$", "") + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        }
    }
}
