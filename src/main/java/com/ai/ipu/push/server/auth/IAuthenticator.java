package com.ai.ipu.push.server.auth;

import io.netty.channel.Channel;

/**
 * 客户端身份认证
 */
public interface IAuthenticator {

	/**
	 * @return true 认证通过
	 */
	boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordInBytes);
}
