/*
 * Checks that with --ssl=1 the MQTT port accepts a TLS client that trusts the server certificate
 * without presenting a key, while a plain client on that port gets no CONNACK.
 */
package com.ai.ipu.push.server.tls;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.PushServerTestSupport;

import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class TlsOneWayTest {

    @Test
    public void trustingTlsClientConnectsPlainClientDoesNot() throws Exception {
        PushServerTestSupport.startServer("--ssl=1");
        MqttClient tls = TlsTestSupport.connect("ssl://localhost:" + PushServerTestSupport.MQTT_PORT, "tls1", false,
                new LinkedBlockingQueue<MqttMessage>());
        assertTrue(tls.isConnected());
        tls.disconnect();
        // Runs after the TLS client has disconnected; PushServerTestSupport.connect is expected to
        // throw MqttException here.
        try {
            PushServerTestSupport.connect("plain1");
            fail("plain client got a CONNACK from the TLS port");
        } catch (MqttException expected) {
        }
    }
}
