/*
 * Hands out the one in-memory client manager, created when this class loads, so all callers share
 * the same registry.
 */
package com.ai.ipu.push.server.mqtt.manager;

import com.ai.ipu.push.server.mqtt.manager.impl.MqttServerManager;

public class MqttServerManagerFactory {
	private static final IMqttServerManager mqttServerManager = new MqttServerManager();

	public static IMqttServerManager getMqttServerManager() {
		return mqttServerManager;
	}
}
