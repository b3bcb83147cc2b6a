/*
 * Tests the Manager's Swing window in a real folder under APPDATA, which is wiped before each
 * test, while a Repo server on a free port also acts as HTTP proxy. Helpers search the component
 * tree by type and read rows and labels on the event thread. They also click buttons found by text
 * or icon file name and fill in the modal edit dialog. manager.csv holds one line per local
 * environment as name|host|port|basePath|parameters. The cases cover the local and remote views,
 * adding, editing, starting and deleting environments, and the search field.
 */
package com.cyvevan.tools.weblauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.WindowsHost;

/**
 * Runs the Manager as on Windows, with its root folder in $APPDATA/cyvevan and the server's list
 * of environments answered by the update server stand-in as proxy.
 */
class ManagerTest {

    /**
     * Needs APPDATA to be set. This is a real folder outside the temporary one.
     */
    static final Path ROOT = Paths.get(System.getenv("APPDATA"), "cyvevan");

    @TempDir
    Path temp;
    Repo repo;
    Path installation;

    /** The Manager with its dialogs answered. */
    static class TestManager extends Manager {
        /**
         * Static and cleared in serve. The Manager opened through Main.main in the first test is
         * not a TestManager, so its dialogs are not recorded.
         */
        static List<String> messages = new ArrayList<>();

        @Override
        public void showMessageDialog(String message, String title, int messageType) {
            messages.add(message);
        }

        @Override
        public int showConfirmDialog(String message, String title, int optionType, int messageType) {
            // Every confirmation is answered YES.
            return JOptionPane.YES_OPTION;
        }
    }

    @BeforeAll
    static void becomeWindows() throws Exception {
        WindowsHost.becomeWindows();
    }

    @BeforeEach
    void serve() throws Exception {
        if (Files.exists(ROOT)) {
            try (Stream<Path> files = Files.walk(ROOT)) {
                // Reverse order visits children before their parents, so each folder is already
                // empty when it is deleted. Failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(ROOT);
        repo = new Repo(temp);
        // Routes HTTP requests for other hosts through the repo server, which answers by path
        // alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(repo.port));
        // Installed environments live in folders named host-port-basePath below ROOT.
        installation = ROOT.resolve("localhost-" + repo.port + "-app");
        TestManager.messages.clear();
    }

    @AfterEach
    void close() {
        // Disposed windows no longer show, so frame() in the next test finds only that test's new
        // Manager window.
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        repo.server.stop(0);
    }

    private void writeManagerFile(String... lines) throws Exception {
        Files.write(ROOT.resolve("manager.csv"), List.of(lines));
    }

    private String managerFile() throws Exception {
        return Files.readString(ROOT.resolve("manager.csv"));
    }

    /**
     * Searches depth first in component order, so a container comes before the matches inside it;
     * used for frames, dialogs and rows alike.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    private static Frame frame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && frame.getTitle().equals("cyvevan Manager")) {
                return frame;
            }
        }
        throw new AssertionError("no Manager window");
    }

    /**
     * Each direct child of the scroll pane's view is one environment row and is cast to JPanel;
     * everything is read on the event thread.
     */
    private static List<JPanel> rows() throws Exception {
        List<JPanel> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            Container main = (Container) find(frame(), JScrollPane.class).get(0).getViewport().getView();
            for (Component row : main.getComponents()) {
                rows.add((JPanel) row);
            }
        });
        return rows;
    }

    private static String name(JPanel row) {
        // The first non-empty label is the environment name; a row without one throws
        // NoSuchElementException.
        return find(row, JLabel.class).stream().map(JLabel::getText).filter(text -> !text.isEmpty()).findFirst().get();
    }

    private static List<String> names() throws Exception {
        return rows().stream().map(ManagerTest::name).collect(Collectors.toList());
    }

    private static JPanel row(String name) throws Exception {
        return rows().stream().filter(row -> name(row).equals(name)).findFirst().get();
    }

    /** The button, or view radio button, with this text or with an icon of this file name. */
    private static AbstractButton button(Container container, String label) {
        // && binds tighter than ||. An ImageIcon loaded from a file or URL has its location as
        // description, so a file name like trash_bin.png matches the end of it.
        return find(container, AbstractButton.class).stream()
                .filter(button -> label.equals(button.getText())
                        || button.getIcon() != null && ((ImageIcon) button.getIcon()).getDescription().endsWith(label))
                .findFirst().get();
    }

    private static void click(AbstractButton button) throws Exception {
        // invokeAndWait makes the click's listeners finish before the test goes on.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static void view(String name) throws Exception {
        click(button(frame(), name));
    }

