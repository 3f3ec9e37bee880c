/*
 * Closes a connection once Netty's idle-state detection reports that nothing has been read for the
 * configured time; all other events pass on.
 */
package com.ai.ipu.push.server.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 读空闲超时关闭连接
 */
public class ChannelIdleTimeoutHandler extends ChannelInboundHandlerAdapter {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(ChannelIdleTimeoutHandler.class);

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only READER_IDLE closes the connection; WRITER_IDLE, ALL_IDLE and every other user event
        // go to the next handler unchanged.
        if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
            log.info("通道读空闲超时,关闭连接:" + ctx.channel());
            // channelInactive still runs through the whole pipeline after this close, so cleanup
            // handlers see it.
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
