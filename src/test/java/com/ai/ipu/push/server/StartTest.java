/*
 * Checks that PushServer stops with a message on bad startup: too few arguments, an unknown define
 * server, and a jar-packaged run without a valid licence. Each case starts a separate JVM through
 * run, so the server must end by itself within the time limit, and ports 18831 and 18081 keep
 * clear of the in-process server's ports.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

public class StartTest {

    /** Runs the server in a child JVM and returns its output; fails unless it ends by itself. */
    private static String run(String classPath, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        // A leading -D argument is a JVM option and must come before the main class; the rest are
        // program arguments, and args must hold at least one element.
        if (args[0].startsWith("-D")) {
            cmd.add(args[0]);
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        cmd.addAll(Arrays.asList("-cp", classPath, PushServer.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File log = File.createTempFile("push-start", ".log");
        log.deleteOnExit();
        // Standard error is merged into a temp file, so a child that writes a lot cannot block on
        // a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        try {
            // The server gets 20 seconds to give up; the output is read either way so a failing
            // assert shows it.
            boolean ended = p.waitFor(20, TimeUnit.SECONDS);
            String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue("still running:\n" + out, ended);
            return out;
        } finally {
            // Kills a child still running after a failed assert.
            p.destroyForcibly();
        }
    }

    @Test
    public void tooFewArgumentsStops() throws Exception {
        String out = run(System.getProperty("java.class.path"), "--mqtt.port=18831");
        assertTrue(out, out.contains("启动参数不足"));
    }

    @Test
    public void unknownDefineServerStops() throws Exception {
        String out = run(System.getProperty("java.class.path"), "--mqtt.port=18831", "--http.port=18081",
                "--define.server=nope");
        assertTrue(out, out.contains("nope服务启动异常~"));
    }

    @Test
    public void packagedJarWithoutValidLicenceStops() throws Exception {
        // The location PushServer was loaded from, taken to be a directory of compiled classes.
        Path classes = Paths.get(PushServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = File.createTempFile("push-server", ".jar");
        File lic = File.createTempFile("push", ".lic");
        jar.deleteOnExit();
        lic.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                Stream<Path> files = Files.walk(classes)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Jar entry names use '/' whatever the platform separator.
                out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, out);
                out.closeEntry();
            }
        }
        // The classpath minus that classes directory, so PushServer loads only from the new jar.
        String rest = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> !Paths.get(e).toAbsolutePath().equals(classes.toAbsolutePath()))
                .collect(Collectors.joining(File.pathSeparator));
        // Points the licence property at an empty temp file, which the server must reject.
        String out = run(jar + File.pathSeparator + rest, "-D" + PushServer.LIC_PATH + "=" + lic,
                "--mqtt.port=18831", "--http.port=18081");
        assertTrue(out, out.contains("验证证书失败!"));
    }
}
