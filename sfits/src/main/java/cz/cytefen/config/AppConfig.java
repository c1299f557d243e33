/*
 * The program's data directory in the user's home (named by init, e.g. ".stackedfits") and the
 * ConfigStore of settings kept in it.
 */
package cz.cytefen.config;

import java.io.File;

public class AppConfig {
	private static final AppConfig INSTANCE = new AppConfig();
	private File dataDir;
	private ConfigStore configStore;

	public static AppConfig getInstance() {
		return INSTANCE;
	}

	public synchronized void init(String dataDirName) {
		dataDir = new File(System.getProperty("user.home"), dataDirName);
		configStore = new ConfigStore(new File(dataDir, "config.properties"));
	}

	/**
	 * Creates the directory when it is not there yet.
	 */
	public File getExistingDataDir() {
		dataDir.mkdirs();
		return dataDir;
	}

	public ConfigStore getConfigStore() {
		return configStore;
	}
}
