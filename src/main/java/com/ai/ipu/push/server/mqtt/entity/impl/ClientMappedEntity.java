/*
 * Holds a client's channel and a concurrent topic -> QoS map that subscribe and unsubscribe change
 * in place.
 */
package com.ai.ipu.push.server.mqtt.entity.impl;

import com.ai.ipu.push.server.mqtt.entity.IClientMappedEntity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientMappedEntity implements IClientMappedEntity {
	private final Channel channel;
	/**
	 * The map is concurrent so subscription changes and reads from other threads can overlap;
	 * getQosMap hands out this live map, not a copy.
	 */
	private final Map<String, MqttQoS> qosMap = new ConcurrentHashMap<String, MqttQoS>();

	public ClientMappedEntity(Channel channel) {
		this.channel = channel;
	}

	@Override
	public Channel getChannel() {
		return channel;
	}

	@Override
	public Map<String, MqttQoS> getQosMap() {
		return qosMap;
	}
}
