/*
 * Shows three tabbed gate lists (setting, entry, monitor), each a ListView whose GateListAdapter2
 * is built over a name list that refreshScreen rebuilds from the per-gate boolean flags in the
 * shared DataStore. A list click first passes checkClickLock, then selectGate writes the chosen
 * page, finished flag and position into DataStore, and the click opens the model list or the model
 * monitor screen. On the first resume, and on each refresh click, a progress dialog is shown and
 * MessageDispatcher is asked to finish or cancel an operation, depending on DataStore.isReady. The
 * FocusListener registered in onResume receives the outcome. Its callbacks refresh the lists,
 * dismiss the progress dialog, release the click lock, close the screen or show an error dialog.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.comm.FocusListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.view.GateListAdapter2;

import java.util.ArrayList;

public class ActvGateList extends BaseActivity {
	/**
	 * refreshScreen clears and refills these same three list objects and then calls
	 * notifyDataSetChanged on the adapter built over each one in onCreate, so the fields must
	 * never be reassigned.
	 */
	private ArrayList<String> setNames = new ArrayList<String>();
	private ArrayList<String> regNames = new ArrayList<String>();
	private ArrayList<String> monNames = new ArrayList<String>();

	private GateListAdapter2 setAdapter = null;
	private GateListAdapter2 regAdapter = null;
	private GateListAdapter2 monAdapter = null;
	private MessageDispatcher gateCommander = MessageDispatcher.getInstance();
	/**
	 * Limits the finish/cancel request in onResume to the first resume after onCreate, so
	 * returning from a later screen only refreshes the lists.
	 */
	private boolean firstResume = true;

	/*
	 * Event handler for setting data click
	 */
	private OnItemClickListener setItemListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Handle user clicks - only enabled setting will be admitted
			// to next screen
			HtLogger.logMethod();
			// A true result from checkClickLock drops the click; when selectGate refuses the gate
			// no screen opens, so resetClickLock is called instead.
			if (checkClickLock()) {
				return;
			}
			// The page stored for each tab: setting stores 2 in extended mode and 0 otherwise,
			// monitor stores 1, and entry stores 0 with the finished flag set.
			int target = AppState.getInstance().isExtended() ? 2 : 0;
			if (selectGate(position, target, false)) {
				openScreen(ActvModelList.class);
			} else {
				resetClickLock();
			}
		}
	};

	/*
	 * Event handler for entry data click
	 */
	private OnItemClickListener regItemListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			HtLogger.logMethod();
			if (checkClickLock()) {
				return;
			}
			// Entry clicks pass true for reg_wrk, so any in-range row opens the model list even
			// when that gate's flag is false.
			if (selectGate(position, 0, true)) {
				openScreen(ActvModelList.class);
			} else {
				resetClickLock();
			}
		}
	};

	/*
	 * Event handler for monitoring data click
	 */
	private OnItemClickListener monItemListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Handle user clicks - only enabled setting will be admitted
			// to next screen
			HtLogger.logMethod();
			if (checkClickLock()) {
				return;
			}
			if (selectGate(position, 1, false)) {
				openScreen(ActvModelMonitor.class);
			} else {
				resetClickLock();
			}
		}
	};

	/**
	 * Returns true only when position is inside flags and either reg_wrk or flags[position] is
	 * true. Every in-range position writes the page, finished flag and position into DataStore,
	 * even when it then returns false. Example: flags {true,false} with position 1 from the
	 * setting tab writes the state and returns false. From the entry tab the same position returns
	 * true. With null flags or position 2, nothing is written.
	 */
	private boolean selectGate(int position, int target, boolean reg_wrk) {
		boolean reval = false;
		DataStore panel = AppState.getInstance().getUserInfo();
		boolean[] flags = panel.getFlags();
		if (flags != null && flags.length > position) {
			AppState.getInstance().getUserInfo().setCurrentPage(target);
			AppState.getInstance().getUserInfo().setFinished(reg_wrk);
			panel.setTotalPages(position);
			if (reg_wrk || flags[position]) {
				reval = true;
			}
		}
		return reval;
	}

	@Override
	protected void onBackRequested() {
		// The progress shown here is dismissed by whichever commandListener callback answers the
		// resumed session.
		showMessage("",
				getResources().getString(R.string.com_dlg_wait_progress));
		MessageDispatcher.getInstance().resumeSession();
	}

	private OnClickListener refreshListener = new OnClickListener() {
		public void onClick(View v) {
			HtLogger.logMethod();
			if (checkClickLock()) {
				return;
			}
			DataStore panel = AppState.getInstance().getUserInfo();
			showMessage("",
					getResources().getString(R.string.com_dlg_wait_progress));
			// Same choice as the first onResume, but the ready flag is not cleared here.
			if (panel.isReady()) {
				gateCommander.finishOperation();
			} else {
				gateCommander.cancelOperation();
			}
		}
	};

	private OnTabChangeListener tabListener = new OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			HtLogger.logMethod();
			LinearLayout layout = (LinearLayout) findViewById(R.id.refresh_layout);
			Button refreshButton = (Button) layout
					.findViewById(R.id.refresh_gatelist);
			TextView commentLabel = (TextView) findViewById(R.id.item_comment);
			// These ids are the ones given to newTabSpec in onCreate; only the entry tab hides the
			// refresh button.
			switch (tabId) {
			case "tab1":
				refreshButton.setVisibility(View.VISIBLE);
				commentLabel
						.setText(getResources().getString(R.string.gate_Comment1));
				break;
			case "tab2":
				refreshButton.setVisibility(View.GONE);
				commentLabel
						.setText(getResources().getString(R.string.gate_Comment2));
				break;
			case "tab3":
				refreshButton.setVisibility(View.VISIBLE);
				commentLabel
						.setText(getResources().getString(R.string.gate_Comment3));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_gatelist);
		HtLogger.logMethod();
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setTitle(getString(R.string.cmn_GateTitle));
		}
		DataStore panel = AppState.getInstance().getUserInfo();

		TabHost tabhost = (TabHost) this.findViewById(android.R.id.tabhost);
		tabhost.setup();
		TabSpec spec1 = tabhost.newTabSpec("tab1");
		spec1.setIndicator(getResources().getString(R.string.model_tabSystemSetup));
		spec1.setContent(R.id.tab_setting);
		tabhost.addTab(spec1);

		TabSpec spec2 = tabhost.newTabSpec("tab2");
		spec2.setIndicator(getResources().getString(R.string.model_tabSystemEntry));
		spec2.setContent(R.id.tab_reg);
		tabhost.addTab(spec2);

		TabSpec spec3 = tabhost.newTabSpec("tab3");
		spec3.setIndicator(getResources().getString(R.string.model_tabSystemWatch));
		spec3.setContent(R.id.tab_monitor);
		tabhost.addTab(spec3);

		// open the monitor tab when the current page is 1
		if (panel.getCurrentPage() == 1) {
			tabhost.setCurrentTab(2);
		}
		// The listener is attached after setCurrentTab, so that initial switch does not run
		// onTabChanged.
		tabhost.setOnTabChangedListener(tabListener);

		// Table data setup
		ListView lv = (ListView) findViewById(R.id.lv_gate_set);
		// Row positions in each list match the flag indexes used by selectGate, because
		// refreshScreen adds exactly one row per flag.
		setAdapter = new GateListAdapter2(this.getApplicationContext(),
				R.layout.row_item_gatelist, setNames);
		lv.setAdapter(setAdapter);
		// Set click event handler
		lv.setOnItemClickListener(setItemListener);

		lv = (ListView) findViewById(R.id.lv_gate_reg);
		regAdapter = new GateListAdapter2(this.getApplicationContext(),
				R.layout.row_item_gatelist, regNames);
		lv.setAdapter(regAdapter);
		// Set click event handler
		lv.setOnItemClickListener(regItemListener);

		lv = (ListView) findViewById(R.id.lv_gate_mon);
		monAdapter = new GateListAdapter2(this.getApplicationContext(),
				R.layout.row_item_gatelist, monNames);
		lv.setAdapter(monAdapter);
		// Set click event handler
		lv.setOnItemClickListener(monItemListener);
		// Because this button is found from the whole layout, it is the same view that
		// onTabChanged shows or hides.
		Button refreshLabel = (Button) findViewById(R.id.refresh_gatelist);
		refreshLabel.setOnClickListener(refreshListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		HtLogger.logMethod();
		getMenuInflater().inflate(R.menu.gatelist_menu, menu);
		return true;
	}

	@Override
	protected void onDevelopModeEnabled() {
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the three settings items reach openScreen; the text-size item returns early, and
		// unknown ids return false so the event is not consumed.
		Class<?> nextScreen = null;
		HtLogger.logMethod();
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_devicesetting:
			nextScreen = ActvHTSetting.class;
			break;
		case R.id.menu_lansetting:
			nextScreen = ActvLAN10Setting.class;
			break;
		case R.id.menu_ltusetting:
			nextScreen = ActvLteSetting.class;
			break;
		case R.id.menu_changetextsize:
			showTextSizeDialog();
			return true;
		default:
			return false;
		}
		openScreen(nextScreen);
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HtLogger.logMethod();
		// Called before each menu display, so the LTE settings item is set anew every time through
		// Toaster.setMenuItemState.
		Toaster.setMenuItemState(menu, R.id.menu_ltusetting, true, true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void refreshScreen() {
		HtLogger.logMethod();
		// One row is added per flag in each list. The setting and monitor lists get a blank row
		// where the flag is false, keeping every list position equal to its gate index. The entry
		// list always gets every name. Example: flags {true,false,true} give setting rows [set0,
		// blank, set2] and entry rows [reg0, reg1, reg2].
		boolean[] flags = AppState.getInstance().getUserInfo().getFlags();
		String[] setNameArr = getResources()
				.getStringArray(R.array.gate_setNameArr);
		String[] regNameArr = getResources()
				.getStringArray(R.array.gate_regNameArr);
		String[] monNameArr = getResources()
				.getStringArray(R.array.gate_monNameArr);

		setNames.clear();
		regNames.clear();
		monNames.clear();
		for (int i = 0; i < flags.length; i++) {
			// set list base on table
			if (flags[i]) {
				setNames.add(setNameArr[i]);
				monNames.add(monNameArr[i]);
			} else {
				setNames.add("");
				monNames.add("");
			}
			// register list base on table
			regNames.add(regNameArr[i]);
		}

		// The adapters are null until onCreate builds them; the guards let the lists be refilled
		// without a view update.
		if (setAdapter != null) {
			setAdapter.notifyDataSetChanged();
		}
		if (regAdapter != null) {
			regAdapter.notifyDataSetChanged();
		}
		if (monAdapter != null) {
			monAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		HtLogger.logMethod();
		AppState.getInstance().setCurrentScreen(ActivityId.ACTV_GATELIST);
		// Set before any request below is issued, so the dispatcher's replies to those requests
		// reach commandListener.
		gateCommander.setListenerH(commandListener);
		// If the activity was launched at the first time
		if (firstResume) {
			firstResume = false;
			DataStore panel = AppState.getInstance().getUserInfo();
			showMessage("",
					getResources().getString(R.string.com_dlg_wait_progress));
			if (panel.isReady()) {
				gateCommander.finishOperation();
				// The ready flag is cleared after a finish request, so a later refresh click sends
				// cancelOperation unless something sets it again.
				panel.setReady(false);
			} else {
				gateCommander.cancelOperation();
			}
		}
		// Runs on every resume, after any request above, so the lists match the current flags even
		// before a reply arrives.
		refreshScreen();
	}

	/**
	 * Receives dispatcher outcomes. onEnable() refills the lists, and onShow() closes this screen.
	 * The int overloads of onDisable and onEnable show an error dialog with stopCallback and
	 * expectedFocus, naming either a settings read or a set-off failure. Every other callback only
	 * releases the click lock.
	 */
	private FocusListener commandListener = new FocusListener() {
		@Override
		public void onFocus() {
			resetClickLock();
		}

		@Override
		public void onBlur() {
			resetClickLock();
		}

		@Override
		public void onShow() {
			HtLogger.logMethod();
			// Closing is scheduled before the progress dialog is dismissed, so the dialog does not
			// outlive the request that opened it.
			scheduleFinish();
			dismissProgress();
		}

		@Override
		public void onHide() {
			resetClickLock();
		}

		@Override
		public void onEnable() {
			// refresh screen
			HtLogger.logMethod();
			refreshScreen();
			dismissProgress();
			resetClickLock();
		}

		@Override
		public void onDisable() {
			resetClickLock();
		}

		@Override
		public void onDisable(int expectedFocus) {
			HtLogger.logMethod();
			dismissProgress();
			showErrorDialog(stopCallback,expectedFocus,
					(getResources().getString(R.string.com_dlg_GetSettingData) + " " +
							getResources().getString(R.string.com_dlg_CommunicationError)));
		}

		@Override
		public void onEnable(int expectedFocus) {
			HtLogger.logMethod();
			dismissProgress();
			showErrorDialog(stopCallback,
					expectedFocus,
					(getResources().getString(R.string.com_dlg_SetOff) + " " +
							getResources().getString(R.string.com_dlg_CommunicationError)));
		}

		@Override
		public void onShow(int expectedFocus) {
			resetClickLock();
		}

		@Override
		public void onBlur(int expectedFocus) {
			resetClickLock();
		}

		@Override
		public void onHide(int expectedFocus) {
			resetClickLock();
		}

		@Override
		public void onFocus(int expectedFocus) {
			resetClickLock();
		}
	};
}
