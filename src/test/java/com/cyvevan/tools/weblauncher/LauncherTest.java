/*
 * Tests the launcher end to end against a Repo server on localhost, with user.home redirected into
 * the temporary folder. start runs an UpdateTask directly on the test thread with a Window that
 * records exit codes, dialog texts and downloads, and that answers every confirmation with a fixed
 * choice. Repo.started then waits for the argument file written by the started application. The
 * cases are a fresh install in a separate JVM, an incremental update, a file that cannot be
 * fetched or written, and running from the cached configuration when the server fails.
 */
package com.cyvevan.tools.weblauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    @TempDir
    Path temp;
    Repo repo;
    Path installation;

    /** The launcher panel with its exit and dialogs caught. */
    static class Window extends Main {
        int exitCode = -1;
        int answer;
        List<String> messages = new ArrayList<>();
        List<String> downloads = new ArrayList<>();

        @Override
        public void exit(int code) {
            exitCode = code;
        }

        @Override
        public int showConfirmDialog(String message, String title, int optionType, int messageType) {
            messages.add(message);
            return answer;
        }

        @Override
        public void showMessageDialog(String message, String title, int messageType) {
            messages.add(message);
        }

        /**
         * Records the path only; Main's own startDownload is not called.
         */
        @Override
        public void startDownload(com.cyvevan.tools.weblauncher.data.File file) {
            downloads.add(file.getPath());
        }
    }

    @BeforeEach
    void serve() throws Exception {
        repo = new Repo(Files.createDirectory(temp.resolve("repo")));
        // Places the installation below temp, in a folder named after the host identifier
        // localhost-PORT-app.
        System.setProperty("user.home", temp.toString());
        installation = temp.resolve("cyvevan/localhost-" + repo.port + "-app");
    }

    private Window start(int answer) throws Exception {
        Window window = new Window();
        window.answer = answer;
        // run is called directly, so the whole update finishes before start returns. Each start
        // passes the single extra argument a=1.
        new UpdateTask(window, Main.configureBaseConfiguration(new URL(repo.url())), new String[] {"a=1"}).run();
        return window;
    }

    @Test
    void firstStartInstallsEverythingAndRunsTheCommandWithFileAndPropertyArguments() throws Exception {
        Path wlaFile = Files.write(temp.resolve("args.wla"), List.of("fromFile=1", "", "fromFile=2"));
        // Runs a separate JVM from target/classes, so the project must be built first. The
        // preference root is moved into temp as well, and javaws.clientArg.mode=demo is passed as
        // a system property.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "-Duser.home=" + temp, "-Djava.util.prefs.userRoot=" + temp.resolve("prefs"), "-Djavaws.clientArg.mode=demo",
                Main.class.getName(), repo.url(), "wlaFile=" + wlaFile, "extra").redirectErrorStream(true).redirectOutput(temp.resolve("launcher.log").toFile()).start();

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // The arguments come in this order: the lines of the wlaFile with the blank one dropped,
        // then the plain command-line argument, then the javaws.clientArg property as mode=demo.
        assertEquals(List.of("fromFile=1", "fromFile=2", "extra", "mode=demo"), Repo.started(installation));
        for (String file : List.of("client.xml", "settings.properties", "lib/library.txt", "bin/start.sh")) {
            assertEquals(Files.readString(repo.dir.resolve("app").resolve(file)), Files.readString(installation.resolve(file)), file);
        }
        assertTrue(Files.readString(installation.resolve("installedversion.xml")).contains("library.txt"));
    }

    @Test
    void secondStartFetchesOnlyNewAndChangedFilesAndDeletesRemovedOnes() throws Exception {
        assertEquals(0, start(JOptionPane.YES_OPTION).exitCode);
        assertEquals(List.of("a=1"), Repo.started(installation));
        Path app = repo.dir.resolve("app");
        Files.writeString(app.resolve("settings.properties"), "greeting=Hi\n");
        // A timestamp different from the one installed, so the version lists disagree and the file
        // is fetched again.
        app.resolve("settings.properties").toFile().setLastModified(1000);
        Files.delete(app.resolve("lib/library.txt"));
        Files.createDirectories(app.resolve("data"));
        Files.writeString(app.resolve("data/new.txt"), "new");
        // Removed so that Repo.started waits for the next run's file instead of reading the old
        // one.
        Files.delete(installation.resolve("started.txt"));

        Window window = start(JOptionPane.YES_OPTION);

        // Exactly the changed and the new file are downloaded; they are compared as a set, so
        // order does not matter.
        assertEquals(Set.of("/settings.properties", "/data/new.txt"), Set.copyOf(window.downloads));
        assertEquals("greeting=Hi\n", Files.readString(installation.resolve("settings.properties")));
        assertEquals("new", Files.readString(installation.resolve("data/new.txt")));
        assertFalse(Files.exists(installation.resolve("lib/library.txt")));
        assertEquals(List.of("a=1"), Repo.started(installation));
        assertEquals(0, window.exitCode);
    }

    @Test
    void aFileThatCannotBeFetchedOrWrittenStopsTheUpdateAndTheUserDecides() throws Exception {
        // A directory where the file should go makes writing it fail.
        Files.createDirectories(installation.resolve("settings.properties"));
        Window blocked = start(JOptionPane.NO_OPTION);
        // Answering NO to the error dialog ends with exit code 8.
        assertEquals(8, blocked.exitCode);
        assertTrue(blocked.messages.get(0).startsWith("The file 'settings.properties' could not be written."), blocked.messages.toString());

        Files.delete(installation.resolve("settings.properties"));
        assertEquals(0, start(JOptionPane.YES_OPTION).exitCode);
        Path app = repo.dir.resolve("app");
        Files.writeString(app.resolve("settings.properties"), "greeting=Hi\n");
        app.resolve("settings.properties").toFile().setLastModified(1000);
        // HttpServer picks the longest matching context, so this path now answers 500 while every
        // other path is still served from the repo.
        repo.server.createContext("/app/settings.properties", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });

        Window refused = start(JOptionPane.NO_OPTION);
        assertEquals(8, refused.exitCode);
        assertTrue(refused.messages.get(0).startsWith("The file 'settings.properties' was not found on the server."), refused.messages.toString());
        // The failed fetch leaves the previously installed copy, which is still the original from
        // stubs/repo.
        assertEquals(Files.readString(Paths.get("stubs/repo/app/settings.properties")), Files.readString(installation.resolve("settings.properties")));
    }

    @Test
    void withTheServerDownTheCachedConfigurationIsUsedAndTheUserDecides() throws Exception {
        assertEquals(0, start(JOptionPane.YES_OPTION).exitCode);
        assertEquals(List.of("a=1"), Repo.started(installation));
        Files.delete(installation.resolve("started.txt"));
        // An error status for client.xml: the cached copy is used, and kept
        repo.server.createContext("/app/client.xml", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // Exit code 0, and the application starts again with the cached client.xml.
        assertEquals(0, start(JOptionPane.YES_OPTION).exitCode);
        assertEquals(List.of("a=1"), Repo.started(installation));
        Files.delete(installation.resolve("started.txt"));
        repo.server.stop(0);

        // With the server stopped the version list cannot be read, so NO ends with exit code 8 and
        // nothing is started.
        Window refused = start(JOptionPane.NO_OPTION);
        assertEquals(8, refused.exitCode);
        assertTrue(refused.messages.get(0).startsWith("The version list could not be read."), refused.messages.toString());
        assertFalse(Files.exists(installation.resolve("started.txt")));

        // YES runs the already installed application anyway.
        assertEquals(0, start(JOptionPane.YES_OPTION).exitCode);
        assertEquals(List.of("a=1"), Repo.started(installation));
    }
}
