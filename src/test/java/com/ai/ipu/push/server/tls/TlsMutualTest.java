/*
 * Checks that a server started with --ssl=2 refuses a TLS client that trusts its certificate but
 * presents no client key, and accepts the same kind of client once it presents the key from the
 * client keystore.
 */
package com.ai.ipu.push.server.tls;

import static org.junit.Assert.*;

import com.ai.ipu.push.server.PushServerTestSupport;

import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

public class TlsMutualTest {

    @Test
    public void onlyClientWithCertificateConnects() throws Exception {
        PushServerTestSupport.startServer("--ssl=2");
        String uri = "ssl://localhost:" + PushServerTestSupport.MQTT_PORT;
        // Any MqttException from the handshake or CONNECT counts as the expected refusal.
        try {
            TlsTestSupport.connect(uri, "noCert", false, new LinkedBlockingQueue<MqttMessage>());
            fail("client without a certificate connected");
        } catch (MqttException expected) {
        }
        MqttClient client = TlsTestSupport.connect(uri, "withCert", true, new LinkedBlockingQueue<MqttMessage>());
        assertTrue(client.isConnected());
        client.disconnect();
    }
}
