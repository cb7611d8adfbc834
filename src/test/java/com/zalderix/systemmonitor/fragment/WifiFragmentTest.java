/*
 * Drives MainActivity's Wi-Fi screen under Robolectric. Shadow system services and traffic
 * counters are set first, and start() builds the activity. Then broadcast() and tick() advance the
 * main looper so the fragment's receivers and its once-a-second updater run before the views are
 * read. Every test begins on a connected Wi-Fi network.
 */
package com.zalderix.systemmonitor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.juegos.systemmonitor.R;
import com.zalderix.systemmonitor.MainActivity;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiFragmentTest {

	private MainActivity activity;
	private WifiManager wifiManager;

	@Before
	public void setUp() {
		// The AsyncTasks run where they are started, so a broadcast's result is there after idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Kept as a field because tests set its connection, DHCP and enabled state on its shadow
		// both before and after start().
		wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Every test begins connected; traffic is shown only while this holds, as the disconnected
		// test checks.
		setWifiConnected(true);
	}

	private void start() {
		// setup() runs create, start and resume, so MainActivity adds WifiFragment; counter values
		// set before this call are what the first tick subtracts from.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void setWifiConnected(boolean connected) {
		// The network is available either way; only the detailed state and the connected flag
		// follow the argument.
		setWifiNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	private void setWifiNetworkInfo(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null info stands for no Wi-Fi network info at all, which the tests expect to be
		// treated as disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
	}

	private void broadcast(String action) {
		activity.sendBroadcast(new Intent(action));
		// Idling runs the receiver and, with the direct executor from setUp, any AsyncTask result
		// it posts, so the views are current on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tick() {
		// Runs what falls due in the next second; the traffic tests expect one rate update per
		// call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int icon() {
		// Reads the drawable resource the button's background was created from, which identifies
		// the signal-level icon.
		return shadowOf(activity.findViewById(R.id.btnWifi).getBackground()).getCreatedFromResId();
	}

	private void setLinkSpeed(int speed) throws Exception {
		// The IP and MAC stay fixed, so only the link speed differs between calls.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
		shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
		shadowOf(info).setLinkSpeed(speed);
		shadowOf(wifiManager).setConnectionInfo(info);
	}

	@Test
	public void startShowsTheWifiScreen() {
		start();
		assertEquals("WiFi", text(R.id.btnWifi));
		assertEquals("Upload: 0 B/s", text(R.id.txtWifiUpload));
		assertEquals("Download: 0 B/s", text(R.id.txtWifiDownload));
		assertNotNull(activity.findViewById(R.id.lvWifiInfo));
	}

	@Test
	public void networkStateBroadcastFillsTheDetails() throws Exception {
		setLinkSpeed(72);
		DhcpInfo dhcp = new DhcpInfo();
		// The first octet goes in the lowest byte: 8 | 8<<8 | 4<<16 | 4<<24 is expected to show as
		// 8.8.4.4.
		dhcp.dns1 = 8 | 8 << 8 | 4 << 16 | 4 << 24;
		dhcp.dns2 = 1 | 1 << 8 | 1 << 16 | 1 << 24;
		dhcp.gateway = 10 | 1 << 8 | 2 << 16 | 1 << 24;
		shadowOf(wifiManager).setDhcpInfo(dhcp);
		start();
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		ListView list = activity.findViewById(R.id.lvWifiInfo);
		// Rows come in this fixed order, so index 5 below is the Speed row.
		String[][] rows = { { "IP Address", "10.1.2.3" }, { "MAC Address", "02:00:00:aa:bb:cc" },
				{ "DNS 1", "8.8.4.4" }, { "DNS 2", "1.1.1.1" }, { "Gateway", "10.1.2.1" },
				{ "Speed", "72 Mbps" } };
		ListAdapter adapter = list.getAdapter();
		assertEquals(rows.length, adapter.getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.txtDescription)).getText().toString());
		}

		// An unknown link speed is shown as 0 Mbps.
		setLinkSpeed(-1);
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		View speed = list.getAdapter().getView(5, null, list);
		assertEquals("0 Mbps", ((TextView) speed.findViewById(R.id.txtDescription)).getText().toString());
	}

	@Test
	public void eachSecondShowsTheTrafficOfThatSecond() {
		ShadowTrafficStats.setTotalRxBytes(10000);
		ShadowTrafficStats.setTotalTxBytes(5000);
		start();
		ShadowTrafficStats.setTotalRxBytes(12048);
		ShadowTrafficStats.setTotalTxBytes(5512);
		// One second after start: download 12,048 − 10,000 = 2,048 bytes = 2 KB/s, and upload
		// 5,512 − 5,000 = 512 B/s.
		tick();
		assertEquals("Download: 2 KB/s", text(R.id.txtWifiDownload));
		assertEquals("Upload: 512 B/s", text(R.id.txtWifiUpload));

		ShadowTrafficStats.setTotalRxBytes(13072);
		// The baseline moved to the previous second's totals: 13,072 − 12,048 = 1,024 gives 1
		// KB/s, and the unchanged upload gives 0 B/s.
		tick();
		assertEquals("Download: 1 KB/s", text(R.id.txtWifiDownload));
		assertEquals("Upload: 0 B/s", text(R.id.txtWifiUpload));
	}

	@Test
	public void disconnectedShowsZeroAndKeepsTheBytesForTheNextConnectedSecond() {
		ShadowTrafficStats.setTotalRxBytes(10000);
		ShadowTrafficStats.setTotalTxBytes(5000);
		start();
		ShadowTrafficStats.setTotalRxBytes(11024);
		tick();
		setWifiConnected(false);
		ShadowTrafficStats.setTotalRxBytes(13072);
		tick();
		assertEquals("Download: 0 B/s", text(R.id.txtWifiDownload));
		assertEquals("Upload: 0 B/s", text(R.id.txtWifiUpload));

		// No Wi-Fi network info counts as disconnected.
		setWifiNetworkInfo(null);
		tick();
		assertEquals("Download: 0 B/s", text(R.id.txtWifiDownload));

		setWifiConnected(true);
		// The totals from the last connected second (11,024) were kept, so 13,072 − 11,024 = 2,048
		// shows as 2 KB/s.
		tick();
		assertEquals("Download: 2 KB/s", text(R.id.txtWifiDownload));
	}

	@Test
	public void unsupportedCountersGiveNoTicks() {
		// The counters are left at the shadow's defaults when start() runs, which the test name
		// treats as unsupported; even after later readings of 4,096, two ticks leave both rates at
		// zero.
		start();
		ShadowTrafficStats.setTotalRxBytes(4096);
		ShadowTrafficStats.setTotalTxBytes(4096);
		tick();
		tick();
		assertEquals("Download: 0 B/s", text(R.id.txtWifiDownload));
		assertEquals("Upload: 0 B/s", text(R.id.txtWifiUpload));
	}

	@Test
	public void buttonTurnsWifiOffAndOn() {
		ShadowWifiManager.setSignalLevelInPercent(1f);
		start();
		// The broadcast sets the full-signal icon before the first click turns Wi-Fi off.
		broadcast(WifiManager.RSSI_CHANGED_ACTION);
		activity.findViewById(R.id.btnWifi).performClick();
		assertFalse(wifiManager.isWifiEnabled());
		assertEquals(R.drawable.wifi_level_disable, icon());
		assertEquals("WiFi disabled", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btnWifi).performClick();
		assertTrue(wifiManager.isWifiEnabled());
		// The level-three icon returns on the second click without a new RSSI broadcast.
		assertEquals(R.drawable.wifi_level_three, icon());
	}

	@Test
	public void rssiBroadcastShowsTheSignalLevel() {
		start();
		float[] percent = { 0f, 0.5f, 1f };
		int[] icons = { R.drawable.wifi_level_one, R.drawable.wifi_level_two, R.drawable.wifi_level_three };
		for (int i = 0; i < icons.length; i++) {
			ShadowWifiManager.setSignalLevelInPercent(percent[i]);
			broadcast(WifiManager.RSSI_CHANGED_ACTION);
			assertEquals(icons[i], icon());
		}
	}

	@Test
	public void rssiBroadcastShowsDisabledWithoutAWorkingConnection() {
		ShadowWifiManager.setSignalLevelInPercent(1f);
		start();
		for (int i = 0; i < 3; i++) {
			// Each round first restores a connected, enabled state and checks the full-signal
			// icon, so the change below is the only cause of the disabled icon.
			setWifiConnected(true);
			wifiManager.setWifiEnabled(true);
			broadcast(WifiManager.RSSI_CHANGED_ACTION);
			assertEquals(R.drawable.wifi_level_three, icon());

			// Not connected, no Wi-Fi network info, and connected with Wi-Fi off.
			if (i == 0) {
				setWifiConnected(false);
			} else if (i == 1) {
				setWifiNetworkInfo(null);
			} else {
				wifiManager.setWifiEnabled(false);
			}
			broadcast(WifiManager.RSSI_CHANGED_ACTION);
			assertEquals(R.drawable.wifi_level_disable, icon());
		}
	}
}
