package com.ai.ipu.push.server.websocket;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.PushServerTestSupport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class WebsocketTest {

    @Test
    public void subscriberReceivesWhatAnotherWsClientPublishes() throws Exception {
        PushServerTestSupport.startServer("--define.server=websocket");
        String uri = "ws://localhost:" + PushServerTestSupport.MQTT_PORT + "/mqtt";
        BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<MqttMessage>();
        MqttClient subscriber = PushServerTestSupport.connect(uri, "wsSub", received);
        // The synchronous MqttClient returns only after the subscribe completes, so the
        // subscription is in place before the publish below.
        subscriber.subscribe("ws/news", 0);
        MqttClient publisher = PushServerTestSupport.connect(uri, "wsPub", new LinkedBlockingQueue<MqttMessage>());
        publisher.publish("ws/news", "hello ws".getBytes("UTF-8"), 0, false);
        // Waits up to 5 seconds; null means nothing arrived, which the next assertion reports.
        MqttMessage message = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing delivered over ws", message);
        assertEquals("hello ws", new String(message.getPayload(), "UTF-8"));
    }
}
