package com.ai.ipu.push.server.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * 业务自定义handler，位于NettyMqttServerHandler之后，接收其传递的mqtt消息
 */
@ChannelHandler.Sharable
public abstract class AbstractDefineHandler extends ChannelInboundHandlerAdapter {
}
