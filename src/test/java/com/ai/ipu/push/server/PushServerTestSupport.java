/*
 * Test helper that boots PushServer in-process on fixed ports and builds MQTT 3.1.1 clients and
 * Jedis connections. startServer returns only after both the MQTT and HTTP ports accept sockets,
 * so tests can connect straight after it; client only sets up the callback, while connect also
 * opens the MQTT session.
 */
package com.ai.ipu.push.server;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import redis.clients.jedis.Jedis;

/**
 * Starts the server the way its main does, once per test JVM, and gives tests MQTT clients and Redis.
 */
public class PushServerTestSupport {
    public static final int MQTT_PORT = 18830;
    public static final int HTTP_PORT = 18080;

    public static void startServer(String... extraArgs) throws Exception {
        // Ports come first so PushServer.main always gets both of them; extraArgs follow, e.g.
        // --define.server=define lands in args[2].
        final String[] args = new String[extraArgs.length + 2];
        args[0] = "--mqtt.port=" + MQTT_PORT;
        args[1] = "--http.port=" + HTTP_PORT;
        System.arraycopy(extraArgs, 0, args, 2, extraArgs.length);
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                PushServer.main(args);
            }
        });
        // Daemon so the server thread never keeps the test JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        waitForPort(MQTT_PORT);
        waitForPort(HTTP_PORT);
    }

    private static void waitForPort(int port) throws Exception {
        // Up to 100 tries 100 ms apart, about 10 seconds, before giving up with an
        // IllegalStateException.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("port " + port + " not listening");
    }

    public static MqttConnectOptions options() {
        MqttConnectOptions options = new MqttConnectOptions();
        // A 2-second keepalive means a 7-second idle wait needs several answered pings to stay
        // connected.
        options.setKeepAliveInterval(2);
        options.setConnectionTimeout(5);
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        return options;
    }

    /** A client whose received messages land in the queue it is given. */
    public static MqttClient client(String uri, String clientId, final BlockingQueue<MqttMessage> received)
            throws Exception {
        MqttClient client = new MqttClient(uri, clientId, new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                // Runs on the MQTT client's callback thread; the blocking queue hands each message
                // to the waiting test thread.
                received.add(message);
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        return client;
    }

    public static MqttClient connect(String uri, String clientId, BlockingQueue<MqttMessage> received)
            throws Exception {
        MqttClient client = client(uri, clientId, received);
        client.connect(options());
        return client;
    }

    public static MqttClient connect(String clientId) throws Exception {
        // The queue here is kept by no one, so this overload suits publishers and clients whose
        // deliveries the test ignores.
        return connect("tcp://127.0.0.1:" + MQTT_PORT, clientId, new LinkedBlockingQueue<MqttMessage>());
    }

    public static Jedis redis() {
        // Default Redis port on localhost; each call opens a new connection the caller must close.
        return new Jedis("127.0.0.1", 6379);
    }
}
