/*
 * Starts one WebServer for the whole class on a port the system picks, builds the base URL from
 * the port it actually bound, and stops it after the last test. Every request goes through one
 * shared HttpClient via the get and post helpers. The tests check ORDER's answers to GET, form
 * POST and JSON POST, and its redirect when no parameters are given. They also check that STOP
 * RUN, an unknown program and a failed CALL each end only their own request: serves() then
 * confirms that ORDER still answers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** WebServer on 127.0.0.1 and a free port, asked as a browser or curl would: ORDER, WEB-STOP and WEB-CALLBAD. */
class WebServerTest {
    static Server server;
    static String base;
    static final HttpClient client = HttpClient.newHttpClient(); // follows no redirect

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, so the real one must be read back from the
        // first connector.
        server = WebServer.start(0);
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpResponse<String> send(HttpRequest.Builder rq) throws Exception {
        return client.send(rq.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)));
    }

    static HttpResponse<String> post(String type, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + "/ORDER")).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** the ORDER answer still comes: the server goes on serving */
    static void serves() throws Exception {
        // Each expected total is quantity times price times 1.1: 3 x 2.50 = 7.50, and 7.50 x 1.1 =
        // 8.25.
        assertEquals("tea: 3 x 2.50 = 8.25", get("/ORDER?item=tea&qty=3&price=2.50").body());
    }

    @Test
    void getWithParameters() throws Exception {
        HttpResponse<String> rsp = get("/ORDER?item=tea&qty=3&price=2.50");
        assertEquals(200, rsp.statusCode());
        assertEquals("tea: 3 x 2.50 = 8.25", rsp.body());
        assertTrue(rsp.headers().firstValue("Content-Type").get().startsWith("text/plain"));
    }

    @Test
    void postFormAndRawBody() throws Exception {
        assertEquals("cake: 2 x 1.20 = 2.64", post("application/x-www-form-urlencoded", "item=cake&qty=2&price=1.20").body());
        // Price 1.5 in the nested JSON comes back as 1.50; 4 x 1.50 = 6.00, and 6.00 x 1.1 = 6.60.
        assertEquals("jam: 4 x 1.50 = 6.60", post("application/json", "{\"order\":{\"item\":\"jam\",\"qty\":4,\"price\":1.5}}").body());
    }

    @Test
    void redirect() throws Exception {
        // The redirect is only visible because the client does not follow it.
        HttpResponse<String> rsp = get("/ORDER");
        assertEquals(302, rsp.statusCode());
        assertTrue(rsp.headers().firstValue("Location").get().endsWith("/ORDER?item=tea&qty=1&price=2.50"));
    }

    @Test
    void stopRunEndsTheRequestOnly() throws Exception {
        HttpResponse<String> rsp = get("/WEB-STOP");
        assertEquals(200, rsp.statusCode());
        // The body holds only "STOPPED": the second displayText after stopRun never runs.
        assertEquals("STOPPED", rsp.body());
        serves();
    }

    @Test
    void missingProgram() throws Exception {
        assertEquals(404, get("/NOSUCH").statusCode());
        serves();
    }

    @Test
    void missingCalledProgramIsAFailure() throws Exception {
        HttpResponse<String> rsp = get("/WEB-CALLBAD");
        assertEquals(500, rsp.statusCode());
        // The hyphens in the called name come back as underscores; the body doubles as the failure
        // message.
        assertTrue(rsp.body().contains("NO_SUCH_SUB"), rsp.body());
        serves();
    }
}
