/*
 * Runs HTTPClient and HTTPHandler against a loopback HttpServer that is started once for the
 * class. The /echo context stores what each request carried in static volatile fields and sends
 * back the reply set by respond. The /cgi context wraps the request in an HTTPHandler, runs the
 * static program and returns its output. Each test builds a client, makes calls, then checks the
 * recorded request fields or the items filled from the response. Records go out and come back
 * through REC, whose identifiers supply the JSON and XML names.
 */
package com.veltera.rts;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.veltera.types.NumericVar;
import com.veltera.types.PicX;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTTPClient / HTTPHandler as a compiled program uses them, against a JDK HttpServer on
 * 127.0.0.1 that the test starts: /echo records the request and answers what the test set,
 * /cgi is the glue that builds an HTTPHandler from the request, runs the "program" and writes
 * its output back.
 *
 *   01 REC.                         01 WS-CODE  PIC 9(3).
 *      05 NAME PIC X(10).           01 WS-TEXT  PIC X(80).
 *      05 QTY  PIC 9(3) OCCURS 2.   01 WS-MIME  PIC X(30).
 */
class HttpTest {
    /**
     * REC covers bytes 0..15 (NAME's 10 bytes, then two 3-digit QTY occurrences). It is followed
     * by WS-CODE 16..18, WS-TEXT 19..98 and WS-MIME 99..128.
     */
    private final byte[] $ws = Factory.getMem(129);
    private final PicX REC = Factory.getVarAlphanum($ws, 0, 16, false, null, null, null, "REC", false, false);
    /**
     * NAME and QTY are placed by offsets counted from the start of REC, so they share REC's bytes.
     */
    private final PicX NAME = Factory.getVarAlphanum(REC, 0, 10, false, null, null, null, "NAME", false, false);
    private final NumericVar QTY = Factory.getVarDisplayAcu(REC, 10, 3, false, null, new int[]{3}, new int[]{2},
            "QTY", false, 3, 0, false, false, false);
    private final NumericVar WS_CODE = Factory.getVarDisplayAcu($ws, 16, 3, false, null, null, null,
            "WS-CODE", false, 3, 0, false, false, false);
    private final PicX WS_TEXT = Factory.getVarAlphanum($ws, 19, 80, false, null, null, null, "WS-TEXT", false, false);
    private final PicX WS_MIME = Factory.getVarAlphanum($ws, 99, 30, false, null, null, null, "WS-MIME", false, false);
    {
        // These identifiers are the names used when REC is written or read as JSON or XML, which
        // is why the bodies below use rec, name and qty.
        REC.setIdentifier(lit("rec"), false);
        NAME.setIdentifier(lit("name"), false);
        QTY.setIdentifier(lit("qty"), false);
    }

    /** what /echo received */
    static volatile String method, uri, auth, ctype, xtest;
    static volatile byte[] body;
    /** what /echo answers */
    static volatile String rspType;
    static volatile byte[] rspBody;
    static volatile int rspDelay;
    /** the program run by /cgi, and the MIME type its handler gave */
    static volatile Runnable program;
    static volatile String cgiMime;

    static HttpServer server;
    static ExecutorService pool;
    static String base;

