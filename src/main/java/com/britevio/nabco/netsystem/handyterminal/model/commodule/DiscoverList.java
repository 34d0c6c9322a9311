/*
 * Activity that lets the user pick a Bluetooth device from three lists: bonded devices filtered by
 * device class, up to three previously connected devices read from shared preferences, and devices
 * found by a discovery scan. onCreate builds one DeviceListAdapter per list and fills the first
 * two. onResume registers deviceFoundReceiver for found, name-changed and discovery-finished
 * broadcasts, and onPause unregisters it. startScan clears the discovered list and restarts
 * adapter discovery, while isNewDevice and findDevice look up entries in that list by address.
 */
package com.britevio.nabco.netsystem.handyterminal.model.commodule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * Bluetooth端末の多機能端末選択処理に使用を明示するクラス
 * 
 */
public class DiscoverList extends Activity {
	// Key for connected history.
	private static final String[] historyNames = { "one_ago_name",
			"two_ago_name", "three_ago_name" };
	/**
	 * Parallel to historyNames: index 0 is the most recent connection, index 2 the oldest.
	 */
	private static final String[] historyAddresses = { "one_ago_macadd",
			"two_ago_macadd", "three_ago_macadd" };

	/**
	 * Assigned in onCreate before loadHistory runs; null until then.
	 */
	private SharedPreferences prefs;

	BluetoothAdapter bluetoothAdapter = null;
	DeviceListAdapter otherDevicesAdapter = null;

	/**
	 * Backing list of otherDevicesAdapter; startScan clears it and the lookup methods search it.
	 */
	private ArrayList<DeviceItem> otherDevices = new ArrayList<DeviceItem>();

	private View.OnClickListener scanClickListener = new ScanClickListener(this);
	private View.OnClickListener cancelClickListener = new CancelClickListener(
			this);

	// Create a BroadcastReceiver for ACTION_FOUND.
	private final BroadcastReceiver deviceFoundReceiver = new DeviceFoundReceiver(
			this);

	AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(
			this);

	/**
	 * Load connected history from shared_prefs.
	 * 
	 * @return connected history
	 */
	private List loadHistory() {
		// Entries with an empty name or address are skipped, so the list is compacted: if only
		// slots 0 and 2 are filled, the slot-2 entry comes back at index 1.
		List<String[]> historyArray = new ArrayList<String[]>();
		for (int i = 0; i < historyNames.length; i++) {
			String[] nameMac = new String[] {
					prefs.getString(historyNames[i], ""),
					prefs.getString(historyAddresses[i], "") };

			if (!nameMac[0].equals("") && !nameMac[1].equals("")) {
				historyArray.add(nameMac);
			}
		}

		return historyArray;
	}

	/**
	 * Save connected history.
	 * 
	 * @param deviceName
	 * @param deviceAddress
	 */
	private void saveHistory(String deviceName, String deviceAddress) {
		List<String[]> historyArray = loadHistory();
		String[] nameMac = new String[] { deviceName, deviceAddress };

		// Newest first; an address already present is not removed, so it can appear twice.
		historyArray.add(0, nameMac);
		// Trims to three entries: history [A,B,C] plus D gives [D,A,B,C], index 3 is removed,
		// leaving [D,A,B].
		for (int index = historyNames.length; index < historyArray.size(); index++) {
			historyArray.remove(index);
		}

		SharedPreferences.Editor editor = prefs.edit();
		// Rewrites slots in order, so compacted gaps from loadHistory are closed in the stored
		// keys too.
		for (int i = 0; i < historyArray.size(); i++) {
			editor.putString(DiscoverList.historyNames[i], historyArray.get(i)[0]);
			editor.putString(DiscoverList.historyAddresses[i],
					historyArray.get(i)[1]);
		}
		editor.apply();
	}

	/**
	 * 指定されたアイテムをArrayAdapterに追加する
	 */
	final void addDevice(String deviceName, String deviceMacAddress,
			String deviceState, int deviceType, ArrayAdapter aa) {
		// Only name, address and state text are stored on the item.
		DeviceItem deviceItem = new DeviceItem();

		deviceItem.name = deviceName;
		deviceItem.address = deviceMacAddress;
		deviceItem.info = deviceState;

		aa.add(deviceItem);
	}

	/**
	 * Adds paired devices to the _adapter_.
	 * 
	 * @return True if one or more paired devices with the correct "Device Class"
	 *         was/were found.
	 */
	private boolean addPairedDevices(DeviceListAdapter adapter,
			Set<BluetoothDevice> pairedDevices) {
		boolean isFound = false;

		// With no adapter or no bonded set, nothing is added, not even the placeholder, and false
		// is returned.
		if (adapter != null && pairedDevices != null) {
			for (BluetoothDevice dev : pairedDevices) {
				// Keeps only devices whose class is uncategorized or 0; both comparisons are
				// evaluated because the operator is the non-short-circuit |.
				if (dev.getBluetoothClass() != null
						&& (dev.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED
								| dev.getBluetoothClass().getDeviceClass() == 0)) {
					addDevice(dev.getName(), dev.getAddress(), "", 0, adapter);
					isFound = true;
				}
			}

			// Adds a message row with an empty address so the list is not blank; the false result
			// makes onCreate leave this list without a click listener.
			if (isFound == false) {
				addDevice(DiscoverList.this.getResources().getText(
						R.string.discover_none_paired).toString(), "", "", 0,
						adapter);
			}
		}
		return isFound;
	}

