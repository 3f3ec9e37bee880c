/*
 * Handles an MQTT DISCONNECT by reading the client id stored on the channel. Without one it sets
 * the channel's release flag to false, closes it and returns null. Otherwise it returns the
 * message NettyMqttUtil builds from the incoming one.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class DisconnectProcesser implements IMqttProcesser {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(DisconnectProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {

		Channel channel = ctx.channel();
		// 获取关闭连接的客户端clientId
		String clientId = NettyAttrUtil.takeClientId(channel);
		log.debug("disconnect by " + clientId + "  channle:" + ctx.channel());
		//异常情况处理
		// 未获取clientId
		if (clientId == null) {
			// A channel with no stored client id is released and closed here, and returning null
			// leaves the caller nothing to send.
			log.error("clientId:" + clientId + "  channel:" + channel + "断开连接。clientId为null 关闭连接");
			// server端设置完全关闭连接的标识
			MqttServerTool.setReleaseFlag(channel.id(), false);
			ctx.close();
			return null;
		}

		return NettyMqttUtil.createMqttDisconnectMessage(message);
	}
}
