/*
 * Builds a new map of storage roots on every call; callers look entries up by the two fixed keys.
 */
package com.zalderix.systemmonitor.utility;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the device's storage: "sdCard" is the primary external storage, and "externalSdCard" the
 * first existing directory of SECONDARY_STORAGE, the removable card, when there is one.
 */
public class ExternalStorage {

	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> map = new HashMap<String, File>();
		map.put("sdCard", Environment.getExternalStorageDirectory());

		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// Paths are split at colons and tried in order; if the variable is unset or no path is
			// an existing directory, the map holds only sdCard.
			for (String path : secondary.split(":")) {
				File card = new File(path);
				if (card.isDirectory()) {
					map.put("externalSdCard", card);
					break;
				}
			}
		}
		return map;
	}
}
