/*
 * Per-client record kept by the server manager: the client's connection and the QoS of each topic
 * it has subscribed to.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.channel.Channel;

import java.util.Map;

/**
 * 客户端映射实体：连接及其订阅
 */
public interface IClientMappedEntity {

	Channel getChannel();

	/**
	 * @return topic -> 订阅的qos
	 */
	Map<String, MqttQoS> getQosMap();
}
