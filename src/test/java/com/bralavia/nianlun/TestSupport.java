package com.bralavia.nianlun;

import android.os.Looper;

import com.bralavia.nianlun.base.Constans;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import apistub.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the API stand-in for the tests on a copy of its sample data, and waits for the app's work
 * while the main looper and its clock move on.
 */
public final class TestSupport {

    /**
     * Started at most once, and shared by every test that calls server().
     */
    private static ApiServer server;
    private static File dataDir;

    private TestSupport() {
    }

    /**
     * The stand-in on the port of the app's base URL, started once for the whole run.
     */
    public static synchronized ApiServer server() throws IOException {
        if (server == null) {
            // The sample data is copied to a temporary folder, so files changed through dataFile
            // leave stubs/data untouched. "stubs/data" is resolved from the working directory.
            dataDir = Files.createTempDirectory("apistub").toFile();
            Path from = new File("stubs/data").toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                for (Path p : (Iterable<Path>) paths::iterator) {
                    // The first path walked is the source folder itself, which maps to dataDir.
                    Path to = dataDir.toPath().resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Uses the port of Constans.BASE_URL so the app's requests reach this server. A URL
            // without an explicit port gives -1, which InetSocketAddress rejects.
            server = ApiServer.start(URI.create(Constans.BASE_URL).getPort(), dataDir);
        }
        return server;
    }

    /**
     * A file of the stand-in's data folder, which it reads on every request.
     */
    public static File dataFile(String name) throws IOException {
        // Makes sure dataDir is set.
        server();
        return new File(dataDir, name);
    }

    /**
     * Idles the main looper in 50 ms steps until the condition holds, failing after 15 s.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, because the server answers on its own threads. Each
        // step also moves the looper's clock 50 ms and then sleeps 20 ms so those threads can run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A null result counts as false.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Lets the main looper and real time run on for the given milliseconds.
     */
    public static void pass(long millis) throws InterruptedException {
        // Each step moves the looper 50 ms for about 20 ms of real time, so the looper's clock
        // runs ahead of real time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
