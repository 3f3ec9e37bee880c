/*
 * Holds one process-wide callback that is told when a client connection closes; with none
 * registered, notices are dropped.
 */
package com.ai.ipu.push.server.disconnect;

import io.netty.channel.Channel;

/**
 * 连接关闭回调管理
 */
public class DisconnectManager {
	private static volatile IDisconnect disconnect;

	public static void registerDisconnect(IDisconnect dis) {
		disconnect = dis;
	}

	/**
	 * 通知已注册的回调，未注册时不处理
	 */
	public static void disconnect(Channel channel, String clientId) {
		// The volatile field is read once so a concurrent re-registration cannot turn it null
		// between the check and the call.
		IDisconnect dis = disconnect;
		if (dis != null) {
			dis.disconnect(channel, clientId);
		}
	}
}
