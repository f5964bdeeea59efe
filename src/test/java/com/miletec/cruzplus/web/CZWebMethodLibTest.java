/*
 * Tests the JSON web call against a local HTTP server whose three paths answer with a redirect, an
 * echo of the request, and a body lacking a rescode; each test makes one call and checks the
 * result or the failure code and message.
 */
package com.miletec.cruzplus.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.miletec.monstergauge.utils.InvokeUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CZWebMethodLibTest {

    private HttpServer _server;
    private String _base;

    /**
     * Every $req in the canned body is replaced by the received request text, which is how /new
     * echoes the POSTed JSON back.
     */
    private void answer(String path, String body) {
        _server.createContext(path, exchange -> {
            byte[] received = exchange.getRequestBody().readAllBytes();
            String reply = body.replace("$req", new String(received, StandardCharsets.UTF_8));
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length given up front must match the bytes written; closing the body stream then
            // ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        answer("/old", "{\"redirect\":\"" + _base + "/new\"}");
        answer("/new", "{\"rescode\":0,\"request\":$req}");
        answer("/bad", "{\"result\":1}");
        _server.start();
    }

    @After
    public void stop() {
        _server.stop(0);
    }

    @Test
    public void followsARedirectWithTheSameRequest() throws Exception {
        // The redirect answer from /old leads to /new, whose echo shows that reqid and the
        // caller's field were sent again.
        JSONObject res = CZWebMethodLib.invokeJSONMethod(_base + "/old", "vpcode", new JSONObject().put("mfcode", "HD"));
        assertEquals(0, res.getInt("rescode"));
        assertEquals("vpcode", res.getJSONObject("request").getString("reqid"));
        assertEquals("HD", res.getJSONObject("request").getString("mfcode"));
    }

    @Test
    public void aBodyWithoutRescodeFails() throws Exception {
        try {
            CZWebMethodLib.invokeJSONMethod(_base + "/bad", "psdump", new JSONObject());
            fail();
        } catch (CZWebMethod.InvokeFailException e) {
            assertTrue(e.getErrMsg(), e.getErrMsg().contains("no rescode"));
            assertEquals(InvokeUtils.INVOKE_FAILCODE_BADFORMAT, e.getErrCode());
        }
    }
}
