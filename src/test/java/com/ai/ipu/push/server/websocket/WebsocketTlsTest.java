package com.ai.ipu.push.server.websocket;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.PushServerTestSupport;
import com.ai.ipu.push.server.tls.TlsTestSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class WebsocketTlsTest {

    @Test
    public void subscriberReceivesWhatAnotherWssClientPublishes() throws Exception {
        PushServerTestSupport.startServer("--define.server=websocket", "--ssl=1");
        String uri = "wss://localhost:" + PushServerTestSupport.MQTT_PORT + "/mqtt";
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();
        // Both clients pass false, matching the --ssl=1 setup that TlsOneWayTest shows accepting a
        // client without a key.
        MqttClient subscriber = TlsTestSupport.connect(uri, "wssSub", false, received);
        subscriber.subscribe("wss/news", 0);
        MqttClient publisher = TlsTestSupport.connect(uri, "wssPub", false, new LinkedBlockingQueue<MqttMessage>());
        publisher.publish("wss/news", "hello wss".getBytes("UTF-8"), 0, false);
        MqttMessage message = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing delivered over wss", message);
        assertEquals("hello wss", new String(message.getPayload(), "UTF-8"));
    }
}
