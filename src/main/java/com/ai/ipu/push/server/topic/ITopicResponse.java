/*
 * Contract for handling a publish on one topic, given the publishing channel and the message.
 */
package com.ai.ipu.push.server.topic;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * topic消息处理
 */
public interface ITopicResponse {

	void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage) throws Exception;
}
