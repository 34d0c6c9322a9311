/*
 * Shows stored data frames from a selectable source folder and applies the chosen one to the
 * current unit state. onCreate pairs display names with paths for the load spinner. Choosing a
 * source runs LoadFileListTask, whose worker fills entries and maskEntries through the UI thread;
 * readHandler then refreshes the list, the spinners, the mask row and the read button. The read
 * button either pushes the frame's values into AppState and asks MessageDispatcher to refresh the
 * screen, or looks up the frame's model and opens the menu list. selectedIndex is mirrored into
 * AppState whenever it changes.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.view.FileListAdapter2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ActvReadData extends BaseActivity {

	/**
	 * Frames read from .nab files in the selected source. fileAdapter holds this same list, so
	 * loadFiles changes it only on the UI thread.
	 */
	private ArrayList<SerialFrame> entries = new ArrayList<SerialFrame>();
	/**
	 * Frames read from .msk files. It is filled only when the source is the NAB path, and it is
	 * cleared only in that case, so other sources keep the masks from the last NAB load.
	 */
	private ArrayList<SerialFrame> maskEntries = new ArrayList<SerialFrame>();
	/**
	 * Full source paths, aligned by index with the load spinner's display names built in
	 * buildPathList, so a spinner position picks its path directly.
	 */
	private ArrayList<String> fileNames = new ArrayList<String>();

	private ArrayAdapter<SerialFrame> fileAdapter = null;
	private ArrayAdapter<SerialFrame> maskAdapter = null;
	private ArrayAdapter<String> loadAdapter = null;
	private EditText memoEdit = null;

	/**
	 * Position in entries of the chosen frame; readHandler resets it to 0 after each load.
	 */
	private int selectedIndex = 0;
	/**
	 * Position in maskEntries chosen in the mask spinner; the read and debug buttons use it on the
	 * lastIndex 2 path.
	 */
	private int maskIndex = 0;
	/**
	 * Spinner position of the current source, reused to reload the same folder after a delete.
	 */
	private int loadIndex = 0;

	/**
	 * File picked by a long click and waiting for deleteCallback's confirmation.
	 */
	private File selectedFile = null;
	/**
	 * Lets the anonymous listeners reach createFileListTask.
	 */
	private ActvReadData self = this;

	/**
	 * Device callbacks registered in onCreate. Most of them only release the click lock. The ones
	 * that do more handle slot confirmation, error dialogs and finishing the screen.
	 */
	private DeviceListener commListener = new DeviceListener() {
		@Override
		public void onConnect() {
			resetClickLock();
		}

		@Override
		public void onConnect(int resultCode) {
			resetClickLock();
		}

		// When showCodeMessage returns false, the slot is confirmed at once. Otherwise
		// errorCallback2 confirms it from the dialog's positive button.
		@Override
		public void onConnect(boolean opened, int resultCode) {
			resetClickLock();
			dismissProgress();
			if (!showCodeMessage(errorCallback2, resultCode)) {
				MessageDispatcher.getInstance().confirmSlot();
			}
		}

		@Override
		public void onDisconnect() {
			resetClickLock();
		}

		@Override
		public void onDisconnect(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onReadCard() {
			resetClickLock();
		}

		@Override
		public void onReadCard(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onWriteCard() {
			resetClickLock();
		}

		@Override
		public void onWriteCard(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onPrint() {
			resetClickLock();
		}

		@Override
		public void onPrint(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onBeep() {
			resetClickLock();
		}

		@Override
		public void onBeep(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onLight() {
			resetClickLock();
		}

		@Override
		public void onLight(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onDisplay() {
			resetClickLock();
		}

		@Override
		public void onDisplay(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onKeyPress() {
			resetClickLock();
		}

		// A failed key press shows a communication error with stopCallback and does not call
		// resetClickLock.
		@Override
		public void onKeyPress(int resultCode) {
			HtLogger.logMethod();
			// エラー
			dismissProgress();
			showErrorDialog(
					stopCallback,
					resultCode,
					getResources().getString(
							R.string.menu_SaveSettingData)
							+ " "
							+ getResources().getString(
									R.string.com_dlg_CommunicationError));
		}

		@Override
		public void onScan() {
			resetClickLock();
		}

		@Override
		public void onScan(int resultCode) {
			resetClickLock();
		}

		// Once the timer is set, the menu state becomes the selected unit, the progress dialog is
		// dismissed and the screen finishes.
		@Override
		public void onSetTimer() {
			HtLogger.logMethod();
			AppState.getInstance().selectUnit(
					AppState.getInstance().getMenuState());
			dismissProgress();
			scheduleFinish();
		}

		@Override
		public void onSetTimer(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onClearTimer() {
			resetClickLock();
		}

		@Override
		public void onClearTimer(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onSelectMenu() {
			resetClickLock();
		}

		@Override
		public void onSelectMenu(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onConfirm() {
			resetClickLock();
		}

		@Override
		public void onConfirm(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onCancelInput() {
			resetClickLock();
		}

		@Override
		public void onCancelInput(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onNext() {
			resetClickLock();
		}

		@Override
		public void onNext(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onPrevious() {
			resetClickLock();
		}

		// Same error handling as a failed key press.
		@Override
		public void onPrevious(int resultCode) {
			HtLogger.logMethod();
			// エラー
			dismissProgress();
			showErrorDialog(
					stopCallback,
					resultCode,
					getResources().getString(
							R.string.menu_SaveSettingData)
							+ " "
							+ getResources().getString(
									R.string.com_dlg_CommunicationError));
		}

		@Override
		public void onRefresh() {
			resetClickLock();
		}

		@Override
		public void onRefresh(int resultCode) {
			resetClickLock();
		}

		@Override
		public void onStatus() {
			resetClickLock();
		}

		@Override
		public void onLock() {
			resetClickLock();
		}

		@Override
		public void onUnlock() {
			resetClickLock();
		}

		@Override
		public void onSave() {
			resetClickLock();
		}

		// Loading goes on to a slot confirmation without releasing the click lock.
		@Override
		public void onLoad() {
			HtLogger.logMethod();
			MessageDispatcher.getInstance().confirmSlot();
		}

		@Override
		public void onReset() {
			resetClickLock();
		}

		@Override
		public void onSelectItem() {
			resetClickLock();
		}

		@Override
		public void onFinish() {
			resetClickLock();
		}
	};

	/**
	 * Runs on the UI thread after LoadFileListTask completes. loadFiles posts its list changes
	 * with runOnUiThread before onPostExecute sends this message, so those changes are applied
	 * before the adapters are notified here.
	 */
	private Handler readHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			HtLogger.logMethod();
			int lastIndex = AppState.getInstance().getLastIndex();
			selectedIndex = 0;
			AppState.getInstance().setSelectedIndex(selectedIndex);
			LinearLayout maskLayout = (LinearLayout) findViewById(R.id.ll_mask);
			// The mask row is visible only on the lastIndex 2 path and only with at least two
			// masks. With one mask the row stays hidden; with two, the spinner shows.
			if (lastIndex == 2
					&& maskEntries.size() > 1) {
				maskLayout.setVisibility(View.VISIBLE);
			} else {
				maskLayout.setVisibility(View.GONE);
			}
			// Read is enabled only if at least one frame was loaded.
			boolean enable = entries.size() > 0 ? true : false;
			Button buttonRead = (Button) findViewById(R.id.btn_read);
			buttonRead.setEnabled(enable);
			// The memo shows the first frame's message, because selectedIndex was just reset to 0.
			// It shows empty text when nothing was loaded.
			if (memoEdit != null) {
				String text = "";
				if (entries.size() > 0) {
					SerialFrame fs = entries.get(selectedIndex);
					if (fs != null) {
						text = fs.getMessage();
					}
				}
				memoEdit.setText(text);
			}
			fileAdapter.notifyDataSetChanged();
			loadAdapter.notifyDataSetChanged();
			maskAdapter.notifyDataSetChanged();
			dismissProgress();
			return true;
		}
	});

	// --- 読み込みボタン押下 ---
	private View.OnClickListener readClickListener = new View.OnClickListener() {

		// checkClickLock returns true while an earlier action is still pending, so repeated taps
		// are dropped. The early returns below leave the lock set; only the fall-through path
		// releases it.
		@Override
		public void onClick(View v) {
			HtLogger.logMethod();
			if (checkClickLock()) {
				return;
			}
			int lastIndex = AppState.getInstance().getLastIndex();
			// Guards against a stale selectedIndex when entries is shorter, for example after a
			// reload.
			if (entries.size() > selectedIndex) {
				SerialFrame e = entries.get(selectedIndex);
				// A usable frame needs a nonzero frame id and non-empty text.
				if (e != null && e.getFrameId() != 0 && !e.getText().equals("")) {
					int len = AppState.getInstance().getMenuState()
							.getDataLength();
					// The value count must equal the current menu's data length unless getFlagU is
					// set. With data length 16, a 16-value frame passes and a 12-value frame falls
					// through to the message below.
					if (e.getValueCount() == len
							|| AppState.getInstance().getFlagU()) {
						// On the lastIndex 2 path, the frame's values are applied to the current
						// menu, masked by the selected mask frame when there is one, and then the
						// screen is refreshed through the dispatcher.
						if (lastIndex == 2) {
							if (maskEntries.size() != 0) {
								SerialFrame me = maskEntries.get(maskIndex);
								// A null slot in maskEntries is applied the same way as having no
								// mask.
								if (me == null) {
									AppState.getInstance().applyCurrentBits(
											e.getValues(),
											(byte) 4, true);
								} else {
									AppState.getInstance().applyCotaBits(
											AppState.getInstance()
													.getMenuState(),
											e.getValues(), me.getValues(),
											(byte) 4, true);
								}
							} else {
								AppState.getInstance().applyCurrentBits(
										e.getValues(), (byte) 4,
										true);
							}
							// 受信確認
							showMessage(
									"",
									getResources()
											.getString(
													R.string.com_dlg_wait_progress));
							MessageDispatcher.getInstance().refreshScreen();
							return;
						} else {
							// Otherwise the frame id selects a model from the master database.
							// That model becomes the selected, bound and last unit, then the
							// values are applied and the menu list opens. An unknown id falls
							// through to the message below.
							UnitInfo info = MasterDatabase.getInstance()
									.loadModelInfo(e.getFrameId());
							if (info != null) {
								AppState as = AppState.getInstance();
								as.selectUnit(info);
								as.bindUnit(info);
								as.setUnitFlags(info);
								as.setUnitLabel(info.getLabel());
								as.setLastUnit(info);
								AppState.getInstance().applyCurrentBits(
										e.getValues(), (byte) 5,
										false);
								AppState.getInstance().setDisplayModel(info);
								openScreen(ActvMenuContentsList.class);
								return;
							}
						}
					}
				}
			}
			// Reached for any frame that fails the checks above or whose model is not in the master
			// database. The click lock is released here so the button works again.
			showTestMessage((ActionCallback) null,
					getString(R.string.loaddlg_title1),
					getString(R.string.loaddlg_lab4));
			resetClickLock();
		}
	};

	// --- AllZero read
	private View.OnClickListener allZeroClickListener = new View.OnClickListener() {

		// Reads all-zero values, masked by the selected mask.
		@Override
		public void onClick(View v) {
			HtLogger.logMethod();
			if (checkClickLock()) {
				return;
			}
			sendReadCommand(false, false);
		}
	};

	// --- AllOne read
	private View.OnClickListener allOneClickListener = new View.OnClickListener() {

		// Reads all 0xff values, masked by the selected mask.
		@Override
		public void onClick(View v) {
			HtLogger.logMethod();
			if (checkClickLock()) {
				return;
			}
			sendReadCommand(true, false);
		}
	};

	// --- AllZeroNoMask read
	private View.OnClickListener allZeroNoMaskClickListener = new View.OnClickListener() {

		// Reads all-zero values with the mask skipped.
		@Override
		public void onClick(View v) {
			HtLogger.logMethod();
			if (checkClickLock()) {
				return;
			}
			sendReadCommand(false, true);
		}
	};

	/**
	 * Selects the item the same way a click does, then offers to delete files outside the NAB
	 * source; entries from NAB paths get no prompt. The path joins getSecondaryTag as the folder
	 * and getPrimaryTag as the name.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			HtLogger.logMethod();
			HtLogger.logData("long click pos:" + position);
			SerialFrame e = (SerialFrame) parent.getAdapter().getItem(position);
			String folder = e.getSecondaryTag();
			selectedIndex = position;
			AppState.getInstance().setSelectedIndex(selectedIndex);
			fileAdapter.notifyDataSetChanged();

			if (!folder.startsWith("NAB")) {
				String fullPath = folder + "/" + e.getPrimaryTag();
				selectedFile = new File(fullPath);
				// A file that no longer exists gets the lab6 message instead of a delete prompt.
				if (selectedFile.exists()) {
					showYesNoMessage(
							deleteCallback,
							getResources()
									.getString(R.string.loaddlg_title1),
							getResources().getString(
									R.string.loaddlg_erase));
				} else {
					showTestMessage((ActionCallback) null,
							getString(R.string.loaddlg_title1),
							getString(R.string.loaddlg_lab6));
				}
			}
			return false;
		}
	};

	/**
	 * Shows the tapped frame's memo, records it as selected and notifies the adapter so the list
	 * redraws with the new selection.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HtLogger.logMethod();
			HtLogger.logData("click pos:" + position);
			SerialFrame e = (SerialFrame) parent.getAdapter().getItem(position);
			memoEdit.setText(e.getMessage());
			selectedIndex = position;
			AppState.getInstance().setSelectedIndex(selectedIndex);
			fileAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Each selection reloads entries from the fileNames path at the same position. The progress
	 * dialog stays up until readHandler dismisses it.
	 */
	private AdapterView.OnItemSelectedListener loadSpinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			HtLogger.logMethod();
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
			loadIndex = position;
			// A new task is made for each load, because an AsyncTask instance can run only once.
			AsyncTask<String, String, String> task = self.createFileListTask();
			task.execute(fileNames.get(position));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private AdapterView.OnItemSelectedListener maskSpinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			HtLogger.logMethod();
			maskIndex = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * After a yes answer, deletes selectedFile, asks the media scanner to rescan its path, and
	 * reloads the current source.
	 */
	private ActionCallback deleteCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			if (selectedFile != null && selectedFile.exists()) {
				if (selectedFile.delete()) {
					HtLogger.logMethod();

					// メディアのライブラリをスキャン
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.fromFile(selectedFile)));
					HtLogger.logData("sendBroadcast "
							+ String.valueOf(selectedFile));

					// ファイルリスト更新
					showMessage("",
							getResources().getString(
									R.string.com_dlg_wait_progress));
					self.createFileListTask().execute(fileNames.get(loadIndex));
					// Reset here right away; readHandler resets it again when the reload finishes.
					selectedIndex = 0;
					AppState.getInstance().setSelectedIndex(selectedIndex);
					fileAdapter.notifyDataSetChanged();

				} else {
					showTestMessage((ActionCallback) null,
							getString(R.string.loaddlg_title1),
							getString(R.string.loaddlg_lab6));
				}
			}
		}

		@Override
		public void onNegative() {
		}

		@Override
		public void onNeutral() {
		}
	};

	/**
	 * Confirms the slot once the user accepts the error shown from onConnect.
	 */
	private ActionCallback errorCallback2 = new ActionCallback() {

		@Override
		public void onPositive() {
			MessageDispatcher.getInstance().confirmSlot();
		}

		@Override
		public void onNegative() {
		}

		@Override
		public void onNeutral() {
		}
	};

	/**
	 * Returns a fresh LoadFileListTask; callers run it with one path from fileNames.
	 */
	public AsyncTask<String, String, String> createFileListTask() {
		HtLogger.logMethod();
		AsyncTask<String, String, String> file = new LoadFileListTask();

		return file;
	}

	/**
	 * Lists and reads the files for params[0] off the UI thread, then signals readHandler to
	 * refresh the views.
	 */
	private class LoadFileListTask extends
			AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			HtLogger.logMethod();
			loadFiles(params[0]);
			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			HtLogger.logMethod();
			if (readHandler != null) {
				readHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Back finishes the screen through scheduleFinish.
	 */
	@Override
	protected void onBackRequested() {
		scheduleFinish();
	}

	// --- 疑似データ表示
	private void setupDebugReadButtons() {
		// 疑似データ読み込みの表示
		int lastIndex = AppState.getInstance().getLastIndex();
		// On the lastIndex 2 path, the debug buttons are wired up and shown only when the selected
		// port is 2, and hidden otherwise. On other paths they keep their layout state.
		if (lastIndex == 2) {
			Button buttonAllZero = (Button) findViewById(R.id.dbg_btn_all0read);
			Button buttonAllOne = (Button) findViewById(R.id.dbg_btn_all1read);
			Button buttonAllZeroNoMask = (Button) findViewById(R.id.dbg_btn_all0_nomaskread);
			buttonAllZero.setOnClickListener(allZeroClickListener);
			buttonAllOne.setOnClickListener(allOneClickListener);
			buttonAllZeroNoMask.setOnClickListener(allZeroNoMaskClickListener);
			int visibility;
			if (AppState.getInstance().getSelectedPort() == 2) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.GONE;
			}
			buttonAllZero.setVisibility(visibility);
			buttonAllOne.setVisibility(visibility);
			buttonAllZeroNoMask.setVisibility(visibility);
		}
	}

	/**
	 * Builds the views in order: header, frame list, memo, mask spinner, source spinner, read
	 * button and debug buttons, and registers the device listener last. The load spinner's first
	 * selection reaches loadSpinnerListener, which starts the first file load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_read_data);
		HtLogger.logMethod();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// タイトルバー設定
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.cmn_DataLoadTitle));
		}

		UnitInfo unit = AppState.getInstance().getMenuState();
		int nameCode = AppState.getInstance().getMode();

		// モデル名・テーブル取込み元情報
		TextView tv = (TextView) findViewById(R.id.modelnametitle);
		TextView tvm = (TextView) findViewById(R.id.tv_model_name);
		// On the lastIndex 2 path, the header shows the model name for the current mode followed
		// by its code in parentheses. A missing name leaves the text null.
		if (AppState.getInstance().getLastIndex() == 2) {
			tv.setText(getResources().getString(R.string.loaddlg_labModelName));
			String t2 = unit.getNameTable().get(nameCode);
			if (t2 != null) {
				t2 += "(" + unit.getCode() + ")";
			}
			tvm.setText(t2);
		} else {
			tv.setText(getResources().getString(R.string.loaddlg_labFolderName));
			tvm.setText(AppState.getInstance().getFolderName());
		}

		// 保存ファイルリスト表示
		ListView listView = (ListView) findViewById(R.id.filelist);
		fileAdapter = new FileListAdapter2(getApplicationContext(),
				R.layout.row_filelist, entries);
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		// メモ表示
		memoEdit = (EditText) findViewById(R.id.memoeditText);

		// マスク選択 spinner
		Spinner maskSpinner = (Spinner) findViewById(R.id.maskspinner);
		maskAdapter = new ArrayAdapter<SerialFrame>(getApplicationContext(),
				android.R.layout.simple_spinner_item, maskEntries);
		maskAdapter
				.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
		maskSpinner.setAdapter(maskAdapter);
		maskSpinner.setOnItemSelectedListener(maskSpinnerListener);

		// 読込元フォルダリスト spinner
		Spinner loadSpinner = (Spinner) findViewById(R.id.loadspinner);
		// Paths go into fileNames and display names go to the spinner, so both lists stay aligned
		// by position.
		String folder = FileStore.getInstance().dataFolderName(nameCode);
		ArrayList<String> dirNames = buildPathList(fileNames, folder,
				unit.getLabel());
		loadAdapter = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_spinner_item, dirNames);
		loadAdapter
				.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
		loadSpinner.setAdapter(loadAdapter);
		loadSpinner.setOnItemSelectedListener(loadSpinnerListener);

		// 読込ボタン クリック
		Button button = (Button) findViewById(R.id.btn_read);
		button.setOnClickListener(readClickListener);

		setupDebugReadButtons();
		// Registers commListener with the dispatcher so that device results reach this screen.
		MessageDispatcher.getInstance().setDeviceListener(commListener);
	}

	@Override
	protected void refreshScreen() {
	}

	/**
	 * Runs the debug button setup again when develop mode is switched on.
	 */
	@Override
	protected void onDevelopModeEnabled() {
		setupDebugReadButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Records this screen as current in AppState each time it comes to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		HtLogger.logMethod();
		AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_READDATA);
	}

	// 読込フォルダを構築
	private ArrayList<String> buildPathList(ArrayList<String> fullPaths,
											String folderName, String label) {
		// Appends to fullPaths and returns display names in the same order: the NAB path first,
		// then the external storage if it is mounted, then the storage found by FileStore if any.
		// Each path ends in folderName/label, so folder F and label L give NAB/F/L and then
		// storage/ht/F/L.
		HtLogger.logMethod();
		ArrayList<String> dirNames = new ArrayList<String>();
		dirNames.add(getResources().getString(R.string.loaddlg_cboFilePath));
		fullPaths.add("NAB/" + folderName + "/" + label);
		String d;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dirNames.add(getResources().getString(R.string.loaddlg_innerCmn));
			d = Environment.getExternalStorageDirectory().getPath();
			fullPaths.add(d + "/ht/" + folderName + "/" + label);
		}

		String ext = FileStore.getInstance().findExternalStorage(getApplicationContext());
		if (ext != null) {
			dirNames.add(getResources().getString(R.string.loaddlg_sdcard));
			fullPaths.add(ext + "/ht/" + folderName + "/" + label);
		}
		return dirNames;
	}

	// ファイルリストを読み込み
	private void loadFiles(String path) {
		// Paths that start with NAB are listed with listAssets, and others are listed from the
		// file system. Only .nab and .msk files become frames, and a file that throws IOException
		// while being read is skipped.
		HtLogger.logMethod();
		boolean fromNab = false;
		ArrayList<String> files = null;
		FileStore store = FileStore.getInstance();
		if (path.startsWith("NAB")) {
			files = store.listAssets(getApplicationContext(), path, null);
			fromNab = true;
		} else {
			files = store.listFileNames(path, null);
		}
		// This runs on the AsyncTask worker thread while the adapters hold these same lists, so the
		// lists are changed on the UI thread. The adapters are notified after that, through
		// readHandler.
		runOnUiThread(entries::clear);
		if (fromNab) {
			runOnUiThread(maskEntries::clear);
		}
		for (String file : files) {
			String ext = store.getExtension(file);
			if (ext.equals("nab") || ext.equals("msk")) {
				try {
					byte[] data = store.readBytes(path, file, fromNab, getApplicationContext());
					SerialFrame sf = new SerialFrame(data, file, path);
					// A mask is kept only when it comes from a NAB source and its name matches the
					// current menu code; any other .msk file is dropped.
					if (ext.equals("msk")) {
						int mode = AppState.getInstance().getMenuState()
								.getCode();
						if (fromNab && matchesMask(mode, file)) {
							runOnUiThread(() -> maskEntries.add(sf));
						}
					} else {
						runOnUiThread(() -> entries.add(sf));
					}
				} catch (IOException ignore) {
					// 読めないファイルは飛ばす
				}
			}
		}
	}

	// マスクファイル名をチェック
	private boolean matchesMask(int mode, String fileName) {
		// A name matches when it starts with the code rounded down to a multiple of ten, or with
		// the code itself. For code 123 the prefixes are 120 and 123. Being a prefix test, it also
		// accepts 1201 through the 120 prefix.
		HtLogger.logMethod();
		return fileName.startsWith(Integer
				.toString(((int) mode / 10) * 10))
				|| fileName.startsWith(Integer.toString((int) mode));
	}

	/**
	 * Builds data-length values that are all 0, or all 0xff when one is set. On the lastIndex 2
	 * path it applies them as the read button does, using the mask unless noMask is set or there
	 * are no masks. Length 4 with one gives 255, 255, 255, 255. On other paths nothing is applied.
	 */
	private void sendReadCommand(boolean one, boolean noMask) {
		HtLogger.logMethod();
		int len = AppState.getInstance().getMenuState().getDataLength();
		int val = 0;
		if (one) {
			val = 0xff;
		}
		int[] zeros = new int[len];
		Arrays.fill(zeros, val);

		int lastIndex = AppState.getInstance().getLastIndex();
		if (lastIndex == 2) {
			SerialFrame maskEntry;
			if (maskEntries.size() != 0 && !noMask
					&& (maskEntry = maskEntries.get(maskIndex)) != null) {
				AppState.getInstance().applyCotaBits(
						AppState.getInstance().getMenuState(), zeros,
						maskEntry.getValues(), (byte) 4,
						false);
			} else {
				AppState.getInstance().applyCurrentBits(zeros,
						(byte) 4, false);
			}
			// 受信確認
			showMessage("",
					getResources().getString(R.string.com_dlg_wait_progress));
			MessageDispatcher.getInstance().refreshScreen();
		}
	}
}
