/*
 * Plain data holder tying a client id to a host and port. The no-arg constructor with setters lets
 * it be filled field by field, while the other constructor sets all three at once.
 */
package com.ai.ipu.push.server.route;

/**
 * 客户端路由：所在节点的主机和http端口
 */
public class RouteEntity {
	private String clientId;
	private String host;
	private int port;

	public RouteEntity() {
	}

	public RouteEntity(String clientId, String host, int port) {
		this.clientId = clientId;
		this.host = host;
		this.port = port;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
