/*
 * Holds one process-wide authenticator; until one is registered, the built-in default accepts
 * every client.
 */
package com.ai.ipu.push.server.auth;

import io.netty.channel.Channel;

/**
 * 认证器管理，未注册时所有客户端认证通过
 */
public class AuthManager {
	private static final IAuthenticator DEFAULT_AUTHENTICATOR = new IAuthenticator() {
		@Override
		public boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordInBytes) {
			return true;
		}
	};
	/**
	 * Volatile so a registration made on one thread is seen by I/O threads; registering null
	 * brings back the accept-all default.
	 */
	private static volatile IAuthenticator authenticator;

	public static void registerAuthenticator(IAuthenticator auth) {
		authenticator = auth;
	}

	public static IAuthenticator getAuthenticator() {
		return authenticator == null ? DEFAULT_AUTHENTICATOR : authenticator;
	}
}
