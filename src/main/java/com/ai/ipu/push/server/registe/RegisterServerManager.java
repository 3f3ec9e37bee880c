/*
 * Writes this node's host, MQTT port and HTTP port as a JSON object into the push-server route
 * cache.
 */
package com.ai.ipu.push.server.registe;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.PushConstant;
import com.alibaba.fastjson.JSONObject;

/**
 * 集群模式下注册推送服务节点
 */
public class RegisterServerManager {
	protected static final transient ILogger log = IpuLoggerFactory.createLogger(RegisterServerManager.class);

	/**
	 * 把本节点的主机、mqtt端口和http端口记录到推送节点路由缓存
	 */
	public static void register(INettyServer server, String host) throws Exception {
		JSONObject node = new JSONObject();
		node.put("host", host);
		node.put("mqttPort", MqttServer.getMqttPort());
		node.put("httpPort", MqttServer.getHttpPort());
		ICache cache = CacheFactory.getCache(PushConstant.Cache.CACHE_PUSH_SERVER_ROUTE);
		try {
			// The key is host:mqttPort, e.g. host node1 with MQTT port 1883 is stored under
			// node1:1883. Registering again overwrites that entry, and two nodes on one host need
			// different MQTT ports.
			cache.put(host + ":" + MqttServer.getMqttPort(), node.toJSONString());
			log.info("注册推送服务节点:" + node.toJSONString());
		} finally {
			// Closed in finally so the cache handle is released even when put fails; a failure in
			// getCache itself propagates before the try.
			cache.close();
		}
	}
}
