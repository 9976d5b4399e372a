/*
 * Sends JSON requests over HTTPS only: request checks the URL with https(), adds a bearer token
 * when one is given, and sends a POST when there is a body or a GET otherwise. The reply is read
 * through limited(), capped at 32 MiB, and any non-2xx status becomes an IOException carrying the
 * server's "error" field when present. All calls share CLIENT, which has a 15-second connect
 * timeout and never follows redirects.
 */
package com.rallanor.stockmanagement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;

final class Net {
  /**
   * Because redirects are not followed, a 3xx reply falls outside 200–299 and is reported as an
   * error, and a request can never move to a plain-HTTP location.
   */
  static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NEVER).build();

  static URI https(String url) {
    URI uri = URI.create(url);
    // Rejects any scheme other than https, a missing host, embedded user info and a fragment;
    // URI.create already throws on malformed syntax.
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null)
      throw new IllegalArgumentException("An HTTPS URL is required.");
    return uri;
  }

  /**
   * The check runs before each write, so exactly maxBytes is accepted: with a limit of 10000,
   * reads of 8192 and 1808 pass, and one more byte throws. Try-with-resources closes the input
   * either way.
   */
  static byte[] limited(InputStream input, int maxBytes) throws IOException {
    try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (out.size() + read > maxBytes) throw new IOException("Response exceeds allowed size.");
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
  }

  static String request(String url, String token, JSONObject body) throws Exception {
    HttpRequest.Builder builder = HttpRequest.newBuilder(https(url)).timeout(Duration.ofSeconds(60)).header("Accept", "application/json");
    // token must be non-null, and an empty string sends no Authorization header.
    if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
    if (body != null) builder.header("Content-Type", "application/json; charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    HttpResponse<InputStream> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
    // The body is read fully even for error statuses so its error message can be extracted below;
    // 33554432 is 32 × 1024 × 1024 bytes.
    String text = new String(limited(response.body(), 33554432), StandardCharsets.UTF_8);
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      String message = "Server returned HTTP " + response.statusCode();
      // If the body is not JSON, or has no "error" key, the generic status message is kept.
      try { message = new JSONObject(text).optString("error", message); } catch (Exception ignored) {}
      throw new IOException(message);
    }
    return text;
  }
}
