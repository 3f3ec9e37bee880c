/*
 * QoS 1 acknowledgement handling: monitorAck takes an outgoing publish with its channel, and
 * responseAck receives each PUBACK that NettyMqttServerHandler reads.
 */
package com.ai.ipu.push.server.mqtt.qos;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * qos1消息的确认处理
 */
public interface IQosProcesser {

	void monitorAck(Channel channel, MqttPublishMessage publishMessage) throws Exception;

	void responseAck(Channel channel, MqttPubAckMessage publishAckMessage) throws Exception;
}
