/*
 * Runs a TCP server for a line-based JSON protocol. Every connection's pipeline splits bytes into
 * lines, decodes them as UTF-8 strings and hands them to one handler instance shared by all
 * connections. start builds the event loops, registers a JVM shutdown hook that calls shutdown,
 * binds the port and then blocks the calling thread until the server channel closes. shutdown
 * stops both event loop groups and can be called before start.
 */
package com.ai.ipu.push.server.define;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.define.handler.DefineProtServerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

/**
 * 自定义协议服务：一行一条JSON消息
 */
public class DefineProtServer implements INettyServer {

    protected static final transient ILogger log = IpuLoggerFactory.createLogger(DefineProtServer.class);

    // 单行最大长度
    private static final int MAX_LINE_LENGTH = 8192;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private int port;

    // 仅保存，自定义协议暂不支持ssl
    private int ssl;

    public DefineProtServer(int port, int ssl) {
        this.port = port;
        this.ssl = ssl;
    }

    @Override
    public void start() throws Exception {
        // One handler object goes into every connection's pipeline, so DefineProtServerHandler
        // must be marked sharable and keep no per-connection state in fields, or Netty rejects the
        // second add.
        final DefineProtServerHandler handler = new DefineProtServerHandler();

        // The first group accepts connections; the second serves their reads and writes.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        // Splits on \n or \r\n and drops the separator; a line over 8192 bytes
                        // raises a TooLongFrameException instead of reaching the handler.
                        pipeline.addLast(new LineBasedFrameDecoder(MAX_LINE_LENGTH));
                        pipeline.addLast(new StringDecoder(CharsetUtil.UTF_8));
                        // Outbound only: converts written strings to UTF-8 bytes and appends no
                        // line separator.
                        pipeline.addLast(new StringEncoder(CharsetUtil.UTF_8));
                        pipeline.addLast(handler);
                    }
                });
        // 进程退出时释放线程组
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    shutdown();
                } catch (Exception e) {
                    log.error("defineProtServer关闭异常：" + e.getMessage());
                }
            }
        });

        // bind returns at once, and its channel is usable immediately, so the wait below begins
        // even while binding is still in progress.
        ChannelFuture f = b.bind(port);
        // 阻塞直到服务端通道关闭
        f.channel().closeFuture().sync();
    }

    @Override
    public void shutdown() throws Exception {
        // The null checks cover a call made before start; shutdownGracefully returns without
        // waiting for the threads to stop.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }
}
