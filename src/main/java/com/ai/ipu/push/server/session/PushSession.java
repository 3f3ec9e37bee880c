/*
 * Wraps the Netty context of one client connection plus the account it registers; getChannel reads
 * the channel from the context on each call, and DefaultSessionManager compares channels by
 * identity.
 */
package com.ai.ipu.push.server.session;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

/**
 * 客户端会话
 */
public class PushSession {

    private ChannelHandlerContext ctx;

    private String account;

    public PushSession(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Channel getChannel() {
        return ctx.channel();
    }
}
