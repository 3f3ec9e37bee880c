/*
 * Handles an MQTT SUBSCRIBE. Channels without a client id get the same treatment as in the publish
 * path: the release flag is set to false and the channel is closed. Otherwise each topic filter is
 * registered with the server manager from MqttServerManagerFactory at its requested QoS. A SUBACK
 * is then returned whose granted levels echo the requested ones.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.manager.IMqttServerManager;
import com.ai.ipu.push.server.mqtt.manager.MqttServerManagerFactory;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;

public class SubscribeProcesser implements IMqttProcesser {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(SubscribeProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {

		Channel channel = ctx.channel();
		String clientId = NettyAttrUtil.takeClientId(channel);

		if (null == clientId) { // clientId为null不处理
			log.error("clientId:" + clientId + "  channel:" + channel + "接收订阅。 clientId为null 关闭连接");
			MqttServerTool.setReleaseFlag(channel.id(), false);
			ctx.close();
			return null;
		}
		MqttSubscribeMessage msg = (MqttSubscribeMessage) message;
		List<MqttTopicSubscription> topicFilters = msg.payload().topicSubscriptions();

		// The capacity is sized from the request because exactly one granted level is added per
		// subscription.
		List<Integer> grantedQoSLevels = new ArrayList<Integer>(topicFilters.size());
		IMqttServerManager mqttServerManager = MqttServerManagerFactory.getMqttServerManager();

		// 循环处理topic数据，记录授予的qos并订阅
		if (topicFilters != null) {
			for (MqttTopicSubscription topicSubscription : topicFilters) {
				// The granted QoS is the requested value unchanged, added in request order so
				// SUBACK entries line up by position: requests at QoS 1 then 0 yield granted
				// levels [1, 0].
				grantedQoSLevels.add(topicSubscription.qualityOfService().value());
				String topic = topicSubscription.topicName();
				mqttServerManager.subscribe(channel, topic, topicSubscription.qualityOfService());
			}
		}

		MqttSubAckPayload payload = new MqttSubAckPayload(grantedQoSLevels);
		// The SUBACK is built from the original SUBSCRIBE message together with the granted-level
		// payload.
		MqttSubAckMessage subAckMessage = NettyMqttUtil.createMqttSubAckMessage(msg, payload);
		return subAckMessage;
	}

}
