/*
 * Builds and connects a TLS MQTT client. It loads the client JKS keystore from the classpath and
 * uses it as the trust store and, when asked, as the key store too. It then puts that SSLContext's
 * socket factory into the shared connect options and hands the queue to
 * PushServerTestSupport.client.
 */
package com.ai.ipu.push.server.tls;

import com.ai.ipu.push.server.PushServerTestSupport;
import com.ai.ipu.push.server.util.PushConstant;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/** TLS clients that trust the server certificate from the client keystore, optionally presenting the client key. */
public class TlsTestSupport {

    public static MqttClient connect(String uri, String clientId, boolean withClientKey,
            BlockingQueue<MqttMessage> received) throws Exception {
        // The same chars open the keystore and, in kmf.init, its private key, so both must share
        // this password.
        char[] password = PushConstant.ssl.CLIENT_AUTH.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        // A missing resource gives a null stream, which KeyStore.load accepts as an empty
        // keystore, so the load itself does not fail.
        try (InputStream in = TlsTestSupport.class.getClassLoader().getResourceAsStream(PushConstant.ssl.CLIENT_JKS)) {
            ks.load(in, password);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        // Null leaves SSLContext.init to choose its default key managers instead of this
        // keystore's key.
        KeyManager[] keyManagers = null;
        if (withClientKey) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            keyManagers = kmf.getKeyManagers();
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keyManagers, tmf.getTrustManagers(), null);
        MqttConnectOptions options = PushServerTestSupport.options();
        options.setSocketFactory(ctx.getSocketFactory());
        MqttClient client = PushServerTestSupport.client(uri, clientId, received);
        client.connect(options);
        return client;
    }
}
