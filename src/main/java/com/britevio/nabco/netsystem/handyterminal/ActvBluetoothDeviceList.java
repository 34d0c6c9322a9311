/*
 * Shows a Bluetooth device picker with three lists (bonded devices, the connection history from
 * AppState, and devices found by scanning) and returns the chosen address and name to the caller
 * as an activity result. The scan button starts a handler loop that alternates messages 1 and 2
 * every 6000 ms, restarting discovery or, on API 28 and above, first trying an SDP UUID fetch for
 * an unnamed device, until message 3 stops everything and finishes. The broadcast receiver,
 * registered between onResume and onPause, feeds found, renamed and UUID events into
 * addOrUpdateDevice, which keeps the discovered list keyed by address. The MAC filter checkbox
 * state is loaded in onCreate and saved in onDestroy.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.core.ScannedDevice;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.view.DiscoverListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Bluetooth デバイス一覧
 */

public class ActvBluetoothDeviceList extends Activity {

	/**
	 * Default Bluetooth adapter set in onCreate; it can be null on hardware without Bluetooth,
	 * which loadBondedDevices and onDestroy test for.
	 */
	private BluetoothAdapter adapter=null;
	// デバイスリストアダプタ
	private DiscoverListAdapter deviceAdapter=null;
	/**
	 * Set only by the MAC filter checkbox; when true, newly discovered devices without a known MAC
	 * prefix are not added to the list.
	 */
	private boolean isBondFilter=false;

