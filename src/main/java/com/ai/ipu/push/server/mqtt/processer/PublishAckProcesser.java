/*
 * Receives an MQTT PUBACK from a client and only logs it. The PUBACK is never answered, and the
 * method returns null in every case. A channel without a stored client id has its release flag set
 * to false and is closed. Otherwise the fixed and variable headers are logged at info level.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

public class PublishAckProcesser implements IMqttProcesser {

	protected final static transient ILogger logger = IpuLoggerFactory
			.createLogger(PublishAckProcesser.class);

	@Override
	public MqttMessage process(ChannelHandlerContext ctx, MqttMessage msg) {

		Channel channel = ctx.channel();
		// This info line and the header log below are written unconditionally, unlike the debug
		// and error lines gated by getEnableLog.
		logger.info("receive PubAck..........");
		// 获取客户端clientId
		String clientId = NettyAttrUtil.takeClientId(channel);
		if (PushConfig.getEnableLog()) {
			logger.debug("clientId[" + clientId + "]," + "Channel[" + channel + "]接收到publishAck~");
		}
		// 异常情况处理
		// 未获取clientId
		if (clientId == null) {
			if (PushConfig.getEnableLog()) {
				logger.error("clientId:" + clientId + "  channel:" + channel + "接收到publishack。clientId为null 关闭连接");
			}
			// server端设置完全关闭连接的标识
			MqttServerTool.setReleaseFlag(channel.id(), false);
			ctx.close();
			return null;
		}
		// The cast comes after the client id check, so it runs only on channels that passed
		// CONNECT and stored an id.
		MqttPubAckMessage pubAckMessage = (MqttPubAckMessage) msg;
		logger.info("puback head:" + pubAckMessage.fixedHeader().toString() + ","
				+ pubAckMessage.variableHeader().toString());
		// Null means no reply is sent for a PUBACK; the acknowledgement is only logged.
		return null;
	}

}
