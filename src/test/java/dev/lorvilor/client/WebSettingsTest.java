/*
 * Opens the settings page through /armedmobs settings, reading its local address and 48-hex-digit
 * token from the chat output. Then it calls the page's routes with Java's HttpClient. Static files
 * load without a token, while the API and icons are sent with one. A save is written to
 * common.toml, and a missing token, a wrong token or a value out of range is refused without
 * touching the file.
 */
package dev.lorvilor.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.lorvilor.HostRun;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /armedmobs settings, then the page and its routes from a plain HTTP client. */
class WebSettingsTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static String base;
    private static String token;

    @BeforeAll
    static void open() {
        HostRun.boot("web", null);
        String out = HostRun.run("/armedmobs settings");
        Matcher url = Pattern.compile("(http://127\\.0\\.0\\.1:\\d+)/\\?t=([0-9a-f]{48})").matcher(out);
        assertTrue(url.find(), out);
        base = url.group(1);
        token = url.group(2);
    }

    /** Sends on the HTTP client's threads while the host's client runs its tasks, as the host loop does. */
    private static HttpResponse<String> send(String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (token != null) request.header("X-AMW-Token", token);
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        CompletableFuture<HttpResponse<String>> answer = HTTP.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
        // Polls rather than calling the blocking get(), so this thread keeps running the host
        // client's tasks while the request is in flight.
        while (!answer.isDone()) {
            HostRun.host.client.runTasks();
            Thread.sleep(5);
        }
        return answer.get();
    }

    private static JsonObject json(HttpResponse<String> response) {
        // Any status other than 200 fails with the body as the message.
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    private static String save(int value) {
        // One change to coins.copper_per_mark in the "common" file, the shape the save action
        // takes.
        return "{\"action\":\"save\",\"data\":{\"changes\":[{\"file\":\"common\",\"path\":\"coins.copper_per_mark\",\"value\":" + value + "}]}}";
    }

    @Test
    void pageReadsAndSavesServerSettings() throws Exception {
        // The page and app.js load without a token; the icon routes get the token, and an unknown
        // item id answers 404.
        assertTrue(send("/", null, null).body().contains("<script src=\"app.js\">"));
        assertTrue(send("/app.js", null, null).body().contains("/api/server"));
        HttpResponse<String> icon = send("/icon/item?id=lorvilor:wanted_poster", token, null);
        assertEquals("image/png", icon.headers().firstValue("content-type").orElse(""));
        assertEquals(200, send("/icon/painting?id=villagers", token, null).statusCode());
        assertEquals(404, send("/icon/item?id=minecraft:no_such_item", token, null).statusCode());
        JsonObject local = json(send("/api/local/settings", token, null));
        assertEquals("client", local.getAsJsonArray("files").get(0).getAsJsonObject().get("id").getAsString());
        JsonObject load = json(send("/api/server", token, "{\"action\":\"load\"}"));
        assertTrue(load.get("ok").getAsBoolean(), load.toString());
        assertTrue(load.toString().contains("\"path\":\"coins.copper_per_mark\""), load.toString());

        // "changed" counts the changes written, here the single one, and common.toml then holds
        // the new value 7.
        JsonObject saved = json(send("/api/server", token, save(7)));
        assertEquals(1, saved.get("changed").getAsInt(), saved.toString());
        String toml = Files.readString(HostRun.file("config/lorvilor/common.toml"));
        assertTrue(toml.contains("copper_per_mark = 7"), toml);
    }

    @Test
    void refusesWithoutTokenOrOutOfRange() throws Exception {
        assertEquals(403, send("/api/local/settings", null, null).statusCode());
        // A well-formed but wrong token of 48 zeros gets 403, the same as no token.
        assertEquals(403, send("/api/server", "0".repeat(48), save(8)).statusCode());

        Path common = HostRun.file("config/lorvilor/common.toml");
        byte[] before = Files.readAllBytes(common);
        // An out-of-range value still answers 200, but with ok false and the 1 to 64 range in the
        // message. The byte comparison proves the file was not rewritten.
        JsonObject refused = json(send("/api/server", token, save(65)));
        assertTrue(!refused.get("ok").getAsBoolean() && refused.toString().contains("Allowed: 1 to 64"), refused.toString());
        assertArrayEquals(before, Files.readAllBytes(common));

        // For the second player "Guest" the command prints no "browser opens" line.
        String out = HostRun.run("as Guest /armedmobs settings");
        assertTrue(!out.contains("browser opens") && out.contains("[Guest]"), out);
    }
}
