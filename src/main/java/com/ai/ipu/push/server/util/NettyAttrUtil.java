/*
 * Stores the clientId and userName as per-channel attributes under fixed keys, so any code holding
 * the channel can read them back.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

/**
 * channel属性存取
 */
public class NettyAttrUtil {
	private static final AttributeKey<String> CLIENT_ID = AttributeKey.valueOf("clientId");
	private static final AttributeKey<String> USER_NAME = AttributeKey.valueOf("userName");

	public static void saveClientId(Channel channel, String clientId) {
		channel.attr(CLIENT_ID).set(clientId);
	}

	public static String takeClientId(Channel channel) {
		// Null when saveClientId has not run on this channel.
		return channel.attr(CLIENT_ID).get();
	}

	public static void saveUserName(Channel channel, String userName) {
		channel.attr(USER_NAME).set(userName);
	}
}
