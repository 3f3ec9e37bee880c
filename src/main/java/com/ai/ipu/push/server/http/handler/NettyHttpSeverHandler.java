/*
 * Netty HTTP handler that turns each request into a call to a configured push action and replies
 * with the action's result as plain text. For the request head channelRead passes the URL query
 * parameters to executeAction; for a request with a body it passes the URL and body parameters
 * together. executeAction maps the action name to a class, runs it, and appends the result to
 * responseBuff. When the last content part arrives, sendResponse writes the buffered text with a
 * status taken from the decoder result, and the connection is closed if keep-alive is off. Since
 * request and responseBuff carry state across the parts of one request, each instance serves a
 * single channel.
 */
package com.ai.ipu.push.server.http.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.config.PushActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.PushConstant;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;

/**
 * 持有每个连接的请求和响应，每个连接新建一个实例，不可共享
 */
public class NettyHttpSeverHandler extends ChannelInboundHandlerAdapter {

    protected static final transient ILogger logger = IpuLoggerFactory.createLogger(NettyHttpSeverHandler.class);
    public static final String ACTION = "action";
    public static final String DATA = "data";

    /**
     * Set from the request head and read later, by content parts for the URI and by sendResponse
     * for keep-alive and cookies.
     */
    private HttpRequest request;

    /**
     * Collects action results and decoder errors for the current request; it is cleared when a new
     * request head arrives.
     */
    private final StringBuilder responseBuff = new StringBuilder();

    public NettyHttpSeverHandler() {
    }

    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        if (msg instanceof HttpRequest) {

            HttpRequest request = this.request = (HttpRequest) msg;
            // A client that sends Expect: 100-continue waits for this interim response before
            // sending the body.
            if (HttpUtil.is100ContinueExpected(request)) {
                send100Continue(ctx);
            }
            responseBuff.setLength(0);
            HttpMethod method = request.method();
            boolean isGet = method.equals(HttpMethod.GET);
            if (isGet) {
                Map<String, String> params = NettyHttpUtil.parseQuery(request);
                // On a decode failure the error text goes into the buffer and no action runs; the
                // response is still sent at the last content part.
                if (checkDecoderResult(responseBuff, request)) {
                    executeAction(ctx, params);
                }
            } else {

                Map<String, String> params = NettyHttpUtil.parseQuery(request);
                if (checkDecoderResult(responseBuff, request)) {
                    // 参数不能为空；带请求体时由下面的请求体分支连同URL参数一起执行
                    if (params != null && params.size() > 0 && !(msg instanceof HttpContent && ((HttpContent) msg).content().isReadable())) {
                        executeAction(ctx, params);
                    }
                }
            }
        }

        if (msg instanceof HttpContent) {

            HttpContent httpContent = (HttpContent) msg;
            ByteBuf content = httpContent.content();
            if (content.isReadable()) {
                String bodyString = content.toString(CharsetUtil.UTF_8);
                String uri = this.request.uri();
                // Body parameters are appended to the URI query so both are parsed together; for
                // example, uri /push?action=a and body data=x give /push?action=a&data=x, and a
                // URI without ? gets one added.
                Map<String, String> params = NettyHttpUtil.parseQuery(uri + (uri.contains("?") ? "&" : "?") + bodyString);
                // Each readable content part runs the action on its own, using only that part's
                // body.
                executeAction(ctx, params);
            }
            if (msg instanceof LastHttpContent) {

                LastHttpContent trailer = (LastHttpContent) msg;
                // 非keep-alive时发送完毕后关闭连接

                if (!sendResponse(ctx, trailer.decoderResult().isSuccess() ? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST)) {
                    logger.error(".................CLOSE HTTP...............");
                    // The empty write carries the close listener, so the pending response is
                    // flushed before the channel closes.
                    ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                }
            }
        }
        // ChannelInboundHandlerAdapter does not release messages, so the reference-counted request
        // or content is released here after use.
        ReferenceCountUtil.release(msg);
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("[exceptionCaught]:" + cause.getMessage());
        ctx.close();
    }

    private boolean sendResponse(ChannelHandlerContext ctx, HttpResponseStatus status) {

        // Without keep-alive no Content-Length is set, and the caller closes the connection to
        // mark the end of the body.
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        FullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(responseBuff.toString(),
                        CharsetUtil.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");

        if (keepAlive) {
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }
        NettyHttpUtil.setCookies(request, response);
        // Written without a flush; it goes out on channelReadComplete or with the closing
        // writeAndFlush.
        ctx.write(response);
        return keepAlive;
    }

    /**
     * Action执行
     *
     * @param ctx
     * @param params
     */
    private void executeAction(ChannelHandlerContext ctx, Map<String, String> params) {
        // 参数为空
        if (params.isEmpty()) {
            // Nothing is appended for an empty parameter map, so a request without parameters gets
            // an empty body.
            return;
        }

        String action = params.get(ACTION);
        String data = params.get(DATA);
        IData result = null;
        try {
            if (action == null) {
                // If IpuUtility.error throws, the catch below reports its message as a failure
                // result.
                IpuUtility.error(MqttServer.getHttpPort() + "请求action缺失，请核实");
            } else {
                // 读取action对应的class
                String className = PushActionConfig.getClass(action);
                IpUtil.getRemoteHost(ctx.channel());

                if (className == null) {
                    IpuUtility.error(MqttServer.getHttpPort() + "[" + action + "]数据接口配置异常");
                } else {

                    Class<?> clazz = Class.forName(className);

                    // 请求数据转为参数
                    IData param = data == null ? new DataMap() : new DataMap(data);

                    IPushAction pushAction = PushActionManager.createPushAction((Class) clazz);
                    // Only a non-null result is marked with the success code.
                    result = pushAction.doAction(param);
                    if (result != null) {
                        result.put(PushConstant.X_STATUS_CODE, PushConstant.CODE_SUCCESS);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(String.valueOf(MqttServer.getHttpPort()), e);
            result = new DataMap();
            result.put(PushConstant.X_STATUS_CODE, PushConstant.CODE_FAIL);
            result.put(PushConstant.X_RESULT_INFO, "异常错误:" + IpuUtility.getBottomMessage(e));
        }
        // Appended in its string form, so a null result appears as the text null, and several
        // calls during one request concatenate their results.
        responseBuff.append(result);
    }

    private static boolean checkDecoderResult(StringBuilder buf, HttpObject httpObject) {
        DecoderResult result = httpObject.decoderResult();
        if (result.isSuccess()) {
            return true;
        }

        // The cause text becomes the response body, and the false return makes the caller skip the
        // action.
        buf.append("decoder failure: ");
        buf.append(result.cause());
        return false;
    }

    private static void send100Continue(ChannelHandlerContext ctx) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
        // Not flushed here; the interim response goes out with the next flush.
        ctx.write(response);
    }
}
