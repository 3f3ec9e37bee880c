/*
 * Builds the pipeline for MQTT over WebSocket. It adds HTTP decoding and aggregation, the
 * WebSocket handshake and framing at /mqtt, and then two adapters: one unwraps incoming binary
 * frames into byte buffers, and the other wraps outgoing buffers into binary frames. The MQTT
 * handlers added by the parent initializer then see plain bytes.
 */
package com.ai.ipu.push.server.mqtt;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * websocket流水线：mqtt消息承载于二进制帧，之后与MqttServerInitializer相同
 */
public class WebsocketServerInitializer extends MqttServerInitializer {

    private static final String WEBSOCKET_PATH = "/mqtt";
    private static final String SUBPROTOCOLS = "mqtt, mqttv3.1, mqttv3.1.1";

    public WebsocketServerInitializer(SSLContext sslCtx, int sslCert) {
        super(sslCtx, sslCert);
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        // These handlers are added before the parent's, so every MQTT handler sits behind the
        // WebSocket layer.
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast("httpCodec", new HttpServerCodec());
        pipeline.addLast("aggregator", new HttpObjectAggregator(65536));
        // Answers the upgrade request at /mqtt and handles ping and close frames itself; binary
        // frames are unwrapped below, and other frame types pass the decoder untouched.
        pipeline.addLast("websocket", new WebSocketServerProtocolHandler(WEBSOCKET_PATH, SUBPROTOCOLS));
        // 二进制帧 -> ByteBuf
        pipeline.addLast("frameDecoder", new MessageToMessageDecoder<BinaryWebSocketFrame>() {
            @Override
            protected void decode(ChannelHandlerContext ctx, BinaryWebSocketFrame frame, List<Object> out) {
                // The decoder releases the frame after decode, so retain keeps its content buffer
                // alive for the MQTT decoder.
                out.add(frame.content().retain());
            }
        });
        // ByteBuf -> 二进制帧
        pipeline.addLast("frameEncoder", new MessageToMessageEncoder<ByteBuf>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
                // Likewise the encoder releases msg after encode, and retain gives the new frame
                // its own reference.
                out.add(new BinaryWebSocketFrame(msg.retain()));
            }
        });
        // ssl由父类加在最前
        super.initChannel(ch);
    }
}
