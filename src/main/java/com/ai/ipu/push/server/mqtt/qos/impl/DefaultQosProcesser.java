/*
 * Handles QoS acknowledgements. monitorAck does nothing. responseAck handles a client's PUBACK by
 * deleting the matching message entry from a Redis hash in the "SSN_CACHE" cache, keyed by client
 * id. Errors are logged, not rethrown, and the cache is closed afterwards.
 */
package com.ai.ipu.push.server.mqtt.qos.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.push.server.mqtt.qos.IQosProcesser;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class DefaultQosProcesser implements IQosProcesser {

	protected static final transient ILogger log = IpuLoggerFactory.createLogger(DefaultQosProcesser.class);

	@Override
	public void monitorAck(Channel channel, MqttPublishMessage publishMessage) throws Exception {
		// TODO 是否需要监听返回情况

	}

	@Override
	public void responseAck(Channel channel, MqttPubAckMessage publishAckMessage) throws Exception {
		log.info("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:"
				+ publishAckMessage.variableHeader().messageId());
		// A hash key plus field identifies the entry: client "c1" acking message 7 deletes field
		// "7" from hash "c1_qos1".
		String key = NettyAttrUtil.takeClientId(channel) + "_qos1";
		IRedisCache cache = null;
		try {
			cache = (IRedisCache) CacheFactory.getCache(CacheFactory.CacheType.redis, "SSN_CACHE");
			int messageId = publishAckMessage.variableHeader().messageId();
			// The boolean deletion result is only logged, so a missing entry changes nothing else.
			boolean result = cache.delMapElement(key, new String[] { String.valueOf(messageId) });
			log.debug("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:"
					+ publishAckMessage.variableHeader().messageId() + "从redis中删除状态:" + result);
		} catch (Exception e) {
			log.error("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:"
					+ publishAckMessage.variableHeader().messageId() + "处理时出错");
		} finally {
			// cache stays null when getCache threw, so close is attempted only on a cache that was
			// actually obtained.
			if (cache != null) {
				try {
					cache.close();
				} catch (Exception e) {
					log.error("关闭redis连接出错", e);
				}
			}
		}

	}

}
