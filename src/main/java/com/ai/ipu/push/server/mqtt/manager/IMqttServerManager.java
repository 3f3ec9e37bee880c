/*
 * Local registry of connected clients, keyed by client id, together with each client's topic
 * subscriptions.
 */
package com.ai.ipu.push.server.mqtt.manager;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Map;

/**
 * 本地客户端管理：clientId -> 客户端映射实体
 */
public interface IMqttServerManager {

	IClientMappedEntity getClientMappedEntity(String clientId);

	/**
	 * Binds a client id to its channel; in the in-memory implementation, a later call with the
	 * same id replaces the earlier entry.
	 */
	void registerClienId(String clientId, Channel channel);

	void unregisterClientId(String clientId);

	/**
	 * Subscribe and unsubscribe find the client through the channel rather than an id, so the
	 * channel must carry a registered client id.
	 */
	void subscribe(Channel channel, String topic, MqttQoS qos);

	void unsubscribe(Channel channel, String topic);

	Map<String, IClientMappedEntity> getClientMappedEntitys();
}
