/*
 * Exercises the line-based JSON protocol served on the MQTT port when the server starts with
 * --define.server=define: each request is one JSON line and each reply one JSON line with code,
 * account and content. The test walks register, text from a registered and an unregistered sender,
 * an unknown type, and the rule that a live registration cannot be taken over by another
 * connection.
 */
package com.ai.ipu.push.server.define;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.PushServerTestSupport;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import org.junit.Test;

public class DefineProtTest {

    private static JSONObject send(Writer out, BufferedReader in, String json) throws Exception {
        out.write(json + "\n");
        out.flush();
        // Blocks for one reply line; setSoTimeout(5000) turns a missing reply into a failure.
        return JSON.parseObject(in.readLine());
    }

    private static void assertReply(JSONObject reply, String code, String account, String content) {
        assertEquals(reply.toJSONString(), code, reply.getString("code"));
        assertEquals(account, reply.getString("account"));
        // Null content skips the content check for replies whose text the test does not pin.
        if (content != null) {
            assertEquals(content, reply.getString("content"));
        }
    }

    @Test
    public void registerTextAndUnknownType() throws Exception {
        PushServerTestSupport.startServer("--define.server=define");
        try (Socket socket = new Socket("127.0.0.1", PushServerTestSupport.MQTT_PORT)) {
            socket.setSoTimeout(5000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            assertReply(send(out, in, "{\"type\":\"register\",\"account\":\"a1\"}"), "200", "a1", "注册成功");
            assertReply(send(out, in, "{\"type\":\"text\",\"sender\":\"a1\"}"), "200", "a1", "信息接收成功");
            assertReply(send(out, in, "{\"type\":\"text\",\"sender\":\"nobody\"}"), "403", "nobody", null);
            // An unknown type gives 405 and a null account.
            assertReply(send(out, in, "{\"type\":\"file\"}"), "405", null, null);
            // 账号已被在线连接注册时，其他连接不能替换其会话
            Socket other = new Socket("127.0.0.1", PushServerTestSupport.MQTT_PORT);
            other.setSoTimeout(5000);
            Writer otherOut = new OutputStreamWriter(other.getOutputStream(), "UTF-8");
            BufferedReader otherIn = new BufferedReader(new InputStreamReader(other.getInputStream(), "UTF-8"));
            assertReply(send(otherOut, otherIn, "{\"type\":\"register\",\"account\":\"a1\"}"), "403", "a1", null);
            socket.close();
            // Gives the server time to see the close, so the old channel is inactive and
            // putSession lets the new connection replace it.
            Thread.sleep(300);
            assertReply(send(otherOut, otherIn, "{\"type\":\"register\",\"account\":\"a1\"}"), "200", "a1", "注册成功");
            other.close();
        }
    }
}
