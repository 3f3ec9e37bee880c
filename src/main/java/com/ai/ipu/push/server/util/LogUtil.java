/*
 * Gates debug output on PushConfig.getEnableLog, read on each call, and prefixes channel messages
 * with a log code, the channel's saved clientId and the channel itself.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.push.server.config.PushConfig;

import io.netty.channel.Channel;

/**
 * 调试日志，push-config.xml中enableLog开启时输出
 */
public class LogUtil {

	public static void debug(ILogger log, String message) {
		if (PushConfig.getEnableLog()) {
			log.debug(message);
		}
	}

	public static void debug(ILogger log, Channel channel, PushConstant.LogCode code, String message) {
		if (PushConfig.getEnableLog()) {
			// Before saveClientId has run the line reads [code][clientId:null][channel] followed
			// by the message.
			log.debug("[" + code.getCode() + "][clientId:" + NettyAttrUtil.takeClientId(channel) + "][" + channel + "]"
					+ message);
		}
	}

	/**
	 * 记录客户端连接信息
	 */
	public static void logConnect(ILogger log, Channel channel) {
		debug(log, channel, PushConstant.LogCode.connCode, "客户端连接,remote:" + channel.remoteAddress() + ",local:"
				+ channel.localAddress());
	}
}
