/*
 * Collects the push server's shared constants: the message separator byte, string status codes,
 * message type names, header keys, configuration keys, cache names, log codes, metric names and
 * keystore paths. Every field outside LogCode is static final, so callers read them directly
 * without an instance. The nested classes only group the names by concern.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.doc.NonJavaDoc;

public class PushConstant {
	/**
	 * Read once from the JVM system properties when the class loads, so it follows the host
	 * platform, for example \n on Linux and \r\n on Windows.
	 */
	public static final String LINE_SEPARATOR = System.getProperties().getProperty("line.separator");
	// 分界符，用于标识消息的边界
	public static final byte MESSAGE_SEPARATE = 0x08;
	// 初始大小
	public static final int INIT_SIZE = 128;

	// 前缀协议
	public static final String PREFIX_PROTOCOL = "tcp://";

	/**
	 * Charset name in the form that String.getBytes(String) and new String(byte[], String) accept.
	 */
	public static final String ENCODE = "UTF-8";

	// 心跳检测时间
	public static final int HEARTBEAT_TIME = 10000;
	// 404代码 表示没找到对应的nettyclient
	public static final String CODE_404 = "404";
	// 表示已经发送了请求到nettyclient，但是响应超时了
	public static final String CODE_403 = "403";
	// 表明client用了对应的client，但是没有相应的连接，请检查连接情况
	public static final String CODE_405 = "405";
	// 表明这个是个成功的情况
	public static final String CODE_200 = "200";
	/**
	 * These status codes are strings and must be compared with equals(), unlike the int
	 * CODE_SUCCESS and CODE_FAIL at the end of the class.
	 */
	public static final String CODE_206 = "206";
	public static final String CODE_500 = "500";

	// 表明请求内容或者请求结果的内容是字符串格式
	public static final String TYPE_TEXT = "text";
	// 注册
	public static final String TYPE_REGISTER = "register";
	// 回复
	public static final String TYPE_REPLY = "reply";
	// 文件
	public static final String TYPE_FILE = "file";

	// 请求版本号状态码
	public static final String VERSION = "VERSION";

	// 请求地址状态码
	public static final String REQUEST_URI = "REQUEST_URI";
	// 请求响应状态码
	public static final String X_STATUS_CODE = "X_STATUS_CODE";
	// 请求结果内容状态码
	public static final String X_RESULT_INFO = "X_RESULT_INFO";

	@NonJavaDoc
	public static class PushSession {
		// 最小化客户端XInfo字段key
		public static final String KEY_ACCOUNT = "account";
		/**
		 * More session field keys, next to KEY_ACCOUNT.
		 */
		public static final String KEY_HEARTBEAT = "heartbeat";
		public static final String KEY_BIND_TIME = "bindtime";
	}
	
	/**
	 * NETTY_SERVER_DEFAULT_CONFIG is a slash-separated resource path, while NETTY_SERVER_CONFIG is
	 * a bare name.
	 */
	public static class Config {
		public static final String NETTY_SERVER_DEFAULT_CONFIG = "com/ai/ipu/push/server/config/netty_server";
		public static final String NETTY_SERVER_CONFIG = "netty_server";
		// 服务注册channelcode标识
		public static final String SERVER_REGISTER_KEY = "serverRegisterKey";
		public static final String MGMT_SERVER = "mgmtServer";
		/**
		 * The string value is mqttServerType even though the constant is named MGMT_SERVER_TYPE,
		 * so configuration entries must use the string value.
		 */
		public static final String MGMT_SERVER_TYPE = "mqttServerType";

		public static final String IS_CLUSTER = "isCluster";
		public static final String UDP_LOG_HOST = "udpLogHost";
		public static final String UDP_LOG_PORT = "udpLogPort";
		public static final String ENABLE_LOG = "enableLog";
		public static final String TLS_CERT = "tlsCert";

		public static final String IS_UPLOAD_CLIENT_NUM = "isUploadClientNum";
		public static final String MAX_CLIENT_NUM = "maxClientNum";
		/**
		 * Int default kept beside the MAX_CLIENT_NUM key it belongs to.
		 */
		public static final int DEFAULT_MAX_CLIENT_NUM = 100;
	}

	@NonJavaDoc
	public static class Cache {
		// 客户端节点路由缓存
		public static final String CACHE_CLIENT_ROUTE = "client_route";
		// 推送节点路由缓存
		public static final String CACHE_PUSH_SERVER_ROUTE = "pushServer_route";
	}

	@NonJavaDoc
	public static class Mqtt {
		/**
		 * Adding this suffix to a name gives a separate key, for example "abc" becomes "abc_qos1".
		 */
		public static final String QOS_CACHE_SUFFIX = "_qos1";
		public static final String QOS_CACHE = "SSN_CACHE";
	}

    /**
     * Each log event category carries a fixed numeric code from 100 to 105, in declaration order.
     * getCode() returns it, so receiveCode gives 102.
     */
    public static enum LogCode {
        connCode(100),
        disconnCode(101),
        receiveCode(102),
        processSuccess(103),
        processFailed(104),
        other(105);
        private int code;

        private LogCode(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    }
    
	/**
	 * Metric names are lowercase snake_case strings. The biz_ counters are separate from the plain
	 * read_count and write_count.
	 */
	public static class Metrics{
		public static final String BIZ_READ_COUNT ="biz_read_count";
	    public static final String BIZ_WRITE_COUNT ="biz_write_count";
	    public static final String BIZ_READ_BYTE_COUNT ="biz_read_byte_count";
	    public static final String BIZ_WRITE_BYTE_COUNT ="biz_write_byte_count";
	    public static final String CHANNEL_COUNT ="channel_count";
	    public static final String CHANNEL_ALL_COUNT ="channel_all_count";
	    public static final String EXCEPTION_COUNT ="exception_count";
	    public static final String READ_COUNT ="read_count";
	    public static final String WRITE_COUNT ="write_count";
	}
    
    /**
     * Classpath-relative paths to the server and client certificates and JKS keystores, with the
     * _AUTH strings kept beside them.
     */
    public static class ssl{
    	public static final String SERVER_CER = "keystore/ipuDmpServer.cer";
    	public static final String CLIENT_CER = "keystore/ipuDmpClient.cer";
    	public static final String SERVER_JKS = "keystore/ipuDmpServer.jks";
    	public static final String CLIENT_JKS = "keystore/ipuDmpClient.jks";
    	public static final String SERVER_AUTH = "<SERVER_KEYSTORE_PASSWORD>";
    	public static final String CLIENT_AUTH = "<CLIENT_KEYSTORE_PASSWORD>";
    }

    // 请求成功
    public static final int CODE_SUCCESS=1;
    // 请求失败
    public static final int CODE_FAIL=-1;

}
