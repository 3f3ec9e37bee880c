/*
 * Runs MQTT scenarios against an in-process server with test hooks registered through
 * DefineServerManager: an authenticator that refuses clientIds starting with "denied", a
 * disconnect hook that records clientIds, and a define handler that records whether a CONNECT's
 * client is already registered when the handler sees it. The checks cover Redis route and count
 * keys, connect refusals, subscription QoS, topic handlers, keepalive, QoS 1 acknowledgement
 * bookkeeping, disconnect cleanup and duplicate clientIds. The tests share one server and one
 * Redis, so they use distinct clientIds and restore shared config.
 */
package com.ai.ipu.push.server.mqtt;

import static com.ai.ipu.push.server.PushServerTestSupport.MQTT_PORT;
import static com.ai.ipu.push.server.PushServerTestSupport.HTTP_PORT;
import static com.ai.ipu.push.server.PushServerTestSupport.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ai.ipu.push.server.PushServerTestSupport;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.disconnect.IDisconnect;
import com.ai.ipu.push.server.handler.AbstractDefineHandler;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessageType;
import redis.clients.jedis.Jedis;

public class MqttServerTest {
    /**
     * Filled by the disconnect hook on server threads and read by tests; a blocking queue is
     * thread-safe for both sides.
     */
    private static final BlockingQueue<String> disconnected = new LinkedBlockingQueue<String>();
    /**
     * Every CONNECT across all tests lands here, so readers must skip entries of other clients.
     */
    private static final BlockingQueue<String> seenAfterProcessers = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void start() throws Exception {
        // Hooks are registered before startServer, ahead of any connection.
        DefineServerManager.registerAuthenticator(new IAuthenticator() {
            public boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] pw) {
                return !clientId.startsWith("denied");
            }
        });
        DefineServerManager.registerDisconnect(new IDisconnect() {
            public void disconnect(Channel channel, String clientId) {
                // String.valueOf turns a null clientId into the text null instead of failing.
                disconnected.add(String.valueOf(clientId));
            }
        });
        DefineServerManager.registerDefineHandler(new AbstractDefineHandler() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                io.netty.handler.codec.mqtt.MqttMessage m = (io.netty.handler.codec.mqtt.MqttMessage) msg;
                if (m.fixedHeader().messageType() == MqttMessageType.CONNECT) {
                    String clientId = ((io.netty.handler.codec.mqtt.MqttConnectMessage) m).payload().clientIdentifier();
                    // 处理器之后：客户端已注册
                    boolean registered = MqttServerManagerFactory.getMqttServerManager().getClientMappedEntity(clientId) != null;
                    seenAfterProcessers.add(clientId + ":" + registered);
                }
                // Passes the message on so the rest of the pipeline still sees it.
                super.channelRead(ctx, msg);
            }
        });
        PushServerTestSupport.startServer();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 50 times 100 ms apart, about 5 seconds, then asserts once more so a late
        // success still passes.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static String countKey() throws Exception {
        // Key under which the server reports its client count: host address, MQTT port, then
        // clientNum.
        return IpUtil.getHostAddress() + ":" + MQTT_PORT + ":clientNum";
    }

    /**
     * 0 means the connect succeeded; otherwise the MQTT client's reason code tells why it was
     * refused.
     */
    private static int reasonOfConnect(String clientId) throws Exception {
        try {
            connect(clientId).disconnect();
            return 0;
        } catch (MqttException e) {
            return e.getReasonCode();
        }
    }

    @Test
    public void connectRegistersRouteAndCount() throws Exception {
        Jedis redis = PushServerTestSupport.redis();
        try {
            MqttClient client = PushServerTestSupport.client("tcp://127.0.0.1:" + MQTT_PORT, "route-1",
                    new LinkedBlockingQueue<MqttMessage>());
            MqttConnectOptions options = PushServerTestSupport.options();
            options.setCleanSession(false);
            // 服务端不保存会话
            assertFalse(client.connectWithResult(options).getSessionPresent());
            // The route JSON stored under the clientId holds a host and the server's HTTP port.
            JSONObject route = JSON.parseObject(redis.get("route-1"));
            assertEquals("127.0.0.1", route.getString("host"));
            assertEquals(HTTP_PORT, route.getIntValue("port"));
            // The reported count must match the live client map size, whatever other tests left
            // connected.
            int count = MqttServerManagerFactory.getMqttServerManager().getClientMappedEntitys().size();
            assertEquals(String.valueOf(count), redis.get(countKey()));
            client.disconnect();
            client.close();
        } finally {
            redis.close();
        }
    }

    @Test
    public void connectRefusals() throws Exception {
        // An empty clientId is refused as an invalid identifier; denied-1 is refused by the test
        // authenticator.
        assertEquals(MqttException.REASON_CODE_INVALID_CLIENT_ID, reasonOfConnect(""));
        assertEquals(MqttException.REASON_CODE_NOT_AUTHORIZED, reasonOfConnect("denied-1"));
        // 免认证ip不经过认证器
        Map<String, String> host = new HashMap<String, String>();
        host.put("host", "127.0.0.1");
        List<Map<String, String>> limitHosts = PushConfig.getLimitHosts();
        // Changes the live list returned by PushConfig, which must not be null here; finally
        // removes the entry so other tests authenticate again.
        limitHosts.add(host);
        try {
            assertEquals(0, reasonOfConnect("denied-2"));
        } finally {
            limitHosts.remove(host);
        }
    }

    @Test
    public void subscribeUnsubscribeAndPublish() throws Exception {
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();
        MqttClient subscriber = connect("tcp://127.0.0.1:" + MQTT_PORT, "sub-1", received);
        MqttClient publisher = connect("pub-1");
        int[] granted = subscriber.subscribeWithResponse(new String[] { "news", "other" }, new int[] { 1, 0 })
                .getGrantedQos();
        // The server grants exactly the QoS each topic asked for.
        assertArrayEquals(new int[] { 1, 0 }, granted);

        publisher.publish("news", "你好".getBytes("UTF-8"), 0, false);
        MqttMessage message = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("你好", new String(message.getPayload(), "UTF-8"));
        // Sent at QoS 0 but delivered at 1: the server uses the subscriber's QoS for the topic.
        assertEquals(1, message.getQos());

        subscriber.unsubscribe("news");
        publisher.publish("news", "gone".getBytes("UTF-8"), 0, false);
        // After unsubscribe nothing arrives within a second.
        assertNull(received.poll(1, TimeUnit.SECONDS));
        subscriber.disconnect();
        publisher.disconnect();
    }

    @Test
    public void builtPublishPayloadReadsBack() throws Exception {
        // A round trip through the util's message builder and decoders keeps UTF-8 text intact.
        assertEquals("推送", NettyMqttUtil.transByteBufToString(NettyMqttUtil.createMqttPublishMessage("t", 1, "推送").payload()));
        assertArrayEquals("推送".getBytes("UTF-8"),
                NettyMqttUtil.transByteBufToByteArray(NettyMqttUtil.createMqttPublishMessage("t", 1, "推送").payload()));
    }

    @Test
    public void configuredTopicsCallTheirClassAndFlush() throws Exception {
        MqttClient publisher = connect("pub-2");
        publisher.publish("custom", "x".getBytes("UTF-8"), 0, false);
        // The custom topic reaches the recording handler class configured for it.
        assertEquals("custom", RecordingTopicResponse.topics.poll(5, TimeUnit.SECONDS));
        // qos1且flush="true"时回复pubAck，publish才完成
        publisher.setTimeToWait(5000);
        // setTimeToWait makes this QoS 1 publish throw if no PUBACK comes within 5 seconds.
        publisher.publish("flushed", "y".getBytes("UTF-8"), 1, false);
        publisher.disconnect();
    }

    @Test
    public void pingKeepsAliveAndSilenceCloses() throws Exception {
        MqttClient client = connect("ping-1");
        // With a 2-second keepalive, 7 seconds of idling needs several answered pings to stay
        // connected.
        Thread.sleep(7000);
        assertTrue(client.isConnected());
        client.disconnect();

        // A raw socket that never sends CONNECT; the server must close it within the 9-second read
        // timeout, so read returns -1 rather than timing out.
        Socket silent = new Socket("127.0.0.1", MQTT_PORT);
        silent.setSoTimeout(9000);
        InputStream in = silent.getInputStream();
        assertEquals(-1, in.read());
        silent.close();
    }

    @Test
    public void pubAckRemovesPendingQos1Field() throws Exception {
        final Jedis redis = PushServerTestSupport.redis();
        final BlockingQueue<String> fields = new LinkedBlockingQueue<String>();
        // A custom callback instead of client(), so Redis can be written from inside
        // messageArrived.
        MqttClient subscriber = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, "ack-1", new MemoryPersistence());
        subscriber.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            // Marks the message id as pending in the hash ack-1_qos1 before returning, so the
            // field exists before the server can receive the acknowledgement.
            public void messageArrived(String topic, MqttMessage message) {
                // pubAck在回调返回后发出
                redis.hset("ack-1_qos1", String.valueOf(message.getId()), "pending");
                fields.add(String.valueOf(message.getId()));
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        subscriber.connect(PushServerTestSupport.options());
        subscriber.subscribe("acked", 1);
        MqttClient publisher = connect("pub-3");
        // Published at QoS 0 but delivered at the subscription's QoS 1, so the subscriber gets an
        // id and answers with PUBACK.
        publisher.publish("acked", "z".getBytes("UTF-8"), 0, false);
        final String field = fields.poll(5, TimeUnit.SECONDS);
        assertNotNull(field);
        // Passes once the server has deleted that id's field after the PUBACK.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !redis.hexists("ack-1_qos1", field);
            }
        });
        subscriber.disconnect();
        publisher.disconnect();
        redis.close();
    }

    @Test
    public void disconnectReleasesClient() throws Exception {
        final Jedis redis = PushServerTestSupport.redis();
        MqttClient client = connect("leave-1");
        // A route key exists while the client is connected.
        assertNotNull(redis.get("leave-1"));
        client.disconnect();
        // 上报的连接数不再包含已断开的客户端
        await(new Callable<Boolean>() {
            // All three must hold together: the hook saw leave-1, its route key is gone, and the
            // reported count matches the map.
            public Boolean call() throws Exception {
                int count = MqttServerManagerFactory.getMqttServerManager().getClientMappedEntitys().size();
                return disconnected.contains("leave-1") && redis.get("leave-1") == null
                        && String.valueOf(count).equals(redis.get(countKey()));
            }
        });
        // The client map entry is gone too.
        assertNull(MqttServerManagerFactory.getMqttServerManager().getClientMappedEntity("leave-1"));
        redis.close();
    }

    @Test
    public void sameClientIdReplacesOldConnection() throws Exception {
        Jedis redis = PushServerTestSupport.redis();
        final MqttClient first = connect("twin-1");
        // Same clientId on a new connection: the server drops the older one, unlike the define
        // protocol, which refuses a second live registration.
        MqttClient second = connect("twin-1");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !first.isConnected();
            }
        });
        // Waits past the takeover so a late close of the old channel would show up in the checks
        // below.
        Thread.sleep(300);
        assertTrue(second.isConnected());
        // The mapped entity now points at the second, active channel, and the route key remains.
        assertTrue(MqttServerManagerFactory.getMqttServerManager().getClientMappedEntity("twin-1").getChannel().isActive());
        assertNotNull(redis.get("twin-1"));
        second.disconnect();
        redis.close();
    }

    @Test
    public void defineHandlerSeesMessagesAfterProcessers() throws Exception {
        // Connecting sends a CONNECT through the define handler; the disconnect follows at once.
        connect("seen-1").disconnect();
        // The first wait is 5 seconds, then 1 second per entry, skipping records from other tests'
        // clients.
        for (String seen = seenAfterProcessers.poll(5, TimeUnit.SECONDS); seen != null;
                seen = seenAfterProcessers.poll(1, TimeUnit.SECONDS)) {
            if (seen.startsWith("seen-1:")) {
                // true means the client was registered before the define handler saw its CONNECT.
                assertEquals("seen-1:true", seen);
                return;
            }
        }
        fail("define handler never saw the CONNECT of seen-1");
    }
}
