package com.cyvevan.tools.weblauncher;

import com.cyvevan.tools.weblauncher.data.Configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class Main extends JPanel implements LauncherWindow {

    private JProgressBar progressBar;

    private ImageIcon image;
    private boolean imageLoaded = false;

    private static final String clientArgumentPrefix = "javaws.clientArg.";

    private long currentProgress;

    static {
        // Only set when absent, so a value given on the command line wins.
        if (System.getProperty("java.net.useSystemProxies") == null) {
            // Enable system proxies by default unless it was explicitly overridden
            System.setProperty("java.net.useSystemProxies", "true");
        }
    }

    public Main() {
        // With no layout manager the progress bar is placed only by its explicit bounds.
        setLayout(null);

        UIManager.put("ProgressBarUI", BasicProgressBarUI.class.getCanonicalName());
        UIManager.put("ToolTipUI", BasicToolTipUI.class.getCanonicalName());
        UIManager.put("ProgressBar.border", BorderFactory.createMatteBorder(1, 0, 1, 0, Color.gray));
        UIManager.put("ProgressBar.background", Color.white);
        UIManager.put("ProgressBar.foreground", Color.lightGray);
        UIManager.put("ProgressBar.selectionForeground", Color.darkGray);
        UIManager.put("ProgressBar.selectionBackground", Color.darkGray);
        UIManager.put("ToolTip.background", Color.lightGray);
        UIManager.put("ToolTip.foreground", Color.darkGray);
        UIManager.put("ToolTip.border", BorderFactory.createLineBorder(Color.darkGray, 1));

        // Create JProgressBar
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        // Bounds can be overridden by integer system properties; missing or non-numeric values
        // fall back to the defaults.
        progressBar.setBounds(Integer.getInteger("splashScreen.progress.x", 0), Integer.getInteger("splashScreen.progress.y", 204), Integer.getInteger("splashScreen.progress.width", 440), Integer.getInteger("splashScreen.progress.height", 41));
        add(progressBar);

        // Load splash screen image
        image = loadSplashScreenImage();
        if (image != null) {
            // The preferred size is 2 px smaller than the image, matching the -1 px offset used
            // when painting.
            setPreferredSize(new Dimension(image.getIconWidth() - 2, image.getIconHeight() - 2));
        }
    }

    @Override
    public void paintComponent(final Graphics g) {
        // The image is loaded a second time on first paint; a null result simply paints nothing.
        if (!imageLoaded) {
            image = loadSplashScreenImage();
            imageLoaded = true;
        }


        //image hat zu viel Kontur, deshalb verschieben wir ihn um je -1 px und erweitern und verkleinern ihn um 1 px:
        if (image != null) {
            g.drawImage(image.getImage(), -1, -1, image.getIconWidth(), image.getIconHeight(), null);
        }
    }

    /**
     * Create ImageIcon from classpath resource.
     */
    private ImageIcon loadSplashScreenImage() {
        String splashPath = getSystemProperty("splashScreen.path", "com/cyvevan/tools/weblauncher/startscreen-opn.png");
        return loadImage(splashPath);
    }

    private ImageIcon loadLogo() {
        String logoPath = getSystemProperty("logo.path", "com/cyvevan/tools/weblauncher/logo-opn.png");
        return loadImage(logoPath);
    }

    public ImageIcon loadImage(String imagePath) {
        ClassLoader classLoader = getClass().getClassLoader();
        URL imageURL = classLoader.getResource(imagePath);

        if (imageURL == null) {
            return null;
        }
        return new ImageIcon(imageURL);
    }

    @Override
    public void setMaximum(final long maximum) {
        // We scale the bytes to kilobytes, so that large sizes still fit into the int range of the progress bar
        progressBar.setMaximum((int) (maximum / 1024));
    }

    @Override
    public void setValue(long currentProgress) {
        // The exact byte count is kept here, so getValue returns bytes, not the scaled kilobytes
        // shown by the bar.
        this.currentProgress = currentProgress;

        // We scale the bytes to kilobytes, so that large sizes still fit into the int range of the progress bar
        progressBar.setValue((int) (currentProgress / 1024));
    }

    @Override
    public long getValue() {
        return currentProgress;
    }

    @Override
    public void setIndeterminate(final boolean indeterminate) {
        // Queued on the Swing event thread, unlike the other setters, which touch the bar directly
        // on the caller's thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setIndeterminate(indeterminate);
            }
        });
    }

    @Override
    public void setStatusText(String text) {
        progressBar.setString(text);
    }

    public static void main(String[] args) {
        List<String> clientArgs = new ArrayList<>();

        URL url = extractParameters(args, clientArgs);

        // Anything without an XML configuration URL is handed to Manager instead of starting the
        // launcher window.
        if (url == null || !url.toString().endsWith(".xml")) {
            Manager.main(new String[0]);
            return;
        }
        //Hier wird das Fenster des Launchers erzeugt.
        JFrame frame = new JFrame("cyvevan Weblauncher");

        //Das Panel mit Startbild und Fortschrittsbalken wird erzeugt.
        Main progressIndicator = new Main();
        ImageIcon logo = progressIndicator.loadLogo();

        //Wenn das Bild-Objekt nicht "null" ist, wird das Logo gesetzt.
        if (logo != null) {
            frame.setIconImage(logo.getImage());
        }


        // Hierüber wird das Startbild samt Fortschrittsbalken im Fenster angezeigt.
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(progressIndicator, BorderLayout.CENTER);


        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.setResizable(false);
        frame.pack();
        center(frame);
        frame.setVisible(true);

        // Retrieve any arguments specified by the JNLP marked with the javaws.clientArg. prefix
        for (String property : System.getProperties().stringPropertyNames()) {
            if (property.startsWith(clientArgumentPrefix)) {
                // Remove the prefix and then add this argument
                clientArgs.add(property.substring(clientArgumentPrefix.length()) + "=" + System.getProperty(property));
            }
        }

        Configuration baseConfig = configureBaseConfiguration(url);

        UpdateTask updateTask = new UpdateTask(progressIndicator, baseConfig, clientArgs.toArray(new String[0]));
        updateTask.start();
    }

    private static URL extractParameters(String[] args, List<String> clientArgs) {
        String line = null;
        try {
            // No arguments, or "+" as the first one, switches to reading arguments from the
            // bundled resource instead of the command line.
            if (args.length > 0 && !args[0].equals("+")) {

                //Wenn ein Parameter "wlaFile" mitgegeben wurde, wird das darin angegebene File eingelesen und
                //dessen Zeilen werden in clientArgs eingetragen.
                for (String arg : args) {
                    if (arg.startsWith("wlaFile")) {
                        // Only an argument with exactly one "=" is used; a path that itself
                        // contains "=" splits into more parts and is ignored.
                        String[] wlafArg = arg.split("=");
                        if (wlafArg.length == 2) {
                            String wlaFilePath = wlafArg[1];
                            File wlaFile = new File(wlaFilePath);
                            if (wlaFile.exists()) {
                                try (BufferedReader in = new BufferedReader(new FileReader(wlaFile))) {
                                    while ((line = in.readLine()) != null) {
                                        // Blank lines are skipped, but non-blank lines are added
                                        // untrimmed.
                                        if (!line.trim().isEmpty()) {
                                            clientArgs.add(line);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        clientArgs.add(arg);
                    }
                }
            } else {
                //Wenn kein Parameter mitgegeben wurde oder der erste Parameter "+" war, werden die Argumente aus
                //der Ressource "arguments.txt" gelesen.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(Main.class.getResourceAsStream("arguments.txt")))) {
                    while ((line = in.readLine()) != null) {

                        //Wenn Argumente den Hostnamen oder den Port eines zu nutzenden Proxys angeben, werden diese als System-Parameter
                        //gesetzt um sie später nutzen zu können.
                        if (line.startsWith("proxyHost=")) {
                            System.setProperty("http.proxyHost", line.substring("proxyHost=".length()));
                            System.setProperty("https.proxyHost", line.substring("proxyHost=".length()));
                        } else if (line.startsWith("proxyPort=")) {
                            System.setProperty("http.proxyPort", line.substring("proxyPort=".length()));
                            System.setProperty("https.proxyPort", line.substring("proxyPort=".length()));
                        } else {
                            if (!line.trim().isEmpty()) {
                                clientArgs.add(line);
                            }
                        }
                    }
                }

                if (args.length > 0) {
                    // Starting at index 1 skips the leading "+" marker.
                    for (int i = 1; i < args.length; i++) {
                        clientArgs.add(args[i]);
                    }
                }
            }

            // The first collected argument is taken as the configuration URL and removed, so only
            // the rest reach the update task. An empty list or a malformed URL throws here and the
            // method returns null.
            return new URL(clientArgs.remove(0));
        } catch (Exception e) {
            return null;
        }
    }

    static Configuration configureBaseConfiguration(URL url) {
        Configuration baseConfig = new Configuration();

        baseConfig.setProtocol(url.getProtocol());
        baseConfig.setHost(url.getHost());
        // An explicit port is used as given; otherwise the protocol default applies, e.g. 443 for
        // https.
        baseConfig.setPort(url.getPort() == -1 ? url.getDefaultPort() : url.getPort());

        String urlPath = url.getPath();
        // The base path is everything before the last slash and the file name keeps that slash,
        // e.g. "/app/cfg/launch.xml" gives "/app/cfg" and "/launch.xml".
        baseConfig.setBasePath(urlPath.substring(0, urlPath.lastIndexOf('/')));
        baseConfig.setConfigFileName(urlPath.substring(urlPath.lastIndexOf('/')));

        return baseConfig;
    }

    public static void center(final Window w) {
        Dimension windowSize;
        final Dimension screenSize;

        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        windowSize = w.getSize();

        // Clamping to the screen keeps the computed location at zero or above for oversized
        // windows.
        if (windowSize.height > screenSize.height) {
            windowSize.height = screenSize.height;
        }
        if (windowSize.width > screenSize.width) {
            windowSize.width = screenSize.width;
        }

        w.setLocation((screenSize.width - windowSize.width) / 2, (screenSize.height - windowSize.height) / 2);
    }

    /**
     * Retrieve the JNLP property under the key specified, falling back to the plain system property. If neither one is
     * specified, this method will return null
     */
    public static String getSystemProperty(String key) {
        // The "jnlp." prefixed key takes precedence over the plain key.
        String value = System.getProperty("jnlp." + key);
        if (value == null) {
            value = System.getProperty(key);
        }
        return value;
    }

    public static String getSystemProperty(String key, String defaultValue) {
        String value = getSystemProperty(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    @Override
    public void showMessageDialog(String message, String title, int messageType) {
        JOptionPane.showMessageDialog(this, message, title, messageType);
    }

    @Override
    public int showConfirmDialog(String message, String title, int optionType, int messageType) {
        return JOptionPane.showConfirmDialog(this, message, title, optionType, messageType);
    }

    @Override
    public void exit(int code) {
        System.exit(code);
    }

    @Override
    public void startDownload(com.cyvevan.tools.weblauncher.data.File file) {
    }
}
