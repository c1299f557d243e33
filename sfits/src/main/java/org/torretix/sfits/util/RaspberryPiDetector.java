/*
 * Reports whether the JVM runs on a Raspberry Pi. It first requires Linux on an ARM architecture.
 * It then reads the device-tree model string, and falls back to searching /proc/cpuinfo for the
 * board name or a bcm27xx identifier.
 */
package org.torretix.sfits.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RaspberryPiDetector {

	public static boolean isRaspberryPi() {
		String osName = System.getProperty("os.name").toLowerCase();
		String osArch = System.getProperty("os.arch").toLowerCase();

		// aarch64 is tested separately because 64-bit ARM JVMs report an os.arch that does not
		// contain "arm".
		boolean isLinuxArm = osName.contains("linux") && (osArch.contains("arm") || osArch.contains("aarch64"));

		if (!isLinuxArm) {
			return false;
		}

		Path modelPath = Path.of("/sys/firmware/devicetree/base/model");
		try {
			// When the model file exists and can be read, its answer is final. A read error falls
			// through to the cpuinfo check.
			if (Files.exists(modelPath)) {
				String model = Files.readString(modelPath).toLowerCase();
				return model.contains("raspberry pi");
			}
		}
		catch (IOException e) {
		}

		Path cpuInfoPath = Path.of("/proc/cpuinfo");
		try {
			if (!Files.exists(cpuInfoPath)) {
				return false;
			}
			String cpuInfo = Files.readString(cpuInfoPath).toLowerCase();
			return cpuInfo.contains("raspberry pi") || cpuInfo.contains("bcm2708") || cpuInfo.contains("bcm2709") || cpuInfo.contains("bcm2711")
					|| cpuInfo.contains("bcm2712");
		}
		catch (IOException e) {
			return false;
		}
	}

}
