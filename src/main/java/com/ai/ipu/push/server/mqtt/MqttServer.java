/*
 * Starts an MQTT listener on a Netty boss/worker event loop pair and hands each accepted
 * connection to MqttServerInitializer. The ssl mode picks the TLS setup: none, server-only TLS or
 * mutual TLS. start builds the SSL context and configures the bootstrap. It then registers a JVM
 * shutdown hook that calls destory, registers the server when cluster mode is on, binds, and
 * blocks until the listening channel closes. shutdown and destory act only on the two groups that
 * start creates.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.registe.RegisterServerManager;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.TlsUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import javax.net.ssl.SSLContext;

/**
 * MQTT服务器对外接口
 */
public class MqttServer implements INettyServer {

    protected final static ILogger log = IpuLoggerFactory.createLogger(MqttServer.class);

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private int mqttPort;

    /**
     * Mode 1 presents the server key only and mode 2 also loads trust managers so clients can be
     * verified. Any other value, for example 0, leaves the context null and TLS off.
     */
    private int ssl;

    public MqttServer(int port, int enableSSl) {
        this.mqttPort = port;
        this.ssl = enableSSl;
    }

    public void start() throws Exception {
        final SSLContext sslCtx;
        if (ssl == 1) {
            sslCtx = SSLContext.getInstance("TLS");
            // Null trust managers and a null SecureRandom make SSLContext use its default
            // implementations.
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
        b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new MqttServerInitializer(sslCtx, ssl))
                .option(ChannelOption.SO_BACKLOG, NettyServerConfig.getSoBacklog())
                .option(ChannelOption.SO_REUSEADDR, NettyServerConfig.getSoReuseaddr()).childOption(ChannelOption.TCP_NODELAY, NettyServerConfig.getTcpNodelay())// 尽快发送，减少延时
                .childOption(ChannelOption.SO_KEEPALIVE, NettyServerConfig.getSoKeepalive());// TCP保活，保持连接
        // The hook runs on JVM exit, so the event loop groups are released even though start never
        // returns normally.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                destory();
            }
        });

        // 单机模式和开启集群模式注册不同
        if (PushConfig.isCluster()) {
            // 注册服务信息
            RegisterServerManager.register(this, IpUtil.getHostAddress());
        }

        // Bind and start to accept incoming connections.
        ChannelFuture f = b.bind(mqttPort);
        // Blocks the calling thread until the server channel is closed, so start only returns
        // after the server stops.
        f.channel().closeFuture().sync();
    }

    @Override
    public void shutdown() {
        // The null checks cover shutdown being called before start has created the groups.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }

    protected void destory() {
        try {
            shutdown();
        } catch (Exception e) {
            log.error("mqttServer destory异常：" + e.getMessage());
        }
    }

    /**
     * 取当前MqttServer启动所使用的http端口
     * 
     * @return 返回端口号
     */
    public static int getHttpPort() {
        // Both static port getters read from DefineServerManager, not from the mqttPort field
        // given to the constructor.
        return DefineServerManager.takeHttpPort();
    }

    /**
     * 取当前MqttServer启动所使用的MQTT Server端口
     * 
     * @return 返回端口号
     */
    public static int getMqttPort() {
        return DefineServerManager.takeServerPort();
    }
}
