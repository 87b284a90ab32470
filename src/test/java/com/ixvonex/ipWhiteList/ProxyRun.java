package com.ixvonex.ipWhiteList;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Runs the packaged plugin in the stand-in proxy of stubs/, as a process of its own in a new
 * folder, and drives it with console lines as a server owner would.
 */
class ProxyRun implements AutoCloseable {
    static final Path JAR = Paths.get("target", "IPWhiteList.jar").toAbsolutePath();
    static final Path STANDIN = Paths.get("stubs", "target", "bungee-standin.jar").toAbsolutePath();
    static final ConfigurationProvider YAML = ConfigurationProvider.getProvider(YamlConfiguration.class);

    final Path dir = Files.createTempDirectory("ipwl");
    private final List<String> lines = new ArrayList<>();
    private int next;
    private Process process, web;
    private PrintWriter console;

    ProxyRun() throws IOException {
        Files.createDirectories(file(""));
        Files.copy(JAR, dir.resolve("plugins/IPWhiteList.jar"));
    }

    /** Sets a key of config.yml before the start, over the default that the jar holds. */
    ProxyRun config(String key, Object value) throws IOException {
        File file = file("config.yml").toFile();
        if (!file.exists()) Files.write(file.toPath(), fromJar("config.yml"));
        Configuration config = YAML.load(file);
        config.set(key, value);
        YAML.save(config, file);
        return this;
    }

    /** Starts the proxy. HTTPS goes to a closed port of this machine, so no outside address is asked. */
    ProxyRun start() throws IOException {
        process = new ProcessBuilder("java", "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=9", "-jar", STANDIN.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        console = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {lines.add(line);}
                }
            }
            catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        //Lines of threads that the plugin starts may come before this one, so the search keeps its start
        eventually(() -> output().contains("Enabled plugin IPWhiteList"));
        return this;
    }

    void send(String line) {
        console.println(line);
    }

    /** Waits for a printed line that contains text, after the last line found, and returns it. */
    String await(String text) {
        eventually(() -> {
            synchronized (lines) {
                for (int i = next; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        next = i + 1;
                        return true;
                    }
                }
            }
            return false;
        });
        synchronized (lines) {return lines.get(next - 1);}
    }

    String output() {
        synchronized (lines) {return String.join("\n", lines);}
    }

    /** Joins a player and returns the UUID the proxy gave. */
    String join(String nameHostPermissions) {
        send("join " + nameHostPermissions);
        return await("[" + nameHostPermissions.split(" ")[0] + " joined]").split("uuid=")[1];
    }

    /** Waits up to 20 seconds for the condition. */
    void eventually(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("Condition not met; the proxy printed:\n" + output());
                }
                Thread.sleep(50);
            }
        }
        catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** A file in the plugin's folder. */
    Path file(String name) {
        return dir.resolve("plugins/IPWhiteList").resolve(name);
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name)));
    }

    /** The log file's text, or "" while there is none. */
    String log() throws IOException {
        if (!Files.isDirectory(file("logs"))) return "";
        try (Stream<Path> files = Files.list(file("logs"))) {
            Path log = files.filter(path -> path.toString().endsWith(".log")).findFirst().orElse(null);
            return log == null ? "" : new String(Files.readAllBytes(log));
        }
    }

    /** Starts the web stand-in, answering the given latest version; it stops with the run. */
    int web(String version) throws IOException {
        int port = freePort();
        web = new ProcessBuilder("java", "-cp", STANDIN.toString(), "standin.WebStandIn", "" + port, version).start();
        new BufferedReader(new InputStreamReader(web.getInputStream())).readLine();
        return port;
    }

    /** Sends end and waits for the proxy to stop. */
    @Override
    public void close() throws Exception {
        if (process != null && process.isAlive()) {
            send("end");
            if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
        }
        if (web != null) web.destroyForcibly();
    }

    static byte[] fromJar(String name) throws IOException {
        try (FileSystem jar = FileSystems.newFileSystem(JAR, (ClassLoader) null)) {
            return Files.readAllBytes(jar.getPath(name));
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
