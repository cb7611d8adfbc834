/*
 * Reports internal and external storage sizes from StatFs block counts, as raw bytes or as
 * formatted strings. Internal figures come from the data directory. External figures need mounted
 * primary storage and then read the externalSdCard or the sdCard entry of ExternalStorage's map,
 * preferring externalSdCard when isExternalSDcard finds a populated sibling folder. The two
 * String-returning size methods format through the static context, so an instance must be
 * constructed before they are called.
 */
package com.zalderix.systemmonitor.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.util.Map;

public class DeviceMemoryInfo {

	/**
	 * Static and set only by the constructor, so every static caller uses the context of the most
	 * recently constructed instance.
	 */
	private static Context context;

	public DeviceMemoryInfo(Context mContext) {
		context = mContext;
	}

	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	public static String getFreeInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Casting each factor to long makes the multiplication 64-bit; the value formatted is
		// total minus available, which is the space in use.
		long total = (long) stat.getBlockCount() * (long) stat.getBlockSize();
		long available = (long) stat.getAvailableBlocks()
				* (long) stat.getBlockSize();
		long busy = Math.abs(total - available);
		return Formatter.formatFileSize(context, busy);
	}

	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			StatFs stat;
			Map<String, File> externalLocations = ExternalStorage
					.getAllStorageLocations();
			File sdCard = externalLocations.get("sdCard");
			File externalSdCard = externalLocations.get("externalSdCard");

			// The secondary card is read only when the map has it and a sibling folder of primary
			// storage has readable contents; otherwise the sdCard entry is read.
			if (externalSdCard != null && isExternalSDcard()) {
				stat = new StatFs(externalSdCard.getPath());
			} else {
				stat = new StatFs(sdCard.getPath());
			}

			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			// Unmounted primary storage reports zero bytes.
			return 0;
		}
	}

	/**
	 * Lists the parent of the primary external storage directory and returns true at the first
	 * readable subfolder that has at least one entry. An unlistable parent, or no such subfolder,
	 * gives false.
	 */
	public static boolean isExternalSDcard() {
		File extCardPath = Environment.getExternalStorageDirectory();
		String extCardParentPath = extCardPath.getParent();
		if (extCardParentPath != null) {
			File file = new File(extCardParentPath);
			File[] files = file.listFiles();
			// listFiles() gives null for a folder that can't be listed.
			if (files == null) {
				return false;
			}
			for (File item : files) {
				if (item.isDirectory()) {
					if (item.canRead()) {
						File[] children = item.listFiles();
						if (children != null && children.length > 0) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static long getTotalExternalMemorySize() {
		if (externalMemoryAvailable()) {
			StatFs stat;
			Map<String, File> externalLocations = ExternalStorage
					.getAllStorageLocations();
			File sdCard = externalLocations.get("sdCard");
			File externalSdCard = externalLocations.get("externalSdCard");

			if (externalSdCard != null && isExternalSDcard()) {
				stat = new StatFs(externalSdCard.getPath());
			} else {
				stat = new StatFs(sdCard.getPath());
			}

			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return 0;
		}
	}

	public static String getFreeExternalMemorySize() {
		if (externalMemoryAvailable()) {
			StatFs stat;
			Map<String, File> externalLocations = ExternalStorage
					.getAllStorageLocations();
			File sdCard = externalLocations.get("sdCard");
			File externalSdCard = externalLocations.get("externalSdCard");

			if (externalSdCard != null && isExternalSDcard()) {
				stat = new StatFs(externalSdCard.getPath());
			} else {
				stat = new StatFs(sdCard.getPath());
			}

			long total = (long) stat.getBlockCount()
					* (long) stat.getBlockSize();
			long available = (long) stat.getAvailableBlocks()
					* (long) stat.getBlockSize();
			long busy = Math.abs(total - available);
			return Formatter.formatFileSize(context, busy);
		} else {
			// Unmounted storage yields this literal text instead of a size.
			return "Error";
		}
	}

	/**
	 * Divides by 1024 at most twice with integer truncation and puts no space before the suffix;
	 * for example, 2,000,000,000 bytes gives 1953125 KB, then 1907, printed as "1,907MB".
	 */
	public static String formatSize(long size) {
		String suffix = null;

		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
		// Walking offsets leftward from the end inserts a comma before each group of three digits;
		// for example, "1953125" becomes "1,953,125".
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}

		if (suffix != null)
			resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

	/**
	 * Same scaling as WifiFragment's rate formatter but with plain size units; above 1 GB it
	 * always prints two decimals whatever digits is.
	 */
	public static String formatMemSize(long bytes, int digits) {
		String ret = "";
		if (1024 > bytes) {
			ret = String.valueOf(bytes);
			ret += " B";
		} else if (1024 * 1024 > bytes) {
			ret = String.format("%." + digits + "f", bytes / 1024.f);
			ret += " KB";

		} else if (1024 * 1024 * 1024 > bytes) {
			ret = String.format("%." + digits + "f", bytes / (1024 * 1024.f));
			ret += " MB";
		} else {
			ret = String.format("%.2f", bytes / (1024 * 1024 * 1024.f));
			ret += " GB";
		}
		return ret;
	}
}
