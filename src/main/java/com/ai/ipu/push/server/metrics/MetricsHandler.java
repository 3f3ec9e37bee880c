/*
 * Counts traffic for runtime statistics as messages pass in both directions. It tracks connections
 * open now and ever opened, messages read and written, MQTT PUBLISH messages with their payload
 * bytes, and exceptions. Each override bumps counters in MetricsManager and then calls the
 * superclass method, which passes the event on unchanged.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.util.PushConstant.Metrics;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * 统计连接数、读写次数与异常数，消息原样传递
 */
public class MetricsHandler extends ChannelDuplexHandler {

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // CHANNEL_COUNT goes up here and down in channelInactive, so it tracks connections open
        // now; CHANNEL_ALL_COUNT only grows.
        MetricsManager.add(Metrics.CHANNEL_COUNT, 1);
        MetricsManager.add(Metrics.CHANNEL_ALL_COUNT, 1);
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        MetricsManager.add(Metrics.CHANNEL_COUNT, -1);
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        MetricsManager.add(Metrics.READ_COUNT, 1);
        if (msg instanceof MqttPublishMessage) {
            MetricsManager.add(Metrics.BIZ_READ_COUNT, 1);
            // Bytes are counted before later handlers read the payload; a PUBLISH with a 10-byte
            // payload adds 1 to READ_COUNT, 1 to BIZ_READ_COUNT and 10 to BIZ_READ_BYTE_COUNT.
            MetricsManager.add(Metrics.BIZ_READ_BYTE_COUNT, ((MqttPublishMessage) msg).payload().readableBytes());
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Counted when the write is requested, before it is known to succeed.
        MetricsManager.add(Metrics.WRITE_COUNT, 1);
        if (msg instanceof MqttPublishMessage) {
            MetricsManager.add(Metrics.BIZ_WRITE_COUNT, 1);
            MetricsManager.add(Metrics.BIZ_WRITE_BYTE_COUNT, ((MqttPublishMessage) msg).payload().readableBytes());
        }
        super.write(ctx, msg, promise);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Counted here, and then the exception goes on to the next handler.
        MetricsManager.add(Metrics.EXCEPTION_COUNT, 1);
        super.exceptionCaught(ctx, cause);
    }
}
