/*
 * Shows the units of one gate page in a list and drives what can be done with them: opening a
 * unit's menu, registering, running a system test and leaving the screen. onResume registers
 * commCallback, sessionCallback and connectionListener with MessageDispatcher and asks it to apply
 * the page selection; the replies land in those listeners, which rebuild the shared devices list
 * from DataStore, redraw the adapters and release the click lock. The system test runs on
 * TestThread, which sends settings and frames through CommandSession and then shows a monitor
 * dialog that the ViewListener callbacks keep current. Leaving the screen can first start pin
 * entry, and testMode2 tells the later onPrint reply how to continue. Pending ID changes go out
 * one per write or confirm reply, and calcIdShift picks a free ID from a table for each.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.BeepPlayer;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseHeader;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.FocusListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.comm.ViewListener;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.Frame;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.ArrayUtil;
import com.britevio.nabco.netsystem.handyterminal.display.CommException;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.ValueHolder;
import com.britevio.nabco.netsystem.handyterminal.view.DeviceListAdapter2;
import com.britevio.nabco.netsystem.handyterminal.view.ItemSummaryAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 機種リスト画面
 */
public class ActvModelList extends BaseActivity {

	// リストに表示する機種ごとのデータを持つ配列
	private ArrayList<UnitInfo> devices = new ArrayList<UnitInfo>();
	// 機種ごとのデータを持つdevicesの内容をListViewに表示させるためのAdapter
	private DeviceListAdapter2 modelAdapter = null;
	/**
	 * Assigned in onCreate; the listener callbacks use these buttons without null checks, which
	 * works because the listeners are handed to the dispatcher only in onResume, after onCreate.
	 */
	private Button regButton = null;
	private Button systemTestButton = null;
	private Button snapShotButton = null;
	/**
	 * Part count found by findOverlappingId in onBlur and used by macArbCallback; -1 when none.
	 */
	private int conflictId = -1;
	/**
	 * IDs already claimed as targets by calcIdShift in the current round of ID changes, as a
	 * bitmask by ID; ORed with currentPageIdMask so that two changes never pick the same free ID,
	 * and cleared by macArbCallback before a new round.
	 */
	private long selectedMask = 0;

	/**
	 * モニタリストを表示するAdapter
	 */
	private ItemSummaryAdapter monitorAdapter = null;
	/**
	 * Safe sensor item chosen by rebuildDeviceList before registration; null when none.
	 */
	private UnitInfo safeSensorItem = null;

	/**
	 * Cleared in onResume; while true, connectionListener.onSelect leaves the dialogs open and
	 * does not schedule finishing the screen.
	 */
	private boolean suppressRefresh = false;
	/**
	 * Inflated by the monitor callbacks; the ViewListener update callbacks touch the monitor only
	 * while this is non-null.
	 */
	private View monitorView = null;
	/**
	 * True from the start of TestThread.run until the end of its finally block; click handlers,
	 * onResume and checkBeforeLeaving test it to stay out of the way of a running test. It is
	 * written on the worker thread and read on the UI thread.
	 */
	private boolean testRunning2 = false;
	/**
	 * Set when pin entry starts, read and reset by sessionCallback.onPrint, so each pin entry
	 * reply is acted on once.
	 */
	private TestMode testMode2 = TestMode.FALSE;


	/**
	 * FALSE means no pin entry is pending; the other two name the path that started it, the cli
	 * listener or onBackRequested.
	 */
	private enum TestMode {
		FALSE,
		BY_PRESSING_SYSTESTBTN,
		BY_PRESSING_BACKBTN;
	}

	/**
	 * 現在のページの機種のIDをビットで表したマスク
	 * @return
	 */
	private long currentPageIdMask() {
		// Sets one bit per part count of the items on the current page, e.g. part counts 1 and 3
		// give 0b1010 = 10; calcIdShift treats these bits as IDs in use.
		long mask = 0;
		int slot = AppState.getInstance().getUserInfo().getTotalPages();
		for (UnitInfo u : AppState.getInstance().getUserInfo().getItems(slot)) {
			mask |= (1 << u.getPartCount());
		}
		return mask;
	}

	/**
	 * 有効な機種とIDが重なっている場合、そのIDを返す。重なりが無ければ -1
	 * @return
	 */
	private int findOverlappingId() {
		// Compares every ordered pair of distinct entries (identity, not equality), so each pair
		// is seen twice. It returns the first shared part count where at least one of the two is
		// active; e.g. part counts 2, 5, 2 with the second 2 active give 2, while two inactive 2s
		// give -1.
		DataStore userInfo = AppState.getInstance().getUserInfo();
		int slot = userInfo.getTotalPages();
		ArrayList<UnitInfo> data = AppState.getInstance().getUserInfo().getItems(slot);
		//機種の比較　IDの重なりがないかチェック
		for (UnitInfo d : data) {
			for (UnitInfo e : data) {
				if (d != e) {
					if (d.getPartCount() == e.getPartCount()) {
						if (d.isActive() || e.isActive()) {
							return d.getPartCount();
						}
					}
				}
			}
		} //機種の比較　終了

		return -1;
	}

	/**
	 * システムテスト開始用のリスナー（未使用）
	 */
	private View.OnClickListener cli =
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HtLogger.logMethod();
					if (checkClickLock()) return;
					if (testRunning2){
						return;
					}

					HtLogger.logData("startTest");
					showMessage("", getResources().getString(R.string.gate_SystemTest1));

