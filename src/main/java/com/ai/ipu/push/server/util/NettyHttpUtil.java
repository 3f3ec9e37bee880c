/*
 * HTTP helpers for the push server: query parsing into a flat map, cookie echo, and the
 * limited-host check against PushConfig.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * http请求工具
 */
public class NettyHttpUtil {

	/**
	 * 解析请求地址中的参数，每个参数取第一个值
	 */
	public static Map<String, String> parseQuery(HttpRequest request) {
		return parseQuery(request.uri());
	}

	/**
	 * Takes a full URI; only the part after '?' yields parameters, so a=1&a=2 gives a=1 and a URI
	 * with no query gives an empty map.
	 */
	public static Map<String, String> parseQuery(String uri) {
		Map<String, String> params = new HashMap<String, String>();
		QueryStringDecoder decoder = new QueryStringDecoder(uri);
		for (Map.Entry<String, List<String>> entry : decoder.parameters().entrySet()) {
			params.put(entry.getKey(), entry.getValue().get(0));
		}
		return params;
	}

	/**
	 * 把请求中的cookie写回响应
	 */
	public static void setCookies(HttpRequest request, FullHttpResponse response) {
		String cookieString = request.headers().get(HttpHeaderNames.COOKIE);
		if (cookieString != null) {
			// Each decoded cookie becomes its own Set-Cookie header on the response.
			for (Cookie cookie : ServerCookieDecoder.STRICT.decode(cookieString)) {
				response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
			}
		}
	}

	/**
	 * 是否为限制的ip
	 */
	public static boolean isHostLimit(String host) throws Exception {
		// Each entry is a map whose "host" value is compared exactly with the given address; no
		// configured list means no host is limited.
		List<Map<String, String>> limitHosts = PushConfig.getLimitHosts();
		if (limitHosts == null) {
			return false;
		}
		for (Map<String, String> limitHost : limitHosts) {
			if (host.equals(limitHost.get("host"))) {
				return true;
			}
		}
		return false;
	}
}
