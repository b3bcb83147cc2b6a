package com.cyvevan.tools.weblauncher;

import com.cyvevan.tools.weblauncher.data.Configuration;
import com.cyvevan.tools.weblauncher.data.File;
import com.cyvevan.tools.weblauncher.data.FileSystemWrapper;
import com.cyvevan.tools.weblauncher.data.Folder;
import com.cyvevan.tools.weblauncher.xml.ConfigurationParser;
import com.cyvevan.tools.weblauncher.xml.FileVersionParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

/**
 * Thread that runs the update process and launches the application afterwards
 */
public class UpdateTask extends Thread {

	private static final Logger log = Logger.getLogger(UpdateTask.class.getName());
	
	private static final String INSTALLEDVERSION_XML = "installedversion.xml";
	
	private LauncherWindow progressIndicator;
	
	private Configuration config;
	
	private String os;
	
	private ResourceBundle languageBundle = null;

	private String[] additionalArguments;
	
	private String cachedVersionList;
	
	private HttpClient client = HttpClient.newHttpClient();
	
	/**
	 * Ctor
	 * 
	 * @param progressIndicator
	 * @param baseConfig
	 * @param additionalArguments 
	 */
	public UpdateTask(LauncherWindow progressIndicator, Configuration baseConfig, String[] additionalArguments) {
		this.config = baseConfig;
		this.progressIndicator = progressIndicator;
		this.additionalArguments = additionalArguments;
		
		//set current OS for later use
		this.os = System.getProperty("os.name");
	}

	/**
	 * Run it...
	 */
	public void run() {
		try {
			languageBundle = ResourceBundle.getBundle("com.cyvevan.tools.weblauncher.Main");
		} catch (MissingResourceException ex) {
			languageBundle = null;
		}
		
		/*
		 * If the default Locale.ROOT isn't offered as bundle, use the ENGLISH one
		 * explicitly.
		 */
		if (languageBundle == null) {
			try {
				languageBundle = ResourceBundle.getBundle("com.cyvevan.tools.weblauncher.Main", Locale.ENGLISH);
			} catch (MissingResourceException ex) {
				languageBundle = null;
			}
		}
		
		try {
			// first we configure ourselves
			this.progressIndicator.setIndeterminate(true);
			
			loadConfiguration(additionalArguments);

			String lang = config.getLanguage();
			// Without a configured language, the bundle is looked up for German.
			if (lang == null) {
				lang = "de";
			}
			
			// re-set the language bundle for the configured language
			try {
				languageBundle = ResourceBundle.getBundle("com.cyvevan.tools.weblauncher.Main", new Locale(lang));
			} catch (MissingResourceException ex) {
				languageBundle = null;
			}
			
			/*
			 * If the configured Locale isn't offered as bundle, try to get the ENGLISH one
			 * explicitly as a last resort.
			 */
			if (languageBundle == null) {
				try {
					languageBundle = ResourceBundle.getBundle("com.cyvevan.tools.weblauncher.Main", Locale.ENGLISH);
				} catch (MissingResourceException ex) {
					languageBundle = null;
				}
			}
			
			// read old version list
			this.progressIndicator.setStatusText(languageBundle.getString("load_config") );
			Folder oldVersionList = getInstalledVersionList();
	
			// and its now current one
			Folder newVersionList = getCurrentVersionList();
			
			// find all files that have to be updated
			this.progressIndicator.setStatusText(languageBundle.getString("find_updates") );
			// Both diffs are taken from the lists as read, before any file is changed.
			List<File> files2Update =  newVersionList.findFilesToUpdate(oldVersionList);
			
			// all files that no longer exist on the server but exist on the local filesystem
			List<FileSystemWrapper> deletes =  oldVersionList.findFilesToDelete(newVersionList);
	
			// check for write permission in installation folder
			java.io.File fPathCandidate = new java.io.File(config.getOSConfiguration(os, false).getInstallationPath());
			// The folder is checked or created before the first download, so a permission problem
			// is reported once with its path.
			if (fPathCandidate.exists() && !fPathCandidate.canWrite()) {
				throw new RuntimeException("Missing write permission for '" + fPathCandidate + "'");
			} else if (!fPathCandidate.exists()) {
				if (fPathCandidate.mkdirs() == false) {
					throw new RuntimeException("Cannot create '" + fPathCandidate + "'");
				}
			}
			
			// download all files that have to be updated
			this.progressIndicator.setStatusText(languageBundle.getString("download_files") );
			this.progressIndicator.setMaximum(getTotalDownloadSize(files2Update));
			this.progressIndicator.setIndeterminate(false);
			this.progressIndicator.setToolTipText(config.getOSConfiguration(os, false).getInstallationPath());
			for (File file : files2Update) {
				if (file != null) {
					downloadFile(file);
				}
			}
	
			// and finally - write the newVersionList into the current directory
			this.progressIndicator.setIndeterminate(true);
			this.progressIndicator.setStatusText(languageBundle.getString("write_new_list"));
			// The list is written only after every download has succeeded. If a run stops midway,
			// the old list stays in place and the next run compares against it again.
			writeNewVersionList();
	
			// delete all files that should be deleted
			this.progressIndicator.setStatusText(languageBundle.getString("delete_files") );
			// Deletion runs last, and its errors are only printed. A file that cannot be removed
			// does not stop the launch.
			deleteFiles(deletes);
			
		} catch (UpdateStoppedException ex) {
			// either connection error or missing file - can be ignored (without update)
			int result = showProceedWithLaunchDialog(ex);
			// NO ends with exit code 8. YES falls through and launches whatever files are already
			// installed.
			if (result == JOptionPane.NO_OPTION) {
				progressIndicator.exit(8);
				return;
			}
		} catch (Exception ex) {
			//all other seem to be more serious...
			ex.printStackTrace();
			this.progressIndicator.showMessageDialog(ex.getMessage(), "Error: ", JOptionPane.ERROR_MESSAGE);
			// Errors that are not UpdateStoppedException end with exit code 1 and no launch.
			progressIndicator.exit(1);
			return;
		}
		
		// now start the application
		this.progressIndicator.setStatusText(languageBundle.getString("start_app") );
		launchApplication();
	}
	