					for (UnitInfo u : devices) {
						u.setFeature07(true);
					}
					modelAdapter.notifyDataSetChanged();
					MessageDispatcher.getInstance().startPinEntry();
					testMode2 = TestMode.BY_PRESSING_SYSTESTBTN;
				}
			};


	/**
	 * The no-argument callbacks are the success replies; each variant with an int passes that
	 * error code to showErrorDialog with stopCallback and an operation-specific text.
	 */
	private FocusListener commCallback = new FocusListener() {

		@Override
		public void onFocus() {
			HtLogger.logMethod();
			dismissProgress();
			AppState.getInstance().getUserInfo().setEnabled(false);
			openScreen(ActvModelList.class);
			finish();
		}

		@Override
		public void onFocus(int b) {
			HtLogger.logMethod();
			dismissProgress();
			showErrorDialog(stopCallback, b, getResources().getString(R.string.com_dlg_SetOff)
					+ " " + getResources().getString(R.string.com_dlg_CommunicationError));
		}

		@Override
		public void onBlur() {
			HtLogger.logMethod();
			DataStore userInfo = AppState.getInstance().getUserInfo();
			MessageDispatcher dsp = MessageDispatcher.getInstance();
			rebuildDeviceList();
			updateTestButtonState();
			if (userInfo.isFailed(userInfo.getTotalPages())) {
				modelAdapter.notifyDataSetChanged();
				// With -1 (no overlap involving an active unit) only the overlap notice is shown;
				// with a real ID the user may answer yes, and macArbCallback then refreshes that
				// ID.
				conflictId = findOverlappingId();
				if (conflictId == -1) {
					showTestMessage(null, getString(R.string.launch_IDError),
							getString(R.string.launch_IDOverlaps));
				} else {
					showYesNoMessage(macArbCallback, getString(R.string.launch_IDError),
							getString(R.string.launch_Macarb));
				}
				systemTestButton.setEnabled(false);
				dismissProgress();
				resetClickLock();
			} else {
				UnitInfo unit = dsp.findCardReader(AppState.getInstance().getUserInfo().getTotalPages());
				if (unit != null) {
					AppState as = AppState.getInstance();
					as.selectUnit(unit);
					as.bindUnit(unit);
					dsp.sendPendingState();
				} else {
					modelAdapter.notifyDataSetChanged();
					dismissProgress();
					resetClickLock();
				}
			}

			// Snapshots are allowed only when the page neither failed nor was skipped.
			boolean b = !userInfo.isFailed(userInfo.getTotalPages());
			if (userInfo.isSkipped(userInfo.getTotalPages())) {
				b = false;
			}
			snapShotButton.setEnabled(b);
		}

		@Override
		public void onBlur(int b) {
			HtLogger.logMethod();
			dismissProgress();
			showErrorDialog(stopCallback, b, getResources().getString(R.string.com_dlg_SetOn)
					+ " " + getResources().getString(R.string.com_dlg_CommunicationError));
		}

		@Override
		public void onShow() {
			HtLogger.logMethod();
			dismissProgress();
			// Both onShow and onHide end the screen after closing the progress dialog.
			scheduleFinish();
		}

		@Override
		public void onShow(int b) {
			HtLogger.logMethod();
			dismissProgress();
			showErrorDialog(stopCallback, b, getResources().getString(R.string.com_dlg_SetOff)
					+ " " + getResources().getString(R.string.com_dlg_CommunicationError));

		}

		@Override
		public void onHide() {
			HtLogger.logMethod();
			dismissProgress();
			scheduleFinish();
		}

		@Override
		public void onHide(int b) {
			HtLogger.logMethod();
			dismissProgress();
			showErrorDialog(stopCallback, b, getResources().getString(R.string.com_dlg_SetOn)
					+ " " + getResources().getString(R.string.com_dlg_CommunicationError));
		}

		@Override
		public void onEnable() {
			HtLogger.logMethod();
			dismissProgress();
			resetClickLock();
		}

		@Override
		public void onEnable(int b) {
			HtLogger.logMethod();
			dismissProgress();
			showErrorDialog(stopCallback, b, getResources().getString(R.string.com_dlg_SetOff)
					+ " " + getResources().getString(R.string.com_dlg_CommunicationError));
		}

		@Override
		public void onDisable() {
			HtLogger.logMethod();
			rebuildDeviceList();
			updateTestButtonState();
			modelAdapter.notifyDataSetChanged();
			DataStore userInfo = AppState.getInstance().getUserInfo();
			if (userInfo.hasFailure()) {
				showTestMessage(null, getString(R.string.launch_IDError), getString(R.string.launch_IDOverlaps));
				regButton.setEnabled(false);
				systemTestButton.setEnabled(false);
			}
			dismissProgress();
			resetClickLock();
		}

		@Override
		public void onDisable(int b) {
			HtLogger.logMethod();
			dismissProgress();
			showErrorDialog(stopCallback, b, getResources().getString(R.string.com_dlg_CommunicationError));
		}

	};

	/**
	 * Rebuilds devices in place, because both adapters show this same list and need
	 * notifyDataSetChanged afterwards; callers do that. When registration is finished all items
	 * are listed and safeSensorItem stays null. Otherwise the current page's items are listed, and
	 * the last one in group 120 becomes safeSensorItem. Indexed items of the page follow in both
	 * cases, and feature07 is cleared on every row, undoing the marking set when pin entry
	 * started.
	 */
	private void rebuildDeviceList() {
		HtLogger.logMethod();
		devices.clear();
		safeSensorItem = null;

		DataStore userInfo = AppState.getInstance().getUserInfo();
		ArrayList<UnitInfo> a;
		if (userInfo.isFinished()) {
			a = userInfo.getAllItems();
		} else {
			a = userInfo.getItems(userInfo.getTotalPages());
			for (UnitInfo i : a) {
				if (i.isInGroup120()) {
					safeSensorItem = i;
				}
			}
		}

		ArrayList<UnitInfo> b =  userInfo.getIndexedItems(userInfo.getTotalPages());
		devices.addAll(a);
		for (UnitInfo i : b) devices.add(i);
		for (UnitInfo is : devices) {
			is.setFeature07(false);
		}
	}

	/**
	 * The button is enabled exactly when at least one row is extended, the same condition
	 * TestThread needs to reach the gate reset loop.
	 */
	private void updateTestButtonState() {
		HtLogger.logMethod();
		boolean b = false;
		for (UnitInfo u : devices) {
			if (u.isExtended()) {
				b = true;
				break;
			}
		}
		systemTestButton.setEnabled(b);
	}

	/**
	 * Most callbacks here only release the click lock; the others redraw, advance pending ID
	 * changes or continue a test or a leave.
	 */
	private DeviceListener sessionCallback = new DeviceListener() {

		@Override
		public void onConnect() {
			HtLogger.logMethod();
			dismissProgress();
			resetClickLock();
		}

		@Override
		public void onConnect(boolean b, int errorcode) {
			resetClickLock();
		}

		@Override
		public void onConnect(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onDisconnect() {
		}

		@Override
		public void onDisconnect(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onReadCard() {
			resetClickLock();
		}

		@Override
		public void onReadCard(int errorcode) {
			if( modelAdapter!= null ){
				modelAdapter.notifyDataSetChanged();
			}
			dismissProgress();
			resetClickLock();
		}

		@Override
		public void onWriteCard() {
			dismissProgress();
			resetClickLock();
			if (!sendPendingChange(true)) {
				if (modelAdapter != null) {
					modelAdapter.clear();
					modelAdapter.notifyDataSetChanged();
				}
				showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
				int slot = AppState.getInstance().getUserInfo().getCurrentPage();
				int pageCount = AppState.getInstance().getUserInfo().getTotalPages();
				MessageDispatcher.getInstance().applySlotSelection(pageCount, slot);
			}
		}

		@Override
		public void onWriteCard(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onPrint() {
			HtLogger.logMethod();
			DataStore userInfo = AppState.getInstance().getUserInfo();
			int totalPage = userInfo.getTotalPages();
			ArrayList<UnitInfo> items = userInfo.getItems(totalPage);
			// testMode2 records which action started pin entry: the system test button sends the
			// test frames, the back path continues with checkBeforeLeaving.
			if (testMode2 == TestMode.BY_PRESSING_SYSTESTBTN) {
				// Frames go out as open mask, close mask and safe sensor mask, in that order.
				Frame[] frames = buildOutputFrames(items);
				Frame[] codes = new Frame[]{
						frames[0],//open
						frames[1],//close
						buildSafeSensorFrame(items),
				};
				MessageDispatcher.getInstance().sendArgs(totalPage, 12, codes);
			} else if (testMode2 == TestMode.BY_PRESSING_BACKBTN) {
				checkBeforeLeaving();
			}
			testMode2 = TestMode.FALSE;
		}

		@Override
		public void onPrint(int errorcode) {
			HtLogger.logMethod();
			showCommError(errorcode);
		}

		@Override
		public void onBeep() {
			onTestStopped();
			if (!MessageDispatcher.getInstance().hasActiveCard()) {
				resetClickLock();
			}
		}

		@Override
		public void onBeep(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onLight() {
			resetClickLock();
		}

		@Override
		public void onLight(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onDisplay() {
			resetClickLock();
		}

		@Override
		public void onDisplay(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onKeyPress() {
			resetClickLock();
		}

		@Override
		public void onKeyPress(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onScan() {
			resetClickLock();
		}

		@Override
		public void onScan(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onSetTimer() {
			UnitInfo unit = AppState.getInstance().getMenuState();
			AppState.getInstance().selectUnit(unit);
			//カードリーダー以外の時
			if (!MessageDispatcher.getInstance().hasActiveCard()) {
				modelAdapter.notifyDataSetChanged();
				dismissProgress();
				resetClickLock();
			}
		}

		@Override
		public void onSetTimer(int errorcode) {
			HtLogger.logMethod();
			dismissProgress();
			showErrorDialog(stopCallback, errorcode,
					getResources().getString(R.string.gate_SystemTest3));
		}

		@Override
		public void onClearTimer() {
			resetClickLock();
		}

		@Override
		public void onClearTimer(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onSelectMenu() {
			resetClickLock();
		}

		@Override
		public void onSelectMenu(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onConfirm() {
			dismissProgress();
			resetClickLock();
			if (!sendPendingChange(true)) {
				if (modelAdapter != null) {
					modelAdapter.clear();
					modelAdapter.notifyDataSetChanged();
				}
				showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
				int slot = AppState.getInstance().getUserInfo().getCurrentPage();
				int pageCount = AppState.getInstance().getUserInfo().getTotalPages();
				MessageDispatcher.getInstance().applySlotSelection(pageCount, slot);
			}
		}

		@Override
		public void onConfirm(int errorcode) {
			HtLogger.logMethod();
			dismissProgress();
			resetClickLock();
		}

		@Override
		public void onCancelInput() {
			resetClickLock();
		}

		@Override
		public void onCancelInput(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onNext() {
		}

		@Override
		public void onNext(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onPrevious() {
			resetClickLock();
		}

		@Override
		public void onPrevious(int errorcode) {
			modelAdapter.notifyDataSetChanged();
			dismissProgress();
			resetClickLock();
		}

		@Override
		public void onRefresh() {
			resetClickLock();
		}

		@Override
		public void onRefresh(int errorcode) {
			resetClickLock();
		}

		@Override
		public void onStatus() {
			dismissProgress();
			// startTestRun continues the test once the status reply arrives.
			startTestRun();
		}

		@Override
		public void onLock() {
			resetClickLock();
		}

		@Override
		public void onUnlock() {
			HtLogger.logMethod();
			if (!MessageDispatcher.getInstance().checkPendingSlots()) {
				dismissProgress();
				resetClickLock();
			}
		}

		@Override
		public void onSave() {
			resetClickLock();
		}

		@Override
		public void onLoad() {
			resetClickLock();
		}

		@Override
		public void onReset() {
			HtLogger.logMethod();
			AppState as = AppState.getInstance();
			DataStore userInfo = as.getUserInfo();
			HtLogger.logData("op:" + Arrays.toString( userInfo.getMinValues(userInfo.getTotalPages()) ) );
			HtLogger.logData("cl:" + Arrays.toString( userInfo.getOffsets(userInfo.getTotalPages()) ) );

			rebuildDeviceList();
			if(modelAdapter != null ) {
				modelAdapter.notifyDataSetChanged();
			}
			dismissProgress();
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
	 * 機種リストのListView
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HtLogger.logMethod();
			if (checkClickLock()) return;
			if (testRunning2)
				return;
			AppState as = AppState.getInstance();
			DataStore d = as.getUserInfo();
			if (d.isFinished() || d.isFailed(d.getTotalPages())) {
				resetClickLock();
                return;
            }
			UnitInfo unit = (UnitInfo) parent.getAdapter().getItem(position);
			if (unit.isMarkedFlag()) {
				showTestMessage(null, getString(R.string.vererr_UnknownTitle),
						getString(R.string.vererr_UnknownDescription));
				resetClickLock();
				return;
			}
			if (unit.isCheckedFlag()) {
				showTestMessage(null, getString(R.string.safesens_RegisteredMacErr),
						getString(R.string.safesens_RegisteredMacErrExplain));
				resetClickLock();
				return;
			}
			as.selectUnit(unit);

			String label = unit.getLabel();
			unit.getExtraValues();
			as.bindUnit(unit);
			as.setUnitFlags(unit);
			as.setUnitLabel(label);
			as.setLastUnit(unit);
			openScreen(ActvMenuContentsList.class);
		}
	};

	/**
	 * システムテストを実行するスレッド
	 */
	private class TestThread extends Thread {
		int slot = 0;

		private TestThread(int position){
			slot = position;
		}

		@Override
		public void run() {

			// Set on the worker thread as the first step; the finally block clears it last, after
			// all cleanup.
			testRunning2 = true;
			CommandSession session = MessageDispatcher.getInstance().getSession();
			session.clearPackets();

			HtLogger.logData("startTest");

			try {

				postMessageWithCode(null, getResources().getString(R.string.gate_SystemTest1),
						false, 0);
				// First phase: sendDeviceSettings fills sectionA on the special rows; any non-zero
				// status is reported with a message and handed to throwErrorCode.
				StatusCode rcd = sendDeviceSettings(session);
				int statuscd = rcd.getCode();
				if (statuscd != 0) {
                    postMessageWithFlag(getString(R.string.model_ng_safetysensortype), false);
					throwErrorCode(statuscd);
				}

				// postRefresh redraws the list so the sectionA values just read are visible.
				MessageDispatcher.getInstance().resetPending();
				postRefresh();

				{
					// Unlike onPrint, the frames here are built from devices, which also holds the
					// indexed items.
					Frame[] os = buildOutputFrames(devices);
					Frame[] codes = new Frame[]{
							os[0], os[1], buildSafeSensorFrame(devices),
					};

					rcd = sendSystemTestFrames(session, slot, 12, codes);
					statuscd = rcd.getCode();
					if (statuscd != 0) {
						final String m = getResources().getString(R.string.gate_SystemTest3);
						showProtocolError(m, rcd);
						throwErrorCode(statuscd);
					}
				}

				BeepPlayer.getInstance().enableBeep();

				String msg = getResources().getString(R.string.cmn_Testting);
				String mniter_info = getString(R.string.cmn_MonitorInfo);
				String txtStop = getString(R.string.cmn_menuTestStop);
				String txtReverse = getString(R.string.cmn_revers);
				postProgressDialog(monitorCallback, null, msg, mniter_info, txtStop, txtReverse, false, 0);

				sendTimeoutMessage(1200000L);

				setTestRunning(true);
				if (AppState.getInstance().isDefaultModel()) {
					MessageDispatcher.getInstance().abortSession();
				}

				// Every extended row is selected and its gate stopped and reset after setMode(1).
				// If no row is extended, code 1 goes to throwErrorCode.
				boolean supported = false;
				for (UnitInfo unit : devices) {
					if (!unit.isExtended()) {
						continue;
					}
					supported = true;
					MessageDispatcher.getInstance().setMode(1);

					AppState.getInstance().selectUnit(unit);
					rcd = resetGate(session, slot);
					statuscd = rcd.getCode();
					if (statuscd != 0) {
						StringBuilder sb = new StringBuilder();
						sb.append(getResources().getString(R.string.cmn_menuTest)).append(" ");
						sb.append(getResources().getString(R.string.com_dlg_CommunicationError));
						showProtocolError(sb.toString(), rcd);
						throwErrorCode(statuscd);
					}
				}
				if (!supported) {
					throwErrorCode(1);
				}
				ValueHolder<int[]> minValues = new ValueHolder<>();
				ValueHolder<int[]> maxValues = new ValueHolder<>();

				// A failed read only shows a message; the holders' contents are still stored into
				// DataStore and the slot status applied.
				StatusCode result2 = session.readPair(slot, minValues, maxValues);
				if (result2 != StatusCode.ACK) {
					if (modelAdapter != null) {
						postMessageWithFlag(getString(R.string.coset_getSafeSensFail), false);
					}
				}

				MessageDispatcher dsp = MessageDispatcher.getInstance();
				DataStore userInfo = AppState.getInstance().getUserInfo();
				userInfo.setMinValues(slot, minValues.getValue());
				userInfo.setMaxValues(slot, maxValues.getValue());
				dsp.applySlotStatus(slot);

			} catch (CommException e) {
				int error = e.errorCode;
				String msg = getString(R.string.gate_SystemTest4);
				postMessageWithFlag(msg, true);

			} finally {
				// Runs after success and after CommException alike: beep off, list rebuilt (on the
				// UI thread) and redrawn, dialogs closed, transport cleared and pending slots
				// requested.
				setTestRunning(false);

				BeepPlayer.getInstance().disableBeep();

				/**
				 * 入力データ更新
				 */
				runOnUiThread(() -> rebuildDeviceList());
				/**
				 * リストの表示を更新
				 */
				postRefresh();

				postDismissProgress();//progressdialogを消す

				postCloseTestDialog();
				session.clearTransport();

				MessageDispatcher.getInstance().requestPendingSlots();

				resetClickLock();
				session.setActive(false);
				testRunning2 = false;
			}

		}
	}

	/**
	 * sectionA 1 sets the row's bit in the open mask, 2 in the close mask, 3 in both, and any
	 * other value is skipped. Each mask is split into two bytes in the first two of seven ints;
	 * the rest stay zero. Example: part count 0 with sectionA 1 and part count 16 with sectionA 3
	 * give open 0x2001 as [0x01, 0x20] and close 0x2000 as [0x00, 0x20].
	 */
	private Frame[] buildOutputFrames(ArrayList<UnitInfo> data) {
		int openMask = 0;
		int closeMask = 0;
		for (UnitInfo u : data) {
			switch (u.getSectionA()) {
				case 1:
					openMask = addBit(openMask, u.getPartCount());
					break;
				case 2:
					closeMask = addBit(closeMask, u.getPartCount());
					break;
				case 3:
					openMask = addBit( openMask, u.getPartCount());
					closeMask = addBit( closeMask, u.getPartCount());
					break;
				default:
					break;
			}
		}
		HtLogger.logData("op:" + openMask + " cl " + closeMask);

		int[] open = new int[7];
		int[] close = new int[7];
		open[0]  = (openMask & 0xFF);
		open[1]  = (openMask >> 8) & 0xFF;
		close[0] = (closeMask & 0xFF);
		close[1] = (closeMask >> 8) & 0xFF;

		Frame[] pairs = new Frame[2];
		Frame block = new Frame();
		Frame shut = new Frame();

		block.length = 45;
		block.data = open;
		shut.length = 46;
		shut.data = close;

		pairs[0] = block;
		pairs[1] = shut;
		return pairs;
	}

	/**
	 * Part counts 0 to 12 keep their own bit, 16, 20 and 21 map to bits 13, 14 and 15, and any
	 * other value leaves the mask unchanged. The result therefore fits in 16 bits; e.g. 20 adds
	 * 0x4000.
	 */
	private int addBit(int mask, int partCount) {
		if (partCount >= 0 && partCount <= 12) {
			mask |= 1 << partCount;
		}
		else if (partCount == 16) {
			mask |= 0x2000;//1 << 13;
		}
		else if (partCount == 20) {
			mask |= 0x4000;//1 << 14;
		}
		else if (partCount == 21) {
			mask |= 0x8000;//1 << 15;
		}
		return mask;
	}

	/**
	 * Only rows whose code equals one of the two listed values contribute a bit; the mask is
	 * packed into the frame as two bytes, the same way as in buildOutputFrames.
	 */
	private Frame buildSafeSensorFrame(ArrayList<UnitInfo> devices) {
		int instructions = 0;
		for (UnitInfo u : devices) {
			if (u.getCode() != 200115020 && u.getCode() != 200115010) {
				continue;
			}
			instructions = addBit(instructions, u.getPartCount());
		}

		int[] array = new int[7];
		array[0] = (instructions & 0xFF);
		array[1] = (instructions >> 8) & 0xFF;
		Frame request = new Frame();
		request.length = 64;
		request.data = array;
		return request;
	}

	/**
	 * For each row that is special and not checked, the row is marked, a value is requested by its
	 * extra counter and part count, and the first returned element becomes its sectionA. The first
	 * non-ACK result is returned at once, and rows handled before it keep their new sectionA.
	 */
	private StatusCode sendDeviceSettings(CommandSession session) {
		for (UnitInfo u : devices) {
			if (u.isCheckedFlag() || !u.isSpecial()) {
				continue;
			}
			u.setFeature07(true);

			ValueHolder<int[]> response = new ValueHolder<>();
			StatusCode result = session.requestValue(u.getExtraCounter(), u.getPartCount(), response);
			if (result != StatusCode.ACK) return result;

			int[] property = response.getValue();
			u.setSectionA(property[0]);
		}
		return StatusCode.ACK;
	}

	/**
	 * テーブル上で未使用のIDまでの移動量を求める。見つからなければ 0
	 */
	private int calcIdShift(int id, int tableIndex) {
		long used = currentPageIdMask() | selectedMask;
		Integer[][] tables = TableConstants.ID_TABLES;
		int length = tables.length;
		int steps = 0;
		if (tableIndex < length) {
			Integer[] order = tables[tableIndex];
			for (Integer candidate : order) {
				int freeId = candidate;
				if (((1 << freeId) & used) == 0L) {
					int from = ArrayUtil.indexOf(TableConstants.ID_TABLES[tableIndex], Integer.valueOf(id));
					int to = ArrayUtil.indexOf(TableConstants.ID_TABLES[tableIndex], Integer.valueOf(freeId));
					if (from >= 0 && to >= 0 && from != to) {
						steps = from < to ? to - from : TableConstants.ID_TABLES[tableIndex].length - from + to;
						selectedMask |= 1L << freeId;
						return steps;
					}
				}
			}
		}
		return steps;
	}

	/**
	 * 保留中のID変更を1件送信する。送信したら true
	 */
	private boolean sendPendingChange(boolean force) {
		ArrayList<LicenseHeader> list = AppState.getInstance().getUserInfo().getPendingChanges();
		for (int i = 0; i < list.size(); i++) {
			LicenseHeader change = list.get(i);
			if (list.size() == 1) {
				break;
			}
			if (change.isPending() && (!change.isSent() || force)) {
				UnitInfo target = null;
				for (UnitInfo u : devices) {
					if (u.getExtraCounter() == change.getSlot() && u.getPartCount() == change.getId()
							&& (u.getCode() & 0xfff) == change.getCode() && u.isActive()) {
						target = u;
						break;
					}
				}
				if (target != null) {
					int shift = calcIdShift(change.getId(), target.getKind());
					if (shift > 0) {
						MessageDispatcher.getInstance().requestIdChange(change.getId(), change.withShift(shift));
						list.remove(i);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Stop and reset are sent in that order, each returning early on a non-ACK, and a 500 ms pause
	 * follows. An interrupted pause is logged and still counts as ACK.
	 */
	public StatusCode resetGate(CommandSession session, int slot) {
		session.clearPackets();
		StatusCode result = session.sendStop(slot, 12);
		if (result != StatusCode.ACK) {
			return result;
		}
		StatusCode result2 = session.sendReset(slot, 12);
		if (result2 != StatusCode.ACK) {
			return result2;
		}
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			HtLogger.logError("interrrupted");
		}
		return StatusCode.ACK;
	}

	/**
	 * Writes the frames, reads values without keeping them, then queries status; the first non-ACK
	 * is returned. The unit argument is used only for the write.
	 */
	public StatusCode sendSystemTestFrames(CommandSession session, int slot, int unit, Frame[] frames) {
		StatusCode result = session.writeFrames(slot, unit, frames);
		if (result != StatusCode.ACK) {
			return result;
		}
		StatusCode result2 = session.readValues(slot, 12, (ValueHolder) null, (ValueHolder) null);
		if (result2 != StatusCode.ACK) {
			return result2;
		}
		StatusCode result3 = session.sendStatusQuery(slot, 12);
		StatusCode ack = StatusCode.ACK;
		if (result3 != ack) {
			return result3;
		}
		return ack;
	}

	@Override
	protected void onBackRequested() {
		HtLogger.logMethod();
		DataStore userInfo = AppState.getInstance().getUserInfo();
		if (!userInfo.isFinished()) {
			boolean hasSafeSensor = false;
			for (UnitInfo u : devices) {
				// A unit with part count 12 that is extended is taken as the safe sensor; only
				// then pin entry starts, and the print reply later goes on to checkBeforeLeaving.
				if (u.getPartCount() == 12 && u.isExtended()) {
					hasSafeSensor = true;
					break;
				}
			}
			if (hasSafeSensor) {
				HtLogger.logData("startReqSafeSensor");
				showMessage("", getResources().getString(R.string.com_dlg_wait_progress));

				for (UnitInfo u : devices) {
					u.setFeature07(true);
				}
				modelAdapter.notifyDataSetChanged();
				MessageDispatcher.getInstance().startPinEntry();
				testMode2 = TestMode.BY_PRESSING_BACKBTN;
			} else {
				// Without such a unit the back path goes straight to checkBeforeLeaving.
				checkBeforeLeaving();
			}
		} else {
			showTestMessage(startSafeSensorCallback, getString(R.string.gate_ClearDoorArea),
					getString(R.string.sensordlg_DoorPathAreaMustBe));
		}
	}

	@Override
	protected void onDevelopModeEnabled() {
	}

	@Override
	protected void refreshScreen() {
		HtLogger.logMethod();
		if (modelAdapter != null) {
			modelAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The checks apply only when the system test is enabled. A locked page offers OK or ignore,
	 * and a safe sensor contradiction recommends a test first. In every other case the door-area
	 * dialog follows, and its OK resumes the session.
	 */
	private void checkBeforeLeaving() {
		DataStore userInfo = AppState.getInstance().getUserInfo();
		if (testRunning2) return;

		if (systemTestButton.isEnabled()) {
			if (userInfo.isLocked(userInfo.getTotalPages())) {
				dismissProgress();
				showOkIgnoreDialog(ignoreCallback, getString(R.string.cmnerr_NotingSafeSensor),
						getString(R.string.model_SysTestExistErrorDevice));
				return;
			}
			if (userInfo.hasSafeSensorContradiction(userInfo.getTotalPages())) {
				showYesNoMessage(systemTestWarnCallback, getString(R.string.model_ReccomendSysTest),
						getString(R.string.model_ContradictionSafeSensor));
				return;
			}
		}

		showTestMessage(doorAreaCallback, getString(R.string.gate_ClearDoorArea),
				getString(R.string.sensordlg_DoorPathAreaMustBe));
	}


	private ActionCallback doorAreaCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			HtLogger.logMethod();
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
			// finishLater makes onPause play the slide-out animation.
			finishLater = true;
			MessageDispatcher.getInstance().resumeSession();
		}

		@Override
		public void onNegative() {
		}

		@Override
		public void onNeutral() {
		}

	};

	private ActionCallback systemTestWarnCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			// The lock is released first because the button's click handler returns early while
			// locked.
			if (systemTestButton.isEnabled()) {
				resetClickLock();
				systemTestButton.performClick();
			}
		}

		@Override
		public void onNegative() {
			showTestMessage(doorAreaCallback, getString(R.string.gate_ClearDoorArea),
					getString(R.string.sensordlg_DoorPathAreaMustBe));
		}

		@Override
		public void onNeutral() {
		}

	};

	private ActionCallback startSafeSensorCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			HtLogger.logMethod();
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
			MessageDispatcher.getInstance().pauseSession();
			finishLater = true;
		}

		@Override
		public void onNegative() {
		}

		@Override
		public void onNeutral() {
		}

	};

	private ActionCallback ignoreCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			// Keeps the screen open: onPause then skips the animation.
			finishLater = false;
		}

		@Override
		public void onNegative() {
			showTestMessage(doorAreaCallback, getString(R.string.gate_ClearDoorArea),
					getString(R.string.sensordlg_DoorPathAreaMustBe));
		}

		@Override
		public void onNeutral() {
		}

	};

	private ActionCallback systemTestCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			if (systemTestButton.isEnabled()) {
				resetClickLock();
				systemTestButton.performClick();
			}
		}

		@Override
		public void onNegative() {
			showTestMessage(doorAreaCallback, getString(R.string.gate_ClearDoorArea),
					getString(R.string.sensordlg_DoorPathAreaMustBe));
		}

		@Override
		public void onNeutral() {
		}

	};

	private ActionCallback macArbCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			HtLogger.logMethod();
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
			// A new round of ID changes starts with no IDs claimed, then the conflicting ID found
			// in onBlur is refreshed.
			selectedMask = 0;
			MessageDispatcher.getInstance().refreshSlot(conflictId);
		}

		@Override
		public void onNegative() {
		}

		@Override
		public void onNeutral() {
		}
	};

	/**
	 * テスト中ダイアログのリスナー
	 */

	protected ActionCallback monitorCallback = new ActionCallback() {

		@Override
		public void onPositive() {

			LayoutInflater li = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// inflate ⇒　XMLファイルからViewを呼び出す
			monitorView = li.inflate(R.layout.dlg_monitorlist,
					(ViewGroup) findViewById(R.id.layout_root));
			//lv
			ListView lv = (ListView) monitorView.findViewById(R.id.lv_monitor);
			String strTitle = getResources().getString(R.string.cmn_Testting);
			String strMessage = "null";
			String txtBack = getString(R.string.cmn_back);
			String txtStop = getString(R.string.cmn_menuTestStop);
			String txtReverse = getString(R.string.cmn_revers);
			postViewDialog(monitorRetryCallback, strTitle, strMessage, txtBack, txtStop, txtReverse,
					monitorView);

			// The monitor adapter shares devices with the main adapter. The safe sensor block
			// appears only when safeSensorItem exists and is extended.
			monitorAdapter = new ItemSummaryAdapter(getApplicationContext(),
					R.layout.row_item_monitor_dlg_device, devices);
			lv.setAdapter(monitorAdapter);
			// 安全センサーがある場合のみ
			if (safeSensorItem != null && safeSensorItem.isExtended()) {
				View view = monitorView.findViewById(R.id.ll_sys_safe_input);
				view.setVisibility(View.VISIBLE);

				int slot = safeSensorItem.getExtraCounter();
				int unit = safeSensorItem.getPartCount();
				showSafeValues(monitorView, slot, unit);
				showSensorColors(monitorView, slot, unit);
			}
		}

		@Override
		public void onNegative() {
			dismissProgress();
			// Reopens the session to stop the test, with a wait message until a reply closes it.
			MessageDispatcher.getInstance().reopenSession();
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
			resetClickLock();
		}

		@Override
		public void onNeutral() {

			MessageDispatcher dsp = MessageDispatcher.getInstance();
			dsp.getSession().resetMonitor(0);

			String titleText = getResources().getString(R.string.cmn_Testting);
			String messageText = getString(R.string.cmn_MonitorInfo);
			String cancelText = getString(R.string.cmn_menuTestStop);
			String nextText = getString(R.string.cmn_revers);
			postProgressDialog(monitorCallback, null, titleText, messageText, cancelText,
					nextText, false, 0);
		}
	};

	/**
	 * Positive returns from the list to the progress dialog, negative stops the test like
	 * monitorCallback, and neutral resets the monitor and shows the list again.
	 */
	protected ActionCallback monitorRetryCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			String titleText = getResources().getString(R.string.cmn_Testting);
			String messageText = getString(R.string.cmn_MonitorInfo);
			String cancelText = getString(R.string.cmn_menuTestStop);
			String nextText = getString(R.string.cmn_revers);
			postProgressDialog(monitorCallback, null, titleText, messageText, cancelText, nextText, false, 0);
		}

		@Override
		public void onNegative() {
			dismissProgress();
			MessageDispatcher.getInstance().reopenSession();
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
			resetClickLock();
		}

		@Override
		public void onNeutral() {

			MessageDispatcher dsp = MessageDispatcher.getInstance();
			dsp.getSession().resetMonitor(0);

			LayoutInflater li = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// inflate ⇒　XMLファイルからViewを呼び出す
			monitorView = li.inflate(R.layout.dlg_monitorlist,
					(ViewGroup) findViewById(R.id.layout_root));
			//lv
			ListView lv = (ListView) monitorView.findViewById(R.id.lv_monitor);
			String strTitle = getResources().getString(R.string.cmn_Testting);
			String strMessage = "null";
			String txtBack = getString(R.string.cmn_back);
			String txtStop = getString(R.string.cmn_menuTestStop);
			String txtReverse = getString(R.string.cmn_revers);
			postViewDialog(monitorRetryCallback, strTitle, strMessage, txtBack, txtStop, txtReverse,
					monitorView);
			monitorAdapter = new ItemSummaryAdapter(getApplicationContext(),
					R.layout.row_item_monitor_dlg_device, devices);
			lv.setAdapter(monitorAdapter);

			// 安全センサーがある場合のみ
			if (safeSensorItem != null && safeSensorItem.isExtended()) {
				View view = monitorView.findViewById(R.id.ll_sys_safe_input);
				view.setVisibility(View.VISIBLE);

				int slot = safeSensorItem.getExtraCounter();
				int unit = safeSensorItem.getPartCount();
				showSafeValues(monitorView, slot, unit);
				showSensorColors(monitorView, slot, unit);
			}
		}
	};

	/**
	 * Acts only for part count 12 on the current page with a safe sensor known; each of the eight
	 * fields turns red when its flag is set and white otherwise.
	 */
	private void showSafeValues(View view, int requestId, int partCount) {
		HtLogger.logMethod();
		DataStore userInfo = AppState.getInstance().getUserInfo();
		if (partCount == 12 && requestId == userInfo.getTotalPages() && safeSensorItem != null) {
			highlightText(view, R.id.value_sys_tv_safe1, safeSensorItem.isFeature119());
			highlightText(view, R.id.value_sys_tv_safe2, safeSensorItem.isFeature120());
			highlightText(view, R.id.value_sys_tv_safe3, safeSensorItem.isFeature126());
			highlightText(view, R.id.value_sys_tv_safe4, safeSensorItem.isFeature127());
			highlightText(view, R.id.value_sys_tv_safe5, safeSensorItem.isFeature124());
			highlightText(view, R.id.value_sys_tv_safe6, safeSensorItem.isFeature125());
			highlightText(view, R.id.value_sys_tv_safe7, safeSensorItem.isFeature122());
			highlightText(view, R.id.value_sys_tv_safe8, safeSensorItem.isFeature123());
		}
	}

	private void highlightText(View view, int id, boolean check) {
		setTextBackground(view, id, check, Color.RED);
	}

	/**
	 * A missing view is ignored; an unset check gives white whatever color was passed.
	 */
	private void setTextBackground(View view, int id, boolean check, int color) {
		TextView t = (TextView) view.findViewById(id);
		if (t != null) {
			if (check) {
				t.setBackgroundColor(color);
			} else {
				t.setBackgroundColor(Color.WHITE);
			}
		}
	}

	/**
	 * Same guard as showSafeValues; the open and close fields always get a color from pickColor.
	 */
	private void showSensorColors(View view, int requestId, int partCount) {
		HtLogger.logMethod();
		DataStore userInfo = AppState.getInstance().getUserInfo();
		if (partCount == 12 && requestId == userInfo.getTotalPages() && safeSensorItem != null) {
			int op = pickColor(safeSensorItem.isFeature10(), safeSensorItem.isFeature12());
			int cl = pickColor(safeSensorItem.isFeature11(), safeSensorItem.isFeature13());
			setTextBackground(view, R.id.value_tv_sys_sensor_op, true, op);
			setTextBackground(view, R.id.value_tv_sys_sensor_cl, true, cl);
		}
	}

	/**
	 * The second flag takes precedence: (true, true) gives red, (true, false) yellow, (false,
	 * false) green.
	 */
	private int pickColor(boolean b, boolean b1) {
		if (b1) return Color.RED;
		if (b) return Color.YELLOW;
		return Color.GREEN;
	}

	/**
	 * Same guard as showSafeValues; called from onMove(slot, unit) to colour the sixteen fix and
	 * float fields.
	 */
	private void showSystemFixValues(View view, int type, int partCount) {
		HtLogger.logMethod();
		DataStore userInfo = AppState.getInstance().getUserInfo();
		if (partCount == 12 && type == userInfo.getTotalPages() && safeSensorItem != null) {
			highlightText(view, R.id.value_tv_sys_fix1, safeSensorItem.isFeature42());
			highlightText(view, R.id.value_tv_sys_fix2, safeSensorItem.isFeature43());
			highlightText(view, R.id.value_tv_sys_fix3, safeSensorItem.isFeature44());
			highlightText(view, R.id.value_tv_sys_fix4, safeSensorItem.isFeature45());
			highlightText(view, R.id.value_tv_sys_fix5, safeSensorItem.isFeature46());
			highlightText(view, R.id.value_tv_sys_fix6, safeSensorItem.isFeature47());
			highlightText(view, R.id.value_tv_sys_fix7, safeSensorItem.isFeature48());
			highlightText(view, R.id.value_tv_sys_fix8, safeSensorItem.isFeature49());
			highlightText(view, R.id.value_tv_sys_float1, safeSensorItem.isFeature50());
			highlightText(view, R.id.value_tv_sys_float2, safeSensorItem.isFeature51());
			highlightText(view, R.id.value_tv_sys_float3, safeSensorItem.isFeature52());
			highlightText(view, R.id.value_tv_sys_float4, safeSensorItem.isFeature53());
			highlightText(view, R.id.value_tv_sys_float5, safeSensorItem.isFeature54());
			highlightText(view, R.id.value_tv_sys_float6, safeSensorItem.isFeature55());
			highlightText(view, R.id.value_tv_sys_float7, safeSensorItem.isFeature56());
			highlightText(view, R.id.value_tv_sys_float8, safeSensorItem.isFeature57());
		}
	}

	/**
	 * The index is bounds-checked against setNameArr only, so regNameArr must be at least as long;
	 * an out-of-range page gives an empty name.
	 */
	private String getGateName(boolean isFinished, int totalPageCount) {
		HtLogger.logMethod();
		String[] setNameArr = getResources().getStringArray(R.array.gate_setNameArr);
		String[] regNameArr = getResources().getStringArray(R.array.gate_regNameArr);
		if (totalPageCount >= 0 && totalPageCount < setNameArr.length) {
			return isFinished ? regNameArr[totalPageCount] : setNameArr[totalPageCount];
		} else {
			return "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_modellist);

		HtLogger.logMethod();

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setTitle(getString(R.string.cmn_ModelTitle));
		}

		AppState as = AppState.getInstance();
		DataStore userInfo = as.getUserInfo();

		// ゲート名をセットする。
		boolean isFinished = userInfo.isFinished();// 本登録後
		int totalPageCount = userInfo.getTotalPages();
		TextView tvGateName = (TextView) findViewById(R.id.tv_gate_name);
		String gateName = getGateName(isFinished, totalPageCount);
		tvGateName.setText(gateName);

		ListView lv = (ListView) findViewById(R.id.lv_devie);

		// 表示する機種リストを設定
		modelAdapter = new DeviceListAdapter2(getApplicationContext(),
				R.layout.row_item_modellist, devices);
		lv.setAdapter(modelAdapter);

		lv.setOnItemClickListener(itemClickListener);

		// 「マット/センサ登録」ボタン
		regButton = (Button) findViewById(R.id.reg);
		regButton.setOnClickListener(regClickListener);

		// システムテストボタン
		systemTestButton = (Button) findViewById(R.id.system_test);
		// Read once here, so every TestThread started from this screen uses this page index.
		int slot = AppState.getInstance().getUserInfo().getTotalPages();

		systemTestButton.setOnClickListener((View v) -> {
			if (checkClickLock()) return;
			if (testRunning2) return;

			TestThread th = new TestThread(slot);
			th.start();
		});

		// snapShotボタン
		snapShotButton = (Button) findViewById(R.id.btnStartSnapShot);
		snapShotButton.setOnClickListener(snapShotClickListener);
		// The snapshot button is made visible only for connect state 0.
		if (AppState.getInstance().getConnectState() == 0) {
			snapShotButton.setVisibility(View.VISIBLE);
		}

		// After registration only the registration button remains, and the hint text changes.
		if (userInfo.isFinished()) {
			regButton.setVisibility(View.VISIBLE);
			systemTestButton.setVisibility(View.GONE);
			snapShotButton.setVisibility(View.GONE);
			((TextView)findViewById(R.id.item_comment)).setText(getResources().getString(R.string.model_labMacListEntry));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		HtLogger.logMethod();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.model_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HtLogger.logMethod();
		AppState.getInstance().clearPortText();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		HtLogger.logMethod();
		switch (item.getItemId()) {
		case R.id.menu_changetextsize:
			showTextSizeDialog();
			return true;
		case R.id.menu_devicesetting:
			openScreen(ActvHTSetting.class);
			return true;
		case R.id.menu_lansetting:
			openScreen(ActvLAN10Setting.class);
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		HtLogger.logMethod();
		// A message dialog that had to be closed cancels any planned finish; finishLater is reset
		// after every pause.
		if (dismissMessageDialog()) {
			finishLater = false;
		}
		if (finishLater) {
			// 画面終了アニメーション
			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		}
		finishLater = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		HtLogger.logMethod();

		AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_MODELLIST);

		// 表示中のデータを消す。
		if (modelAdapter != null) {
			modelAdapter.clear();
			modelAdapter.notifyDataSetChanged();
		}
		if (monitorAdapter != null) {
			monitorAdapter.clear();
			monitorAdapter.notifyDataSetChanged();
		}

		DataStore userInfo = AppState.getInstance().getUserInfo();

		MessageDispatcher dsp = MessageDispatcher.getInstance();
		dsp.setListenerH(commCallback);
		dsp.setDeviceListener(sessionCallback);
		dsp.setViewListener(connectionListener);

		if (userInfo.isEnabled()) {
			userInfo.setEnabled(false);
			backButton.performClick();
		} else if (!testRunning2) {
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
			int slot = userInfo.getCurrentPage();
			int totalPages = userInfo.getTotalPages();
			dsp.applySlotSelection(totalPages, slot);
		} else {
			dismissProgress();
			dismissDialog();
			dismissMessageDialog();
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
		}

		suppressRefresh = false;

	}

	/**
	 * 入力データ更新、モニタ表示の更新を受け取るリスナー
	 */
	private ViewListener connectionListener = new ViewListener() {

		@Override
		public void onSelect() {
			HtLogger.logMethod();
			if (!suppressRefresh) {
				dismissProgress();
				dismissDialog();
				dismissMessageDialog();
				scheduleFinish();
			}
		}

		@Override
		public void onSelect(int slot, int unit) {
		}

		@Override
		public void onSelect(int errorcode) {
			HtLogger.logMethod();
			dismissProgress();
			dismissDialog();
			dismissMessageDialog();
			showErrorDialog(stopCallback, errorcode,
					getResources().getString(R.string.com_dlg_CommunicationError));
		}

		@Override
		public void onSetMode() {
		}

		@Override
		public void onSetMode(int slot, int unit) {
			HtLogger.logMethod();
			if (monitorView != null) {
				showSensorColors(monitorView, slot, unit);

				showSafeValues(monitorView, slot, unit);

				monitorAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onSetMode(int errorcode) {
			HtLogger.logMethod();
			dismissProgress();
			dismissDialog();
			dismissMessageDialog();
			if (finishLater) {
				showErrorDialog(stopCallback, errorcode,
						getResources().getString(R.string.com_dlg_CommunicationError));
			}
		}

		@Override
		public void onMove() {
			HtLogger.logMethod();
			// The registration answer ends as the register page's load does.
			commCallback.onDisable();
		}

		@Override
		public void onMove(int slot, int unit) {
			HtLogger.logMethod();
			if (monitorView != null) {
				showSystemFixValues(monitorView, slot, unit);

				monitorAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onResize(int slot, int unit) {
		}

		@Override
		public void onScroll(int slot, int unit) {
			HtLogger.logMethod();
			if (monitorView != null) {
				monitorAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onZoom(int slot, int unit) {
		}

		@Override
		public void onRotate(int slot, int unit) {
			HtLogger.logMethod();
			if (monitorView != null) {
				monitorAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onAdjust() {}

		@Override
		public void onAdjust(int errorcode) {
			HtLogger.logMethod();
			dismissProgress();
			dismissDialog();
			dismissMessageDialog();
			showErrorDialog(stopCallback, errorcode,
					getResources().getString(R.string.com_dlg_CommunicationError));
		}

		@Override
		public void onAdjust(int slot, int unit) {}

	};

	private View.OnClickListener regClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends the registration command for the current page behind a wait message; the
			// answer is handled in connectionListener.onMove.
			HtLogger.logMethod();
			if (checkClickLock()) return;
			if (testRunning2) return;

			String title = "";
			String message = getResources().getString(R.string.com_dlg_wait_progress);

			AppState as = AppState.getInstance();
			showMessage(title, message);
			DataStore userInfo = as.getUserInfo();
			int sum = userInfo.getTotalPages();
			MessageDispatcher.getInstance().sendCommand(sum);
		}
	};

	private View.OnClickListener snapShotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the snapshot list unless locked or testing.
			HtLogger.logMethod();
			if (checkClickLock()) return;
			if (testRunning2) return;

			openScreen(SP_ActvSnapShotList.class);
		}
	};

}
