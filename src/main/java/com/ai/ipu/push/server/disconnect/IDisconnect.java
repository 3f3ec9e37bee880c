/*
 * Callback run when a client connection closes, given the channel and its client id.
 */
package com.ai.ipu.push.server.disconnect;

import io.netty.channel.Channel;

/**
 * 客户端连接关闭回调
 */
public interface IDisconnect {

	void disconnect(Channel channel, String clientId);
}
