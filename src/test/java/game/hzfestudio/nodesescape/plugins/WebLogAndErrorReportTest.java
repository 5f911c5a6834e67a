/*
 * Tests error reporting and web log forwarding. Before each test, a JDK HttpServer on loopback
 * records each request body sent to the error-report path and answers with the current status. The
 * plugin is pointed at it through the errorReportUrl config key. Log levels are read back from
 * Robolectric's ShadowLog.
 */
package game.hzfestudio.nodesescape.plugins;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import game.hzfestudio.nodesescape.example.ExampleHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebLogAndErrorReportTest {
    /**
     * The server's handler thread writes these while the test thread reads them, so the list is
     * thread-safe and status is volatile.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    /**
     * 201 is the default answer, and the first test expects it to count as success.
     */
    private volatile int status = 201;
    private HttpServer server;
    private ExampleHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 leaves the queue length at its
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/error-report/create", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/error-report/create";
        host = new ExampleHost(TapSDKPlugin.class, new JSONObject().put("errorReportUrl", url), (name, data) -> { });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private boolean submit(String json) throws Exception {
        return host.call("submitErrorReport", new JSObject(json)).getResult().getBoolean("success");
    }

    @Test
    public void submitErrorReportPostsTheGivenFields() throws Exception {
        assertTrue(submit("{message: 'boom', errorStack: 'at a', gameStage: 'menu', gameVersion: '1.0', userId: 'u', extraInfo: ''}"));
        JSONObject sent = new JSONObject(reports.get(0));
        // Seven keys would be sent if all were kept, six given plus appId; 6 means the empty
        // extraInfo is left out and appId is filled in as nodes-escape.
        assertEquals(6, sent.length());
        assertEquals("nodes-escape", sent.getString("appId"));
        assertEquals("boom", sent.getString("message"));
        assertEquals("at a", sent.getString("errorStack"));

        assertTrue(submit("{message: 'boom', appId: 'other'}"));
        // A given appId replaces the default, and the exact body text fixes the key order.
        assertEquals("{\"appId\":\"other\",\"message\":\"boom\"}", reports.get(1));
    }

    @Test
    public void submitErrorReportFailsWithoutASuccessfulAnswer() throws Exception {
        assertEquals("message is required", host.call("submitErrorReport", new JSObject("{message: ' '}")).getErrorMessage());
        // A blank message is rejected before any request is made.
        assertTrue(reports.isEmpty());
        status = 500;
        // An error status resolves with success false instead of rejecting; so does an unreachable
        // server after stop.
        assertFalse(submit("{message: 'boom'}"));
        server.stop(0);
        assertFalse(submit("{message: 'boom'}"));
    }

    @Test
    public void logWebMessageWritesAtTheGivenLevel() throws Exception {
        // Each row holds the call data, then the expected tag, message and Log priority; with no
        // level or tag the message goes to WebConsole at INFO.
        Object[][] cases = {
            {"{level: 'warn', tag: 'Game', message: 'w'}", "Game", "w", Log.WARN},
            {"{level: 'debug', tag: 'Game', message: 'd'}", "Game", "d", Log.DEBUG},
            {"{level: 'info', tag: 'Game', message: 'i'}", "Game", "i", Log.INFO},
            {"{level: 'error', tag: 'Game', message: 'e'}", "Game", "e", Log.ERROR},
            {"{message: 'plain'}", "WebConsole", "plain", Log.INFO},
        };
        for (Object[] item : cases) {
            assertTrue(host.call("logWebMessage", new JSObject((String) item[0])).getResult().getBoolean("success"));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag((String) item[1]);
            // Earlier rows log under the same Game tag, so only the newest entry is checked.
            assertEquals(item[2], logs.get(logs.size() - 1).msg);
            assertEquals(item[3], logs.get(logs.size() - 1).type);
        }
    }
}