	/**
	 * A total of all sizes
	 * @param files
	 * @return
	 */
	private long getTotalDownloadSize(List<File> files) {
		long size = 0L;
		for (File file : files) {
			size += file.getSize();
		}
		return size;
	}
	
	/**
	 * Show a dialog to allow the user to proceed with the launch even when the
	 * update was not successful
	 * 
	 * @param ex
	 * @return
	 */
	private int showProceedWithLaunchDialog(UpdateStoppedException ex) {
		System.err.println(ex.getLocalizedMessage());
		ex.printStackTrace();
		log.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
		// A type with no case below leaves this empty, so only the trailing update_error_message
		// is shown.
		String message = new String();
		switch (ex.getType()) {
			case UpdateStoppedException.CONNECTION_ERROR: {
				//no connection to internet 
				message = languageBundle.getString("connection_error");
				break; 
			}
			case UpdateStoppedException.MISSING_FILE_ERROR: { 
				// file on server was not found
				message = languageBundle.getString("file_error1") + ex.getInformation() + languageBundle.getString("file_error2");
				break; 
			}
			case UpdateStoppedException.IO_ERROR: {
				// cannot create local file
				message = languageBundle.getString("io_error1") + ex.getInformation() + languageBundle.getString("io_error2");
				break; 
			}
			case UpdateStoppedException.CONFIG_IO_ERROR: {
				// error in incoming config file
				message = languageBundle.getString("config_io_error");
				break; 
			}
			case UpdateStoppedException.NO_WRITE_PERMISSION: {
				//no write to install path
				message = ex.getInformation();
				break;
			}
		}
		message += languageBundle.getString("update_error_message");
		return progressIndicator.showConfirmDialog(message, languageBundle.getString("update_error_title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}
	
	/**
	 * Load the configuration XML file into the Configuration object
	 * 
	 * @param additionalArguments
	 */
	private void loadConfiguration(String[] additionalArguments) {
		String configFileContent = null;
		try {
			HttpRequest request = HttpRequest.newBuilder()
				    .uri(URI.create(config.getProtocol()
				        + "://" + config.getHost()
				        + ":" + config.getPort()
				        + config.getBasePath()
				        + config.getConfigFileName()))
				    .build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			// Any status other than 200 counts as a failure and leads to the local fallback.
			if (response.statusCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + response.statusCode() + " for " + config.getConfigFileName());
			}
			configFileContent = response.body();

			ConfigurationParser configParser = new ConfigurationParser();
			configParser.parse(new InputSource(new StringReader(configFileContent)), this.config, additionalArguments);
		} catch (Exception e) {
			e.printStackTrace();
			configFileContent = null;

			//no connection / online config - try it with a local one that worked once
			loadLocalConfiguration(additionalArguments);
		}
		
		// The content is non-null only when the online fetch and parse both succeeded. The catch
		// resets it, so a locally loaded config is never written back.
		if (configFileContent != null && config != null) {
			// online configuration worked -> cache it locally
			if (config.getOSConfiguration(os, false) == null) {
				progressIndicator.showMessageDialog(config.getConfigFileName() + "\n" + String.format(languageBundle.getString("fatal_config_os_error"), os), languageBundle.getString("update_error_title"), JOptionPane.ERROR_MESSAGE);
				// Exit code 42 means the config has no section for this OS.
				progressIndicator.exit(42);
				return;
			}
			
			try {
				java.io.File configFile = new java.io.File(config.getOSConfiguration(os, false).getInstallationPath(), config.getConfigFileName());
				configFile.getParentFile().mkdirs();
				try (FileWriter toFile = new FileWriter(configFile)) {
					toFile.write(configFileContent);
					toFile.flush();
				}

				// This stores the path under the config's identifier. loadLocalConfiguration reads
				// it back when the server cannot be reached.
				Preferences.userNodeForPackage(this.getClass()).put(this.config.getUniqueIdentifier(), configFile.getAbsolutePath());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Try to load the locally cached version of the config file
	 * 
	 * @param additionalArguments
	 */
	private void loadLocalConfiguration(String[] additionalArguments) {
		String configPath = "";
		try {
			// never loaded before: the empty path fails below like a missing file
			configPath = Preferences.userNodeForPackage(this.getClass()).get(this.config.getUniqueIdentifier(), "");
			ConfigurationParser configParser = new ConfigurationParser();
			try (FileInputStream in = new FileInputStream(configPath)) {
				configParser.parse(new InputSource(in), this.config, additionalArguments);
			}
		} catch (Exception e) {
			e.printStackTrace();
			progressIndicator.showMessageDialog(configPath + "\n" + languageBundle.getString("fatal_config_error"), languageBundle.getString("update_error_title"), JOptionPane.ERROR_MESSAGE);
			// Exit code 41 means neither the online nor the cached config could be loaded.
			progressIndicator.exit(41);
		}
	}
	
	/**
	 * Get the local, stored (timestamp) version of every file and folder
	 * that has been downloaded - an empty Folder on first run
	 * 
	 * @return
	 */
	private Folder getInstalledVersionList() throws UpdateStoppedException {
		try (FileInputStream fis = new FileInputStream(new java.io.File(config.getOSConfiguration(os, false).getInstallationPath(), INSTALLEDVERSION_XML))) {
			return new FileVersionParser().parse(new InputSource(fis));
		} catch (FileNotFoundException e) {
			// No list found locally -> first start - no error but
			// new empty Folder object
			return new Folder();
		} catch (Exception e) {
			e.printStackTrace();
			throw new UpdateStoppedException(UpdateStoppedException.CONFIG_IO_ERROR, e.getMessage(), e);
		}
	}
	
	/**
	 * Write the new, current version list into the directory
	 * 
	 * @throws UpdateStoppedException
	 */
	private void writeNewVersionList() throws UpdateStoppedException {
		java.io.File fInstalledVersionXml = new java.io.File(config.getOSConfiguration(os, false).getInstallationPath(), INSTALLEDVERSION_XML);
		try (FileWriter writer = new FileWriter(fInstalledVersionXml)) {
			writer.write(this.cachedVersionList);
			writer.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
			log.log(Level.WARNING, "writeNewVersionList caught {0}", ex);
			throw new UpdateStoppedException(UpdateStoppedException.IO_ERROR, INSTALLEDVERSION_XML + "\n" + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Gets the version list from the server
	 * 
	 * @return a Folder's object representing the version list
	 * @throws UpdateStoppedException 
	 */
	private Folder getCurrentVersionList() throws UpdateStoppedException {
		try {
			URI uri = URI.create(
					config.getProtocol() + "://" 
					+ config.getHost() + ":" 
					+ config.getPort() 
					+ config.getBasePath()
					+ config.getVersionFile()
					+ "?os=" + URLEncoder.encode(System.getProperty("os.name"), "UTF-8"));
			URLConnection connection = uri.toURL().openConnection();
			connection.connect();
			String line = null;
			// This is reset before reading, so a failed read does not leave an earlier list in
			// place.
			this.cachedVersionList = "";
			StringBuilder versionBuilder = new StringBuilder();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				// readLine drops line terminators, so the lines are joined without separators. The
				// text saved later to installedversion.xml is this joined form.
				while ((line = in.readLine()) != null) {
					versionBuilder.append(line);
				}
			}
			this.cachedVersionList = versionBuilder.toString();
			
			return new FileVersionParser().parse(new InputSource(new StringReader(this.cachedVersionList)));
		} catch (UnknownHostException e) {
			throw new UpdateStoppedException(UpdateStoppedException.CONNECTION_ERROR, new String(), e);
		} catch (Exception e) {
			throw new UpdateStoppedException(UpdateStoppedException.CONFIG_IO_ERROR, config.getVersionFile(), e);
		}
	}
	
	/**
	 * Download the file and save it locally
	 * 
	 * @param file
	 * @throws UpdateStoppedException 
	 */
	private void downloadFile(File file) throws UpdateStoppedException {
		long time = System.currentTimeMillis();
		System.out.print(file.getPath());
		this.progressIndicator.startDownload(file);
		
		try {
			// This check runs before any request is sent, so an entry such as "../x" stops the
			// update without downloading anything.
			if (!isInsideInstallationPath(new java.io.File(config.getOSConfiguration(os, false).getInstallationPath(), file.getPath()))) {
				log.log(Level.SEVERE, "File path outside of installation folder: {0}", file.getPath());
				throw new UpdateStoppedException(UpdateStoppedException.IO_ERROR, file.getName(), null);
			}
			// The multi-argument URI constructor quotes characters that are illegal in a path,
			// e.g. a space becomes %20. URI.create would reject such a path instead.
			HttpRequest request = HttpRequest.newBuilder()
				    .uri(new URI(
					        config.getProtocol()
					        , null 
					        , config.getHost()
					        , config.getPort()
					        , config.getBasePath()
					        + file.getPath()
					        , null
					        , null))
				    .build();
			
			HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
			InputStream input = response.body();
			// The unread body stream is closed so the connection is released.
			if (response.statusCode() != HttpURLConnection.HTTP_OK) {
				input.close();
				throw new UpdateStoppedException(UpdateStoppedException.MISSING_FILE_ERROR, file.getName(), null);
			}
			
			java.io.File receivedFile = new java.io.File(config.getOSConfiguration(os, false).getInstallationPath(), file.getPath());
			if (receivedFile.getName().endsWith(".jar")) {
				// A jar that cannot be moved is written next to it instead. For example,
				// lib/foo.jar becomes lib/new-libs/foo.jar, and the file in use is left untouched.
				if (isFileLocked(receivedFile)) {
					// write new JAR files to new-libs directory
					java.io.File fNewLibs = new java.io.File(receivedFile.getParentFile(), "new-libs");
					receivedFile = new java.io.File(fNewLibs, receivedFile.getName());
				}
			}
			receivedFile.getParentFile().mkdirs();
			FileOutputStream toFile = null;
			try {
				toFile = new FileOutputStream(receivedFile);
			} catch (Exception ex) {
				input.close();
				log.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
				// check for write permissions 
				if (!receivedFile.canWrite()) {
					// find the topmost folder without write permission
					java.io.File testFile = receivedFile.getParentFile();
					java.io.File problemFile = null;
					// This climbs while folders are unwritable. The last one reached is the
					// topmost of that unbroken run. With /a writable and /a/b and /a/b/c not, the
					// result is /a/b.
					while (testFile != null && !testFile.canWrite()) {
						problemFile = testFile;
						testFile = testFile.getParentFile();
					}
					if (problemFile == null) {
						// if all parent folders are writeable, the file itself must be the problem
						problemFile = receivedFile;
					}
					throw new UpdateStoppedException(UpdateStoppedException.NO_WRITE_PERMISSION, languageBundle.getString("no_write_permission") + "\n" + problemFile.getAbsolutePath(), ex);
				}
				// writable, and yet it cannot be opened, e.g. a folder of that name is in the way
				throw new UpdateStoppedException(UpdateStoppedException.IO_ERROR, file.getName(), ex);
			}
			
			byte[] buffer = new byte[1024];
			int bytesRead;
			// The bar continues from its current value, so it adds up across all files toward the
			// maximum set from the summed sizes.
			long progress = this.progressIndicator.getValue();
			try {
				while ((bytesRead = input.read(buffer)) != -1)  {
					toFile.write(buffer, 0, bytesRead);
					progress += bytesRead;
					this.progressIndicator.setValue(progress);
				}
			} finally {
				input.close();
				toFile.close();
			}
			
			// This prints the size in KiB and the time in ms. For example, 5000 bytes prints 4.
			System.out.println("\t" + (receivedFile.length() / 1024) + "\t" + (System.currentTimeMillis() - time));
		} catch (UnknownHostException | InterruptedException e) {
			throw new UpdateStoppedException(UpdateStoppedException.CONNECTION_ERROR, new String(), e);
		} catch (IOException e) {
			throw new UpdateStoppedException(UpdateStoppedException.MISSING_FILE_ERROR, file.getName(), e);
		} catch (URISyntaxException e) {
			throw new UpdateStoppedException(UpdateStoppedException.IO_ERROR, file.getName(), e);
		}
	}

	/**
	 * Delete every file and folder in the list from the local filesystem
	 * 
	 * @param filesToDelete
	 */
	private void deleteFiles(List<FileSystemWrapper> filesToDelete) {
		for (FileSystemWrapper file : filesToDelete) {
			java.io.File realFile = new java.io.File(config.getOSConfiguration(os, false).getInstallationPath(), file.getPath());
			if (realFile.exists()) {			
				try {
					if (!isInsideInstallationPath(realFile)) {
						log.log(Level.WARNING, "Skipping path outside of installation folder: {0}", file.getPath());
						continue;
					}
					// Files are deleted in visitFile and directories only in postVisitDirectory,
					// so each directory is empty by then. A plain file as the start path gets
					// visitFile alone.
					Files.walkFileTree(realFile.toPath(), new SimpleFileVisitor<Path> () {
						@Override
						public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
							Files.delete(dir);
							return FileVisitResult.CONTINUE;
						}
		
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							Files.delete(file);
							return FileVisitResult.CONTINUE;
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Run the command(s) to start the app
	 */
	private void launchApplication() {
		try {
			config.getOSConfiguration(os, false).runCommands();
		} catch (Exception e) {
			e.printStackTrace();
			progressIndicator.showMessageDialog(languageBundle.getString("run_error_message")  + "\n" + e.getMessage(), languageBundle.getString("run_error_title"), JOptionPane.ERROR_MESSAGE);
		} finally {
			// Exit code 0 follows every launch attempt, even after the run error dialog.
			progressIndicator.exit(0);
		}
	}
	
	/**
	 * Just an exception wrapped with additional information
	 */
	private static class UpdateStoppedException extends Exception {
		
		/**
		 * These codes select the message in showProceedWithLaunchDialog.
		 */
		private static final int CONNECTION_ERROR = 0;
		private static final int MISSING_FILE_ERROR = 1;
		private static final int IO_ERROR = 3;
		private static final int CONFIG_IO_ERROR = 4;
		private static final int NO_WRITE_PERMISSION = 5;
		
		
		private int type;
		private String info;
		
		
		/**
		 * Ctor
		 * @param type
		 * @param info
		 * @param cause
		 */
		public UpdateStoppedException(int type, String info, Throwable cause) {
			super(info, cause);
			this.type = type;
			this.info = info;
		}
		
		/**
		 * get the exception type
		 * 
		 * @return
		 */
		public int getType() {
			return this.type;
		}
		
		/**
		 * get the added information
		 * 
		 * @return
		 */
		public String getInformation() {
			return this.info;
		}
		
	}
	
	// true if the given file lies below the installation folder
	private boolean isInsideInstallationPath(java.io.File candidate) throws IOException {
		Path base = new java.io.File(config.getOSConfiguration(os, false).getInstallationPath(), "").getCanonicalFile().toPath();
		Path target = candidate.getCanonicalFile().toPath();
		// Path.startsWith compares whole name elements, so "/opt/app2" is not inside "/opt/app".
		// Both sides are canonical, so ".." and symbolic links are resolved before comparing. The
		// folder itself is rejected as well, which keeps it from being overwritten or deleted as a
		// whole.
		return target.startsWith(base) && !target.equals(base);
	}
	
	// a file counts as locked if it cannot be renamed away and back
	private static boolean isFileLocked(java.io.File file) {
	    if (!file.exists()) return false;
	    try {
	        // The temp name is reserved in the same folder, so the rename stays on one filesystem.
	        // It is then deleted so that renameTo finds a free target.
	        java.io.File tempFile = java.io.File.createTempFile(file.getName(), "lock-test", file.getParentFile());
	        tempFile.delete();
	        // This returns true when either rename fails. The second rename only runs after the
	        // first has succeeded.
	        return !file.renameTo(tempFile) || !tempFile.renameTo(file);
	    } catch (IOException e) {
	        // If the probe itself cannot run, the file counts as locked and the download goes to
	        // new-libs.
	        return true;
	    }
	}
	
	
}
