/*
 * Central MQTT dispatch step. For each decoded message it picks the processer registered for its
 * type, writes back whatever reply that processer returns, and then forwards the original message
 * to the next handler. PUBACK messages are also reported to the shared QoS processer, and a
 * DISCONNECT reply closes the channel once written. When the connection goes inactive it may
 * release the client's registration and always notifies the disconnect callback; any exception
 * closes the channel.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.disconnect.DisconnectManager;
import com.ai.ipu.push.server.mqtt.processer.ConnectProcesser;
import com.ai.ipu.push.server.mqtt.processer.DisconnectProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.PingReqProcesser;
import com.ai.ipu.push.server.mqtt.processer.PublishAckProcesser;
import com.ai.ipu.push.server.mqtt.processer.PublishProcesser;
import com.ai.ipu.push.server.mqtt.processer.SubscribeProcesser;
import com.ai.ipu.push.server.mqtt.processer.UnsubscribeProcesser;
import com.ai.ipu.push.server.mqtt.qos.QosManager;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

import java.util.EnumMap;
import java.util.Map;

/**
 * 按消息类型分发给各processer，回复其返回的消息，再把消息传给后续handler
 */
public class NettyMqttServerHandler extends ChannelInboundHandlerAdapter {

    protected static final transient ILogger log = IpuLoggerFactory.createLogger(NettyMqttServerHandler.class);

    /**
     * Built once and shared by every connection, so processers must not keep per-connection state
     * in fields; types with no entry, such as PUBREC, get no reply but are still passed on.
     */
    private static final Map<MqttMessageType, IMqttProcesser> processers = new EnumMap<MqttMessageType, IMqttProcesser>(
            MqttMessageType.class);

    static {
        processers.put(MqttMessageType.CONNECT, new ConnectProcesser());
        processers.put(MqttMessageType.PUBLISH, new PublishProcesser());
        processers.put(MqttMessageType.PUBACK, new PublishAckProcesser());
        processers.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
        processers.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
        processers.put(MqttMessageType.PINGREQ, new PingReqProcesser());
        processers.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // 位于MqttDecoder之后，收到的都是mqtt消息
        MqttMessage message = (MqttMessage) msg;
        // 解码失败关闭连接
        if (message.decoderResult().isFailure()) {
            log.error("mqtt消息解码失败,关闭连接:" + message.decoderResult().cause());
            ctx.close();
            return;
        }
        MqttMessageType type = message.fixedHeader().messageType();
        IMqttProcesser processer = processers.get(type);
        if (processer != null) {
            MqttMessage response = processer.process(ctx, message);
            // The QoS processer is told of every PUBACK after the PUBACK processer has run,
            // whatever that processer returned.
            if (type == MqttMessageType.PUBACK) {
                QosManager.getQosProcesser().responseAck(ctx.channel(), (MqttPubAckMessage) message);
            }
            if (response != null) {
                ChannelFuture future = ctx.writeAndFlush(response);
                // The close listener is attached only when a response is written, and it closes
                // the channel after that write finishes.
                if (type == MqttMessageType.DISCONNECT) {
                    future.addListener(ChannelFutureListener.CLOSE);
                }
            }
        }
        // Every successfully decoded message reaches the following handlers whether or not a
        // processer handled it; it is passed on as is and not released here.
        ctx.fireChannelRead(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The client registration is released only when MqttServerTool reports a release flag for
        // this channel's id.
        if (MqttServerTool.isReleaseFlag(ctx.channel().id())) {
            MqttServerTool.releaseClient(ctx.channel());
        }
        // The disconnect callback runs for every inactive channel, with the client id read from
        // the channel's attributes.
        DisconnectManager.disconnect(ctx.channel(), NettyAttrUtil.takeClientId(ctx.channel()));
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The exception is not passed on, so handlers after this one never see it.
        log.error("mqtt通道异常,关闭连接:" + ctx.channel(), cause);
        ctx.close();
    }
}
