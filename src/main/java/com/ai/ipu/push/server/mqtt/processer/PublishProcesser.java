/*
 * Handles an incoming MQTT PUBLISH on a channel. A channel with no stored client id gets its
 * release flag set to false and is closed. Otherwise the message is dispatched by its QoS level.
 * QoS 0 and QoS 1 both pass the message to a topic handler chosen through TopicActionConfig, or to
 * the default handler from TopicResponseManager when no class is configured. For QoS 1 a PUBACK is
 * built only when TopicActionConfig.isFlush(topic) holds, and process returns that reply or null.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.LogUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

public class PublishProcesser implements IMqttProcesser {
	private final transient ILogger log = IpuLoggerFactory.createLogger(PublishProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {
		// 因为知道消息对象类型，使用转换类型
		Channel channel = ctx.channel();
		// The cast assumes only PUBLISH messages reach this processer; any other type throws
		// ClassCastException.
		MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
		String clientId = NettyAttrUtil.takeClientId(channel);

		if (null == clientId) { // clientId为null不处理
			log.error("clientId:" + clientId + "  channel:" + channel + "接收publish。clientId为null 关闭连接");
			// The release flag for this channel id is set to false before the close, and null is
			// returned so no reply is produced.
			MqttServerTool.setReleaseFlag(channel.id(), false);
			ctx.close();
			return null;
		}
		
		LogUtil.debug(log, channel, PushConstant.LogCode.receiveCode, msg.toString());

		MqttPubAckMessage pubAckMessage = null;

		// publish消息根据消息头的qos级别进行处理消息
		MqttQoS qos = msg.fixedHeader().qosLevel();
		// pubAckMessage stays null for QoS 0, for EXACTLY_ONCE (receivedPublishQos2 returns null)
		// and for unmatched levels, so only the QoS 1 path can yield a reply.
		switch (qos) {
		case AT_MOST_ONCE: // 至多一次
			receivedPublishQos0(channel, publishMessage);
			break;
		case AT_LEAST_ONCE: // 至少一次
			pubAckMessage = receivedPublishQos1(channel, publishMessage);
			break;
		case EXACTLY_ONCE: // 只有一次
			pubAckMessage = receivedPublishQos2(channel, publishMessage);
			break;
		default:
			break;
		}
		return pubAckMessage;
	}

	/**
	 * QoS 0 only hands the message to its topic handler and produces no acknowledgement.
	 */
	private void receivedPublishQos0(Channel channel, MqttPublishMessage publishMessage) {
		// topic
		String topic = publishMessage.variableHeader().topicName();

		dealDefineReceive(topic, channel, publishMessage);
	}

	/**
	 * 处理topic定制化
	 */
	private void dealDefineReceive(String topic, Channel channel, MqttPublishMessage publishMessage) {
		try {
			String className;
			// The lookup key is the part before the first '-' when '-' appears after index 0:
			// "order-123" gives "order", while "-abc" and "order" use the whole topic.
			if (topic != null && topic.indexOf("-") > 0) {
				className = TopicActionConfig.getClass(topic.substring(0, topic.indexOf("-")));
			} else {
				className = TopicActionConfig.getClass(topic);
			}
			// A null or empty class name selects the default handler; if there is no default
			// either, the message is silently dropped.
			if (className == null || "".equals(className)) {
				ITopicResponse defaultTopicResponse = TopicResponseManager.getDefaultTopicResponse();
				if (defaultTopicResponse != null) {
					// Rewinds the payload to its marked reader index (0 if never marked), so the
					// handler reads the whole payload even if earlier code advanced it.
					publishMessage.payload().resetReaderIndex();
					defaultTopicResponse.doResponse(topic, channel, publishMessage);
				}
			} else {
				ITopicResponse topicResponse = TopicResponseManager.createTopicResponse(className);
				if (topicResponse != null) {
					publishMessage.payload().resetReaderIndex();
					topicResponse.doResponse(topic, channel, publishMessage);
				}
			}
		} catch (Exception e) {
			log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
		}
	}

	/**
	 * The topic handler always runs before the acknowledgement decision, so a message is processed
	 * even when no PUBACK follows.
	 */
	private MqttPubAckMessage receivedPublishQos1(Channel channel, MqttPublishMessage publishMessage) {
		// topic
		String topic = publishMessage.variableHeader().topicName();

		dealDefineReceive(topic, channel, publishMessage);
		try {
			// When the topic is not configured to flush, null is returned and the client receives
			// no PUBACK.
			if (!TopicActionConfig.isFlush(topic)) {
				return null;
			}
			// 生成pubAck包
			MqttPubAckMessage pubAckMessage = NettyMqttUtil.createMqttPubAckMessage(publishMessage);

			// A closed channel throws, the catch below logs it, and the method returns null.
			if (channel.isOpen()) {
				if (PushConfig.getEnableLog()) {
					log.debug("PubAck header:" + pubAckMessage.fixedHeader().toString()
							+ pubAckMessage.variableHeader().toString());
				}

			} else {
				String clientId = NettyAttrUtil.takeClientId(channel);
				throw new RuntimeException(String.format("Can't find a channel for client %s in  %s", clientId, channel));
			}
			return pubAckMessage;
		} catch (Exception e) {
			log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
		}
		return null;
	}

	private MqttPubAckMessage receivedPublishQos2(Channel channel, MqttPublishMessage publishMessage) {
		return null;
	}
}
