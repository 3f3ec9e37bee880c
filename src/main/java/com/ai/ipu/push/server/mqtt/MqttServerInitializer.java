/*
 * Builds each new connection's Netty pipeline. The order is optional TLS, reader-idle detection
 * and its timeout handler, MQTT decoding and encoding, logging, metrics, and the MQTT handler. A
 * handler supplied by DefineServerManager, if any, goes last.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.handler.AbstractDefineHandler;
import com.ai.ipu.push.server.handler.ChannelIdleTimeoutHandler;
import com.ai.ipu.push.server.metrics.MetricsHandler;
import com.ai.ipu.push.server.mqtt.handler.NettyMqttServerHandler;
import com.ai.ipu.push.server.util.DefineServerManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * 服务端流水线拦截器创建
 */
public class MqttServerInitializer extends ChannelInitializer<SocketChannel> {

    private SSLContext sslCtx;

    /**
     * Value 2 makes the engine require a client certificate; any other value with a non-null
     * context gives server-only TLS.
     */
    private int sslCert;

    public MqttServerInitializer(SSLContext sslCtx, int sslCert) {
        this.sslCtx = sslCtx;
        this.sslCert = sslCert;
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        // MqttDecoder keeps decode state per connection, so each channel gets a new one, while the
        // encoder is Netty's shared singleton.
        MqttDecoder mqttDecoder = new MqttDecoder();
        MqttEncoder mqttEncoder = MqttEncoder.INSTANCE;
        ChannelPipeline pipeline = ch.pipeline();
        if (sslCtx != null) {
            SSLEngine engine = sslCtx.createSSLEngine();
            engine.setUseClientMode(false);// 设置服务端模式
            if (sslCert == 2) {
                engine.setNeedClientAuth(true);// 客户端认证
            }
            // addFirst puts TLS ahead of every other handler, so all later handlers see decrypted
            // bytes.
            pipeline.addFirst("ssl", new SslHandler(engine));
        }
        // 空闲连接检测
        pipeline.addLast("idleStateHandler",
                new IdleStateHandler(NettyServerConfig.getChannelIdleTimeout(), 0, 0));
        // Only the reader timeout is set, in seconds; the two zeros turn off writer and all-idle
        // checks. idleStateHandler is last at this point, so the timeout handler goes directly
        // behind it to receive its idle events.
        pipeline.addAfter("idleStateHandler", "idleEventHandler", new ChannelIdleTimeoutHandler());

        pipeline.addLast("decoder", mqttDecoder);

        pipeline.addLast("encoder", mqttEncoder);

        pipeline.addLast("logging", new LoggingHandler(LogLevel.INFO));

        pipeline.addLast("metrics", new MetricsHandler());
        // 业务自定义handler放在DefineHandler之前
        pipeline.addLast("handler", new NettyMqttServerHandler());
        // DefineHandler
        AbstractDefineHandler abstractDefineHandler = DefineServerManager.takeDefineHandler();
        // Null means no custom handler. Otherwise it goes after "handler", which is currently
        // last, so it ends the pipeline and sees what the MQTT handler passes on.
        if (abstractDefineHandler != null) {
            pipeline.addAfter("handler", "event", abstractDefineHandler);
        }
    }
}
