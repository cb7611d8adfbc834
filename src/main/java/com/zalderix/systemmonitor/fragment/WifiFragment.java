/*
 * Shows live WiFi upload and download rates, connection details and a WiFi toggle button whose
 * icon follows signal strength. A Runnable on a Handler reposts itself every second and turns
 * byte-counter deltas into per-second rate text. Two broadcast receivers are live only between
 * onResume and onPause, and they start background tasks on RSSI and network-state changes. One
 * task refreshes the shared wifiInfo and dhcpInfo fields and repaints the button icon, and the
 * other fills the list with addresses and link speed. Clicking the button toggles WiFi and sets
 * the icon from the signal at that moment.
 */
package com.zalderix.systemmonitor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.systemmonitor.adapter.ItemListAdapter;
import com.zalderix.systemmonitor.model.Item;
import com.juegos.systemmonitor.R;

import java.util.ArrayList;

public class WifiFragment extends Fragment implements View.OnClickListener {

	private ListView lvWifiInfo;
	private TextView txtWifiUpload, txtWifiDownload;
	private Button btnWifi;

	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private DhcpInfo dhcpInfo;

	/**
	 * Byte totals read at the previous tick; each tick subtracts them from the current totals to
	 * get the bytes moved in the last second.
	 */
	private long startRx;
	private long startTx;
	/**
	 * Created only when both traffic counters are supported and null otherwise, which is why
	 * onDestroy checks it before use.
	 */
	private Handler handler;

