/*
 * Reveals a file in the platform's file manager. Windows Explorer and macOS `open -R` are launched
 * directly, while on Linux the first installed program from a fixed candidate list is started. The
 * launched process is never awaited, so true means a launch was issued, not that a window
 * appeared. Any exception ends in false instead of propagating.
 */
package org.torretix.sfits.util;

import cz.cytefen.os.AppHelper;
import cz.cytefen.os.PlatformType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FileManagerUtil {

	/**
	 * Candidates are tried in this order. Only element 0 is run; the other elements are only
	 * checked for "--select", so flags such as "--new-window" or "--no-desktop" are never passed.
	 */
	private static List<String[]> LINUX_FILE_MANAGER = Arrays.asList(new String[] {"nautilus", "--select"}, new String[] {"dolphin", "--select"},
			new String[] {"caja", "--no-desktop", "--browser", "--select"}, new String[] {"thunar", "--new-window"}, new String[] {"pcmanfm", "--new-window"},
			new String[] {"xdg-open"}, new String[] {"nemo"});

	/**
	 * Resolved once, when the class loads.
	 */
	private static PlatformType platform = AppHelper.getPlatform();

	public static boolean showFile(String filePath) {
		try {
			if (platform == PlatformType.WINDOWS) {
				// The quoted path forms one argument, e.g. /select,"C:\a b.fits", which opens the
				// folder with that file highlighted.
				Runtime.getRuntime().exec(new String[] {"explorer", "/select,\"" + filePath + "\""});
				return true;
			}
			if (platform == PlatformType.OS_X) {
				Runtime.getRuntime().exec(new String[] {"open", "-R", filePath});
				return true;
			}
			if (platform == PlatformType.LINUX) {
				return openInFileManager(filePath);
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}

	private static boolean openInFileManager(String filePath) throws IOException {
		for (String[] fileManagerArr : LINUX_FILE_MANAGER) {
			String fileManagerCommand = fileManagerArr[0];
			if (isLinuxCommandAvailable(fileManagerCommand)) {
				ProcessBuilder processBuilder;
				// Managers listing "--select" receive the file itself; thunar, pcmanfm, xdg-open
				// and nemo receive the parent folder's absolute path.
				boolean selectFlag = fileManagerArr.length > 1 && Arrays.asList(fileManagerArr).contains("--select");
				if (selectFlag) {
					processBuilder = new ProcessBuilder(fileManagerCommand, "--select", filePath);
				}
				else {
					File parentFile = new File(filePath).getParentFile();
					processBuilder = new ProcessBuilder(fileManagerCommand, parentFile.getAbsolutePath());
				}
				processBuilder.inheritIO();
				processBuilder.start();
				return true;
			}
		}
		return false;
	}

	private static boolean isLinuxCommandAvailable(String command) {
		try {
			// `which` exits with 0 when the command is on PATH. Each probe spawns and waits for
			// one short process, and any failure counts as unavailable.
			Process process = new ProcessBuilder("which", command).start();
			int exitCode = process.waitFor();
			return exitCode == 0;
		}
		catch (Exception e) {
			return false;
		}
	}

}
