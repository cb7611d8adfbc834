/*
 * Checks DeviceMemoryInfo's storage sizes and size strings under Robolectric. setUp mounts the
 * primary external storage and registers fake block counts for it and for the removable card. Each
 * test then reads the static getters after changing the mount state, the files beside the primary
 * storage, or its location.
 */
package com.zalderix.systemmonitor.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceMemoryInfoTest {

	// The removable card is the existing directory of SECONDARY_STORAGE, which the pom sets.
	private final File card = new File(System.getenv("SECONDARY_STORAGE").split(":")[1]);

	@Before
	public void setUp() {
		new DeviceMemoryInfo(RuntimeEnvironment.getApplication());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Blocks are 4,096 bytes: the primary storage has 1,000 with 400 available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 400);
		// The card has 2,000 blocks with 500 available: 8,192,000 and 2,048,000 bytes.
		ShadowStatFs.registerStats(card, 2000, 500, 500);
	}

	@After
	public void tearDown() {
		// A test creates the card directory, so it is removed after each test.
		card.delete();
	}

	/**
	 * The string is total minus available in decimal megabytes: 4,096,000 − 1,638,400 = 2,457,600
	 * bytes gives 2.46 MB.
	 */
	private void assertExternal(long available, long total, String used) {
		assertEquals(available, DeviceMemoryInfo.getAvailableExternalMemorySize());
		assertEquals(total, DeviceMemoryInfo.getTotalExternalMemorySize());
		assertEquals(used, DeviceMemoryInfo.getFreeExternalMemorySize());
	}

	@Test
	public void internalStorageSizes() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
		assertEquals(1638400, DeviceMemoryInfo.getAvailableInternalMemorySize());
		assertEquals(4096000, DeviceMemoryInfo.getTotalInternalMemorySize());
		assertEquals("2.46 MB", DeviceMemoryInfo.getFreeInternalMemorySize());
	}

	@Test
	public void externalStorageSizesOfThePrimaryStorage() {
		assertTrue(DeviceMemoryInfo.externalMemoryAvailable());
		assertExternal(1638400, 4096000, "2.46 MB");
	}

	@Test
	public void removableCardIsUsedOnlyWhenIsExternalSDcardHolds() {
		assertTrue(card.mkdirs());
		// An existing card directory alone is not enough, so the sizes stay those of the primary
		// storage.
		assertFalse(DeviceMemoryInfo.isExternalSDcard());
		assertExternal(1638400, 4096000, "2.46 MB");

		// A non-empty directory beside the primary storage.
		File parent = Environment.getExternalStorageDirectory().getParentFile();
		assertTrue(new File(parent, "sdcard1/DCIM").mkdirs());
		assertTrue(DeviceMemoryInfo.isExternalSDcard());
		// With isExternalSDcard true the sizes come from the card's stats: 8,192,000 − 2,048,000 =
		// 6,144,000 bytes gives 6.14 MB.
		assertExternal(2048000, 8192000, "6.14 MB");

		// A parent folder that can't be listed has no card beside the primary storage.
		File primary = new File(card, "none/0");
		ShadowEnvironment.setExternalStorageDirectory(primary.toPath());
		// Stats are registered for the moved path so the primary sizes stay unchanged.
		ShadowStatFs.registerStats(primary, 1000, 400, 400);
		assertFalse(DeviceMemoryInfo.isExternalSDcard());
		assertExternal(1638400, 4096000, "2.46 MB");
	}

	@Test
	public void unmountedExternalStorageGivesZeroAndError() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(DeviceMemoryInfo.externalMemoryAvailable());
		// Without mounted storage both sizes are 0 and the string is Error.
		assertExternal(0, 0, "Error");
	}

	@Test
	public void formatSizeTruncatesToKbOrMbWithCommas() {
		assertEquals("1,023", DeviceMemoryInfo.formatSize(1023));
		assertEquals("1KB", DeviceMemoryInfo.formatSize(1536));
		// 2,000,000,000 / 1,024 = 1,953,125 KB, still over 1,024, so dividing by 1,024 again gives
		// 1,907.3, truncated to 1,907 MB; 1,536 bytes likewise truncates to 1 KB.
		assertEquals("1,907MB", DeviceMemoryInfo.formatSize(2000000000L));
	}

	@Test
	public void formatMemSizeStepsThroughTheUnits() {
		assertEquals("1023 B", DeviceMemoryInfo.formatMemSize(1023, 1));
		assertEquals("1.5 KB", DeviceMemoryInfo.formatMemSize(1536, 1));
		assertEquals("3.0 MB", DeviceMemoryInfo.formatMemSize(3 * 1024 * 1024, 1));
		// Units step by 1,024; bytes show no decimals, and with a second argument of 0 the GB
		// value shows two.
		assertEquals("1.50 GB", DeviceMemoryInfo.formatMemSize(1536L * 1024 * 1024, 0));
	}
}