    private static PicX lit(String s) {
        return Factory.getStrLiteral(s);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] b) throws java.io.IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, since 0 would select chunked transfer.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            method = ex.getRequestMethod();
            uri = ex.getRequestURI().toString();
            auth = ex.getRequestHeaders().getFirst("Authorization");
            ctype = ex.getRequestHeaders().getFirst("Content-Type");
            xtest = ex.getRequestHeaders().getFirst("X-Test");
            body = readAll(ex.getRequestBody());
            // When stop's shutdownNow interrupts a delayed reply, the exchange is left unanswered
            // and the handler returns.
            try {
                Thread.sleep(rspDelay);
            } catch (InterruptedException e) {
                return;
            }
            answer(ex, 200, rspType, rspBody);
        });
        server.createContext("/cgi", ex -> {
            Map<String, Object> params = new HashMap<>();
            String q = ex.getRequestURI().getRawQuery();
            // Raw query pairs are split at the first '=' and URL-decoded. A repeated name appends
            // to its String[], so the handler gets its values in request order.
            if (q != null)
                for (String kv : q.split("&")) {
                    String[] p = kv.split("=", 2);
                    String[] old = (String[]) params.get(p[0]);
                    String[] vals = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
                    vals[vals.length - 1] = URLDecoder.decode(p[1], StandardCharsets.UTF_8);
                    params.put(p[0], vals);
                }
            // The program does not receive h. It calls HTTPHandler.get() or the static handler
            // methods.
            HTTPHandler h = new HTTPHandler(params, ex.getRequestBody(), new HashMap<>(), StandardCharsets.UTF_8);
            try {
                h.setMethod(ex.getRequestMethod());
                h.setContentType(ex.getRequestHeaders().getFirst("Content-Type"));
                program.run();
                cgiMime = h.getOutputMimeType();
                // The output is either the binary file stream or the message text encoded as
                // UTF-8.
                byte[] out = h.getOutputBinaryFile() != null ? readAll(h.getOutputBinaryFile())
                        : h.getOutputMessage().getBytes(StandardCharsets.UTF_8);
                // An error response type uses the handler's error code as the status. The MIME
                // type is trimmed, since it may come padded from a PIC X item.
                answer(ex, h.getResponseType() == HTTPHandler.RESPONSE_TYPE_ERROR ? h.getError() : 200,
                        cgiMime.trim(), out);
            } catch (RuntimeException e) {
                // A failing program turns into a 500 whose body is the exception text.
                answer(ex, 500, "text/plain", e.toString().getBytes());
            } finally {
                // This runs whether or not the program threw.
                HTTPHandler.remove();
            }
        });
        pool = Executors.newFixedThreadPool(2);
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        // Interrupting the pool threads ends any /echo reply still sleeping.
        pool.shutdownNow();
    }

    private void respond(String type, String text) {
        rspType = type;
        // ISO-8859-1 maps each char below 256 to one byte, which matches the charsets that the
        // tests declare.
        rspBody = text.getBytes(StandardCharsets.ISO_8859_1);
        // The delay is reset so that fractionalTimeout's 1.5 s does not slow later replies.
        rspDelay = 0;
    }

    private void fill(String name, int q1, int q2) {
        lit(name).moveTo(NAME);
        QTY.at(1).set(Factory.getNumLiteral(q1, 3, 0, false).num(), false, false);
        QTY.at(2).set(Factory.getNumLiteral(q2, 3, 0, false).num(), false, false);
    }

    private String rec() {
        // Formats REC as name/qty1/qty2 for one-line comparisons.
        return NAME.toString().trim() + "/" + QTY.at(1).integer() + "/" + QTY.at(2).integer();
    }

    /** GET with parameters, a header and Basic auth; code, text and a response header into items */
    @Test
    void getJob() {
        respond("text/plain; charset=ISO-8859-1", "caf\u00e9 ok");
        HTTPClient http = new HTTPClient();
        http.setParameter(lit("name"), lit("Ann Lee"));
        http.setParameter(lit("q"), lit("a&b"));
        http.setHeaderProperty(lit("X-Test"), lit("t1  "));
        http.setAuth(lit("usr"), lit("pw"));
        http.doGet(base + "/echo");
        assertEquals("GET", method);
        // The space becomes + and & becomes %26, so the value cannot split the query.
        assertEquals("/echo?name=Ann+Lee&q=a%26b", uri);
        // The trailing blanks of the PIC X header value are dropped.
        assertEquals("t1", xtest);
        assertEquals("Basic dXNyOnB3", auth);
        http.getResponseCode(WS_CODE);
        http.getResponsePlain(WS_TEXT);
        http.getHeaderProperty(lit("Content-Type"), WS_MIME);
        assertEquals(200, WS_CODE.integer());
        assertEquals("caf\u00e9 ok", WS_TEXT.toString().trim());
        assertEquals("text/plain; charset=ISO-8859-1", WS_MIME.toString().trim());
    }

    /** POST: url-encoded parameters, then a record as JSON (Bearer token); the JSON answer into the record */
    @Test
    void postJob() {
        respond("text/plain", "");
        HTTPClient http = new HTTPClient();
        http.setParameter(lit("a"), lit("1"));
        http.setParameter(lit("b"), lit("x y"));
        http.doPost(lit(base + "/echo"));
        assertEquals("POST", method);
        // Without a record, doPost sends the parameters as the form body rather than in the URL.
        assertEquals("a=1&b=x+y", new String(body));

        fill("Ann", 7, 42);
        respond("application/json", "{\"rec\":{\"name\":\"Bob\",\"qty\":[1,2]}}");
        http = new HTTPClient();
        http.setAuth(lit("tok123"));
        // The one-argument setAuth gives a Bearer header, and REC is serialized as JSON wrapped in
        // its identifier.
        http.doPostEx(lit(base + "/echo"), lit("application/json"), REC);
        assertEquals("Bearer tok123", auth);
        assertEquals("application/json", ctype);
        // Whitespace is stripped because the serializer's formatting is not fixed by the test.
        assertEquals("{\"rec\":{\"name\":\"Ann\",\"qty\":[7,42]}}", new String(body).replaceAll("\\s", ""));
        http.getResponseEx(REC);
        assertEquals("Bob/1/2", rec());
    }

    /** PATCH through HTTPClientHelper: record with a dummy root (no "rec" wrapper sent), JSON answer; parameters */
    @Test
    void patchJob() {
        fill("Cy", 3, 4);
        respond("application/json", "{\"rec\":{\"name\":\"Dee\",\"qty\":[5,6]}}");
        HTTPClient http = new HTTPClient();
        http.setHeaderProperty(lit("X-Test"), lit("p1"));
        http.setAuth(lit("usr"), lit("pw"));
        // The extra Y argument leaves out the rec wrapper, so the body is the bare object; the
        // answer, which has the wrapper, still reads into REC.
        http.doPatchEx(lit(base + "/echo"), lit("application/json"), REC, lit("Y"));
        assertEquals("PATCH", method);
        assertEquals("p1", xtest);
        assertEquals("Basic dXNyOnB3", auth);
        assertEquals("{\"name\":\"Cy\",\"qty\":[3,4]}", new String(body).replaceAll("\\s", ""));
        http.getResponseCode(WS_CODE);
        assertEquals(200, WS_CODE.integer());
        http.getResponseEx(REC);
        assertEquals("Dee/5/6", rec());

        http = new HTTPClient();
        http.setAuth(lit("tok9"));
        http.setParameter(lit("a"), lit("1"));
        http.setParameter(lit("b"), lit("x y"));
        // doPatch sends the parameters as a form body, with the URL left bare.
        http.doPatch(lit(base + "/echo"));
        assertEquals("PATCH", method);
        assertEquals("/echo", uri);
        assertEquals("a=1&b=x+y", new String(body));
        assertEquals("application/x-www-form-urlencoded", ctype);
        assertEquals("Bearer tok9", auth);
    }

    /** a client that set no credentials or headers sends none on PATCH, though another client did */
    @Test
    void patchOwnAuth() {
        respond("text/plain", "");
        HTTPClient other = new HTTPClient();
        other.setAuth(lit("usr"), lit("pw"));
        other.setHeaderProperty(lit("X-Test"), lit("other"));
        other.doPatchEx(lit(base + "/echo"), lit("text/plain"), lit("x"));
        // A fresh client with nothing set must not pick up the other client's credentials or
        // X-Test header.
        new HTTPClient().doPatchEx(lit(base + "/echo"), lit("text/plain"), lit("x"));
        assertEquals("PATCH", method);
        assertNull(auth);
        assertNull(xtest);
    }

    /** a request's own Content-Type (raw doPostEx, doPostMultipart) goes with that request alone */
    @Test
    void ownContentType() {
        respond("text/plain", "");
        HTTPClient http = new HTTPClient();
        http.doPostEx(lit(base + "/echo"), lit("text/plain"), lit("raw"));
        assertEquals("text/plain", ctype);
        http.setParameter(lit("a"), lit("1"));
        http.doPost(lit(base + "/echo"));
        // After the raw text/plain request, the next form post sends its own type again.
        assertEquals("application/x-www-form-urlencoded", ctype);
        http.doPostMultipart(lit(base + "/echo"), new HTTPData.Params().add(lit("k"), lit("v")));
        // The multipart type, which carries a boundary, must not stay for the following doPost.
        assertTrue(ctype.startsWith("multipart/form-data"));
        http.setParameter(lit("a"), lit("1"));
        http.doPost(lit(base + "/echo"));
        assertEquals("application/x-www-form-urlencoded", ctype);
    }

    /** multipart upload of a binary file, byte for byte */
    @Test
    void multipartJob(@TempDir Path dir) throws Exception {
        // The data mixes NUL, high bytes, and CR LF followed by dashes, which any text conversion
        // would change or a boundary scan could trip on.
        byte[] data = {0, 1, (byte) 0xFF, '\r', '\n', '-', '-', (byte) 0x80, 'z'};
        Path f = dir.resolve("d.bin");
        Files.write(f, data);
        respond("text/plain", "ok");
        HTTPClient http = new HTTPClient();
        http.doPostMultipart(lit(base + "/echo"), new HTTPData.Params().add(lit("k"), lit("v1"))
                .addFile(lit("up"), lit(f.toString()), lit("application/x-test")));
        // Adding 9 skips the text "boundary=" itself.
        String boundary = ctype.substring(ctype.indexOf("boundary=") + 9);
        // The expected body is the k field, then the file part with the file's name and the given
        // type, the raw bytes, and the closing boundary.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"k\"\r\n\r\nv1\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"up\"; filename=\"d.bin\"\r\n"
                + "Content-Type: application/x-test\r\n\r\n";
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(head.getBytes());
        want.write(data);
        want.write(("\r\n--" + boundary + "--\r\n").getBytes());
        assertArrayEquals(want.toByteArray(), body);
    }

    /** handler: parameters into the record (cgiAccept) and back as XML; a JSON body (acceptEx) back as JSON */
    @Test
    void handlerJob() {
        fill("x", 9, 9);
        program = () -> {
            HTTPHandler h = HTTPHandler.get();
            // GET maps the query parameters into REC and answers XML; otherwise the JSON body is
            // read into REC and written back.
            if (h.getMethod().equals("GET")) {
                HTTPHandler.cgiAccept(REC);
                h.displayXML(REC);
            } else {
                h.acceptEx(REC);
                h.displayEx(REC);
            }
        };
        HTTPClient http = new HTTPClient();
        http.setParameter(lit("name"), lit("Eve"));
        http.setParameter(lit("qty"), lit("11"));
        http.doGet(base + "/cgi");
        // Only one qty value came in, so the second occurrence was cleared rather than left at 9.
        assertEquals("Eve/11/0", rec()); // second QTY cleared: no value given
        assertEquals("text/xml", cgiMime);
        // Clearing REC first proves that the values come back from the XML answer and not from the
        // handler's earlier writes.
        fill("", 0, 0);
        http.getResponseEx(REC);
        assertEquals("Eve/11/0", rec());

        http.doPostEx(lit(base + "/cgi"), lit("application/json"), lit("{\"rec\":{\"name\":\"Fay\",\"qty\":[1,2]}}"));
        assertEquals("Fay/1/2", rec());
        assertEquals("application/json", cgiMime);
        http.getResponsePlain(WS_TEXT);
        assertEquals("{\"rec\":{\"name\":\"Fay\",\"qty\":[1,2]}}", WS_TEXT.toString().replaceAll("\\s", ""));
    }

    /** a read timeout of half a second is a limit (it was cut to 0 = none) */
    @Test
    void fractionalTimeout() {
        respond("text/plain", "late");
        rspDelay = 1500;
        HTTPClient http = new HTTPClient();
        http.setReadTimeout(0.5d);
        long t0 = System.nanoTime();
        assertThrows(VelteraRuntimeException.class, () -> http.doGet(base + "/echo"));
        // 1.4 s is less than the 1.5 s delay, so the call must have stopped at the 0.5 s limit
        // instead of waiting for the reply. With no limit it would have waited the full delay.
        assertTrue(System.nanoTime() - t0 < 1_400_000_000L);
    }

    /** each response is read with its own Content-Type: quoted charset, none at all, another than the last one */
    @Test
    void responseTypes() {
        HTTPClient http = new HTTPClient();
        // The charset name is quoted, and ï must decode as a single ISO-8859-1 byte.
        respond("text/plain; charset=\"ISO-8859-1\"", "na\u00efve");
        http.doGet(base + "/echo");
        http.getResponsePlain(WS_TEXT);
        assertEquals("na\u00efve", WS_TEXT.toString().trim());

        respond("application/json", "{\"rec\":{\"name\":\"J\",\"qty\":[1,1]}}");
        http.doGet(base + "/echo");
        http.getResponseEx(REC);
        assertEquals("J/1/1", rec());
        // XML repeats the qty element once per occurrence.
        respond("text/xml", "<rec><name>X</name><qty>2</qty><qty>3</qty></rec>");
        http.doGet(base + "/echo");
        http.getResponseEx(REC);
        assertEquals("X/2/3", rec());
        // With a null type, answer sends no Content-Type header at all.
        respond(null, "{\"rec\":{\"name\":\"N\",\"qty\":[4,5]}}");
        http.doGet(base + "/echo");
        http.getResponseEx(REC);
        assertEquals("N/4/5", rec());
    }

    /** multipart/related answer: root part into the record, attachment bytes without the boundary's CRLF */
    @Test
    void multipartResponse() {
        // start names the root part by its Content-ID. The attachment body itself contains a CR
        // LF.
        respond("multipart/related; boundary=BB; start=\"<root>\"",
                "--BB\r\nContent-Type: application/json\r\nContent-ID: <root>\r\n\r\n"
                + "{\"rec\":{\"name\":\"M\",\"qty\":[6,7]}}\r\n"
                + "--BB\r\nContent-Type: application/octet-stream\r\nContent-ID: <a1>\r\n\r\nAB\r\nC\r\n--BB--\r\n");
        HTTPClient http = new HTTPClient();
        http.doGet(base + "/echo");
        http.getResponseEx(REC);
        assertEquals("M/6/7", rec());
        http.getResponseAttachmentIDs(WS_TEXT);
        assertEquals("<a1>", WS_TEXT.toString().trim());
        http.getResponseAttachmentBody(lit("<a1>"), WS_TEXT);
        // The attachment's 5 characters plus 75 pad spaces fill the 80-byte WS-TEXT. The CR LF
        // just before --BB is not part of the body.
        assertEquals("AB\r\nC" + " ".repeat(75), WS_TEXT.toString());
    }

    /** setProxy sends HttpURLConnection requests through the proxy although the PATCH helper is loaded */
    @Test
    void proxy() {
        respond("text/plain", "ok");
        HTTPClient http = new HTTPClient();
        // The test server also acts as the proxy.
        http.setProxy("127.0.0.1", server.getAddress().getPort());
        http.doGet(base + "/echo?p=1");
        assertEquals(base + "/echo?p=1", uri); // absolute-form request line: it went through the proxy
    }

    /** a record with a base64 item goes as MTOM to the URL with its parameters, by the verb asked for */
    @Test
    void mtomRequests() {
        respond("text/plain", "");
        // JUnit creates a new instance for each test method, so this flag and the identifiers
        // changed below stay within their test.
        NAME.setBase64Binary(true);
        fill("Al", 1, 2);
        // MTOM is off unless this property is set; it is removed in finally so that other tests
        // send plain bodies.
        Config.setProperty(".http.mtom_enabled", "true");
        try {
            HTTPClient http = new HTTPClient();
            http.setParameter(lit("a"), lit("1"));
            http.doPostEx(lit(base + "/echo"), lit("text/xml"), REC);
            // Even with a record body, the parameters go in the query string.
            assertEquals("POST /echo?a=1", method + " " + uri);
            assertTrue(ctype.startsWith("multipart/related"));
            http.doPutEx(lit(base + "/echo"), lit("text/xml"), REC);
            assertEquals("PUT", method);
            http.doDeleteEx(lit(base + "/echo"), lit("text/xml"), REC);
            assertEquals("DELETE", method);
        } finally {
            Config.unsetProperty(".http.mtom_enabled");
        }
    }

    /** doDeleteEx sends the parameters set before it, and only with it */
    @Test
    void deleteParameters() {
        respond("text/plain", "");
        HTTPClient http = new HTTPClient();
        http.setParameter(lit("a"), lit("1"));
        http.doDeleteEx(lit(base + "/echo"), lit("text/plain"), lit("x"));
        // The parameter set just before the call is sent with it, and the following GET carries
        // none.
        assertEquals("DELETE /echo?a=1", method + " " + uri);
        http.doGet(base + "/echo");
        assertEquals("/echo", uri);
    }

    /** the response message is the status text, not the body */
    @Test
    void responseMessage() {
        respond("text/plain", "body");
        HTTPClient http = new HTTPClient();
        http.doGet(base + "/echo");
        http.getResponseMessage(WS_TEXT);
        // OK is the reason phrase that HttpServer sends with status 200.
        assertEquals("OK", WS_TEXT.toString().trim());
    }

    /** a PATCH that cannot be sent fails; it does not leave the earlier response as its own */
    @Test
    void patchFails() throws Exception {
        respond("text/plain", "ok");
        HTTPClient http = new HTTPClient();
        http.doGet(base + "/echo");
        int port;
        // The socket is bound and then closed by try-with-resources, which leaves a port with no
        // listener, so connecting there fails.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/echo";
        // Both PATCH paths must throw rather than report the earlier GET's response.
        assertThrows(VelteraRuntimeException.class, () -> http.doPatchEx(lit(url), lit("text/plain"), lit("x")));
        assertThrows(VelteraRuntimeException.class, () -> http.doPatch(lit(url)));
    }

    /** handler: binary file with a PIC X MIME type (no padding); two template pages under html_template_prefix */
    @Test
    void handlerOutputs(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("img.bin"), new byte[] {'b', 0, 'n'});
        Files.writeString(dir.resolve("p1.html"), "<p>%%NAME%%</p>");
        Files.writeString(dir.resolve("p2.htm"), "<i>%%NAME%%</i>");
        lit(dir.resolve("img.bin").toString()).moveTo(WS_TEXT);
        // WS-MIME is 30 bytes, so the type carries trailing blanks; cgiMime must still equal it
        // without them.
        lit("image/x-test").moveTo(WS_MIME);
        program = () -> HTTPHandler.get().displayBinaryFile(WS_TEXT, WS_MIME);
        HTTPClient http = new HTTPClient();
        http.doGet(base + "/cgi");
        assertEquals("image/x-test", cgiMime);
        http.getResponsePlain(WS_TEXT);
        // The NUL byte must pass through the binary output untouched.
        assertEquals("b\0n", WS_TEXT.toString().trim());

        fill("Kim", 0, 0);
        Config.setProperty(".http.html_template_prefix", dir.toString());
        try {
            program = () -> {
                // The identifier picks the template file p1.html, then p2.htm, under the prefix
                // directory. %%NAME%% is replaced by NAME's value, and both pages are written in
                // call order.
                REC.setIdentifier(lit("p1"), false);
                HTTPHandler.cgiDisplay(REC);
                REC.setIdentifier(lit("p2"), false);
                HTTPHandler.cgiDisplay(REC);
            };
            http.doGet(base + "/cgi");
        } finally {
            Config.unsetProperty(".http.html_template_prefix");
        }
        http.getResponsePlain(WS_TEXT);
        assertEquals("<p>Kim</p><i>Kim</i>", WS_TEXT.toString().trim());
    }
}
