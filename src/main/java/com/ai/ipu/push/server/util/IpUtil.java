/*
 * Reads IP text for this host and for either end of a Netty socket channel.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * ip地址工具
 */
public class IpUtil {

	/**
	 * 本机地址
	 */
	public static String getHostAddress() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * 客户端ip
	 */
	public static String getRemoteHost(Channel channel) {
		// The cast assumes a channel whose remote address is an InetSocketAddress.
		return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
	}

	/**
	 * 连接在本机的ip，channel为null时取本机地址
	 */
	public static String getLocalHost(Channel channel) throws UnknownHostException {
		if (channel == null) {
			return getHostAddress();
		}
		// The local address this connection arrived on, which on a host with several interfaces
		// can differ from getHostAddress.
		return ((InetSocketAddress) channel.localAddress()).getAddress().getHostAddress();
	}
}
