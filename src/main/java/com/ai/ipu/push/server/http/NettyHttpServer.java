/*
 * Runs the HTTP server for management requests. Each connection's pipeline decodes HTTP,
 * aggregates each request into one full message and passes it to a fresh NettyHttpSeverHandler.
 * start creates the event loops, registers a JVM shutdown hook calling shutdown, binds the port
 * and blocks the calling thread until the server channel closes. shutdown stops both groups and
 * does nothing before start.
 */
package com.ai.ipu.push.server.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.http.handler.NettyHttpSeverHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

/**
 * http服务，接收管理接口请求
 */
public class NettyHttpServer implements INettyServer {

    protected static final transient ILogger log = IpuLoggerFactory.createLogger(NettyHttpServer.class);

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private int port;

    // 仅保存，http服务暂不支持ssl
    private boolean ssl;

    public NettyHttpServer(int port, boolean ssl) {
        this.port = port;
        this.ssl = ssl;
    }

    @Override
    public void start() throws Exception {
        // The boss group accepts connections and the worker group does their I/O; both are kept in
        // fields so shutdown can stop them.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        // Decodes requests and encodes responses, and must come before the
                        // aggregator, which works on its decoded parts; the aggregator rejects a
                        // request whose body exceeds 65536 bytes.
                        pipeline.addLast(new HttpServerCodec());
                        // 一个请求聚合为一条消息，分段到达的请求体只处理一次
                        pipeline.addLast(new HttpObjectAggregator(65536));
                        // 处理器保存每个连接的请求状态，每个连接新建一个
                        pipeline.addLast(new NettyHttpSeverHandler());
                    }
                });
        // 进程退出时释放线程组
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    shutdown();
                } catch (Exception e) {
                    log.error("httpServer关闭异常：" + e.getMessage());
                }
            }
        });

        // bind does not wait, and the channel from the future is usable right away, so the close
        // wait below covers the server's whole lifetime.
        ChannelFuture f = b.bind(port);
        // 阻塞直到服务端通道关闭
        f.channel().closeFuture().sync();
    }

    @Override
    public void shutdown() throws Exception {
        // shutdownGracefully is asynchronous, so this returns before the threads have finished.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }
}
