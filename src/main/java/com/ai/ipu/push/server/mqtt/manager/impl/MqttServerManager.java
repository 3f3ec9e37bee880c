/*
 * Keeps every connected client in a concurrent map from client id to its channel and
 * subscriptions. Subscription calls resolve the client id from the channel's attributes and then
 * edit that client's topic -> QoS map.
 */
package com.ai.ipu.push.server.mqtt.manager.impl;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;
import com.ai.ipu.push.server.mqtt.entity.impl.ClientMappedEntity;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的客户端管理
 */
public class MqttServerManager implements IMqttServerManager {
	private final Map<String, IClientMappedEntity> clients = new ConcurrentHashMap<String, IClientMappedEntity>();

	@Override
	public IClientMappedEntity getClientMappedEntity(String clientId) {
		return clients.get(clientId);
	}

	@Override
	public void registerClienId(String clientId, Channel channel) {
		// A repeated client id replaces the earlier entry and drops its subscriptions; the old
		// channel is not closed here.
		clients.put(clientId, new ClientMappedEntity(channel));
	}

	@Override
	public void unregisterClientId(String clientId) {
		clients.remove(clientId);
	}

	@Override
	public void subscribe(Channel channel, String topic, MqttQoS qos) {
		// Does nothing when the client id found on the channel has no entry in the map.
		IClientMappedEntity entity = clients.get(NettyAttrUtil.takeClientId(channel));
		if (entity != null) {
			// Subscribing again to the same topic overwrites its stored QoS.
			entity.getQosMap().put(topic, qos);
		}
	}

	@Override
	public void unsubscribe(Channel channel, String topic) {
		IClientMappedEntity entity = clients.get(NettyAttrUtil.takeClientId(channel));
		if (entity != null) {
			entity.getQosMap().remove(topic);
		}
	}

	@Override
	public Map<String, IClientMappedEntity> getClientMappedEntitys() {
		// Returns the live map, so callers see later registrations and any change they make alters
		// the registry.
		return clients;
	}
}
