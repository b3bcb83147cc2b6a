/*
 * Shows a Swing window that lists environment configurations and lets the user filter, launch,
 * edit and delete them. The list is merged from three sources into the shared configurations list:
 * a remote manager.csv fetched over HTTPS, a local manager.csv in the root directory, and the
 * subdirectories of that root directory. Merging goes through findExisting, so the same host, port
 * and base path produce one row. The constructor must set rootDirectory before any reader runs,
 * and reload rebuilds the visible rows whenever the search text, the local/remote toggle or the
 * list changes. Launches and deletions run on worker threads and report back through
 * setStatusText, which hands each update to the Swing event thread; the instance also serves as
 * the LauncherWindow given to UpdateTask.
 */
package com.cyvevan.tools.weblauncher;

import com.cyvevan.tools.weblauncher.data.Configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Taskbar;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Verwaltung und Start der Umgebungen. Wird mit Aufruf ohne
 * Parameter gestartet.
 */
public class Manager implements LauncherWindow {

	/**
	 * Computed once from os.name and used for look and feel, border, inset and button sizing;
	 * detectOperatingSystem reads os.name again because it must also tell Windows Server apart.
	 */
	private static final boolean WINDOWS = System.getProperty("os.name").startsWith("Windows");

	/**
	 * Startmethode.
	 */
	public static void main(String[] args) {
		// Any argument hands the whole run to Main.main, and no manager window is built.
		if (args.length > 0) {
			Main.main(args);
			return;
		}

		if (WINDOWS) {
			try {
				// The system look and feel is applied only on Windows; if that fails the trace is
				// printed and the default look and feel stays.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		new Manager();
	}

	private JFrame frame;
	private JPanel main;
	private JLabel progress;
	private String rootDirectory;
	private List<Configuration> configurations = new ArrayList<>();
	private ImageIcon startLogo;
	private ImageIcon editLogo;
	private ImageIcon deleteLogo;
	private ImageIcon nucleusLogo;
	private ImageIcon busyLogo;
	/**
	 * Last search text applied to the list; the key listener compares against it so only real text
	 * changes trigger a reload.
	 */
	private String search = "";
	private JTextField searchField;
	private EditDialog edit;
	/**
	 * True shows only configurations flagged downloaded, false only those not downloaded; the
	 * footer radio buttons switch it.
	 */
	private boolean viewLocal = true;
	/**
	 * Only stored by setValue and returned by getValue for the LauncherWindow interface; nothing
	 * else in this class reads it.
	 */
	private long value;

	/**
	 * Konstruktor.
	 */
	public Manager() {
		// Order matters: every reader builds paths from rootDirectory, and the server list is read
		// before the local manager.csv so that a local line equal to a server entry (host, port,
		// base path and arguments) only flags that entry downloaded instead of adding a second
		// row.
		detectOperatingSystem();
		readManagerUrl();
		readManagerFile();
		readDirectory();

		frame = new JFrame("cyvevan Manager");
		frame.setIconImage(new ImageIcon(getClass().getResource("logo-crossfeed.png")).getImage());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLayout(new BorderLayout());

		// These calls create searchField, main and progress, which reload and the focus request
		// below depend on.
		createHeaderArea();
		createMainArea();
		createFooterArea();

		// The icons are loaded before reload because createPanel puts them on the row buttons;
		// loaded later, the first rows would have buttons without icons.
		startLogo = new ImageIcon(getClass().getResource("button_green_play.png"));
		editLogo = new ImageIcon(getClass().getResource("design.png"));
		deleteLogo = new ImageIcon(getClass().getResource("trash_bin.png"));
		busyLogo = new ImageIcon(getClass().getResource("link_network_green_green.png"));
		nucleusLogo = new ImageIcon(getClass().getResource("internet.png"));

		// pack gives the frame its width first; before that the width is 0, and setPanelSize would
		// leave the rows built by reload without a maximum size.
		frame.pack();
		reload();
		searchField.requestFocus();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		// The dialog is built after the frame is shown; the "+" button and the edit buttons reach
		// it through this field.
		this.edit = new EditDialog();

		frame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent evt) {
				// main holds only row panels, so the cast holds; each row's maximum width is
				// recomputed to follow the new frame width.
				for (int i = 0; i < main.getComponentCount(); i++) {
					setPanelSize((JPanel) main.getComponent(i));
				}
			}
		});

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				searchField.requestFocusInWindow();
			}
		});
	}

	/**
	 * Writes every system property, a separator line and every environment variable to a fixed
	 * file, then shows the canonical working directory; any IOException prints the trace and ends
	 * the process with -1.
	 */
	public void debugSystemProperties() {
		try {
			PrintWriter p = new PrintWriter("/Users/someuser/test.txt");

			for (Object s : System.getProperties().keySet()) {
				p.println(s + " = " + System.getProperty(s.toString()));
			}

			p.println("------------");

			for (String s : System.getenv().keySet()) {
				p.println(s + " = " + System.getenv(s));
			}

			p.close();

			JOptionPane.showMessageDialog(null, new File(System.getProperty("user.dir")).getCanonicalPath());
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Footer erzeugen.
	 */
	public void createFooterArea() {
		progress = new JLabel();
		// The preferred height of 30 keeps the footer the same height when the status text and
		// icon are cleared.
		progress.setBorder(BorderFactory.createEmptyBorder(2, 10, 3, 0));
		progress.setPreferredSize(new Dimension(10, 30));

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(progress, BorderLayout.CENTER);

		// Starts selected to match the initial value of viewLocal.
		JRadioButton local = new JRadioButton("Lokal", true);
		JRadioButton remote = new JRadioButton("Remote");

		local.addActionListener(e -> toggleViewLocal(true));
		remote.addActionListener(e -> toggleViewLocal(false));

		ButtonGroup group = new ButtonGroup();
		group.add(local);
		group.add(remote);

		JPanel radios = new JPanel();
		radios.add(local);
		radios.add(remote);
		panel.add(radios, BorderLayout.EAST);

		frame.add(panel, BorderLayout.SOUTH);
	}

	private void toggleViewLocal(boolean local) {
		viewLocal = local;
		reload();
	}

	/**
	 * Header erzeugen.
	 */
	public void createHeaderArea() {
		JButton add = new JButton("+");
		add.addActionListener(e -> {
			// Mit gedrückter Alt-Taste wird das Installationsverzeichnis geöffnet
			if ((e.getModifiers() & InputEvent.ALT_MASK) == InputEvent.ALT_MASK) {
				try {
					Desktop.getDesktop().open(new File(rootDirectory));
				} catch (IOException e1) {
					reportError("Verzeichnis kann nicht geöffnet werden", e1);
				}
			} else {
				// Without Alt the dialog opens empty, for adding a new configuration.
				edit.newConfig();
			}
		});

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(add, BorderLayout.CENTER);

		if (WINDOWS) {
			panel.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 10));
		}

		JPanel header = new JPanel();
		header.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 20));
		header.setLayout(new BorderLayout());
		header.add(panel, BorderLayout.WEST);

		searchField = new JTextField();
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// keyReleased also fires for keys that do not change the text, such as arrows; the
				// equality check avoids rebuilding the list for them.
				if (searchField.getText() == null) {
					return;
				}

				if (search.equals(searchField.getText())) {
					return;
				}

				search = searchField.getText();
				reload();
			}
		});

		// Enter launches the first configuration that passes both the search and the local/remote
		// filter, in list order, which after reload is the topmost visible row; if none passes,
		// nothing happens.
		searchField.addActionListener(e -> {
			for (Configuration c : configurations) {
				if (matchesSearch(c) && viewLocal == c.isDownloaded()) {
					launch(c, false);
					return;
				}
			}
		});

		header.add(searchField, BorderLayout.CENTER);
		frame.add(header, BorderLayout.NORTH);
	}

	/**
	 * Hauptbereich erzeugen.
	 */
	public void createMainArea() {
		main = new JPanel();
		// Rows stack vertically; setPanelSize caps each row at 60 pixels high, so BoxLayout does
		// not stretch a few rows to fill the viewport.
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));

		JScrollPane scroll = new JScrollPane(main);
		// This preferred size of the scroll pane sets the frame size that pack computes.
		scroll.setPreferredSize(new Dimension(900, 500));
		scroll.setBorder(BorderFactory.createEmptyBorder());

		JPanel scrollPanel = new JPanel();
		scrollPanel.setLayout(new BorderLayout());
		scrollPanel.add(scroll, BorderLayout.CENTER);
		scrollPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		frame.add(scrollPanel, BorderLayout.CENTER);
	}

	private void detectOperatingSystem() {
		// Windows Server is tested before plain Windows because both names start with "Windows";
		// Server uses LOCALAPPDATA, other Windows versions APPDATA.
		if (System.getProperty("os.name").startsWith("Windows Server")) {
			rootDirectory = System.getenv("LOCALAPPDATA") + "/cyvevan";
		} else if (System.getProperty("os.name").startsWith("Windows")) {
			rootDirectory = System.getenv("APPDATA") + "/cyvevan";
		} else if (System.getProperty("os.name").startsWith("Mac OS")) {
			rootDirectory = "/Applications/cyvevan";

			try {
				// Sets the dock icon through Taskbar; if the platform does not support it, the
				// exception is printed and startup continues.
				Taskbar.getTaskbar().setIconImage(new ImageIcon(getClass().getResource("logo-mac.png")).getImage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The frame does not exist yet, so the dialog has no parent; the process then ends
			// with -1.
			showMessageDialog("Betriebssystem " + System.getProperty("os.name") + " wird nicht unterstützt.", "Fehler", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
	}

	private void reload() {
		// Sorting in place also fixes the order that writeManagerFile uses and that the Enter
		// action in the search field walks.
		configurations.sort(Comparator.comparing(Configuration::getSortName));
		main.removeAll();

		for (Configuration c : configurations) {
			if (!matchesSearch(c)) {
				continue;
			}

			if (viewLocal != c.isDownloaded()) {
				continue;
			}

			main.add(createPanel(c));
		}

		// Removes the separator line under the last row only; all other rows keep theirs.
		if (main.getComponentCount() > 0) {
			((JPanel) main.getComponent(main.getComponentCount() - 1)).setBorder(null);
		}

		// Needed after removeAll and add on a visible container, or the old rows stay on screen.
		main.revalidate();
		main.repaint();
	}

	/**
	 * Builds one row: the start button, then the getNucleusURL button or a spacer, then name over
	 * host in one column, a filler taking all spare width, and at the right the edit button for
	 * entries not from the server and the delete button for downloaded ones. Name and host share a
	 * column because the name is added with column and only the host with column++.
	 */
	private JPanel createPanel(Configuration c) {
		JPanel p = new JPanel();
		setPanelSize(p);
		// A double-click on the row background or the name launches; the host field has no such
		// listener.
		p.addMouseListener(launchOnPressed(c));
		p.setBackground(Color.white);

		GridBagLayout layout = new GridBagLayout();
		p.setLayout(layout);

		JLabel nameLabel = new JLabel(c.getName());
		nameLabel.addMouseListener(launchOnPressed(c));
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, nameLabel.getFont().getSize() + 1));

		// A read-only text field, so the address shown can be selected.
		JTextField hostLabel = new JTextField(getHostName(c));
		hostLabel.setEditable(false);
		hostLabel.setBackground(Color.white);
		hostLabel.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));

		int column = 0;
		int numberOfRows = 2;

		JButton start = newButton(startLogo);
		p.add(start, new GridBagConstraints(column++, 0, 1, numberOfRows, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(8, 5, 1, 1), 0, 0));
		// Holding Alt passes legacy as true, which makes launch skip the two added client
		// arguments.
		start.addActionListener(e -> launch(c, (e.getModifiers() & InputEvent.ALT_MASK) == InputEvent.ALT_MASK));

		if (c.getNucleusURL() != null) {
			JButton nucleus = newButton(nucleusLogo);
			nucleus.addActionListener(e -> {
				try {
					Desktop.getDesktop().browse(new URI(c.getNucleusURL()));
				} catch (IOException | URISyntaxException e1) {
					reportError("Nucleus kann nicht gestartet werden", e1);
				}
			});
			p.add(nucleus, new GridBagConstraints(column++, 0, 1, numberOfRows, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(8, 3, 1, 1), 0, 0));
		} else {
			// An empty label with a left inset fills the button's place so names line up across
			// rows; on Windows 43 is the 40-pixel button plus its 3-pixel inset.
			p.add(new JLabel(), new GridBagConstraints(column++, 0, 1, numberOfRows, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, WINDOWS ? 43 : 53, 0, 0), 0, 0));
		}

		p.add(nameLabel, new GridBagConstraints(column, 0, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(10, 10, 1, 1), WINDOWS ? 1 : 0, 0));
		p.add(hostLabel, new GridBagConstraints(column++, 1, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 10, 10, 1), 1, 0));

		final JLabel filler = new JLabel();
		// The only component with weight 1.0, so it absorbs the extra width and pushes the edit
		// and delete buttons to the right edge.
		p.add(filler, new GridBagConstraints(column++, 0, 1, numberOfRows, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		if (!c.isFromServer()) {
			JButton editButton = newButton(editLogo);
			p.add(editButton, new GridBagConstraints(column++, 0, 1, numberOfRows, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 1, 1), 0, 0));
			editButton.addActionListener(e -> edit.setConfig(c));
		}

		if (c.isDownloaded()) {
			JButton delete = newButton(deleteLogo);
			delete.addActionListener(e -> delete(c));
			p.add(delete, new GridBagConstraints(column, 0, 1, numberOfRows, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 1, 8), 0, 0));
		}

		// Paints only a light gray line at the bottom of the row, 10 pixels in from each side;
		// AbstractBorder reports zero insets, so the line is drawn over the row's last pixel row.
		p.setBorder(new AbstractBorder() {
			Color color = Color.lightGray;

			@Override
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				g.setColor(color);
				g.drawLine(10, height - 1, width - 10, height - 1);
			}
		});

		return p;
	}

	public void setPanelSize(JPanel p) {
		// While the frame has no width yet the row keeps its default maximum size; a later resize
		// or reload sets it.
		if (frame.getWidth() > 0) {
			p.setMaximumSize(new Dimension(frame.getWidth() - 10, 60));
		}
	}

	public JButton newButton(ImageIcon logo) {
		JButton button = new JButton(logo);
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// On Windows all icon buttons get a fixed white 40 by 40 size.
		if (WINDOWS) {
			button.setBackground(Color.white);
			button.setPreferredSize(new Dimension(40, 40));
			button.setMaximumSize(new Dimension(40, 40));
			button.setMinimumSize(new Dimension(40, 40));
		}

		return button;
	}

	private String getHostName(Configuration c) {
		if (isLocal(c.getHost())) {
			return c.getHost();
		}

		if (c.getPort() == 80 || c.getPort() == 443) {
			return c.getProtocol() + "://" + c.getHost() + c.getBasePath();
		}

		return c.getProtocol() + "://" + c.getHost() + ":" + c.getPort() + c.getBasePath();
	}

	private void delete(Configuration c) {
		// YES_OPTION and OK_OPTION have the same value in JOptionPane, so answering Yes continues.
		if (showConfirmDialog("Wollen Sie die Umgebung wirklich löschen?", "Löschen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}

		// Anzahl der Umgebungen, die dasselbe Verzeichnis verwenden
		long count = configurations.stream()
				.filter(s -> s.isDownloaded() && c.getHost().equals(s.getHost()) && c.getPort() == s.getPort() && c.getBasePath().equals(s.getBasePath()))
				.count();

		// Entries only known locally leave the list; server entries stay, flagged not downloaded,
		// so they reappear in the remote view. The file is rewritten before reload, and it holds
		// only downloaded entries.
		if (!c.isFromServer()) {
			configurations.remove(c);
		} else {
			c.setDownloaded(false);
		}

		writeManagerFile();
		reload();

		// The count was taken before the change above and includes c itself, which is downloaded
		// since only downloaded rows have a delete button; more than one means another downloaded
		// entry with the same host, port and base path still uses the same directory, so it is
		// kept.
		if (count > 1) {
			return;
		}

		// Deleting runs on its own thread; visitFile removes each file and postVisitDirectory
		// removes each directory after its contents, so directories are empty when deleted.
		new Thread(() -> {
			try {
				String directory = getDirectoryName(c);

				if (new File(rootDirectory, directory).exists()) {
					Files.walkFileTree(Paths.get(rootDirectory, directory), new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
							File f = dir.toFile();
							setStatusText("Lösche " + f.toString());
							f.delete();
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
							File f = file.toFile();
							setStatusText("Lösche " + f.toString());
							f.delete();
							return FileVisitResult.CONTINUE;
						}
					});
				}

				setStatusText("Löschen erfolgreich");
				// Sleeps one second on this worker thread before clearing the status line.
				clearStatusText();
			} catch (IOException e) {
				reportError("Fehler bei Dateioperation", e);
			}
		}).start();
	}

	/**
	 * Builds the install folder name that readDirectory parses back. Examples: host srv, port
	 * 8080, base path /app gives "srv-8080-app"; port 80 gives "srv-app"; an empty base path gives
	 * "srv-8080-". Local host names skip the port part, so client70 with an empty base path gives
	 * "client70".
	 */
	public String getDirectoryName(Configuration c) {
		String directory = c.getHost();

		if (!isLocal(c.getHost())) {
			if (c.getPort() != 80) {
				directory = directory + "-" + c.getPort() + "-";
			} else {
				directory = directory + "-";
			}
		}

		directory = directory + (c.getBasePath().length() > 1 ? c.getBasePath().substring(1) : c.getBasePath());
		return directory;
	}

	public MouseAdapter launchOnPressed(Configuration c) {
		return new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Reacts on the second press of a double-click; Alt is read through the extended
				// modifiers here, unlike the start button.
				if (e.getClickCount() == 2) {
					launch(c, (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK);
				}
			}
		};
	}

	public boolean matchesSearch(Configuration c) {
		// Matches a substring of name, host and port joined and lowercased; for name Demo, host
		// srv, port 8080 the text is "demosrv8080", so "srv80" matches across host and port. An
		// empty search matches every entry.
		return search.equals("") || (c.getName().toLowerCase() + c.getHost().toLowerCase() + c.getPort()).contains(search.toLowerCase());
	}

	private void launch(Configuration config, boolean legacy) {
		// A worker thread keeps the window responsive; the status text set at the start is cleared
		// one second after the work ends.
		new Thread(new Runnable() {
			@Override
			public void run() {
				setStatusText("Starte " + config.getName() + " ...");

				try {
					// Local client and admin hosts are not downloaded: the prebuilt app bundle on
					// Mac OS, or the .exe otherwise, under rootDirectory/host/bin is opened
					// directly.
					if (isLocalClient(config.getHost())) {
						if (System.getProperty("os.name").startsWith("Mac OS")) {
							File f = new File(rootDirectory, config.getHost() + "/bin/Client-Mac.app");
							Desktop.getDesktop().open(f);
						} else {
							File f = new File(rootDirectory, config.getHost() + "/bin/Client.exe");
							Desktop.getDesktop().open(f);
						}
					} else if (isLocalAdmin(config.getHost())) {
						if (System.getProperty("os.name").startsWith("Mac OS")) {
							File f = new File(rootDirectory, config.getHost() + "/bin/Admin-Mac.app");
							Desktop.getDesktop().open(f);
						} else {
							File f = new File(rootDirectory, config.getHost() + "/bin/Admin.exe");
							Desktop.getDesktop().open(f);
						}
					} else {
						if (!config.isDownloaded()) {
							// The view is not reloaded here, so the row moves to the local view
							// only at the next reload.
							config.setDownloaded(true);
							// on the UI thread, which sorts and removes entries of the list that it writes
							SwingUtilities.invokeLater(Manager.this::writeManagerFile);
						}

						ArrayList<String> arguments = new ArrayList<>();

						// The two client arguments are added only outside legacy mode and when the
						// installed lib holds a 2021 jar; this URL always includes the port,
						// unlike getHostName.
						if (!legacy && is2021(config)) {
							arguments.add("client:hessian-url=" + config.getProtocol() + "://" + config.getHost() + ":" + config.getPort() + config.getBasePath());
							arguments.add("client:user=com.cyvevan.jet.client.meta.user.HessianUser");
						}

						if (!config.getArguments().isEmpty()) {
							// Arguments split on single spaces; the emptiness check avoids passing
							// one empty argument, since splitting "" yields [""].
							arguments.addAll(Arrays.asList(config.getArguments().split(" ")));
						}

						// Runs synchronously on this worker thread and reports its progress back
						// to this window.
						new UpdateTask(Manager.this, config, arguments.toArray(new String[0])).run();
					}
				} catch (IOException e) {
					reportError("Fehler bei Dateioperation", e);
				}

				clearStatusText();
			}
		}).start();
	}

	private boolean is2021(Configuration config) {
		// Looks in rootDirectory/<directory name>/lib for a file starting "jet-", ending ".jar"
		// and containing "2021"; while the environment has not been downloaded yet the folder is
		// missing and the result is false.
		File lib = new File(rootDirectory + "/" + getDirectoryName(config) + "/lib");

		if (!lib.exists()) {
			return false;
		}

		for (String f : lib.list()) {
			if (f.endsWith(".jar") && f.startsWith("jet-") && f.contains("2021")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Local installs are recognised only by these exact, case-sensitive host names.
	 */
	public boolean isLocal(String name) {
		return isLocalAdmin(name) || isLocalClient(name);
	}

	public boolean isLocalAdmin(String name) {
		return name.equals("admin50");
	}

	public boolean isLocalClient(String name) {
		return name.equals("client70") || name.equals("client71") || name.equals("client80") || name.equals("client81");
	}

	/**
	 * Turns every subdirectory of rootDirectory back into a configuration, reversing
	 * getDirectoryName; plain files are ignored and a missing root adds nothing.
	 */
	private void readDirectory() {
		File parent = new File(rootDirectory);

		if (!parent.exists() || !parent.isDirectory()) {
			return;
		}

		for (File f : parent.listFiles()) {
			if (!f.isFile()) {
				Configuration config = new Configuration();

				String name = f.getName();
				int port = 80;

				// Verzeichnisname hat die Form host-port-basispfad bzw. host-basispfad
				if (!name.startsWith("erp.dev.corp.example")) {
					// Every segment made only of digits overwrites port, so the last such segment
					// wins: "srv-8080-app" gives 8080. Names starting with the excluded prefix
					// skip this scan and keep 80.
					for (String s : name.split("-")) {
						if (!s.chars().filter(i -> !Character.isDigit(i)).findAny().isPresent()) {
							port = Integer.parseInt(s);
						}
					}
				}

				config.setPort(port);

				String portString = "-" + port + "-";
				// For "srv-8080-app", "-8080-" is found at 3, giving host "srv" and base path
				// "app"; for a port-80 name "-80-" is usually absent, the index becomes the
				// length, and the whole name is the host with an empty base path.
				int index = name.indexOf(portString);

				if (index < 0) {
					index = name.length();
				}

				String host = name.substring(0, index);
				String basePath = name.substring(Math.min(name.length(), index + portString.length()));

				// For that prefix the text after it and its dash becomes the base path and the
				// host is fixed to the prefix.
				if (host.startsWith("erp.dev.corp.example-")) {
					basePath = host.substring(21);
					host = "erp.dev.corp.example";
				}

				// A non-empty base path becomes the display name; otherwise the host is shortened
				// by a leading "jet." and the known domain suffixes.
				if (!basePath.equals("")) {
					name = basePath;
					basePath = "/" + basePath;
				} else {
					name = host;

					if (name.startsWith("jet.")) {
						name = name.substring(4);
					}

					name = name.replace(".corp.example", "");
					name = name.replace(".nucleus.cloud-dev.example", "");
					name = name.replace(".nucleus.cloud.example", "");
				}

				// The protocol follows only the port: 443 gives https, any other port http.
				config.setProtocol(config.getPort() == 443 ? "https" : "http");
				config.setBasePath(basePath);
				config.setConfigFileName("/client.xml");

				config.setName(name);
				config.setHost(host);
				config.setDownloaded(true);

				// Compared without arguments; an entry already known from a manager.csv is only
				// flagged downloaded, so a folder never adds a second row for it.
				Configuration existing = findExisting(config, false);

				if (existing != null) {
					existing.setDownloaded(true);
				} else {
					addConfiguration(config);
				}
			}
		}
	}

	/**
	 * Returns the first entry with the same port, host and base path, and with compareArguments
	 * also the same arguments string; null when none matches.
	 */
	private Configuration findExisting(Configuration c, boolean compareArguments) {
		for (Configuration s : configurations) {
			if (s.getPort() == c.getPort() && s.getHost().equals(c.getHost()) && s.getBasePath().equals(c.getBasePath()) && (!compareArguments || s.getArguments().equals(c.getArguments()))) {
				return s;
			}
		}

		return null;
	}

	private void addConfiguration(Configuration c) {
		// Only entries added through here get a getNucleusURL value: "jet." hosts under the two
		// cloud domains get protocol plus the host without "jet.", and three fixed host and port
		// pairs get fixed addresses. Rows show the extra button only when it is set.
		if (c.getHost().endsWith("nucleus.cloud.example") && c.getHost().startsWith("jet.")) {
			c.setNucleusURL(c.getProtocol() + "://" + c.getHost().substring(4));
		}

		if (c.getHost().endsWith("nucleus.cloud-dev.example") && c.getHost().startsWith("jet.")) {
			c.setNucleusURL(c.getProtocol() + "://" + c.getHost().substring(4));
		}

		if (c.getHost().equals("srvdev01.corp.example") && c.getPort() == 11028) {
			c.setNucleusURL("https://dev.nucleus.cloud-dev.example");
		}

		if (c.getHost().equals("srvdmo02.corp.example") && c.getPort() == 11218) {
			c.setNucleusURL("https://demo.nucleus.cloud.example");
		}

		if (c.getHost().equals("srvprod01.corp.example") && c.getPort() == 11108) {
			c.setNucleusURL("https://tenant.nucleus.cloud.example");
		}

		// Appended unsorted; reload sorts the list.
		configurations.add(c);
	}

	private void readManagerFile() {
		// A missing file is skipped silently; this runs before the frame exists, so an error
		// dialog has no parent.
		File managerFile = new File(rootDirectory, "manager.csv");

		if (!managerFile.exists()) {
			return;
		}

		try (BufferedReader reader = new BufferedReader(new FileReader(managerFile))) {
			readManagerLines(reader, false);
		} catch (IOException e) {
			reportError("manager.csv konnte nicht gelesen werden", e);
		}
	}

	/**
	 * Each line not starting with "#" is name|host|port|basePath|arguments; missing trailing
	 * fields become "", 0, "" and "". Example: "Demo|srv|8080||" splits to three elements because
	 * trailing empty strings are dropped, so base path and arguments are "". A non-numeric port
	 * throws NumberFormatException out of this method.
	 */
	public void readManagerLines(BufferedReader reader, boolean fromServer) throws IOException {
		String line;

		while ((line = reader.readLine()) != null) {
			String[] elements = line.split("\\|");

			if (!line.startsWith("#")) {
				Configuration config = new Configuration();
				config.setName(elements[0]);
				config.setHost(elements.length >= 2 ? elements[1] : "");
				config.setPort(elements.length >= 3 ? Integer.parseInt(elements[2]) : 0);
				config.setBasePath(elements.length >= 4 ? elements[3] : "");
				config.setArguments(elements.length >= 5 ? elements[4] : "");
				config.setProtocol(config.getPort() == 443 ? "https" : "http");
				config.setConfigFileName("/client.xml");
				config.setFromServer(fromServer);
				// Server lines start as not downloaded, local lines as downloaded.
				config.setDownloaded(!fromServer);

				Configuration existing = findExisting(config, true);

				// A local line matching an earlier entry only flags it downloaded; a server line
				// matching an earlier entry is dropped.
				if (!fromServer && existing != null) {
					existing.setDownloaded(true);
				}

				if (existing == null) {
					addConfiguration(config);
				}
			}
		}
	}

	private void readManagerUrl() {
		// Any IOException is ignored, so without network the manager lists only local data.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL("https://webportal.corp.example/config/manager.csv").openStream()))) {
			readManagerLines(reader, true);
		} catch (IOException ignore) {
		}
	}

	public void reportError(String message, Exception e) {
		e.printStackTrace();
		showMessageDialog(message + ": " + e.getClass().getSimpleName() + ": " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Writes only downloaded entries, in the current list order and in the format readManagerLines
	 * reads; downloaded server entries are written too, and at the next start they match their
	 * server line and are only flagged. mkdirs creates the root directory if it is missing.
	 */
	private void writeManagerFile() {
		File managerFile = new File(rootDirectory, "manager.csv");
		managerFile.getParentFile().mkdirs();

		try (PrintWriter writer = new PrintWriter(managerFile)) {
			for (Configuration e : configurations) {
				if (!e.isDownloaded()) {
					continue;
				}

				writer.print(e.getName());
				writer.print("|");
				writer.print(e.getHost());
				writer.print("|");
				writer.print(e.getPort());
				writer.print("|");
				writer.print(e.getBasePath());
				writer.print("|");
				writer.println(e.getArguments() == null ? "" : e.getArguments());
			}
		} catch (IOException e) {
			reportError("manager.csv konnte nicht schrieben werden", e);
		}
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {

	}

	@Override
	public void setStatusText(String text) {
		// May be called from any thread; the update runs on the event thread. Non-empty text while
		// no icon is shown sets the busy icon and wait cursor, empty text removes both, so the
		// icon marks the busy state.
		SwingUtilities.invokeLater(() -> {
			if (progress.getIcon() == null && !"".equals(text)) {
				progress.setIcon(busyLogo);
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}

			if (progress.getIcon() != null && "".equals(text)) {
				progress.setIcon(null);
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			progress.setText(text);
		});
	}

	/**
	 * Blocks the calling thread for one second, so it must run on a worker thread, as it does
	 * here; an interruption is ignored and the text is still cleared.
	 */
	public void clearStatusText() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore) {
		}

		setStatusText("");
	}

	@Override
	public void setMaximum(long totalDownloadSize) {

	}

	@Override
	public void setToolTipText(String installationPath) {

	}

	@Override
	public void showMessageDialog(String message, String title, int messageType) {
		JOptionPane.showMessageDialog(frame, message, title, messageType);
	}

	@Override
	public int showConfirmDialog(String message, String title, int optionType, int messageType) {
		return JOptionPane.showConfirmDialog(frame, message, title, optionType, messageType);
	}

	@Override
	public long getValue() {
		return value;
	}

	@Override
	public void setValue(long progress) {
		this.value = progress;
	}

	@Override
	public void exit(int code) {

	}

	@Override
	public void startDownload(com.cyvevan.tools.weblauncher.data.File file) {
		// Shows the path of each file as the download code starts it.
		setStatusText("Lade " + file.getPath() + " ...");
	}

	/**
	 * Returns one shared label with the same icon for every cell, whatever the value, selection or
	 * focus.
	 */
	class ImageRenderer extends DefaultTableCellRenderer {
		JLabel lbl = new JLabel();
		ImageIcon icon = new ImageIcon(getClass().getResource("logo-opn.png"));

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			lbl.setIcon(icon);
			return lbl;
		}
	}

	/**
	 * One modal dialog reused for both adding and editing; a null config means a new entry.
	 */
	private class EditDialog extends JDialog {

		private Configuration config;
		private JTextField name = new JTextField();
		private JTextField host = new JTextField();
		private Color white;
		private JTextField arguments = new JTextField();

		public EditDialog() {
			super(Manager.this.frame, true);
			// Keeps the field's default background so newConfig can restore it after setConfig
			// greyed the host field.
			white = host.getBackground();

			setLayout(new BorderLayout());

			JPanel center = new JPanel();
			center.setLayout(new GridBagLayout());
			center.add(new JLabel("Name"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 5, 5));
			center.add(name, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 15), 5, 5));
			center.add(new JLabel("Host"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 5, 5));
			center.add(host, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 15), 5, 5));
			// Row 2 is left empty; GridBagLayout gives an empty row no height.
			center.add(new JLabel("Parameter"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 5, 5));
			center.add(arguments, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 15), 5, 5));

			JPanel bottom = new JPanel();
			JButton ok = new JButton("OK");
			ok.addActionListener(e -> save());
			bottom.add(ok);
			JButton cancel = new JButton("Abbrechen");
			cancel.addActionListener(e -> setVisible(false));
			bottom.add(cancel);

			add(center, BorderLayout.CENTER);
			add(bottom, BorderLayout.SOUTH);
			setSize(new Dimension(400, 200));
			setLocationRelativeTo(null);
		}

		public void newConfig() {
			this.config = null;
			setTitle("Neu");
			name.setText("");
			host.setText("");
			arguments.setText("");
			host.setEditable(true);
			host.setBackground(white);
			name.requestFocusInWindow();
			setVisible(true);
		}

		public void setConfig(Configuration c) {
			this.config = c;
			setTitle("Bearbeiten");
			arguments.setText(c.getArguments());
			name.setText(c.getName());
			// The host field shows the formatted address and is locked, since host, port and base
			// path identify the entry and its install folder.
			host.setText(getHostName(c));
			host.setEditable(false);
			host.setBackground(Color.lightGray);
			name.requestFocusInWindow();
			setVisible(true);
		}

		public void save() {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			if (config == null) {
				try {
					String url = host.getText();

					if (url.endsWith("/")) {
						url = url.substring(0, url.length() - 1);
					}

					if (!url.endsWith("/client.xml")) {
						url = url + "/client.xml";
					}

					new URL(url).openConnection().connect();
					config = Main.configureBaseConfiguration(new URL(url));
				} catch (IOException e) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					showMessageDialog("Umgebung nicht gefunden: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			config.setDownloaded(true);

			if (name.getText().isEmpty()) {
				// An empty name defaults to the base path without its leading slash, or to the
				// host when there is no base path.
				name.setText(config.getBasePath().equals("") ? config.getHost() : config.getBasePath().substring(1));
			}

			config.setName(name.getText());
			config.setArguments(arguments.getText());

			// An edited entry is already in the list and nothing is added; a new one equal to an
			// existing entry, including arguments, renames that entry and flags it downloaded
			// instead of adding a second row.
			if (!configurations.contains(config)) {
				Configuration c = findExisting(config, true);

				if (c != null) {
					c.setName(config.getName());
					c.setDownloaded(true);
				} else {
					addConfiguration(config);
				}
			}

			// Saves to manager.csv, then rebuilds the rows, before hiding the dialog.
			writeManagerFile();
			reload();
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			setVisible(false);
		}

	}
}
