/*
 * Builds a fresh copy of stubs/repo in a folder and serves it with UpdateServer on a free port on
 * 127.0.0.1. It then points the copied environment list at that port. started waits for the file
 * the example application writes.
 */
package com.cyvevan.tools.weblauncher;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.UpdateServer;

/**
 * A copy of the example environment in stubs/repo, served by the update server stand-in.
 */
class Repo {

    final Path dir;
    final HttpServer server;
    final int port;

    Repo(Path dir) throws IOException {
        this.dir = dir;
        try (Stream<Path> files = Files.walk(Paths.get("stubs/repo"))) {
            for (Path source : files.collect(Collectors.toList())) {
                // The first walked path is stubs/repo itself, which maps to dir. Parents come
                // before children, so each folder exists before files are copied into it.
                // Files.copy fails if dir already holds the file.
                Path target = dir.resolve(Paths.get("stubs/repo").relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }
        server = UpdateServer.start(0, dir.toFile());
        port = server.getAddress().getPort();
        Path list = dir.resolve("config/manager.csv");
        // Every 8080 in the list becomes the real port.
        Files.writeString(list, Files.readString(list).replace("8080", String.valueOf(port)));
    }

    String url() {
        return "http://localhost:" + port + "/app/client.xml";
    }

    /** Waits until the example application has written the arguments it was started with. */
    static List<String> started(Path installation) throws Exception {
        Path file = installation.resolve("started.txt");
        // Waits up to 200 times 50 ms, about 10 s; if the file never appears, readAllLines throws.
        for (int i = 0; i < 200 && !(Files.exists(file) && Files.size(file) > 0); i++) {
            Thread.sleep(50);
        }
        return Files.readAllLines(file);
    }
}
