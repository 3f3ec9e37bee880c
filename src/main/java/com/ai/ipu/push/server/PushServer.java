/*
 * Starts the push service: main registers the optional access servers, start(String[]) reads the
 * port, ssl and server options, records the launching class and hands over to start(int, int, int,
 * String). That method checks the license when running from inside a jar, builds the single
 * PushServer instance, runs it and, once start returns or throws, shuts both servers down and
 * resets the uploaded online-client count to zero. Each instance pairs an access server (MQTT by
 * default, or a registered custom server) with an HTTP server that runs on a separate daemon
 * thread.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.basic.file.jar.JarUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.util.MainUtil;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.define.DefineProtServer;
import com.ai.ipu.push.server.http.NettyHttpServer;
import com.ai.ipu.push.server.license.LicenseVertify;
import com.ai.ipu.push.server.metrics.MetricsManager;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.WebsocketServer;
import com.ai.ipu.push.server.mqtt.tool.MqttServerTool;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.PushConstant;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

/**
 * 入口类
 * 
 */
public class PushServer implements INettyServer {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(PushServer.class);

    // 实例
    private static PushServer pushServer;

    /**
     * Access server for client connections, chosen in the constructor; start() runs it on the
     * calling thread.
     */
    private INettyServer nettyServer = null;
    private NettyHttpServer httpServer = null;

    // IPU license文件
    public static final String LIC_PATH = "ipu.lic.path";

    /**
     * With no defineServer the MQTT server is used; otherwise the class registered under that name
     * is built through its (port, ssl) constructor.
     */
    private PushServer(int serverPort, int httpPort, int ssl, String defineServer) {
        if (defineServer == null) {
            nettyServer = new MqttServer(serverPort, ssl);
        }
        else {
            Class<? extends INettyServer> serverClass = DefineServerManager.takeDefineServer(defineServer);
            try {
                nettyServer = (INettyServer) ReflectUtil.newInstance(serverClass, new Object[] { serverPort, ssl });
            } catch (Exception e) {
                log.error(defineServer + "服务启动异常~", e);
                try {
                    // Calls System.exit(0) through reflection, so a custom server that cannot be
                    // built ends the process.
                    ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[] { 0 });
                } catch (Exception e1) {
                }
            }
        }