    /** Opens the modal edit dialog through the button and returns its name, host and parameter fields. */
    private static List<JTextField> openDialog(AbstractButton button) throws Exception {
        // Uses invokeLater because the click opens a modal dialog and would block until it closes.
        // The loop then polls up to 100 times 50 ms, about 5 s, for a showing JDialog.
        SwingUtilities.invokeLater(button::doClick);
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return find((JDialog) window, JTextField.class);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    private static void save(List<JTextField> fields, String name, String host, String arguments) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText(name);
            // The host is only typed into an editable field, so null is harmless when the field is
            // read-only.
            if (fields.get(1).isEditable()) {
                fields.get(1).setText(host);
            }
            fields.get(2).setText(arguments);
            // OK is looked up in the dialog that holds the fields.
            button(SwingUtilities.getWindowAncestor(fields.get(0)), "OK").doClick();
        });
    }

    @Test
    void listsItsOwnTheServersAndTheInstalledEnvironments() throws Exception {
        writeManagerFile("Mine|localhost|" + repo.port + "|/app|x=1");
        Files.createDirectories(ROOT.resolve("shop.example-8081-shop"));

        // An argument that is no configuration URL opens the Manager
        Main.main(new String[] {"not-a-url"});

        // The local view lists Mine from manager.csv and shop from the folder
        // shop.example-8081-shop. Remote lists Demo and Test from the server's config/manager.csv,
        // and clicking Remote a second time keeps that view.
        assertEquals(List.of("Mine", "shop"), names());
        view("Remote");
        assertEquals(List.of("Demo", "Test"), names());
        view("Remote");
        assertEquals(List.of("Demo", "Test"), names());
        view("Lokal");
        assertEquals(List.of("Mine", "shop"), names());
    }

    @Test
    void addsAnEnvironmentOnlyForAnAddressThatAnswers() throws Exception {
        new TestManager();
        List<JTextField> fields = openDialog(button(frame(), "+"));

        // An empty entry gives the first message. Port 1 on localhost does not answer, which gives
        // "Umgebung nicht gefunden".
        save(fields, "", "", "");
        save(fields, "", "http://localhost:1/app", "");
        assertEquals(2, TestManager.messages.size());
        assertTrue(TestManager.messages.get(1).startsWith("Umgebung nicht gefunden"), TestManager.messages.toString());

        // The stored base path is /app without the trailing slash, and the empty name becomes app.
        save(fields, "", "http://localhost:" + repo.port + "/app/", "y=2");
        assertEquals(List.of("app"), names());
        assertEquals("app|localhost|" + repo.port + "|/app|y=2\n", managerFile());
    }

    @Test
    void editsNameAndParameters() throws Exception {
        writeManagerFile("Mine|localhost|" + repo.port + "|/app|x=1");
        new TestManager();

        // design.png is the edit button's icon, and the dialog opens with the current name.
        List<JTextField> fields = openDialog(button(row("Mine"), "design.png"));
        assertEquals("Mine", fields.get(0).getText());
        // The host is null here (see save); the saved line keeps localhost and the port.
        save(fields, "Renamed", null, "y=2");

        assertEquals(List.of("Renamed"), names());
        assertEquals("Renamed|localhost|" + repo.port + "|/app|y=2\n", managerFile());
    }

    @Test
    void startsAServerEnvironmentWithItsParameters() throws Exception {
        new TestManager();
        view("Remote");

        // Starting a server environment installs it, runs it with mode=demo and adds it to the
        // local manager.csv.
        click(button(row("Demo"), "button_green_play.png"));

        assertEquals(List.of("mode=demo"), Repo.started(installation));
        assertEquals("Demo|localhost|" + repo.port + "|/app|mode=demo\n", managerFile());
    }

    @Test
    void deletesAnEnvironmentWithItsFolder() throws Exception {
        // Not the folder of the server's environments, which would keep it
        writeManagerFile("Mine|localhost|" + repo.port + "|/mine|x=1");
        Path folder = Files.createDirectories(ROOT.resolve("localhost-" + repo.port + "-mine/lib"));
        Files.writeString(folder.resolve("library.txt"), "old");
        new TestManager();

        // The folder may still exist when the click returns, so the loop below waits up to about 5
        // s.
        click(button(row("Mine"), "trash_bin.png"));

        for (int i = 0; i < 100 && Files.exists(folder.getParent()); i++) {
            Thread.sleep(50);
        }
        assertFalse(Files.exists(folder.getParent()));
        assertEquals(List.of(), names());
        // Removing the only line leaves manager.csv empty.
        assertEquals("", managerFile());
    }

    @Test
    void searchFiltersTheListAndEnterStartsTheFirstMatchInView() throws Exception {
        writeManagerFile("Mine|localhost|" + repo.port + "|/app|x=1", "Other|otherhost|9000|/app|");
        new TestManager();
        JTextField search = find(frame(), JTextField.class).get(0);

        // Also matches the server's Demo, which sorts first but is not in this view
        SwingUtilities.invokeAndWait(() -> {
            search.setText("LOCAL");
            // setText sends no key event, so a key release is dispatched for the filter. LOCAL
            // matches localhost in Mine's host regardless of case, but it does not match
            // otherhost.
            search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_L, 'L'));
        });
        assertEquals(List.of("Mine"), names());

        // postActionEvent acts as Enter in the field and starts the first match in the current
        // view, which is Mine with x=1.
        SwingUtilities.invokeAndWait(search::postActionEvent);
        assertEquals(List.of("x=1"), Repo.started(installation));
    }
}
