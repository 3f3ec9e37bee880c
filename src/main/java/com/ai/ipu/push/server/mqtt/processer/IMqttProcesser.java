/*
 * One handler per MQTT message type; NettyMqttServerHandler writes the returned message back to
 * the client.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * mqtt消息处理器，返回需要回复客户端的消息，null表示不回复
 */
public interface IMqttProcesser {

	MqttMessage process(ChannelHandlerContext ctx, MqttMessage message);
}
