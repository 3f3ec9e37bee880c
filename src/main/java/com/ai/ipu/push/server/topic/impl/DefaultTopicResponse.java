/*
 * Fans a received publish out to every mapped client whose QoS map holds the topic, re-encoding
 * the payload text into a new message per receiver with that receiver's QoS.
 */
package com.ai.ipu.push.server.topic.impl;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 默认处理：把消息转发给订阅了该topic的在线客户端
 */
public class DefaultTopicResponse implements ITopicResponse {
	private static final AtomicInteger messageId = new AtomicInteger();

	@Override
	public void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage) throws Exception {
		// Decoded once and reused for every receiver.
		String content = NettyMqttUtil.transByteBufToString(publishMessage.payload());
		for (Map.Entry<String, IClientMappedEntity> entry : MqttServerManagerFactory.getMqttServerManager()
				.getClientMappedEntitys().entrySet()) {
			// Exact topic key match only; the id counter is shared by all receivers, and masking
			// keeps a wrapped negative counter non-negative, so counter 0 gives 1, 65534 gives
			// 65535 and 65535 gives 1.
			if (entry.getValue().getQosMap().containsKey(topic)) {
				// 消息id取值1~65535
				int id = (messageId.getAndIncrement() & 0xFFFF) % 65535 + 1;
				NettyMqttUtil.publishMessage(entry.getValue().getChannel(), NettyMqttUtil.createMqttPublishMessage(topic,
						id, content, MqttServerTool.getMqttQoS(entry.getKey(), topic)));
			}
		}
	}
}
