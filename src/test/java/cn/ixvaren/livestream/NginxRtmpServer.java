/*
 * Runs a private nginx with its rtmp module. The constructor finds the module, writes a config
 * into a new temporary folder, picks a free loopback port, starts nginx in the foreground and
 * waits until the port accepts connections. url and recording give where to publish and the file
 * that results, log returns the error log, and close stops the process and deletes the folder.
 */
package cn.ixvaren.livestream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: Debian's nginx with its rtmp module on a free 127.0.0.1 port, run in the foreground
 * from a temporary folder with its own config. Application "live" records everything published to
 * the folder's "rec" directory as NAME.flv.
 */
public final class NginxRtmpServer implements AutoCloseable {

    private static final String[] MODULES = {"/usr/lib/nginx/modules/ngx_rtmp_module.so", "/usr/share/nginx/modules/ngx_rtmp_module.so"};

    public final File dir;
    public final File recordings;
    public final int port;
    private final Process process;

    public NginxRtmpServer() throws Exception {
        String module = null;
        // Every path is checked, so when both exist the last one listed wins.
        for (String m : MODULES) if (new File(m).exists()) module = m;
        if (module == null) throw new IllegalStateException("nginx rtmp module missing: apt-get install libnginx-mod-rtmp");
        dir = Files.createTempDirectory("nginx-rtmp").toFile();
        recordings = new File(dir, "rec");
        recordings.mkdirs();
        // Binding port 0 lets the OS choose a free port. The socket is closed again so nginx can
        // bind it.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        // daemon off and master_process off keep nginx as the one process started below, so
        // stopping that process stops the server. record all writes each published stream as
        // NAME.flv.
        String conf = "load_module " + module + ";\n"
                + "daemon off;\nmaster_process off;\n"
                + "pid " + new File(dir, "nginx.pid") + ";\n"
                + "error_log " + new File(dir, "error.log") + " info;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp {\n server {\n  listen 127.0.0.1:" + port + ";\n  chunk_size 4096;\n"
                + "  application live {\n   live on;\n   record all;\n   record_path " + recordings + ";\n  }\n }\n}\n";
        File confFile = new File(dir, "nginx.conf");
        try (FileOutputStream out = new FileOutputStream(confFile)) {
            out.write(conf.getBytes(StandardCharsets.UTF_8));
        }
        process = new ProcessBuilder("/usr/sbin/nginx", "-p", dir.getPath(), "-e", new File(dir, "error.log").getPath(), "-c", confFile.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
        // Probes every 50 ms, each attempt waiting at most 200 ms, for up to 10 s. It gives up
        // early if nginx has already exited.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("nginx did not start: " + log());
                }
                Thread.sleep(50);
            }
        }
    }

    public String url(String app) {
        return "rtmp://127.0.0.1:" + port + "/" + app;
    }

    public File recording(String name) {
        return new File(recordings, name + ".flv");
    }

    /**
     * Read errors come back as text rather than being thrown, so the result can serve as an
     * assertion message.
     */
    public String log() {
        try {
            return new String(Files.readAllBytes(new File(dir, "error.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.toString();
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits 5 s after a normal stop before killing the process. Reverse order lists entries
        // before the directories that hold them, so each directory is empty when it is deleted.
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
