/*
 * Drives the server's HTTP action endpoint over real GET and POST requests and through an
 * EmbeddedChannel. Requests carry action and URL-encoded JSON data as form fields; replies are
 * JSON with X_STATUS_CODE 1 on success and -1 with X_RESULT_INFO on failure. The tests share one
 * server and its Redis state, so each test that changes a setting sets it back.
 */
package com.ai.ipu.push.server.http;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.PushServerTestSupport;
import com.ai.ipu.push.server.http.handler.NettyHttpSeverHandler;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;
import redis.clients.jedis.Jedis;

public class HttpActionTest {

    @BeforeClass
    public static void start() throws Exception {
        try (Jedis redis = PushServerTestSupport.redis()) {
            // Removes the stored maximum for this host and MQTT port so reads start at the default
            // 100.
            redis.del(InetAddress.getLocalHost().getHostAddress() + ":" + PushServerTestSupport.MQTT_PORT + ":maxClientNum");
        }
        PushServerTestSupport.startServer();
    }

    private static String form(String action, String data) throws Exception {
        // For example action GetMaxClientNum with data {} gives
        // action=GetMaxClientNum&data=%7B%7D; a null part is left out.
        String f = action == null ? "" : "action=" + action + "&";
        return f + (data == null ? "" : "data=" + URLEncoder.encode(data, "UTF-8"));
    }

    private static JSONObject call(boolean post, String form) throws Exception {
        // GET puts the form in the query string, POST sends it as the body, both to path /.
        return JSON.parseObject(request(post ? "" : "?" + form, post ? form : null));
    }

    private static String request(String query, String body) throws Exception {
        String url = "http://127.0.0.1:" + PushServerTestSupport.HTTP_PORT + "/" + query;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // Failed actions still come back as HTTP 200, so the status is checked here and the
        // outcome in the JSON.
        assertEquals(200, c.getResponseCode());
        // The \A delimiter makes next() return the whole body; an empty body yields an empty
        // string.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    private static String maxClientNum(boolean post) throws Exception {
        JSONObject r = call(post, form("GetMaxClientNum", null));
        assertEquals(1, r.getIntValue("X_STATUS_CODE"));
        return r.getString("max_client_num");
    }

    @Test
    public void maxClientNumByGetAndPost() throws Exception {
        assertEquals("100", maxClientNum(false));
        assertEquals(1, call(false, form("SetMaxClientNum", "{\"max_client_num\":\"250\"}")).getIntValue("X_STATUS_CODE"));
        assertEquals("250", maxClientNum(false));
        assertEquals("250", maxClientNum(true));
        // Setting 0 puts the value back to 100, leaving the default for the other tests.
        call(true, form("SetMaxClientNum", "{\"max_client_num\":\"0\"}"));
        assertEquals("100", maxClientNum(true));
    }

    @Test
    public void uploadFlagOffMakesGetFail() throws Exception {
        try {
            call(true, form("SetUploadClientNumFlag", "{\"is_upload_client_num\":\"false\"}"));
            JSONObject r = call(false, form("GetMaxClientNum", null));
            assertNull(r.getString("max_client_num"));
            assertTrue(r.getString("msg"), r.getString("msg").contains("isUploadClientNum为false"));
        } finally {
            // Restores the flag even when an assertion fails, since later reads need it on.
            call(false, form("SetUploadClientNumFlag", "{\"is_upload_client_num\":\"true\"}"));
        }
        assertEquals("100", maxClientNum(false));
    }

    @Test
    public void postWithActionInUrlAndDataInBodyRunsOnce() throws Exception {
        String text = request("?action=GetMaxClientNum", form(null, "{}"));
        // X_STATUS_CODE appears exactly once, so the action ran once although action and data came
        // from different parts of the request.
        assertEquals(text, text.indexOf("X_STATUS_CODE"), text.lastIndexOf("X_STATUS_CODE"));
        assertEquals("100", JSON.parseObject(text).getString("max_client_num"));
    }

    @Test
    public void requestIsReleased() {
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/",
                Unpooled.copiedBuffer("action=Nope", CharsetUtil.UTF_8));
        new EmbeddedChannel(new NettyHttpSeverHandler()).writeInbound(request);
        // A reference count of 0 shows the handler released the request even for an unknown
        // action.
        assertEquals(0, request.refCnt());
    }

    @Test
    public void missingOrUnknownActionFails() throws Exception {
        // No action field at all; the error text names the missing action.
        JSONObject noAction = call(false, form(null, "{\"max_client_num\":\"250\"}"));
        assertEquals(-1, noAction.getIntValue("X_STATUS_CODE"));
        assertTrue(noAction.getString("X_RESULT_INFO"), noAction.getString("X_RESULT_INFO").contains("action"));
        JSONObject unknown = call(true, form("Nope", null));
        assertEquals(-1, unknown.getIntValue("X_STATUS_CODE"));
        assertTrue(unknown.getString("X_RESULT_INFO"), unknown.getString("X_RESULT_INFO").contains("[Nope]"));
    }
}