        httpServer = new NettyHttpServer(httpPort, false);
    }

    /**
     * The instance and the saved ports are set only on the first call, so later calls with other
     * ports return the first server unchanged; the max-client upload below runs on every call.
     */
    private static PushServer getInstance(int serverPort, int httpPort, int ssl, String defineServer) {
        if (pushServer == null) {
            pushServer = new PushServer(serverPort, httpPort, ssl, defineServer);
            DefineServerManager.saveServerPort(serverPort);
            DefineServerManager.saveHttpPort(httpPort);
            DefineServerManager.saveSsl(ssl);
        }

        // 保存当前接入服务的最大客户端连接数到缓存，并将在线客户端数量置零
        try {
            // The configured value goes through abs and zero maps to the default, for example
            // "-500" gives 500 and "0" gives the default; a non-numeric value throws and is only
            // logged.
            int maxClientNum = Math.abs(Integer.parseInt(PushConfig.getValue(PushConstant.Config.MAX_CLIENT_NUM, String.valueOf(PushConstant.Config.DEFAULT_MAX_CLIENT_NUM))));
            if (maxClientNum == 0) {
                maxClientNum = PushConstant.Config.DEFAULT_MAX_CLIENT_NUM;
            }
            // The limit is stored under this host's address and the access port, and the online
            // count starts at zero.
            MqttServerTool.uploadMaxClientNum(IpUtil.getHostAddress(), serverPort, String.valueOf(maxClientNum));
            MqttServerTool.uploadClientNum(0);
        } catch (Exception e) {
            log.error("将当前接入服务的最大客户端连接数保存到缓存时出错：", e);
        }

        return pushServer;
    }

    public static void main(String[] args) {
        // 注册可选的接入服务，通过--define.server选择
        DefineServerManager.registerDefineServer("websocket", WebsocketServer.class);
        DefineServerManager.registerDefineServer("define", DefineProtServer.class);
        start(args);
    }

    public static void start(String[] args) {
        try {
            // These checks only log; parsing below still runs.
            if (ArrayUtils.isEmpty(args)) {
                log.error("启动失败:无启动参数.");
            }
            else if (args.length < 2) {
                log.error("启动失败:启动参数不足,至少需要配置mqtt端口和http端口.");
            }

            int mqttPort = 0;
            int httpPort = 0;
            int ssl = 0;
            String defineServer = null;

            // Options are matched by substring and take the text after the first "=", so
            // "--mqtt.port=1883" gives 1883; an unknown option is ignored and a non-numeric value
            // throws into the catch below.
            for (String arg : args) {
                if (arg.contains("--mqtt.port")) {
                    mqttPort = Integer.valueOf(arg.substring(arg.indexOf("=") + 1));
                }
                else if (arg.contains("--http.port")) {
                    httpPort = Integer.valueOf(arg.substring(arg.indexOf("=") + 1));
                }
                else if (arg.contains("--ssl")) {
                    ssl = Integer.valueOf(arg.substring(arg.indexOf("=") + 1));
                }
                else if (arg.contains("--define.server")) {
                    defineServer = arg.substring(arg.indexOf("=") + 1);
                }
            }

            // Both ports must lie in 1..65535; ssl and defineServer need no check, and a missing
            // port stays 0 and fails here.
            if (0 < mqttPort && mqttPort <= 65535 && 0 < httpPort && httpPort <= 65535) {
                // Must run directly from this method so that the stack depth read in init() points
                // at the class that called start.
                init();
                start(mqttPort, httpPort, ssl, defineServer);
            }
            else {
                log.error("启动失败:启动参数不足,至少需要配置mqtt端口和http端口.");
            }

        } catch (Exception e) {
            log.error(args[0] + "启动异常", e);
        }
    }

    public static void start(int serverPort, int httpPort, int ssl, String defineServer) {
        PushServer server = null;
        try {
            // License checking applies only when the main class was loaded from inside a jar, not
            // when run from class folders.
            if (JarUtil.getJarPath(MainUtil.takeMainClass()).contains(".jar!")) {
                // 获取ipu license文件
                String licPath = System.getProperty(LIC_PATH);
                if ((licPath) == null) {
                    log.error("需要指定ipu license文件,启动参数格式[-Dipu.lic.path]");
                    ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[] { 0 });
                }
                else if (!new File(licPath).exists()) {
                    log.error("ipu license文件不存在,启动参数格式[-Dipu.lic.path]");
                    ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[] { 0 });
                }

                if (MainUtil.takeMainClass() == null) {
                    log.error("验证非法!");
                    ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[] { 0 });
                }

                String appName = JarUtil.getJarName(MainUtil.takeMainClass());

                // The jar name of the main class is the application name the license is checked
                // against.
                licenseVertify(licPath, appName);
            }

            // 创建服务
            server = getInstance(serverPort, httpPort, ssl, defineServer);
            server.start();
        } catch (Exception e) {
            log.error(serverPort + "启动异常", e);
        } finally {
            try {
                if (server != null) {
                    // The finally block runs after start returns or throws, so both servers are
                    // shut down and the cached online count is cleared in either case.
                    server.shutdown();
                }
            } catch (Exception e) {
                log.error(serverPort + "启动异常", e);
            }
            // 服务关闭时，清空缓存中当前接入服务的在线客户端数量
            MqttServerTool.uploadClientNum(0);
        }
    }

    /**
     * Passes if the license's IP list holds the entry "Omnipotent" or this host's local address;
     * otherwise the process exits with status 0.
     */
    public static void licenseVertify(String licPath, String appName) throws UnknownHostException {
        // 校验正版授权文件
        LicenseVertify vlicense = new LicenseVertify(licPath, appName);
        List<String> ipList = vlicense.vertify();

        // 校验IP地址
        if (ipList.contains("Omnipotent")) {
            log.debug("验证证书成功!");
        }
        else {
            String hostAddress = InetAddress.getLocalHost().getHostAddress();
            log.debug("hostAddress：" + hostAddress);
            if (ipList.contains(hostAddress)) {
                log.debug("验证证书成功!");
            }
            else {
                log.debug("验证证书失败!");
                try {
                    ReflectUtil.invokeStaticMethod(System.class, "exit", new Object[] { 0 });
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void start() throws Exception {
        // The HTTP server runs on its own thread because nettyServer.start() below occupies the
        // calling thread.
        Thread httpServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    httpServer.start();
                } catch (Exception e) {
                    log.error("http服务启动异常~", e);
                }
            }
        });
        // As a daemon, this thread does not keep the JVM alive once the access server ends.
        httpServerThread.setDaemon(true);
        httpServerThread.start();

        // 统计启动时间
        MetricsManager.recordStartDate(new Date());

        nettyServer.start();
    }

    @Override
    public void shutdown() throws Exception {
        if (nettyServer != null) {
            nettyServer.shutdown();
        }

        if (httpServer != null) {
            httpServer.shutdown();
        }
    }

    /**
     * 保存要启动的main类
     */
    private static void init() {
        // Frame 0 is init, frame 1 is start(String[]) and frame 2 is its caller, so launching
        // through main saves PushServer as the main class.
        Throwable ex = new Throwable();
        StackTraceElement[] stackElements = ex.getStackTrace();
        if (stackElements != null && stackElements.length > 2) {
            try {
                MainUtil.saveMainClass(Class.forName(stackElements[2].getClassName()));
            } catch (ClassNotFoundException e) {
                log.error("服务初始化启动异常", e);
            }
        }
    }
}
