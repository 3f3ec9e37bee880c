/*
 * Starts a Netty listener whose per-connection pipeline comes from WebsocketServerInitializer,
 * using the same three ssl modes and socket options as the MQTT server. start builds the SSL
 * context and configures the boss/worker bootstrap. It registers a shutdown hook that calls
 * destory, binds the port, then blocks until the listening channel closes. Unlike the MQTT server
 * it does no cluster registration.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.util.TlsUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import javax.net.ssl.SSLContext;

/**
 * websocket
 */
public class WebsocketServer implements INettyServer {

    protected final static ILogger log = IpuLoggerFactory.createLogger(WebsocketServer.class);

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private int port;

    /**
     * 1 means server-only TLS, 2 means TLS with trust managers for client verification, and
     * anything else passes a null context on.
     */
    private int ssl;

    public WebsocketServer(int port, int enableSSl) {
        this.port = port;
        this.ssl = enableSSl;
    }

    public void start() throws Exception {
        final SSLContext sslCtx;
        if (ssl == 1) {
            sslCtx = SSLContext.getInstance("TLS");
            sslCtx.init(TlsUtil.getKeyManager().getKeyManagers(), null, null);
        } else if (ssl == 2) {
            sslCtx = SSLContext.getInstance("TLS");
            sslCtx.init(TlsUtil.getKeyManager().getKeyManagers(), TlsUtil.getTrustManager().getTrustManagers(), null);
        } else {
            sslCtx = null;
        }
        log.debug("ssl认证:" + ssl + "  备注：ssl为1单向认证；ssl为2双向认证；其他不认证");

        // Configure the server.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        // SO_BACKLOG and SO_REUSEADDR apply to the listening socket, while TCP_NODELAY and
        // SO_KEEPALIVE apply to each accepted child channel. All four values are read from
        // NettyServerConfig.
        b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new WebsocketServerInitializer(sslCtx, ssl))
                .option(ChannelOption.SO_BACKLOG, NettyServerConfig.getSoBacklog())
                .option(ChannelOption.SO_REUSEADDR, NettyServerConfig.getSoReuseaddr())
                .childOption(ChannelOption.TCP_NODELAY, NettyServerConfig.getTcpNodelay())// 尽快发送，减少延时
                .childOption(ChannelOption.SO_KEEPALIVE, NettyServerConfig.getSoKeepalive());// TCP保活，保持连接
        // Registered on every start call; on JVM exit it releases both groups through destory.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                destory();
            }
        });

        // Bind and start to accept incoming connections.
        ChannelFuture f = b.bind(port);
        // Blocks here until the server channel closes, so the caller's thread is held for the
        // server's lifetime.
        f.channel().closeFuture().sync();
    }

    @Override
    public void shutdown() throws Exception {
        // Guards against shutdown running before start has assigned the groups.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }

    protected void destory() {
        // shutdown declares Exception, so failures are only logged here because this runs from the
        // shutdown hook thread.
        try {
            shutdown();
        } catch (Exception e) {
            log.error("mqttServer destory异常：" + e.getMessage());
        }
    }
}