	/**
	 * This function checks if device is found.
	 * 
	 * @param deviceMacAddress
	 * @return true: device not found false: device found
	 */
	final boolean isNewDevice(String deviceMacAddress) {
		// Linear search by address; deviceMacAddress must be non-null since equals is called on
		// it.
		for (DeviceItem devItem : DiscoverList.this.otherDevices) {
			if (deviceMacAddress.equals(devItem.address)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same search as isNewDevice but returns the matching item, or null when no item has that
	 * address.
	 */
	final DeviceItem findDevice(String deviceMacAddress) {

		for (Iterator<DeviceItem> devItemIterator = DiscoverList.this.otherDevices
				.iterator(); devItemIterator.hasNext();) {
			DeviceItem devItem = devItemIterator.next();
			if (deviceMacAddress.equals(devItem.address)) {
				return devItem;
			}
		}
		return null;
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	final void startScan() {
		// Requires bluetoothAdapter to be non-null; it is dereferenced below without a check.
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.discover_scanning);

		showDiscoveredList();
		// Clears the shared backing list, then notifies so the ListView drops old rows before new
		// results arrive.
		this.otherDevices.clear();
		this.otherDevicesAdapter.notifyDataSetChanged();

		// Cancelling first makes a second press restart discovery instead of joining a running
		// one.
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();

		bluetoothAdapter.startDiscovery();
	}

	/**
	 * 未接続一覧を表示する。
	 */
	private void showDiscoveredList() {
		findViewById(R.id.ll_discoverd_list).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_connected_list).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.device_list);

		// Leaving without a selection reports RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);

		// add button event listeners
		((Button) findViewById(R.id.discover_button_scan))
				.setOnClickListener(this.scanClickListener);
		((Button) findViewById(R.id.discover_button_cansel))
				.setOnClickListener(this.cancelClickListener);

		ArrayList<DeviceItem> pairedDevices = new ArrayList<DeviceItem>();
		DeviceListAdapter pairedDevicesAdapter = new DeviceListAdapter(this,
				this, R.layout.discover_item, pairedDevices);
		ListView pairedListView = (ListView) findViewById(R.id.discover_lv_paired_devices);
		pairedListView.setAdapter(pairedDevicesAdapter);

		ArrayList<DeviceItem> connectedDevices = new ArrayList<DeviceItem>();
		DeviceListAdapter connectedDevicesAdapter = new DeviceListAdapter(this,
				this, R.layout.discover_item, connectedDevices);
		ListView connectedListView = (ListView) findViewById(R.id.discover_lv_connected_diveces);
		connectedListView.setAdapter(connectedDevicesAdapter);
		// History rows are always clickable, unlike the paired list, which gets the listener only
		// when a real device was added.
		connectedListView.setOnItemClickListener(itemClickListener);

		this.otherDevicesAdapter = new DeviceListAdapter(this, this,
				R.layout.discover_item, this.otherDevices);
		ListView newDevicesListView = (ListView) findViewById(R.id.discover_lv_other_devices);
		newDevicesListView.setAdapter(this.otherDevicesAdapter);

		// デフォルトのbluetoothアダプタを取得
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Null when the device has no Bluetooth, in which case the paired list stays empty.
		Set<BluetoothDevice> devices = (bluetoothAdapter != null) ? bluetoothAdapter.getBondedDevices() : null;
		if (this.addPairedDevices(pairedDevicesAdapter, devices)) {
			pairedListView.setOnItemClickListener(this.itemClickListener);
		}

		// 接続歴を取ってくる。
		prefs = getSharedPreferences("connected_history_key",
				Context.MODE_PRIVATE);

		// prefs must be assigned before this call, since loadHistory reads from it.
		List<String[]> historyArray = loadHistory();
		String[] connectedHistoryWord = getResources().getStringArray(
				R.array.connected_history_word);
		if (!historyArray.isEmpty()) {
			for (int i = 0; i < historyArray.size(); i++) {
				// connectedHistoryWord[i] labels the i-th most recent entry, so the array needs at
				// least as many items as the history (up to three).
				addDevice(historyArray.get(i)[0], historyArray.get(i)[1],
						connectedHistoryWord[i], 0, connectedDevicesAdapter);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (bluetoothAdapter != null) {
			// Discovery is adapter-wide and would keep running after this screen closes.
			bluetoothAdapter.cancelDiscovery();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// One call removes all three registrations made in onResume.
		this.unregisterReceiver(this.deviceFoundReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 画面情報を設定
		AppState.getInstance().setCurrentScreen(ActivityId.ACTV_DISCOVERBT);

		IntentFilter filter;

		filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered once per action, so it handles found devices, name
		// changes and the end of discovery.
		this.registerReceiver(this.deviceFoundReceiver, filter);

		filter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
		this.registerReceiver(this.deviceFoundReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(this.deviceFoundReceiver, filter);
	}
}
