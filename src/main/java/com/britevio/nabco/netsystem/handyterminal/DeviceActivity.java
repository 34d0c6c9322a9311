/*
 * Base screen for activities that talk to a handheld device through the MessageDispatcher
 * singleton. It binds optional launch, status, device-name, model and license-count views, redraws
 * them from the dispatcher's isEnabled state, and reacts to connection and license-mode callbacks.
 * onCreate loads the database, settings, history and model data, and onResume registers both
 * listeners and redraws the state. The device list screen is opened with request code 10, and the
 * connecting flag keeps it from opening twice until onActivityResult clears it. Subclasses call
 * the bind methods after setting their content view, since each one looks its view up with
 * findViewById.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.BeepPlayer;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseManager;
import com.britevio.nabco.netsystem.handyterminal.core.comm.EventListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.comm.ModeListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.StateListener;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;

public abstract class DeviceActivity extends BaseActivity {

	// [ Member ]

	// Bluetoothデバイス選択画面表示中フラグ
	protected boolean connecting  = false;

	// 画面使用可否フラグ
	protected boolean enabled     = true;


	// View

	private LinearLayout  launchLayout    = null;

	/**
	 * Each view stays null until its bind method runs, and every use checks for null, so a
	 * subclass may bind only the views its layout has.
	 */
	private TextView      statusText      = null;
	private TextView      deviceText      = null;
	private TextView      deviceNameText  = null;
	private TextView      licenseCountText = null;

	/**
	 * Optional callback set through setAfterAction: onError runs its onStart, and both license
	 * onClose variants run its onStop.
	 */
	private StateListener afterAction     = null;


	// [ Private ]

	/**
	 * 初期化_接続Listenerのインスタンス化
	 */
	protected EventListener connectionListener = new EventListener() {

		// Handled the same way as onTimeout: hides progress, redraws the connection views, shows
		// the failure toast and unlocks clicks.
		@Override
		public void onReady() {
			HtLogger.logMethod();
			dismissProgress();
			showConnectionState();
			// 接続失敗
			Toaster.showToast(getApplicationContext(), getString(R.string.launch_confail), false);
			resetClickLock();
		}


		// The current device id and label are added to the connected history before the reconnect,
		// so the entry reflects the device that was just in use; then signal watching is
		// re-enabled, user info is reset, useLicenseCount is called and finishTest refreshes the
		// remaining-count text.
		@Override
		public void onCancel() {
			HtLogger.logMethod();

			// 履歴に接続先デバイスを追加
			String deviceId = MessageDispatcher.getInstance().getDeviceId();
			String deviceLabel = MessageDispatcher.getInstance().getDeviceLabel();
			AppState.getInstance().addConnectedHistory(getApplicationContext(), deviceId, deviceLabel);

			setSignalWatchEnabled(true);
			showConnectionState();
			AppState.getInstance().resetUserInfo();
			LicenseManager.getInstance().useLicenseCount();
			MessageDispatcher.getInstance().reconnect();
			finishTest();
		}


		// Unlike onReady and onTimeout, this leaves any progress dialog showing and shows no
		// toast.
		@Override
		public void onError() {
			HtLogger.logMethod();
			showConnectionState();
			if (afterAction != null) {
				afterAction.onStart();
			}
			resetClickLock();
		}


		@Override
		public void onTimeout() {
			HtLogger.logMethod();
			dismissProgress();
			showConnectionState();
			// 接続失敗
			Toaster.showToast(getApplicationContext(), getString(R.string.launch_confail), false);
			resetClickLock();
		}
	};

	/**
	 * Only the two onClose variants act, and both do the same thing; the update and open callbacks
	 * are empty.
	 */
	private ModeListener licenseListener = new ModeListener() {

		@Override
		public void onUpdate(int licensecount) {
		}

		@Override
		public void onUpdate() {
		}

		@Override
		public void onOpen(int licensecount) {
		}

		@Override
		public void onOpen() {
		}

		@Override
		public void onClose(int licensecount) {
			dismissProgress();
			if (deviceText != null) {
				String modelStr = AppState.getInstance().getModelName() + ":";
				deviceText.setText(modelStr);
			}
			if (afterAction != null) {
				afterAction.onStop();
			}
			resetClickLock();
		}

		@Override
		public void onClose() {
			dismissProgress();
			if (deviceText != null) {
				String modelStr = AppState.getInstance().getModelName() + ":";
				deviceText.setText(modelStr);
			}
			if (afterAction != null) {
				afterAction.onStop();
			}
			resetClickLock();
		}
	};


	/**
	 * A null view or a null listener is skipped, so a caller can pass null to leave a click or
	 * long-click handler unset.
	 */
	private void setListeners(LinearLayout view, OnClickListener listener, OnLongClickListener longListener) {
		if (view != null) {
			if (listener != null) {
				view.setOnClickListener(listener);
			}
			if (longListener != null) {
				view.setOnLongClickListener(longListener);
			}
		}
	}


	// [ Protected ]

	/**
	 * 起動画面_接続状態の表示設定
	 */
	protected void showConnectionState() {
		// isEnabled decides the whole display. Connected: the name text shows the device id, the
		// screen is kept on and the launch layout is enabled with btn_image_launch. Not connected:
		// both texts show the disconnected string, keep-screen-on is cleared and the layout is
		// disabled with btn_image_launch_disable.
		HtLogger.logMethod();

		// 接続状態の取得
		boolean connectionSts = MessageDispatcher.getInstance().isEnabled();

		String deviceId = "";
		String st = "";
		int resId = R.drawable.btn_image_launch;

		if (connectionSts) {
			// 接続済みの場合
			deviceId = MessageDispatcher.getInstance().getDeviceId();
			st = getResources().getString(R.string.launch_Connected);

			// スリープしない
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		} else {
			// 未接続の場合
			deviceId = getResources().getString(R.string.launch_Disconnected);
			st = getResources().getString(R.string.launch_Disconnected);

			// スリープに従う
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			resId = R.drawable.btn_image_launch_disable;
		}

		// アプリケーションに接続状態を設定
		AppState.getInstance().setConnected(connectionSts);

		// 表示設定
		if (deviceNameText != null) {
			deviceNameText.setText(deviceId);
		}
		if (statusText != null) {
			statusText.setText(st);
		}
		if (launchLayout != null) {
			// A disabled launch layout does not deliver clicks, so its listener only fires while
			// connected.
			launchLayout.setEnabled(connectionSts);

			launchLayout.setBackgroundResource(resId);
		}
	}


	/**
	 * 接続断の通知: BaseActivity calls this when the signal is lost, and again on OK in the loss
	 * dialog unless keep-screen-on is set. It redraws the connection views as disconnected.
	 */
	protected void onConnectionLost() {
		showConnectionState();
	}


	/**
	 * 使用回数の表示設定
	 */
	protected void finishTest() {
		// The count is read before the null check, so it is fetched even when no count view is
		// bound.
		int remainCount = LicenseManager.getInstance().getRemainCount();
		if (licenseCountText == null) {
			return;
		}

		// Shown only for 100 or fewer: 150 hides the text, while 100 or 5 shows it.
		licenseCountText.setVisibility(!(remainCount > 100) ? View.VISIBLE : View.INVISIBLE);

		String text = null;
		// A negative count, for example -1, shows the label followed by the error-count string
		// instead of a number.
		if (remainCount >= 0) {
			text = getString(R.string.launch_licenseCount) + remainCount;
		} else {
			text = getString(R.string.launch_licenseCount) + getString(R.string.launch_errorCount);
		}
		licenseCountText.setText(text);
	}


	/**
	 * 入力_レイアウト設定
	 * @param resId            設定リソースID
	 * @param onClickListener  処理Listener
	 * @param onLongListener   処理Listener
	 */
	protected void setLayoutListeners(int resId, OnClickListener onClickListener, OnLongClickListener onLongListener) {
		// The cast requires the id to name a LinearLayout; an id not found in the layout gives
		// null, which setListeners ignores.
		LinearLayout view = (LinearLayout) findViewById(resId);
		setListeners(view, onClickListener, onLongListener);
	}


	/**
	 * アプリ開始_処理後設定
	 * @param listener  処理後Listener
	 */
	protected void setAfterAction(StateListener listener) {
		afterAction = listener;
	}


	/**
	 * 入力_開始画面
	 * @param resId            設定リソースID
	 * @param onClickListener  処理Listener
	 * @param onLongListener   処理Listener
	 */
	protected void bindLauncherLayout(int resId, OnClickListener onClickListener, OnLongClickListener onLongListener) {
		// Kept in a field so showConnectionState can enable it and swap its background.
		launchLayout = (LinearLayout) findViewById(resId);
		setListeners(launchLayout, onClickListener, onLongListener);
	}


	/**
	 * 入力_機種連結Text
	 * @param resId  設定リソースID
	 */
	protected void bindDeviceText(int resId) {
		// Its text is reset to the model name plus a colon whenever a license onClose arrives.
		deviceText = (TextView) findViewById(resId);
	}


	/**
	 * 入力_状態表示Text
	 * @param resId  設定リソースID
	 */
	protected void bindStatusText(int resId) {
		statusText = (TextView) findViewById(resId);
	}


	/**
	 * 入力_機種名表示Text
	 * @param resId  設定リソースID
	 */
	protected void bindDeviceNameText(int resId) {
		deviceNameText = (TextView) findViewById(resId);
	}


	/**
	 * 入力_使用回数Text
	 * @param resId  設定リソースID
	 */
	protected void bindLicenseCountText(int resId) {
		licenseCountText = (TextView) findViewById(resId);
	}


	/**
	 * ステータス結果処理
	 * @param requestCode  リクエストコード
	 * @param resultCode   ステータスコード
	 * @param data         データ
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		HtLogger.logMethod();

		// Request code 10 must match the one openDeviceList passes to startActivityForResult.
		if (requestCode == 10) {
			if (resultCode == Activity.RESULT_OK) {

				// Signal watching is switched off while the chosen device is being connected;
				// onCancel switches it back on.
				setSignalWatchEnabled(false);

				// Both extras are read straight from the result Intent, so a RESULT_OK result
				// needs an Intent carrying device_address and device_name.
				String address = data.getExtras().getString("device_address");
				String info = data.getExtras().getString("device_name");
				HtLogger.logData("Activity.RESULT_OK info :" + info + ", address : " + address);
				// デバイス情報を設定
				MessageDispatcher.getInstance().setDeviceId(info);
				MessageDispatcher.getInstance().setDeviceLabel(address);
				MessageDispatcher.getInstance().sendString(address);

				showMessage("",getString(R.string.launch_connecting));

			} else if (resultCode == Activity.RESULT_CANCELED) {
				HtLogger.logData("Activity.RESULT_CANCELED");
			}
		}
		// Cleared for every result, including cancel and other request codes, so
		// openDeviceListIfDisconnected can open the list again.
		connecting = false;

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * アクティビティ_生成処理
	 * @param savedInstanceState  停止データ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The master database is initialised first, then settings, connected history and model
		// data are loaded, all with the application context.
		super.onCreate(savedInstanceState);

		Toaster.reset();

		// DBの作成
		MasterDatabase.getInstance().initDatabase(getApplicationContext());

		AppState.getInstance().loadSettings(getApplicationContext());

		AppState.getInstance().loadConnectedHistory(getApplicationContext());

		AppState.getInstance().loadModelData(getApplicationContext());

		// 効果音プレイヤー用コンテキストの登録
		BeepPlayer.getInstance().setContext(getApplicationContext());

		// A session is initialised only when the dispatcher is not already enabled, so recreating
		// the activity while connected does not start a new session.
		if (!MessageDispatcher.getInstance().isEnabled()) {
			MessageDispatcher.getInstance().initSession();
		}

	}


	/**
	 * アクティビティ_再開処理
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Re-registering on each resume points the singleton dispatcher at this activity's
		// listeners again after another screen has been in front.
		MessageDispatcher.getInstance().setEventListener(connectionListener);
		MessageDispatcher.getInstance().setModeListener(licenseListener);

		showConnectionState();
	}


	/**
	 * 接続状態の確認(未接続ならデバイス選択画面を開く)
	 * @return  選択画面表示中または表示した場合#true#
	 */
	protected boolean openDeviceListIfDisconnected() {
		HtLogger.logMethod();

		// True while the list is already open, so repeated taps do not launch a second list.
		if (connecting) {
			return true;
		}
		// 接続情報
		if (!MessageDispatcher.getInstance().isEnabled()) {
			openDeviceList();
			return true;
		}

		return false;
	}


	/**
	 * Bluetoothデバイス選択画面を開く
	 */
	protected void openDeviceList() {
		HtLogger.logMethod();

		// Set before launching; onActivityResult clears it for any result.
		connecting = true;
		Intent intent = new Intent(getApplicationContext(), ActvBluetoothDeviceList.class);
		startActivityForResult(intent, 10);
	}
}
