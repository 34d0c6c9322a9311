/*
 * Home screen: it wires the main buttons and the options menu to other screens, checks the
 * remaining license count and moves staged data files into place. Buttons that need a connected
 * unit first call openDeviceListIfDisconnected; if that opened the device list they release the
 * click lock and stop, otherwise they set the page and gate mode on the user's DataStore and open
 * the next screen. Each resume records the current screen, may show a low-license reminder and, if
 * licenses remain, starts InstallThread. That thread files staged data by model label and then
 * posts progress event 0. Destroying this screen closes the session and kills the whole process.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseManager;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;

public class ActvLaunch extends DeviceActivity {
	
	/**
	 * The device list opens only while licenses remain; otherwise hasLicenseCount shows its
	 * warning and the click lock is released.
	 */
	private View.OnClickListener connectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (hasLicenseCount()) {
				openDeviceList();
			} else {
				resetClickLock();
			}
		}
	};
	
	/**
	 * Returning false leaves the long press unconsumed, so Android may also deliver the normal
	 * click when the finger lifts.
	 */
	private View.OnLongClickListener bluetoothSettingsListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Intent i = new Intent();
			i.setAction("android.settings.BLUETOOTH_SETTINGS");
			startActivity(i);
			return false;
		}
	};
	
	/**
	 * Signal watching is turned off before the dispatcher session is reset.
	 */
	private View.OnClickListener disconnectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setSignalWatchEnabled(false);
			MessageDispatcher.getInstance().resetSession();
		}
	};
	
	/**
	 * The settings button opens the gate list on page 0; the monitor button below differs only by
	 * page 1 and marking the store ready. When getUserInfo returns null, nothing opens.
	 */
	private View.OnClickListener startSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HtLogger.logMethod();
			
			if (isFinishing()) {
				return;
			}
			
			if (checkClickLock()) {
				return;
			}
			
			if (openDeviceListIfDisconnected()) {
				resetClickLock();
				return;
			}
			
			DataStore store = AppState.getInstance().getUserInfo();
			if (null != store) {
				store.setCurrentPage(0);
				AppState.getInstance().setGateMode(false);
				openScreen(ActvGateList.class);
				AppState.getInstance().setActiveMenu(2);
			}
		}
	};
	
	private View.OnClickListener startMonitorListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HtLogger.logMethod();
			
			if (isFinishing()) {
				return;
			}
			
			if (checkClickLock()) {
				return;
			}
			
			if (openDeviceListIfDisconnected()) {
				resetClickLock();
				return;
			}
			
			DataStore store = AppState.getInstance().getUserInfo();
			if (null != store) {
				store.setCurrentPage(1);
				store.setReady(true);
				AppState.getInstance().setGateMode(false);
				openScreen(ActvGateList.class);
				AppState.getInstance().setActiveMenu(2);
			}
		}
	};
	
	/**
	 * Opening the model editor needs no connection and no click lock, and it marks menu 1 active
	 * instead of 2.
	 */
	private View.OnClickListener startEditListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openScreen(ActvEditModelList.class);
			AppState.getInstance().setActiveMenu(1);
		}
	};
	
	/**
	 * Same checks as the settings button, but it opens the file collection screen.
	 */
	private View.OnClickListener nabzipListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isFinishing()) {
				return;
			}
			
			if (checkClickLock()) {
				return;
			}
			
			if (openDeviceListIfDisconnected()) {
				resetClickLock();
				return;
			}
			
			DataStore store = AppState.getInstance().getUserInfo();
			if (null != store) {
				store.setCurrentPage(0);
				AppState.getInstance().setGateMode(false);
				openScreen(ActvCollectNabFile.class);
				AppState.getInstance().setActiveMenu(2);
			}
		}
	};
	
	/**
	 * Zero and negative counts both fail: a warning dialog is shown, finishTest runs and false is
	 * returned.
	 */
	private boolean hasLicenseCount() {
		HtLogger.logMethod();
		if (LicenseManager.getInstance().getRemainCount() <= 0) {
			showLicenseWarning();
			finishTest();
			return false;
		}
		return true;
	}
	
	private void showLicenseWarning() {
		HtLogger.logMethod();
		String title = getResources().getString(R.string.liscen_AuthTitle);
		// The remaining license count is formatted into the recommendation text.
		String message = String.format(getResources().getString(R.string.htsetting_stringRecommend2), LicenseManager.getInstance().getRemainCount()); 
		showYesNoMessage(licenseDialogCallback, title, message);
	}
	
	/**
	 * Message 0 opens the license communication screen; licenseDialogCallback posts it with a 1 ms
	 * delay, so the screen opens on a later pass of the message loop instead of inside the dialog
	 * callback.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			HtLogger.logMethod();
			
			if (msg.what == 0) {
				openScreen(ActvLiscenseCommId.class);
			}
			return false;
		}
	});
	
	/**
	 * For each staged file: parse it as a SerialFrame, use its frame id as the model id, look up
	 * the model, copy the file to ht/data/<label>, register it with the media scanner and delete
	 * the staged copy.
	 */
	private class InstallThread extends Thread {
		@Override
		public void run() {
			FileStore store = FileStore.getInstance();
			// The staging folder is ht/.install_temp under external storage.
			String prefix = Toaster.joinPath(new String[]{Environment.getExternalStorageDirectory().getPath(), "ht", ".install_temp"});
			if (store.exists2(prefix)) {
				ArrayList<String> fileNames = store.listFileNames(prefix, "nab");
				if (fileNames.size() > 0) {
					postMessageWithCode("", getString(R.string.com_dlg_wait_progress), false, 0);
					for (String fileName : fileNames) {
						try {
							byte[] bytes = store.readBytes(prefix, fileName, false, ActvLaunch.this.getApplicationContext());
							SerialFrame serialFrame = new SerialFrame(bytes, fileName, prefix);
							int modelId = serialFrame.getFrameId();
							UnitInfo unitInfo = MasterDatabase.getInstance().loadModelInfo(modelId);
							// Files whose model is missing or has an empty label stay in the
							// staging folder.
							if (unitInfo != null && !unitInfo.getLabel().equals("")) {
								String folder = Toaster.joinPath(new String[]{Environment.getExternalStorageDirectory().getPath(), "ht", "data", unitInfo.getLabel()});
								if (store.copyFile(prefix, fileName, folder, fileName)) {
									store.scanMediaFile(ActvLaunch.this.getApplicationContext(), folder, fileName);
									if (!store.deleteFile(prefix, fileName)) {
										postMessageWithFlag(getString(R.string.menu_filedeleteFailed), false);
									}
								}
							}
						} catch (Exception e) {
							if (AppState.getInstance().isDebugMode()) {
								postMessageWithFlag("relocate error", false);
							}
						}
					}
					postDismissProgress();
				}
			}
			// Posted whether or not any file was found, so onProgressPosted gets event 0 after
			// each start of the thread.
			postProgress(0);
		}
	}

	
	private BaseActivity.ActionCallback licenseDialogCallback = new BaseActivity.ActionCallback() {
		@Override
		public void onPositive() {
			messageHandler.sendEmptyMessageDelayed(0, 1);
		}
		@Override
		public void onNegative() {
			// Declining the license warning closes the home screen.
			finish();
		}
		@Override
		public void onNeutral() {}
	};
	
	private BaseActivity.ActionCallback licenseFirstCallback = new BaseActivity.ActionCallback() {
		@Override
		public void onPositive() {
			HtLogger.logMethod();
			// Accepting the low-license reminder opens the license key screen; declining does
			// nothing.
			openScreen(ActvLiscenseKeyId.class);
		}
		@Override
		public void onNegative() {}
		@Override
		public void onNeutral() {}
	};
	
	// 現在時刻設定コンファーム・コールバック
	private BaseActivity.ValueCallback<Long> syncTimeCallback = new BaseActivity.ValueCallback<Long>()
	{
		@Override public void onNegativeValue(Long timestamp) {}
		@Override public void onNeutralValue(Long timestamp) {}
		@Override
		public void onPositiveValue(Long timestamp) {
			// The timestamp is the value confirmed in the dialog, which syncTime seeds with the
			// current time; it is sent to the unit and echoed in a toast.
			MessageDispatcher.getInstance().sendTimestamp(timestamp);
			String message = String.format(getString(R.string.launch_sentTime), Toaster.formatDate(Toaster.toDate(timestamp)));
			Toaster.showToast(getApplicationContext(), message, true);
		}
	};
	
	private void syncTime() {
		showYesNoDialog(
				syncTimeCallback,
				Toaster.nowTime(),
				getString(R.string.launch_syncTimeTitle),
				getString(R.string.launch_syncTimeMsg));
	}
	
	private void launchMsismobileApp(boolean setting) {
		Uri uri = Uri.parse("msismobile://");
		Intent del = new Intent("android.intent.action.VIEW", uri);
		del.putExtra("mode", "active");
		del.putExtra("locationcode", AppState.getInstance().getVersionText());
		del.putExtra("setting", setting);
		startActivity(del);
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		finish();
	}
	
	@Override
	protected void onBackRequested() {
		// When launched from the other app, Back returns to it with setting true instead of just
		// closing.
		if(AppState.getInstance().isExternalLaunch()) {
			launchMsismobileApp(true);
		} else {
			scheduleFinish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_launch);		
		HtLogger.logMethod();

		ActionBar converter = this.getActionBar();
		if (converter != null) {
			converter.setTitle(getString(R.string.cmn_LaunchTitle));			
		}
		
		LinearLayout btnSetting = (LinearLayout)findViewById(R.id.btn_start_setting);
		LinearLayout btnMonitor = (LinearLayout)findViewById(R.id.btn_start_monitor);
		LinearLayout btnEdit = (LinearLayout)findViewById(R.id.btn_start_edit_setting);
		LinearLayout btnNabzip = (LinearLayout)findViewById(R.id.btn_start_nabzip);
		
		// The file-collection button is hidden when the common key index is 14.
		if(LicenseManager.getInstance().getCommonKeyIndex() + 1 == 15) {
			btnNabzip.setVisibility(View.GONE);
		}
		
		btnSetting.setOnClickListener(startSettingListener);
		btnMonitor.setOnClickListener(startMonitorListener);
		btnEdit.setOnClickListener(startEditListener);
		btnNabzip.setOnClickListener(nabzipListener);
		// The connect area takes a click for the device list and a long press for Bluetooth
		// settings.
		setLayoutListeners(R.id.btn_connect_dest, connectClickListener, bluetoothSettingsListener);
		bindLauncherLayout(R.id.btn_disconnect_dest, disconnectListener, null);
		bindDeviceNameText(R.id.lv_connect_dest_name);
		bindStatusText(R.id.lv_connect_state);
		bindDeviceText(R.id.tv_la_model_name);
		bindLicenseCountText(R.id.tv_license_count);
		
		// The footer is shown only when the app was launched from outside.
		if(AppState.getInstance().isExternalLaunch()) {
			((RelativeLayout)super.findViewById(R.id.rl_footer)).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void refreshScreen() {
		//no operation
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		HtLogger.logMethod();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.launch_menu, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageDispatcher.getInstance().closeSession();
		// Killing the process ends every other screen and shared singleton along with this one.
		Process.killProcess(Process.myPid());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		HtLogger.logMethod();
		Class<?> nextScreen = null;
		AppState.getInstance().setActiveMenu(2);		//左メニューのアクティブ化 1:ホームに、2:オフラインホーム に合わせ込み
		switch (item.getItemId()) {
		case R.id.menu_qrcode:
			nextScreen = ActvQRReader.class;			
			break;
		case R.id.menu_synchronize:
			// Time sync needs a connection; the item is consumed either way.
			if(MessageDispatcher.getInstance().isEnabled()) {
				syncTime();
			}
			return true;
		case R.id.menu_check:
			DataStore dataStore = AppState.getInstance().getUserInfo();
			// The check menu opens the gate list on page 2 in gate mode, and only with user info
			// and a connection.
			if (dataStore != null && MessageDispatcher.getInstance().isEnabled()) {
				dataStore.setCurrentPage(2);
				AppState.getInstance().setGateMode(true);
				nextScreen = ActvGateList.class;
			} else {
				return false;
			}
			break;
		case R.id.menu_softwareUpdate:
			if(MessageDispatcher.getInstance().isEnabled()) {
				// On port 0 the update screen is reached through a password dialog; other ports
				// open it directly; without a connection the device list is offered instead.
				if(AppState.getInstance().getSelectedPort() == 0) {
					showCancelDialogView(getString(R.string.cmn_password), createPasswordScreen(UP_ActvModelSelect.class, false));
				} else {
					openScreen(UP_ActvModelSelect.class);
				}
			} else {
				if (openDeviceListIfDisconnected()) {
					resetClickLock();
					return true;
				}
			}
			return true;
		case R.id.htsetting_menuSetting:
			nextScreen = ActvHTSetting.class;
			break;
		case R.id.menu_lansetting:
			if(MessageDispatcher.getInstance().isEnabled()) {
				nextScreen = ActvLAN10Setting.class;
			} else
				return false;
			break;
		case R.id.menu_cosetting:
			nextScreen = ActvCreateAdlinkZip.class;
			break;
		case R.id.menu_snapShotView:
			AppState.getInstance().setActiveMenu(1);
			nextScreen = SP_ActvSnapShotList.class;
			break;
		default:
			return false;
		}
		// Only cases that set nextScreen reach here; the others return earlier.
		openScreen(nextScreen);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HtLogger.logMethod();
		boolean search = false;
		boolean strange = false;
		boolean set = false;
		boolean sync = false;
		
		int mode = AppState.getInstance().getSelectedPort();
		boolean connected = MessageDispatcher.getInstance().isEnabled();

		// For example port 0 on a normal launch gives search false, strange true and set true;
		// port 1 gives only strange; any other port gives none unless maintenance or debug mode
		// turns all three on.
		search = (AppState.getInstance().isExternalLaunch() && mode == 0) ? true : false;
		strange = (mode == 0 || mode == 1) ? true : false;
		set =  (mode == 0) ? true : false;	
		sync = connected;
		
		if(AppState.getInstance().isMaintenanceMode() || AppState.getInstance().isDebugMode()) {
			search = true;
			strange = true;
			set = true;
		}
		
		// The Xcgate mode setting turns on the QR and package items regardless of port.
		if (AppState.getInstance().loadXcgateMode(getApplicationContext())) {
			search = true;
		}

		Toaster.setMenuItemState(menu, R.id.menu_lansetting, true, connected);
		Toaster.setMenuItemState(menu, R.id.menu_check, true, connected);
		Toaster.setMenuItemState(menu, R.id.menu_qrcode, search, true);
		Toaster.setMenuItemState(menu, R.id.menu_cosetting, search, true);
		Toaster.setMenuItemState(menu, R.id.menu_softwareUpdate, strange, true);
		Toaster.setMenuItemState(menu, R.id.menu_snapShotView, set, true);
		Toaster.setMenuItemState(menu, R.id.menu_synchronize, set, sync);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		HtLogger.logMethod();
		
		// Any pending test state is cleared before the license checks, which may open dialogs.
		finishTest();
		
		AppState.getInstance().setCurrentScreen(ActivityId.ACTV_LAUNCH);
		
		//ライセンス残り情報のチェック
		if(AppState.getInstance().getCurrentScreen() == ActivityId.ACTV_LAUNCH) {
			finishTest();
			
			// More than 100 licenses clears the flag; 50 or fewer shows the reminder on every
			// resume; 51 to 100 shows it once. For example 75 shows it and sets the flag, and
			// later resumes skip it until the count rises above 100.
			SharedPreferences pref = getSharedPreferences("LisenseDlgFirstFlg", Context.MODE_PRIVATE);
			boolean isFirst = pref.getBoolean("isFirst", false);
			SharedPreferences.Editor editor = pref.edit();

			int remainCount = LicenseManager.getInstance().getRemainCount();
			if(0x64 < remainCount) {
				editor.putBoolean("isFirst", false);
				editor.apply();
			} else if(0x32 >= remainCount) {
				String title = getResources().getString(R.string.liscen_AuthTitle);
				String message = String.format(getResources().getString(R.string.htsetting_stringRecommend2), LicenseManager.getInstance().getRemainCount()); 
				showYesNoMessage(licenseFirstCallback, title, message);
			} else if(!isFirst) {
				String title = getResources().getString(R.string.liscen_AuthTitle);
				String message = String.format(getResources().getString(R.string.htsetting_stringRecommend2), LicenseManager.getInstance().getRemainCount()); 
				showYesNoMessage(licenseFirstCallback, title, message);
				editor.putBoolean("isFirst", true);
				editor.apply();
			}
		}

		// Without licenses, hasLicenseCount shows its warning and no files are moved.
		if (hasLicenseCount()) {
			new InstallThread().start();
		}
	}
	
	@Override
	protected void onDevelopModeEnabled() {
		// no operation
	}
	
	@Override
	protected void onProgressPosted(int event) {
		if (hasLicenseCount()) {
			// Only while licenses remain and the inherited enabled flag is set: start waiting for
			// a session, open the device list, then clear the flag.
			if (!MessageDispatcher.getInstance().isEnabled() && enabled) {
				MessageDispatcher.getInstance().waitForSession();
				openDeviceList();
				enabled = false;
			}
		}
	}
}
