/*
 * A static registry holding custom server classes by key, the server port, the HTTP port, an ssl
 * setting and one define handler. It also passes authenticators and disconnect handlers through to
 * AuthManager and DisconnectManager. Values live in plain static fields. Each take method returns
 * whatever was last saved, which is 0 or null if nothing was saved.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.disconnect.DisconnectManager;
import com.ai.ipu.push.server.disconnect.IDisconnect;
import com.ai.ipu.push.server.handler.AbstractDefineHandler;

import java.util.HashMap;
import java.util.Map;

public class DefineServerManager {
	/**
	 * Registering the same key again replaces the earlier class, and an unknown key yields null.
	 */
	private static Map<String, Class<? extends INettyServer>> servers = new HashMap<String, Class<? extends INettyServer>>();
	private static int serverPort;
	private static int httpPort;
	private static int ssl;
	private static AbstractDefineHandler defineHandler;

	public static void registerDefineServer(String key, Class<? extends INettyServer> serverClass) {
		servers.put(key, serverClass);
	}

	public static Class<? extends INettyServer> takeDefineServer(String key) {
		return servers.get(key);
	}

	public static void saveServerPort(int serverPort) {
		DefineServerManager.serverPort = serverPort;
	}

	public static void saveHttpPort(int httpPort) {
		DefineServerManager.httpPort = httpPort;
	}

	public static void saveSsl(int ssl) {
		DefineServerManager.ssl = ssl;
	}

	public static int takeServerPort() {
		return serverPort;
	}

	public static int takeHttpPort() {
		return httpPort;
	}

	public static int takeSsl() {
		return ssl;
	}

	public static void registerAuthenticator(IAuthenticator auth) {
		AuthManager.registerAuthenticator(auth);
	}

	@NonJavaDoc
	public static void registerDisconnect(IDisconnect dis) {
		DisconnectManager.registerDisconnect(dis);
	}

	public static void registerDefineHandler(AbstractDefineHandler handler) {
		// Only one handler is kept; a later call replaces the earlier one.
		defineHandler = handler;
	}

	public static AbstractDefineHandler takeDefineHandler() {
		return defineHandler;
	}
}
