/*
 * Answers an MQTT PINGREQ with the response NettyMqttUtil builds from the incoming ping, but only
 * for channels that carry a stored client id. A channel without one has its release flag set to
 * false and is closed with no reply. Logging happens only when PushConfig enables it.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public class PingReqProcesser implements IMqttProcesser {

	protected final static transient ILogger logger = IpuLoggerFactory
			.createLogger(PingReqProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {

		Channel channel = ctx.channel();
		// 获取客户端clientId
		String clientId = NettyAttrUtil.takeClientId(channel);

		// Both log lines in this method are gated by getEnableLog, so pings stay silent when
		// logging is off.
		if (PushConfig.getEnableLog()) {
			logger.debug("clientId:" + clientId + "  channel:" + channel + "接收到心跳包~");
		}
		// 异常情况处理
		// 未获取clientId
		if (clientId == null) {
			if(PushConfig.getEnableLog()) {
			logger.error(
					"clientId:" + clientId + "  channel:" + channel + "接收到心跳包。clientId为null 关闭连接");
			}
			// server端设置完全关闭连接的标识
			MqttServerTool.setReleaseFlag(channel.id(), false);
			ctx.close();
			return null;
		}
		// Reached only when a client id is present; the returned response is left for the caller
		// to send.
		return NettyMqttUtil.getMqttPingRespMessage(message);
	}

}