	private ItemListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wifi_fragment_layout,
				container, false);

		btnWifi = (Button) rootView.findViewById(R.id.btnWifi);
		btnWifi.setOnClickListener(this);

		txtWifiUpload = (TextView) rootView.findViewById(R.id.txtWifiUpload);
		txtWifiDownload = (TextView) rootView
				.findViewById(R.id.txtWifiDownload);

		lvWifiInfo = (ListView) rootView.findViewById(R.id.lvWifiInfo);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		startRx = TrafficStats.getTotalRxBytes();
		startTx = TrafficStats.getTotalTxBytes();

		// If either counter reports UNSUPPORTED, no polling starts and the rate labels keep their
		// layout text.
		if (startRx == TrafficStats.UNSUPPORTED
				|| startTx == TrafficStats.UNSUPPORTED) {
		} else {
			handler = new Handler();
			handler.postDelayed(mRunnable, 1000);
		}

		// onClick and both tasks use this manager, so it is set here, before onResume registers
		// the receivers that start the tasks.
		wifiManager = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registering here and unregistering in onPause keeps the calls paired; unregistering a
		// receiver that isn't registered would throw.
		getActivity().registerReceiver(rssiListener,
				new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		getActivity().registerReceiver(wifiListener,
				new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(rssiListener);
		getActivity().unregisterReceiver(wifiListener);
	}

	@Override
	public void onDestroy() {

		// Stops the once-per-second repost loop, which would otherwise keep touching the views
		// after the fragment is destroyed.
		if (handler != null) {
			handler.removeCallbacks(mRunnable);
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread through handler and reposts itself with a 1000 ms delay in both
	 * branches, so the loop continues until onDestroy removes it.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {

			ConnectivityManager connManager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (wifi != null && wifi.isConnected()) {
				// The delta since the last tick is shown as a per-second rate; for example, 1536
				// bytes with zero digits gives "2 KB/s".
				long rxBytes = TrafficStats.getTotalRxBytes() - startRx;
				Log.d("RX", formatMemSize(rxBytes, 0));
				txtWifiDownload.setText("Download: " + formatMemSize(rxBytes, 0));

				long txBytes = TrafficStats.getTotalTxBytes() - startTx;
				Log.d("TX", formatMemSize(txBytes, 0));
				txtWifiUpload.setText("Upload: " + formatMemSize(txBytes, 0));

				// Advancing the baselines by the deltas makes them equal to the totals just read,
				// so the next tick measures only the following second.
				startRx += rxBytes;
				startTx += txBytes;
				handler.postDelayed(mRunnable, 1000);
			} else {
				txtWifiUpload.setText("Upload: 0 B/s");
				txtWifiDownload.setText("Download: 0 B/s");
				handler.postDelayed(mRunnable, 1000);
			}
		}
	};

	/**
	 * These address ints hold the first octet in the low byte, so bytes are printed lowest first;
	 * for example, 0x0101A8C0 becomes 192.168.1.1.
	 */
	private String intToIP(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + ((i >> 24) & 0xFF);
	}

	/**
	 * Picks the unit by comparing against powers of 1024; the GB branch always prints two decimals
	 * whatever digits is.
	 */
	public static String formatMemSize(long bytes, int digits) {
		String ret = "";
		if (1024 > bytes) {
			ret = String.valueOf(bytes);
			ret += " B/s";
		} else if (1024 * 1024 > bytes) {
			ret = String.format("%." + digits + "f", bytes / 1024.f);
			ret += " KB/s";

		} else if (1024 * 1024 * 1024 > bytes) {
			ret = String.format("%." + digits + "f", bytes / (1024 * 1024.f));
			ret += " MB/s";
		} else {
			ret = String.format("%.2f", bytes / (1024 * 1024 * 1024.f));
			ret += " GB/s";
		}
		return ret;
	}

	/**
	 * Started by wifiListener on each network-state broadcast. It builds six title and description
	 * items off the main thread, then onPostExecute sets a new adapter on the main thread.
	 */
	private class WifiInfoTask extends AsyncTask<Void, Void, ArrayList<Item>> {

		@Override
		protected ArrayList<Item> doInBackground(Void... params) {

			ArrayList<Item> mList = new ArrayList<Item>();

			wifiInfo = wifiManager.getConnectionInfo();
			dhcpInfo = wifiManager.getDhcpInfo();

			Item m = new Item();
			m.setTitle("IP Address");
			m.setDescription(intToIP(wifiInfo.getIpAddress()));
			mList.add(m);

			m = new Item();
			m.setTitle("MAC Address");
			m.setDescription(wifiInfo.getMacAddress());
			mList.add(m);

			m = new Item();
			m.setTitle("DNS 1");
			m.setDescription(intToIP(dhcpInfo.dns1));
			mList.add(m);

			m = new Item();
			m.setTitle("DNS 2");
			m.setDescription(intToIP(dhcpInfo.dns2));
			mList.add(m);

			m = new Item();
			m.setTitle("Gateway");
			m.setDescription(intToIP(dhcpInfo.gateway));
			mList.add(m);

			m = new Item();
			m.setTitle("Speed");
			// An unknown link speed is shown as "0 Mbps".
			if (wifiInfo.getLinkSpeed() != WifiInfo.LINK_SPEED_UNKNOWN) {
				m.setDescription(wifiInfo.getLinkSpeed() + " Mbps");
			} else {
				m.setDescription("0 Mbps");
			}
			mList.add(m);

			return mList;
		}

		@Override
		protected void onPostExecute(ArrayList<Item> result) {
			adapter = new ItemListAdapter(getActivity(), result);
			lvWifiInfo.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {

		// Disabling sets the disabled icon directly. Enabling reads the connection info at once
		// and picks an icon from the RSSI available then, and later RSSI broadcasts repaint it.
		if (wifiManager.isWifiEnabled()) {

			wifiManager.setWifiEnabled(false);
			btnWifi.setBackgroundResource(R.drawable.wifi_level_disable);
			Toast.makeText(getActivity(), "WiFi disabled", Toast.LENGTH_SHORT)
					.show();

		} else {

			wifiManager.setWifiEnabled(true);
			wifiInfo = wifiManager.getConnectionInfo();
			dhcpInfo = wifiManager.getDhcpInfo();

			// Buckets the RSSI into levels 0 to 2, one per drawable; any other value shows the
			// disabled icon.
			int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 3);

			switch (level) {
			case 0:
				btnWifi.setBackgroundResource(R.drawable.wifi_level_one);
				break;
			case 1:
				btnWifi.setBackgroundResource(R.drawable.wifi_level_two);
				break;
			case 2:
				btnWifi.setBackgroundResource(R.drawable.wifi_level_three);
				break;
			default:
				btnWifi.setBackgroundResource(R.drawable.wifi_level_disable);
				break;
			}
		}
	}

	/**
	 * Each broadcast starts a new task instance, because an AsyncTask can execute only once.
	 */
	private BroadcastReceiver rssiListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			new RSSIInfoTask().execute();
		}
	};

	private BroadcastReceiver wifiListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			new WifiInfoTask().execute();
		}
	};

	/**
	 * Refreshes wifiInfo in the background. Then, on the main thread, it shows a level icon only
	 * when the WiFi network is connected and WiFi is enabled, and the disabled icon in every other
	 * case.
	 */
	private class RSSIInfoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			wifiInfo = wifiManager.getConnectionInfo();
			dhcpInfo = wifiManager.getDhcpInfo();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			ConnectivityManager connManager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (info != null) {
				if (info.isConnected() && wifiManager.isWifiEnabled()) {

					int level = WifiManager.calculateSignalLevel(
							wifiInfo.getRssi(), 3);

					switch (level) {
					case 0:
						btnWifi.setBackgroundResource(R.drawable.wifi_level_one);
						break;
					case 1:
						btnWifi.setBackgroundResource(R.drawable.wifi_level_two);
						break;
					case 2:
						btnWifi.setBackgroundResource(R.drawable.wifi_level_three);
						break;
					default:
						btnWifi.setBackgroundResource(R.drawable.wifi_level_disable);
						break;
					}

				} else {
					btnWifi.setBackgroundResource(R.drawable.wifi_level_disable);
				}
			} else {
				btnWifi.setBackgroundResource(R.drawable.wifi_level_disable);
			}
		}
	}
}
