/*
 * Contract for a network server: start brings it up and shutdown releases what it holds.
 */
package com.ai.ipu.push.server;

/**
 * 可启动的网络服务
 */
public interface INettyServer {

    void start() throws Exception;

    void shutdown() throws Exception;
}
