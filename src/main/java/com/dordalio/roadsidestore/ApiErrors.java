package com.dordalio.roadsidestore;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONObject;

/** The text a user sees for a failed backend call. */
public final class ApiErrors {
    private ApiErrors() {}

    public static String message(Exception error) {
        if (error instanceof SocketTimeoutException) return "The server took too long to respond. Please try again.";
        if (error instanceof UnknownHostException || error instanceof ConnectException) return "Cannot reach the RoadsideStore server. Check your connection.";
        String text = error.getMessage();
        if (text == null || text.isBlank()) return "Something went wrong. Please try again.";
        // Error bodies arrive either alone or after "HTTP <status> "; the server's JSON "message" is what is shown.
        String body = text.trim().replaceFirst("^HTTP \\d{3} ", "");
        try { return new JSONObject(body).optString("message", text); } catch (Exception notJson) { return text; }
    }
}
