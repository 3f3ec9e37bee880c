/*
 * Netty inbound handler for a line-based text protocol. Each received string is parsed into a
 * message and answered with a reply line, and the replies are flushed once the read batch
 * completes. Register messages bind an account to a new PushSession in the shared session manager.
 * Text messages are acknowledged or refused depending on whether their sender has a session.
 * Because the class is marked sharable, one instance serves every channel, so per-connection state
 * lives in the session manager and the only counter is a static atomic.
 */
package com.ai.ipu.push.server.define.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.define.parser.ParserManager;
import com.ai.ipu.push.server.define.prot.AbstractMessage;
import com.ai.ipu.push.server.define.prot.RegisterMessage;
import com.ai.ipu.push.server.define.prot.ReplyMessage;
import com.ai.ipu.push.server.define.prot.TextMessage;
import com.ai.ipu.push.server.session.DefaultSessionManager;
import com.ai.ipu.push.server.session.PushSession;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 事件处理中心 DefineProtServerHandler: <br/>
 * @title 事件处理中心 <br/>
 */

@ChannelHandler.Sharable
public class DefineProtServerHandler extends SimpleChannelInboundHandler<String> {
    /**
     * Only incremented, in channelActive, so it counts channels activated since class load rather
     * than connections currently open.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    protected static final transient ILogger logger = IpuLoggerFactory.createLogger(DefineProtServerHandler.class);
    private boolean isDebug = false;

    public DefineProtServerHandler() {
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        logger.debug(ctx.channel().id() + "进来了");
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
        logger.debug(ctx.channel().id() + "离开了");
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        if (PushConfig.getEnableLog()) {
            logger.debug("[channelRegistered]服务端连接注册");
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        counter.incrementAndGet();
        if (PushConfig.getEnableLog()) {
            logger.debug("[channelActive]服务端连接打开新连接[" + counter + "]");
        }
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {

        if (PushConfig.getEnableLog()) {
            logger.debug("[channelRead0]服务端接收信息");
        }

        // 解析信息
        AbstractMessage absMessage = ParserManager.parse(msg);

        ReplyMessage reply = null;
        if ("register".equals(absMessage.getType())) { // 注册类型，把会话和对应账号存储到manager
            PushSession pushSession = new PushSession(ctx);
            RegisterMessage registerMessage = (RegisterMessage) absMessage;
            pushSession.setAccount(registerMessage.getAccount());
            // 账号已被其他在线连接注册时拒绝，不替换其会话
            boolean registered = DefaultSessionManager.getInstance().putSession(registerMessage.getAccount(), pushSession);

            reply = new ReplyMessage();
            // Code and content both follow the putSession result; for example, a second connection
            // registering account a gets 403 while the existing session stays.
            reply.setCode(registered ? "200" : "403");
            reply.setAccount(registerMessage.getAccount());
            reply.setContent(registered ? "注册成功" : "账号[" + registerMessage.getAccount() + "]已在其他连接注册");
        } else if ("text".equals(absMessage.getType())) {
            TextMessage textMessage = (TextMessage) absMessage;

            // 发送者
            String account = textMessage.getSender();
            reply = new ReplyMessage();
            // Acceptance depends only on the sender having a session in the manager; the message
            // itself is not forwarded here.
            if (!DefaultSessionManager.getInstance().containsSession(account)) {
                reply.setCode("403");
                reply.setAccount(account);
                reply.setContent("账号+[" + account + "]未注册");
            } else {
                reply.setCode("200");
                reply.setAccount(account);
                reply.setContent("信息接收成功");
            }
        }

        // reply stays null only for message types other than register and text, and those get the
        // 405 reply below without an account.
        if (reply != null) {
            if (PushConfig.getEnableLog()) {
                logger.debug("[reply]: " + reply.toString());
            }
            // The trailing CRLF ends the reply line, and write does not flush; channelReadComplete
            // does.
            ctx.channel().write(reply + "\r\n");
        } else {
            reply = new ReplyMessage();
            reply.setCode("405");
            reply.setContent("服务端处理异常");
            ctx.channel().write(reply + "\r\n");
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (PushConfig.getEnableLog()) {
            logger.debug("[channelReadComplete]服务端读完信息");
        }
        // Flushes in one go every reply that channelRead0 wrote during this read batch.
        ctx.flush();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (PushConfig.getEnableLog()) {
            logger.debug("[channelInactive]服务端连接关闭");
        }

    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        if (PushConfig.getEnableLog()) {
            logger.debug("[channelUnregistered]服务端连接注销");
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Any exception thrown from channelRead0, such as a failed cast of the parsed message,
        // ends the connection after only its message is logged.
        logger.error("[exceptionCaught]:" + cause.getMessage());
        ctx.close();
    }
}
