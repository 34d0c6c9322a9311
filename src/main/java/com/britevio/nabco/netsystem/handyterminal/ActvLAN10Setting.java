/*
 * Lets the user edit the LAN module's settings: an operation mode chosen from a spinner, a device
 * name, an initialise-name flag and, on port 2, pair and NTRS flags. On resume the screen
 * registers connectionListener with MessageDispatcher, shows a progress dialog and calls
 * closeTerminal. The listener's onUpdate loads the module's current mode and flags from AppState,
 * builds the spinner and fills the boxes. Pressing OK compares the edited values with that
 * baseline and, if anything differs, sends one combined mode byte with the name through
 * sendTextField. The onOpen callback then takes the sent values as the new baseline and shows a
 * success dialog that closes the screen.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.comm.ModeListener;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

public class ActvLAN10Setting extends BaseActivity{
	/**
	 * Stays null until rebuildModeSpinner looks it up, so sendChangedSettings uses it to tell
	 * whether the module's state has been loaded yet.
	 */
	private Spinner modeSpinner = null;
	private EditText nameEditText = null;
	private Button okButton = null;
	private CheckBox pairCheckBox = null;
	private CheckBox ntrsCheckBox = null;
	
	/**
	 * Raw mode value, either the status byte from AppState or the last sent newMode;
	 * setModeIndexFromCurrentMode maps it to a spinner position.
	 */
	private int currentMode = 0;
	/**
	 * Mode byte derived from the selected position: 0x00, 0x01 or 0xFF; any other position leaves
	 * the previous value.
	 */
	private int newMode = 0;
	
	/**
	 * The Enabled flags hold the last loaded or sent state and the Edited flags follow the check
	 * boxes; OK counts a difference between a pair as a change.
	 */
	private boolean pairEnabled = false;
	private boolean pairEdited = false;
	private boolean ntrsEnabled = false;
	private boolean ntrsEdited = false;
	
	/**
	 * When set, OK always counts as a change and the flag is passed on to sendTextField.
	 */
	private boolean initNameEnabled = false;
	/**
	 * Baseline name for detecting a rename; editedName holds the field's text read at OK.
	 */
	private String originalName = "";
	private String editedName = "";
	/**
	 * modeIndex is the spinner position that matches the module's mode; selectedModeIndex is the
	 * position read when OK is pressed.
	 */
	private int modeIndex = 0;
	private int selectedModeIndex = 0;

	@Override
	protected void onBackRequested() {
		scheduleFinish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.actv_lan10setting);		
		HtLogger.logMethod();	

		ActionBar converter = this.getActionBar();
		if (converter != null) {
			// The title is the model name followed by the LAN10 title string.
			converter.setTitle(AppState.getInstance().getModelName() + getString(R.string.cmn_LAN10Title));			
		}
		
		this.nameEditText = (EditText) findViewById(R.id.lan10set_name_editText);
		// The name field starts from the dispatcher's device id, which is also the baseline for
		// detecting a rename.
		this.originalName = MessageDispatcher.getInstance().getDeviceId();
		this.nameEditText.setText(this.originalName);
			
		this.pairCheckBox = (CheckBox) findViewById(R.id.lan10set_Pair_checkBox);
		this.pairCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pairEdited = isChecked;
			}
		});
		
		this.ntrsCheckBox = (CheckBox) findViewById(R.id.lan10set_Ntrs_checkBox);
		this.ntrsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ntrsEdited = isChecked;
			}
		});
		
		// Only port 2 makes the pair and NTRS boxes visible here; for other ports they keep the
		// visibility set in the layout.
		if(AppState.getInstance().getSelectedPort() == 2){
			this.pairCheckBox.setVisibility(View.VISIBLE);
			this.ntrsCheckBox.setVisibility(View.VISIBLE);			
		}
		
		CheckBox cboInitName = (CheckBox) findViewById(R.id.lan10set_initName_checkBox);
		cboInitName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				initNameEnabled = isChecked;
			}
		});
		
		this.okButton = (Button)findViewById(R.id.lan10set_ok);
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap while the click lock is held is ignored; every path through
				// sendChangedSettings that sends nothing releases the lock again.
				if (checkClickLock()) {
					return;
				}
				checkDialogLock();
				sendChangedSettings();
			}
		});
	}
	
	@Override
	protected void onPause() {		
		super.onPause();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		HtLogger.logMethod();
		
		AppState.getInstance().setCurrentScreen(ActivityId.ACTV_LAN10SETTING);
		MessageDispatcher.getInstance().setModeListener(connectionListener);
		showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
		// Until a callback has run rebuildModeSpinner, modeSpinner is null and OK only releases the click
		// lock.
		MessageDispatcher.getInstance().closeTerminal();
	}
	
	@Override
	protected void refreshScreen() {
		//no operation
	}

	@Override
	protected void onDevelopModeEnabled() {
		// The pair and NTRS boxes follow the selected port: shown for port 2, removed from the
		// layout for any other port.
		if (AppState.getInstance().getSelectedPort() == 2) {
			this.pairCheckBox.setVisibility(View.VISIBLE);	
			this.ntrsCheckBox.setVisibility(View.VISIBLE);	
		} else {
			this.pairCheckBox.setVisibility(View.GONE);	
			this.ntrsCheckBox.setVisibility(View.GONE);	
		}

	}
	
	private void sendChangedSettings() {
		HtLogger.logMethod();
		if (this.modeSpinner == null) {
			resetClickLock();
			return;
		}
		boolean flag = false;		//LANモジュールのモード設定変更の有無
		boolean nameChaned = false;	//LANモジュールのデバイス名設定変更の有無
		
		this.editedName = ((SpannableStringBuilder)this.nameEditText.getText()).toString();
		
		// A rename counts as a change even when no mode or flag changed.
		if (!this.originalName.equals(this.editedName)) {
			nameChaned = true;
		}
		
		// An empty name is rejected with a toast and nothing is sent.
		if (this.editedName.equals("")) {
			Toaster.showToast(getApplicationContext(), getString(R.string.lan_nolaname), false);
			resetClickLock();
			return;
		}
		
		// With an ArrayAdapter the item id equals the position, so this is the selected index 0, 1
		// or 2.
		this.selectedModeIndex = (int)this.modeSpinner.getSelectedItemId();
		
		if (this.modeIndex != this.selectedModeIndex) {
			flag = true;
		}
		
		if (this.pairEdited != this.pairEnabled)  {
			flag = true;
		}
		
		if (this.ntrsEdited != this.ntrsEnabled)  {
			flag = true;
		}
		
		// Initialising the name forces a send even if nothing else changed.
		if(this.initNameEnabled){
			flag = true;
		}
		
		// デバイス名称、モード設定共に前回から変更されていない場合は、何もしない。
		if (!flag && !nameChaned) {
			// With no change the screen just shows a toast and closes.
			Toaster.showToast(getApplicationContext(), getString(R.string.lan_dataWasNotChanged), false);
			scheduleFinish();
			return;
		}
		
		setNewModeFromSelection();
		
		int mode = this.newMode;
		
		// The flags are ORed into the mode byte; for example position 1 with both boxes checked
		// gives 0x01 | 0x20 | 0x10 = 0x31, while position 2 stays 0xFF.
		if(this.pairEdited)
		{
			mode |= 0x20; //pair bit
		}
		
		if(this.ntrsEdited)
		{
			mode |= 0x10; //NTRS bit
		}

		showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
		// The outcome arrives through connectionListener: onOpen on success, or onOpen(errorCode)
		// on failure.
		MessageDispatcher.getInstance().sendTextField(mode, this.editedName, this.initNameEnabled);
	}

	private ModeListener connectionListener = new ModeListener() {
		@Override
		public void onOpen() {
			HtLogger.logMethod();
			
			// newMode can be 0xFF, which setModeIndexFromCurrentMode does not match. modeIndex then
			// keeps the selectedModeIndex assigned below, so this order matters.
			currentMode = newMode;
			// The sent values become the new baseline, so pressing OK again without edits shows
			// the not-changed toast.
			pairEnabled = pairEdited;
			ntrsEnabled = ntrsEdited;
			originalName = editedName;
			modeIndex = selectedModeIndex;
			
			// setModeIndexFromCurrentMode must come before rebuildModeSpinner, which sizes the
			// spinner list from modeIndex.
			setModeIndexFromCurrentMode();
			rebuildModeSpinner();
			
			// The selection is set only after rebuildModeSpinner has replaced the adapter.
			modeSpinner.setSelection(modeIndex);
			pairCheckBox.setChecked(pairEnabled);	
			ntrsCheckBox.setChecked(ntrsEnabled);
			nameEditText.setText(originalName);
			
			String title = getResources().getString(R.string.lan_title);
			String message = getResources().getString(R.string.lan_labSuccess);
			dismissProgress();
			// The success dialog's positive button closes the screen through finishCallback.
			showTestMessage(finishCallback, title, message);
			
		}
		
		@Override
		public void onUpdate() {
			HtLogger.logMethod();
			
			// The edited flags are reset to the loaded state, so no change is seen until the user
			// touches a box.
			currentMode = AppState.getInstance().getStatusByte();
			pairEnabled = AppState.getInstance().isPairEnabled();	
			ntrsEnabled = AppState.getInstance().isNtrsEnabled();
			
			ntrsEdited = ntrsEnabled;
			pairEdited = pairEnabled;
			
			setModeIndexFromCurrentMode();
			rebuildModeSpinner();
			
			modeSpinner.setSelection(modeIndex);
			pairCheckBox.setChecked(pairEnabled);
			ntrsCheckBox.setChecked(ntrsEnabled);
			dismissProgress();
			// Releasing the click lock here makes OK usable once the state has loaded.
			resetClickLock();
		}
		
		@Override
		public void onOpen(int errorCode) {
			HtLogger.logMethod();
			dismissProgress();
			resetClickLock();
			showErrorDialog(null, errorCode, getResources().getString(R.string.errdlg_CommunicationError));
		}
		
		@Override
		public void onUpdate(int errorCode) {
			HtLogger.logMethod();
			dismissProgress();
			resetClickLock();
			showErrorDialog(null, errorCode, getResources().getString(R.string.errdlg_CommunicationError));
		}
		
		@Override
		public void onClose() {
			//no operation
		}
		
		@Override
		public void onClose(int errorCode) {
			//no operation
		}
	};
	
	private ActionCallback finishCallback = new ActionCallback() {
		@Override
		public void onPositive() {
			HtLogger.logMethod();
			scheduleFinish();
		}
		@Override public void onNegative() {}
		@Override public void onNeutral() {}
	};
	
	/**
	 * Position 0 gives mode 0x00, position 1 gives 0x01 and position 2 ("keep as is") gives 0xFF.
	 */
	private void setNewModeFromSelection() {		
		HtLogger.logMethod();
		
		//ハンディのモード設定に応じて、LAN-10のモード設定も変更する。
		switch (this.selectedModeIndex) {
			//0:かんたん接続
			case 0:
				this.newMode = 0x00;
				break;
			//1:対向接続
			case 1:
				this.newMode = 0x01;
				break;
			//2:そのまま
			case 2:
				this.newMode = 0xFF;
				break;
			default:
				break;
		}
	}

	/**
	 * For example status byte 5 gives position 2 and 1 gives position 1; any value not listed,
	 * such as 0xFF, leaves modeIndex unchanged.
	 */
	private void setModeIndexFromCurrentMode() {
		HtLogger.logMethod();
		//現在のLANモジュールのモードに応じて、ハンディのモード選択画面を切り替える。
		switch (this.currentMode) {
			// かんたん接続:通信可
			case 0:
				this.modeIndex = 0;
				break;
			// 対向接続:通信可
			case 1:
				this.modeIndex = 1;
				break;
			// REモード:通信可
			case 8:
			// BRモード：通信可
			case 4:
			case 5:
			// FRモード
			case 12:
			case 15:
				this.modeIndex = 2;
				break;
			default:
				break;
		}
	}
	
	private void rebuildModeSpinner() {
		// Two entries by default; the third "keep as is" entry is added only while modeIndex is 2.
		int count = 2;
		HtLogger.logMethod();
		
		this.modeSpinner = (Spinner) findViewById(R.id.lan10set_mode_spinner);
		
		/*
		 * モード選択画面で表示する項目数
		 * モードにより変更する
		 */
		if(this.modeIndex == 2)
		{
			count++;
			
		}
		
		String[] items =new String[count];
		
		items[0] = getResources().getString(R.string.lan_cboPermanentMode1);	//かんたん接続
		items[1] = getResources().getString(R.string.lan_cboPermanentMode2);	//対向接続
		
		if(this.modeIndex == 2)
		{
			items[2] = getResources().getString(R.string.lan_cboPermanentMode5);//そのまま
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
		this.modeSpinner.setAdapter(adapter); 		
		// Each selection refreshes the OK button's enabled state.
		this.modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				HtLogger.logMethod();
				updateOkButton();
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	private void updateOkButton() {
		// selectedModeIndex is set in sendChangedSettings, so this reads the position stored at
		// the last OK press.
		if (this.selectedModeIndex == 2) {
			this.okButton.setEnabled(false);
		} else {
			this.okButton.setEnabled(true);
		}
	}
}
