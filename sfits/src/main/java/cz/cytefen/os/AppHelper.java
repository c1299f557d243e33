/*
 * Tells the running operating system from the os.name system property.
 */
package cz.cytefen.os;

import java.util.Locale;

public class AppHelper {
	public static PlatformType getPlatform() {
		String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (osName.startsWith("windows")) {
			return PlatformType.WINDOWS;
		}
		if (osName.startsWith("mac") || osName.startsWith("darwin")) {
			return PlatformType.OS_X;
		}
		if (osName.contains("linux")) {
			return PlatformType.LINUX;
		}
		return PlatformType.OTHER;
	}
}