	// メッセージ: 0=開始, 1=スキャン, 2=再スキャン, 3=終了
	private Handler handler = new Handler(new Handler.Callback() {
		// 再スキャン用に保持
		boolean isScan=false;
		// isScan gates messages 1 and 2 so the loop stops once message 3 clears it. Trace: message
		// 0 sends 1, which starts discovery and queues 2 after 6000 ms; 2 restarts and queues 1
		// after 6000 ms, so discovery restarts every 6 s until message 3.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// 上位呼び出し
				case 0:
					isScan=true;
					handler.sendEmptyMessage(1);
					break;
				// スキャン開始
				case 1:
					if(isScan){
						// A running discovery is cancelled first so startDiscovery begins a fresh
						// inquiry.
						if(adapter.isDiscovering()){
							adapter.cancelDiscovery();
						}
						// スキャン開始
						adapter.startDiscovery();
						// 再スキャン
						handler.sendEmptyMessageDelayed(2,6000);
					}
					break;
				// 再スキャン
				case 2:
					if(isScan){
						// すでに検索中
						if(adapter.isDiscovering()){
							adapter.cancelDiscovery();
						}
						// Android 9以上の場合、SDPで再取得できなければスキャン
						if(28<=Build.VERSION.SDK_INT){
							// A started SDP fetch takes the place of discovery for this cycle;
							// discovery runs only when no fetch could be started.
							boolean ret = fetchMissingUuids();
							if(!ret){
								adapter.startDiscovery();
							}
						}else{
							adapter.startDiscovery();
						}
						// 再スキャン
						handler.sendEmptyMessageDelayed(1,6000);
					}
					break;
				// Close
				case 3:
					// Clearing isScan and then removing every queued message ends the 1/2 loop
					// before finish; the caller receives whatever result was set before message 3
					// was sent, or RESULT_CANCELED from onCreate.
					isScan=false;
					// 念のため全て停止
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.removeMessages(2);
					handler.removeMessages(3);

					if(adapter.isDiscovering()){
						adapter.cancelDiscovery();
					}
					finish();
					break;
			}
			// Returning false lets the Handler fall through to its own handleMessage, which does
			// nothing here.
			return false;
		}
	});
	// Create a BroadcastReceiver for ACTION_FOUND
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Discovery started and finished broadcasts also arrive here; they are only logged and
			// fail the check below.
			String action = intent.getAction();
			HtLogger.logData(action);
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)||
					BluetoothDevice.ACTION_NAME_CHANGED.equals(action)||
					BluetoothDevice.ACTION_UUID.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// デバイスのカテゴリ
				int type = device.getBluetoothClass().getDeviceClass();
				// デバイス名
				String name=device.getName();
				// デバイスアドレス
				String address=device.getAddress();
				// RSSI
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
				// UUID
				Parcelable[] extraUuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
				// uuids stays null when the intent carries no EXTRA_UUID, so an update keeps the
				// UUIDs already stored.
				ParcelUuid[] uuids = null;
				if(extraUuids!=null){
					uuids = new ParcelUuid[extraUuids.length];
					// Copied with a cast per element because a Parcelable[] cannot be cast to
					// ParcelUuid[] as a whole.
					for(int i=0;i<extraUuids.length;i++){
						uuids[i]=(ParcelUuid)extraUuids[i];
					}
				}
				addOrUpdateDevice(type,name,address,rssi,uuids);
			}
		}
	};
	// デバイス選択アクション
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener(){
		// Shared by all three lists. Rows without an address, such as the none-paired placeholder,
		// are ignored. Message 3 is handled on this same thread after this method returns, so the
		// RESULT_OK set below is already in place when finish runs.
		@Override
		public void onItemClick(AdapterView<?> av, View view, int position, long id) {
			// 選択したアイテムの情報を取得
			@SuppressWarnings("unchecked")
			ScannedDevice item=(ScannedDevice)av.getAdapter().getItem(position);
			// アドレスを持っているのみ有効
			if(item.hasAddress()){
				// スキャン停止
				handler.sendEmptyMessage(3);
				// 選択したデバイスのデータを返す
				Intent intent = new Intent();
				intent.putExtra("device_address", item.getAddress());
				intent.putExtra("device_name", item.getName());
				setResult(Activity.RESULT_OK, intent);
			}
		}
	};
	private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			isBondFilter=isChecked;
		}
	};
	/**
	 * Linear search of the discovered list using ScannedDevice.matchesAddress; returns the first
	 * match or null.
	 */
	private ScannedDevice findDevice(String address){
		for(int i=0;i<deviceAdapter.getCount();i++){
			ScannedDevice item=deviceAdapter.getItem(i);
			// すでに登録済み
			if(ScannedDevice.matchesAddress(item,address)){
				return item;
			}
		}
		return null;
	}
	/**
	 * Keeps bonded devices whose device class is 0 or 7936, with RSSI Short.MIN_VALUE meaning
	 * unknown. If the adapter is null, nothing is bonded or nothing passes the class test, the
	 * list holds a single address-less placeholder row, so it is never empty.
	 */
	private ArrayList<ScannedDevice> loadBondedDevices(){
		ArrayList<ScannedDevice> bondList = new ArrayList<ScannedDevice>();
		boolean isEnable=false;
		// ペアリング済みのデバイス
		Set<BluetoothDevice> pairedDevices = (adapter!=null)?adapter.getBondedDevices():null;
		if (pairedDevices != null && pairedDevices.size() > 0) {
			for(Iterator<BluetoothDevice> iterator = pairedDevices.iterator();iterator.hasNext();) {
				BluetoothDevice device = (BluetoothDevice) iterator.next();
				// デバイスのカテゴリ
				int type = device.getBluetoothClass().getDeviceClass();
				// デバイスクラスが 0 または 7936 のもののみ
				if((type==0)||(type==7936)) {
					ScannedDevice item=new ScannedDevice(device.getName(),device.getAddress(),null,Short.MIN_VALUE,null);
					bondList.add(item);
					isEnable=true;
				}
			}
		}
		// ペアリング済みのデバイスなし
		if(!isEnable){
			ScannedDevice item=new ScannedDevice(getString(R.string.discover_none_paired),null,null,Short.MIN_VALUE,null);
			bondList.add(item);
		}
		return bondList;
	}
	/**
	 * A new address must pass the same class test as the bonded list and then the optional
	 * MAC-prefix filter before it is appended. A known address is updated in place whatever its
	 * class: the name is always replaced, while RSSI Short.MIN_VALUE and null UUIDs keep the
	 * stored values, so a UUID broadcast without RSSI leaves the earlier RSSI intact.
	 */
	private void addOrUpdateDevice(int type,String name,String address,int rssi,ParcelUuid uuids[]){
		// 登録済み
		ScannedDevice item=findDevice(address);
		String message="";
		if(item==null){
			// デバイスクラスが 0 または 7936 のもののみ
			if((type!=0)&&(type!=7936)) {
				return;
			}
			// 新規登録
			item=new ScannedDevice(name,address,null,rssi,uuids);
			// フィルタ有効
			if(isBondFilter&&!item.hasKnownMacPrefix()) {
				return;
			}
			deviceAdapter.add(item);
			message="add:"+item.describe();
		}else{
			// SDPで再取得した場合に上書き
			item.setName(name);
			if(rssi!=Short.MIN_VALUE){
				item.setRssi(rssi);
			}
			if(uuids!=null){
				item.setServiceUuids(uuids);
			}
			deviceAdapter.notifyDataSetChanged();
			message="update:"+item.describe();
		}
		// LOG
		HtLogger.logData(message);
	}
	/**
	 * The one receiver is registered once per action, and the single unregisterReceiver call
	 * removes all those registrations. Pairing with onResume and onPause means broadcasts arrive
	 * only while the screen is in the foreground.
	 */
	private void setReceiversRegistered(boolean registered) {
		if(registered){
			registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED));
			// 状態変化
			registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			// API 15以上
			if(15<=Build.VERSION.SDK_INT){
				registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_UUID));
			}
		}else{
			unregisterReceiver(discoveryReceiver);
		}
	}
	/**
	 * A location warning is shown but the scan still starts. The scan button and filter checkbox
	 * are hidden so the filter cannot change mid-scan, the discovered list replaces the history
	 * list, and message 0 starts the loop.
	 */
	private void startScan() {
		if(isLocationOff()){
			Toaster.showToast(getApplicationContext(), getString(R.string.permission_Err_Location_Msg2), true);
		}
		// タイトル更新
		findViewById(R.id.discover_button_scan).setVisibility(View.GONE);
		findViewById(R.id.cbx_mac_filter).setVisibility(View.GONE);
		setTitle(isBondFilter?R.string.discover_scanning_filter:R.string.discover_scanning);
		setProgressBarIndeterminateVisibility(true);
		findViewById(R.id.ll_discoverd_list).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_connected_list).setVisibility(View.GONE);
		handler.sendEmptyMessage(0);
	}

	/**
	 * True only above API 28 when location services are disabled; on older versions it is always
	 * false.
	 */
	private boolean isLocationOff(){
		boolean isLocationOff=false;
		// Android 10以上でロケーションの判定が必要
		if(28<Build.VERSION.SDK_INT){
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			isLocationOff=!manager.isLocationEnabled();
		}
		return isLocationOff;
	}

	/**
	 * Finds the first discovered entry whose name is empty and requests an SDP UUID fetch for it.
	 * True means a fetch started; its result arrives later as ACTION_UUID and updates that entry.
	 * False when no such entry exists or no fetch could start.
	 */
	private boolean fetchMissingUuids(){
		for(int i=0;i<deviceAdapter.getCount();i++){
			ScannedDevice item=deviceAdapter.getItem(i);
			// 名前未取得のデバイス
			if(item!=null&&item.getName().equals("")){
				BluetoothDevice device = adapter.getRemoteDevice(item.getAddress());
				adapter.enable();
				if(device!=null&&device.fetchUuidsWithSdp()){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		HtLogger.logMethod();
		// A back key press is consumed and sent through message 3 so scanning stops before finish;
		// the result stays RESULT_CANCELED unless a device was chosen.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				handler.sendEmptyMessage(3);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// Default result, so leaving without a selection reports cancellation.
		setResult(Activity.RESULT_CANCELED);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// スキャンボタン
		Button btnScan = findViewById(R.id.discover_button_scan);
		btnScan.setOnClickListener(view -> startScan());

		// キャンセルボタン
		Button btnCansel = findViewById(R.id.discover_button_cansel);
		btnCansel.setOnClickListener(view -> handler.sendEmptyMessage(3));

		// ペアリングされたデバイスの一覧表示
		DiscoverListAdapter pairedDevicesAdapter = new DiscoverListAdapter(this, R.layout.discover_item, loadBondedDevices());
		// Find and set up the ListView for paired devices
		ListView lvPaired = findViewById(R.id.discover_lv_paired_devices);
		lvPaired.setAdapter(pairedDevicesAdapter);
		lvPaired.setOnItemClickListener(itemClickListener);

		// 履歴を表示
		AppState appState=AppState.getInstance();
		ArrayList<ScannedDevice> historyDevices=appState.loadConnectedHistory(getApplicationContext());
		DiscoverListAdapter connectedDevicesAdapter = new DiscoverListAdapter(this, R.layout.discover_item, historyDevices);
		// Find and set up the ListView for connected devices
		ListView lvConnected = findViewById(R.id.discover_lv_connected_diveces);
		lvConnected.setAdapter(connectedDevicesAdapter);
		lvConnected.setOnItemClickListener(itemClickListener);

		// 検索したデバイスの一覧表示
		deviceAdapter = new DiscoverListAdapter(this, R.layout.discover_item, new ArrayList<ScannedDevice>());
		// Find and set up the ListView for newly discovered devices
		ListView lvNewDevices = findViewById(R.id.discover_lv_other_devices);
		lvNewDevices.setAdapter(deviceAdapter);
		lvNewDevices.setOnItemClickListener(itemClickListener);

		// The MAC filter is offered only for handy model 0, and isBondFilter otherwise stays
		// false. setChecked runs after the listener is attached so the saved value reaches
		// isBondFilter.
		AppState state=AppState.getInstance();

		// MACフィルタ
		if(state.getHandyModel()==0){
			CheckBox cbMacFilter=findViewById(R.id.cbx_mac_filter);
			cbMacFilter.setVisibility(View.VISIBLE);
			cbMacFilter.setOnCheckedChangeListener(changeListener);
			cbMacFilter.setChecked(AppState.getInstance().loadBluetoothFilter(getApplicationContext()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saved on every destroy, so the stored filter follows the last checkbox state.
		AppState.getInstance().saveBluetoothFilter(getApplicationContext(),isBondFilter);
		// Drops queued scan messages so no delayed message reaches the adapter after destroy.
		handler.removeCallbacksAndMessages(null);
		// スキャンを破棄します
		if (adapter != null && adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		setReceiversRegistered(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 画面IDの保存
		AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_DISCOVERBT);
		setReceiversRegistered(true);
	}
}
