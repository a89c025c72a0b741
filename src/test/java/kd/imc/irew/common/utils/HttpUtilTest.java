/*
 * Runs HttpUtil's GET, POST, JSON POST and multipart POST against one loopback HttpServer whose
 * handler echoes each request as one line, and compares that line with the expected text. The
 * server, its base URL and the RequestContext are set once before all tests; the context's tenant
 * id appears in the echoes of doPost and doPostJson but not doGet. Passing the server's own
 * host:port as proxy makes it receive requests meant for another address, which it echoes with
 * their absolute URI. The last test swaps the server for a raw socket to see whether each call
 * closes its connection.
 */
package kd.imc.irew.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.imc.irew.common.message.exception.MsgException;

import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** GET, POST, JSON POST and multipart POST against a loopback server, directly or through a proxy. */
class HttpUtilTest {
    static HttpServer server;
    /**
     * Scheme, loopback host and the port the system picked, with no trailing slash.
     */
    static String base;

    /** Echoes "METHOD uri | content-type | tenantId | body"; /missing is 404, /slow answers after a second. */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The one-second sleep outlasts the 200 passed as last argument in
            // refusedAndSlowPostsGiveTheirCodes, which expects those calls to fail with code 1022.
            if (ex.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
            }
            // getFirst gives null for an absent header, so the echo prints the word null, as the
            // GET expectations show.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " | " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " | " + ex.getRequestHeaders().getFirst("tenantId") + " | " + body).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        // A cached pool gives each exchange its own thread; with the default executor a sleeping
        // /slow exchange would hold up later requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The POST echoes expect the tenant id t-j8 from this context in their tenantId header.
        RequestContext.set(new RequestContext("t-j8", 4801));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getPostJsonAndFormDataReachTheServer() throws Exception {
        // A direct GET sends no Content-Type and no tenantId, and its body comes back as is, with
        // no line separator added.
        assertEquals("GET /a?x=1 | null | null | ", HttpUtil.doGet(base + "/a?x=1", null));
        // A 404 answer is expected to give null rather than the body.
        assertNull(HttpUtil.doGet(base + "/missing", null));

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
        // doPost and doPostJson are expected to end the returned text with System.lineSeparator(),
        // unlike doGet.
        assertEquals("POST /p | text/plain | t-j8 | hello" + System.lineSeparator(),
                HttpUtil.doPost(base + "/p", null, headers, new StringEntity("hello")));
        // An empty proxy string behaves like null; the non-ASCII value must match, so the body has
        // to arrive as UTF-8, the charset the handler decodes with.
        assertEquals("POST /j | application/json | t-j8 | {\"a\":\"值\"}" + System.lineSeparator(),
                HttpUtil.doPostJson(base + "/j", "", null, "{\"a\":\"值\"}"));

        Map<String, Object> fields = new HashMap<>();
        fields.put("kind", "pdf");
        // A null field value must be left out of the form, as checked below.
        fields.put("skipped", null);
        String form = HttpUtil.postFormData(base + "/f", null, null, new ByteArrayInputStream("FILE-BYTES".getBytes()),
                "a.pdf", fields, 2000, 2000);
        // The boundary is part of the multipart/form-data Content-Type.
        assertTrue(form.startsWith("POST /f | multipart/form-data; boundary="), form);
        assertTrue(form.contains("filename=\"a.pdf\"") && form.contains("FILE-BYTES") && form.contains("name=\"kind\""), form);
        assertTrue(!form.contains("skipped"), form);
        // A null stream and file name are accepted, and a 404 again gives null.
        assertNull(HttpUtil.postFormData(base + "/missing", null, null, null, null, fields, 2000, 2000));
    }

    @Test
    void aProxyTakesTheRequestAndNeedsAPort() throws Exception {
        String proxy = "127.0.0.1:" + server.getAddress().getPort();
        // Nothing needs to listen on port 9: the proxy receives the request and echoes its
        // absolute URI, which shows the proxy was used.
        assertEquals("GET http://127.0.0.1:9/g | null | null | ", HttpUtil.doGet("http://127.0.0.1:9/g", proxy));
        assertTrue(HttpUtil.doPostJson("http://127.0.0.1:9/j", proxy, null, "{}").startsWith("POST http://127.0.0.1:9/j | application/json"));
        assertTrue(HttpUtil.postFormData("http://127.0.0.1:9/f", proxy, null, null, null, new HashMap<>(), 2000, 2000)
                .startsWith("POST http://127.0.0.1:9/f | multipart/form-data"));
        // A proxy with no :port part must raise KDBizException, for doGet and doPostJson alike.
        assertThrows(KDBizException.class, () -> HttpUtil.doGet(base + "/a", "127.0.0.1"));
        assertThrows(KDBizException.class, () -> HttpUtil.doPostJson(base + "/a", "127.0.0.1", null, "{}"));
    }

    @Test
    void refusedAndSlowPostsGiveTheirCodes() throws Exception {
        // Binds a free port and closes it at once, so a connection there is refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // A refused connection must surface as MsgException with code 1021.
        MsgException refused = assertThrows(MsgException.class, () -> HttpUtil.doPostJson("http://127.0.0.1:" + closed, null, null, "{}"));
        assertEquals("1021", refused.getErrorCode());
        // With 200 as last argument, the one-second /slow answer must give MsgException code 1022,
        // from doPostJson and postFormData alike.
        MsgException slow = assertThrows(MsgException.class, () -> HttpUtil.doPostJson(base + "/slow", null, null, "{}", 2000, 200));
        assertEquals("1022", slow.getErrorCode());
        MsgException slowForm = assertThrows(MsgException.class, () -> HttpUtil.postFormData(base + "/slow", null, null, null, null, null, 2000, 200));
        assertEquals("1022", slowForm.getErrorCode());
    }

    @Test
    void eachCallClosesItsConnectionAfterAKeepAliveAnswer() throws Exception {
        // A raw socket instead of HttpServer lets the test write the response bytes itself and
        // then see whether the client hangs up.
        try (ServerSocket s = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + s.getLocalPort() + "/k";
            List<Callable<String>> calls = List.of(() -> HttpUtil.doGet(url, null),
                    () -> HttpUtil.postFormData(url, null, null, null, null, null, 2000, 2000));
            for (Callable<String> call : calls) {
                // Each call runs on its own thread because this thread must accept and answer the
                // connection.
                FutureTask<String> task = new FutureTask<>(call);
                new Thread(task).start();
                try (Socket c = s.accept()) {
                    c.setSoTimeout(3000);
                    InputStream in = c.getInputStream();
                    // Shifts each byte into an int that keeps only the last four bytes, until they
                    // are CR LF CR LF, the end of the request headers; any request body is left
                    // unread here.
                    for (int tail = 0; tail != 0x0d0a0d0a; ) {
                        int b = in.read();
                        // -1 would mean the client closed before finishing its headers.
                        assertTrue(b >= 0);
                        tail = (tail << 8) | b;
                    }
                    // A 200 with Content-Length and no Connection: close header lets an HTTP/1.1
                    // client keep the connection alive.
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                    assertTrue(task.get().startsWith("ok"));
                    // Draining to -1 proves the client closed its side, consuming any unread
                    // request body on the way; if the socket stays open, the 3000 ms timeout
                    // throws and the test fails.
                    try {
                        while (in.read() != -1) {
                            continue;
                        }
                    } catch (SocketTimeoutException e) {
                        fail("the connection stays open after the call");
                    }
                }
            }
        }
    }
}
