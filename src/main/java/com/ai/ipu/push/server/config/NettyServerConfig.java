/*
 * Reads Netty socket options and the idle timeout from properties files on the class path. The
 * default file loads first and the override file second, so a key present in both takes the
 * override's value, while keys found only in the default survive. Each getter parses the raw
 * string on every call.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.util.PushConstant;

import java.io.InputStream;
import java.util.Properties;

/**
 * netty服务参数，类路径根下的netty_server.properties覆盖默认配置
 */
public class NettyServerConfig {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(NettyServerConfig.class);
    private static final Properties props = new Properties();

    static {
        load(PushConstant.Config.NETTY_SERVER_DEFAULT_CONFIG);
        load(PushConstant.Config.NETTY_SERVER_CONFIG);
    }

    private static void load(String name) {
        // A missing file is skipped without a log entry, and the values already loaded stand.
        InputStream in = NettyServerConfig.class.getClassLoader().getResourceAsStream(name + ".properties");
        if (in == null) {
            return;
        }
        try {
            props.load(in);
            in.close();
        } catch (Exception e) {
            log.error("读取" + name + "配置异常", e);
        }
    }

    public static int getSoBacklog() {
        // The key must be present in one of the two files, since trim on a missing value throws;
        // non-numeric text throws NumberFormatException.
        return Integer.parseInt(props.getProperty("soBacklog").trim());
    }

    public static boolean getSoReuseaddr() {
        // Any text other than true, in any letter case, parses as false.
        return Boolean.parseBoolean(props.getProperty("soReuseaddr").trim());
    }

    public static boolean getTcpNodelay() {
        return Boolean.parseBoolean(props.getProperty("tcpNodelay").trim());
    }

    public static boolean getSoKeepalive() {
        return Boolean.parseBoolean(props.getProperty("soKeepalive").trim());
    }

    /**
     * 通道空闲超时时间，单位秒
     */
    public static int getChannelIdleTimeout() {
        return Integer.parseInt(props.getProperty("channelIdleTimeout").trim());
    }
}
