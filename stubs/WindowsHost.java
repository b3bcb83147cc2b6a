// Stand-in for a Windows desktop, where the Manager runs (it refuses other systems but macOS):
// readies the JDK's fonts, sockets, preferences and processes under the real OS name, then names
// the OS "Windows 10" and starts the program. The Manager's root folder is then $APPDATA/cyvevan.
// With no TLS here, it sends HTTPS requests, such as the Manager's for the server's list, as plain
// HTTP, so that the update server stand-in answers them as HTTP proxy.
// Run: APPDATA=DIR java -cp target/weblauncher.jar stubs/WindowsHost.java [ARGS...]
package stubs;

import com.cyvevan.tools.weblauncher.Main;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.prefs.Preferences;

import javax.swing.JLabel;

public class WindowsHost {

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        becomeWindows();
        Main.main(args);
    }

    public static void becomeWindows() throws IOException, ClassNotFoundException {
        // Set before this, an os.name of Windows breaks the Linux setup of fonts, sockets,
        // preferences and processes
        JLabel label = new JLabel("ready");
        label.getFontMetrics(label.getFont()).stringWidth(label.getText());
        new ServerSocket(0).close();
        Preferences.userRoot();
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows 10");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // A URL without a port keeps -1, so the request goes to HTTP's port 80, not 443.
                return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
            }
        });
    }
}
