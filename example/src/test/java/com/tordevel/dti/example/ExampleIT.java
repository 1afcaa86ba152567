/*
 * Drives the deployed example application over HTTP and checks each chassis API against it: log
 * level, the request-token filter, adding, reloading and deleting configuration, replacing the
 * configuration file with its backups, and the openapi and version endpoints. Every request goes
 * through send. Checks that look at the server log first record the log's byte size, then make the
 * request, then read only the bytes appended after that point with logDesde. All tests share one
 * running server, one configuration file and one log.
 */
package com.tordevel.dti.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Cada API del chassis contra el ejemplo desplegado en WildFly.
 */
class ExampleIT
{
    private static final String BASE = "http://localhost:8080/example/api/";
    /**
     * The server home comes from the jboss.home system property; without it new File(null) throws
     * and the whole class fails to load.
     */
    private static final File HOME = new File(System.getProperty("jboss.home"));
    /**
     * The configuration file is in a Conf folder beside the server home, not inside it.
     */
    private static final Path CONF = HOME.toPath().resolveSibling("Conf").resolve("cco-services.json");
    private static final Path LOG = HOME.toPath().resolve("standalone/log/server.log");

    /**
     * Extra headers are given as name, value pairs; an odd count throws
     * ArrayIndexOutOfBoundsException at the last name. A null body sends an empty request, and
     * every request is marked as JSON.
     */
    private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception
    {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE + path))
            .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body))
            .header("Content-Type", "application/json");
        for (int i = 0; i < headers.length; i += 2)
        {
            builder.header(headers[i], headers[i + 1]);
        }
        return HttpClient.newHttpClient().send(builder.build(), BodyHandlers.ofString());
    }

    /**
     * The offset is a byte size taken before the request. If the log shrank or rotated since then,
     * the offset passes the end and the String constructor throws.
     */
    private static String logDesde(long offset) throws Exception
    {
        // Gives the server time to write the request's log lines before the file is read.
        Thread.sleep(500);
        byte[] log = Files.readAllBytes(LOG);
        return new String(log, (int) offset, log.length - (int) offset, StandardCharsets.UTF_8);
    }

    @Test
    void nivelDeLogYTiempoDelRequest() throws Exception
    {
        // An unknown level is answered 304 and changes nothing; a valid level is answered 204.
        assertEquals(304, send("PUT", "configuration/log", "{\"level\":\"NADA\"}").statusCode());
        assertEquals(204, send("PUT", "configuration/log", "{\"level\":\"DEBUG\"}").statusCode());
        // At DEBUG the request timing line appears in the log, and at INFO it must not.
        long offset = Files.size(LOG);
        send("GET", "openapi", null);
        assertTrue(logDesde(offset).contains("Finish request in time: "));

        assertEquals(204, send("PUT", "configuration/log", "{\"level\":\"INFO\"}").statusCode());
        offset = Files.size(LOG);
        send("GET", "openapi", null);
        assertFalse(logDesde(offset).contains("Finish request in time: "));
    }

    @Test
    void filtroUsaElTokenDelLlamador() throws Exception
    {
        // A random token makes the matching log line unique to this run, even in a shared log.
        String token = "token-" + UUID.randomUUID();
        long offset = Files.size(LOG);
        send("GET", "openapi", null, "TRANSACTION-SE", token);
        // The token must be followed by ")" on the same line that the filter logs for the GET.
        assertTrue(logDesde(offset).lines().anyMatch(l -> l.contains(token + ")") && l.contains("el filtro: [GET]")));
    }

    @Test
    void agregarRecargarYBorrarConfiguracion() throws Exception
    {
        // The key is taken from the path and the value from a header; without a namespace, the
        // assertion below expects it under app "example".
        HttpResponse<String> r = send("PUT", "configuration/config/greeting", null, "value", "hola");
        assertTrue(r.body().contains("\"code\":0"), r.body());
        // The namespace header writes the key under another app in the same file.
        send("PUT", "configuration/config/k", null, "value", "v", "namespace", "otra");
        // Whitespace is stripped so the checks do not depend on how the JSON is formatted.
        String json = Files.readString(CONF).replaceAll("\\s", "");
        assertTrue(json.contains("\"app\":\"example\",\"properties\":{\"greeting\":\"hola\"}"), json);
        assertTrue(json.contains("\"app\":\"otra\""), json);
        assertTrue(send("GET", "configuration/config/reload", null).body().contains("\"code\":0"));

        assertTrue(send("DELETE", "configuration/config/", null).body().contains("\"code\":0"));
        // The second delete finds no file and answers code 100 instead of 0.
        assertTrue(send("DELETE", "configuration/config/", null).body().contains("\"code\":100"));
    }

    @Test
    void reemplazarArchivoYBackups() throws Exception
    {
        // App "queda" is written first; the POST below names only "other", so "queda" must survive
        // the replacement.
        send("PUT", "configuration/config/k", null, "value", "v", "namespace", "queda");
        HttpResponse<String> r = send("POST", "configuration/file", "[{\"app\":\"other\",\"properties\":{\"a\":\"b\"}}]");
        assertTrue(r.body().contains("\"code\":0"), r.body());
        String json = Files.readString(CONF).replaceAll("\\s", "");
        assertTrue(json.contains("\"app\":\"other\",\"properties\":{\"a\":\"b\"}") && json.contains("\"queda\""), json);

        // DELETE on configuration/backup answers a JSON array of backup names, each starting with
        // the live file's name.
        String backups = send("DELETE", "configuration/backup", null).body();
        assertTrue(backups.startsWith("[\"cco-services.json."), backups);
        // Skips the leading [" and cuts at the next quote, so ["cco-services.json.A","…"] gives
        // cco-services.json.A.
        String backup = backups.substring(2, backups.indexOf('"', 2));
        assertTrue(send("DELETE", "configuration/file", null, "fileName", backup).body().contains("\"code\":0"));
        assertFalse(send("DELETE", "configuration/backup", null).body().contains(backup));
        // Asking to delete the live file is refused with code 500 and the file stays.
        r = send("DELETE", "configuration/file", null, "fileName", "cco-services.json");
        assertTrue(r.body().contains("\"code\":500") && Files.exists(CONF), r.body());
    }

    @Test
    void openapiYVersion() throws Exception
    {
        String openapi = send("GET", "openapi", null).body().replaceAll("\\s", "");
        // The base path and title both carry the application name "example".
        assertTrue(openapi.contains("\"basePath\":\"/example\"") && openapi.contains("\"title\":\"example\""), openapi);
        String version = send("GET", "version", null).body();
        assertTrue(version.contains("\"Implementation-Title\":\"example\"") && version.contains("\"Build-Commit\":\"0000000\""), version);
    }
}
