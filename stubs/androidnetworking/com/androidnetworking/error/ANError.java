package com.androidnetworking.error;

import java.net.http.HttpResponse;

/**
 * Stand-in for the com.androidnetworking library's failed request (see AndroidNetworking): the
 * response that came, null when none did, and the failure's message.
 */
public class ANError extends Exception {
    private final HttpResponse<String> response;

    public ANError(HttpResponse<String> response, String message) {
        super(message);
        this.response = response;
    }

    public String getErrorBody() {
        return response == null ? null : response.body();
    }

    public HttpResponse<String> getResponse() {
        return response;
    }
}
