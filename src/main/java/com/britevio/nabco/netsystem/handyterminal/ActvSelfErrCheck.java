/*
 * Lists measurement records for the current screen and lets the user tick rows and clear the
 * ticked ones. rebuildItemList() fills the items list from the code table chosen by the app
 * state's screen index. It drops records whose per-language count is 2 unless the selected port is
 * 2, and it keeps only records whose end time is nonzero. The adapter is built on that same list,
 * so every rebuild refills it in place and then calls notifyDataSetChanged(). Clearing zeroes end
 * times locally, shows a wait dialog and sends a clear request; the list is rebuilt when
 * commListener's onPrevious() runs. onResume() registers commListener and rebuilds, and back shows
 * a dialog that depends on whether any rows remain.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.view.ContentsCheckAdapter;

import java.util.ArrayList;

public class ActvSelfErrCheck extends BaseActivity {

    private ContentsCheckAdapter adapter = null;
    /**
     * The adapter holds this exact list instance, so it must be cleared and refilled, never
     * reassigned, or the ListView would keep showing the old list.
     */
    private ArrayList<MeasurementRecord> items = new ArrayList<>();
    /**
     * Set only by helpToggleListener; while true, ticking a row also pops up that record's value
     * and remark for the current language.
     */
    private boolean helpEnabled = false;
	/**
	 * Stays null until the end of onCreate(), which is why helpToggleListener checks it before
	 * recolouring.
	 */
	private LinearLayout footerLayout = null;

    /**
     * アクティビティのアイテムクリックイベントハンドラ
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            HtLogger.logMethod();

            // This local adapter is read from the clicked ListView and shadows the field of the
            // same name.
            ContentsCheckAdapter adapter = (ContentsCheckAdapter) parent.getAdapter();
            if (adapter != null) {
	            MeasurementRecord item = adapter.getItem(position);
	            // Rows without a status flag cannot be ticked; for them only the redraw below
	            // runs.
	            if (item.hasStatusFlag()) {
	            	item.setConfirmed(!item.isConfirmed());
                    CheckBox check = (CheckBox) view.findViewById(R.id.chkbox_checkBox);
                    // The checkbox is set at once so the row shows the new state before the
                    // adapter redraws it.
                    if (check != null) check.setChecked(item.isConfirmed());

                    // The popup appears only when a row becomes ticked, never when it is unticked.
                    if (helpEnabled & item.isConfirmed()) {
                    	// The language index selects the entry from the per-language value and
                    	// remark lists. rebuildItemList() uses the same index for the counts.
                    	int index = AppState.getInstance().getMode();
                        showTestMessage(null, item.getValues().get(index), item.getRemarks().get(index));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * クリアボタンクリックイベントハンドラ
     */
    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HtLogger.logMethod();

            // Returns at once when checkClickLock() reports true; on the nothing-ticked path the
            // lock is released again below.
            if (checkClickLock()) return;

        	// The scan stops at the first ticked record; one is enough to offer the clear.
        	boolean checked = false;
    		for (MeasurementRecord record : items) {
    	        if (record.isConfirmed()) {
    	        	checked = true;
    	        	break;
    	        }
    	    }

        	// With at least one row ticked, the user is asked to confirm;
        	// clearCallback.onPositive() then runs clearConfirmedRecords().
        	if (checked) {
    	        String title = getResources().getString(R.string.selferr_btnValueClear);
    	        String message = getResources().getString(R.string.selferr_ClearThisValueQ);
    	        showYesNoMessage(clearCallback, title, message);
        	}
        	else {
                showTestMessage(null, getResources().getString(R.string.menu_labContentsList), getResources().getString(R.string.menuconterrdlg_ListisnotSelected));
                resetClickLock();
        	}
        }
    };

    private CompoundButton.OnCheckedChangeListener helpToggleListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	// Green footer marks help mode as on, and the normal colour marks it as off.
	    	helpEnabled = isChecked;
            if (footerLayout != null) {
            	if (helpEnabled)
            		footerLayout.setBackgroundColor(getResources().getColor(R.color.green));
            	else
            		footerLayout.setBackgroundColor(getResources().getColor(R.color.nabco_color));
            }
		}
    };

    /**
     * Registered in onResume(). Most callbacks here only call resetClickLock() so that any device
     * event frees the buttons again; onNext(int) and onPrevious() do more.
     */
    private DeviceListener commListener = new DeviceListener() {

        @Override
        public void onConnect() {
            resetClickLock();
        }

        @Override
        public void onConnect(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onConnect(boolean success, int subCommand) {
            resetClickLock();
        }

        @Override
        public void onDisconnect() {
            resetClickLock();
        }

        @Override
        public void onDisconnect(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onReadCard() {
            resetClickLock();
        }

        @Override
        public void onReadCard(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onWriteCard() {
            resetClickLock();
        }

        @Override
        public void onWriteCard(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onPrint() {
            resetClickLock();
        }

        @Override
        public void onPrint(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onBeep() {
            resetClickLock();
        }

        @Override
        public void onBeep(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onLight() {
            resetClickLock();
        }

        @Override
        public void onLight(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onDisplay() {
            resetClickLock();
        }

        @Override
        public void onDisplay(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onKeyPress() {
            resetClickLock();
        }

        @Override
        public void onKeyPress(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onScan() {
            resetClickLock();
        }

        @Override
        public void onScan(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onSetTimer() {
            resetClickLock();
        }

        @Override
        public void onSetTimer(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onClearTimer() {
            resetClickLock();
        }

        @Override
        public void onClearTimer(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onSelectMenu() {
            resetClickLock();
        }

        @Override
        public void onSelectMenu(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onConfirm() {
            resetClickLock();
        }

        @Override
        public void onConfirm(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onCancelInput() {
            resetClickLock();
        }

        @Override
        public void onCancelInput(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onNext() {
            resetClickLock();
        }

        @Override
        public void onNext(int subCommand) {
            // On this path the event is treated as a communication failure: the progress dialog is
            // closed and subCommand is passed on to the error dialog.
            HtLogger.logMethod();

            dismissProgress();

            String message = getResources().getString(R.string.errdlg_CommunicationError);
            showErrorDialog(errorCallback, subCommand, message);
        }

        // Reply path after a clear. Records whose end time was zeroed in clearConfirmedRecords() drop
        // out when the list is rebuilt. If nothing remains, pressing back leaves the screen.
        @Override
        public void onPrevious() {
            HtLogger.logMethod();

            rebuildItemList();

            adapter.notifyDataSetChanged();
            dismissProgress();
            // The lock is released only after the list and adapter are refreshed, so no click sees
            // the old rows.
            resetClickLock();

            // The emptiness check must follow the rebuild, since it reads the freshly filtered
            // list.
            if (items.size() == 0) {
                Button back = (Button)findViewById(R.id.back);
                if (back != null) back.performClick();
            }
        }

        @Override
        public void onPrevious(int subCommand) {
            resetClickLock();
        }

        @Override
        public void onRefresh() {
            resetClickLock();
        }

        @Override
        public void onRefresh(int subCommand) {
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

        @Override
        public void onLoad() {
            resetClickLock();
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
     * Used by showFinishDialog() only when no rows remain; the positive answer sets finishLater
     * and then calls scheduleFinish().
     */
    private ActionCallback finishCallback = new ActionCallback () {

        @Override
        public void onPositive() {
            HtLogger.logMethod();
            finishLater = true;
            scheduleFinish();
        }

        @Override
        public void onNegative() {
        }

		@Override
		public void onNeutral() {
		}
	};

    /**
     * Positive answer to the clear question from clearClickListener; a negative answer does
     * nothing.
     */
    private ActionCallback clearCallback = new ActionCallback () {

        @Override
        public void onPositive() {
            HtLogger.logMethod();
            clearConfirmedRecords();
        }

        @Override
        public void onNegative() {
        }

		@Override
		public void onNeutral() {
		}
	};

    /**
     * The visible list is not rebuilt here, so cleared rows stay on screen until rebuildItemList()
     * runs again, for example from onPrevious() or onResume().
     */
    private void clearConfirmedRecords() {
        HtLogger.logMethod();

        // 選択されたアイテムをクリアする
        for (MeasurementRecord record : items) {
            if (record.isConfirmed()) {
            	// An end time of 0 is what rebuildItemList() filters on, so cleared records vanish on
            	// the next rebuild. Unticking keeps them from being cleared again.
            	record.setEndTime(0);
            	record.setConfirmed(false);
            }
        }

        // The wait dialog has an empty title and only the progress message.
        String title = "";
        String message = getResources().getString(R.string.com_dlg_wait_progress);
        showMessage(title, message);

        // The request is sent after the local records are changed, so a rebuild triggered by the
        // reply already sees the zeroed end times.
        MessageDispatcher.getInstance().sendClearRequest();
    }

    /**
     * Example: with language 0 and port 1, a record whose count at index 0 is 2 is skipped. With
     * port 2 the same record is kept if its end time is nonzero. A record with end time 0 is
     * always dropped.
     */
    private void rebuildItemList() {
        HtLogger.logMethod();

        items.clear();

        AppState appState = AppState.getInstance();
        UnitInfo menuState = appState.getMenuState();
        int language = appState.getMode();
        int mfMode = appState.getSelectedPort();
        int actvId = AppState.getInstance().getScreenIndex();
        // The code table is chosen by the current screen index within the menu state's slot map.
        CodeTable cTable = menuState.getSlotMapA().get(actvId);
        SparseArray<MeasurementRecord> bookChildren = cTable.getChildren();
        // The SparseArray is walked by position, and keyAt() turns each position into the key used
        // to fetch the record.
        for (int i = 0; i < bookChildren.size(); i++) {
        	MeasurementRecord record = bookChildren.get(bookChildren.keyAt(i));

	        // The language index from getMode() picks which count is tested, the same index the
	        // click handler uses for values and remarks.
	        if (record.getCounts().get( language ) == 2 && mfMode != 2)
	        	continue;

	        if (record.getEndTime() != 0)
	        	items.add(record);
        }

        // The filtered list is sorted in place, which keeps the adapter's reference valid.
        Toaster.sortRecords(items);
    }

    /**
     * Used by onResume() and onDevelopModeEnabled(); unlike refreshScreen(), it rereads the
     * records before redrawing.
     */
    private void refreshItemList() {
        HtLogger.logMethod();
        rebuildItemList();

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_self_err_check);
        HtLogger.logMethod();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.cmn_SelferrTitle);
        }

        UnitInfo menuState = AppState.getInstance().getMenuState();

    	// リストをレイアウトから取り出し、アダプタを設定する
        ListView listView = (ListView) findViewById(R.id.lv_selfcheck);
        // The adapter is given the items field itself, which is why rebuildItemList() mutates
        // rather than replaces it.
        adapter = new ContentsCheckAdapter(getApplicationContext(), R.layout.row_checkboxlist, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        Button clear = (Button) findViewById(R.id.selfcheck_btn_clr);
        clear.setOnClickListener(clearClickListener);

        ToggleButton toggleHelp = (ToggleButton)findViewById(R.id.tglHelp);
        // The help toggle is wired and shown only for codes where isRangeKindTwo() is true;
        // otherwise helpEnabled stays false.
        if (UnitInfo.isRangeKindTwo(menuState.getCode())) {
        	toggleHelp.setOnCheckedChangeListener(helpToggleListener);
        	toggleHelp.setVisibility(View.VISIBLE);
        }

		footerLayout = (LinearLayout)findViewById(R.id.ll_footer_exp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        getMenuInflater().inflate(R.menu.selferr_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();

        // Any item other than the two handled here returns false so that other handlers may
        // process it.
        switch (item.getItemId()) {
            case R.id.menu_changetextsize:
                showTextSizeDialog();
                return true;
            case R.id.menu_device_setting:
                openScreen(ActvHTSetting.class);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        // The current-screen id and the device listener are set on every resume, so events reach
        // this screen after returning from another one.
        AppState.getInstance().setCurrentScreen(ActivityId.ACTV_SELFERRCHECK);
        MessageDispatcher.getInstance().setDeviceListener(commListener);
        refreshItemList();
    }

    /**
     * Only redraws the rows; it does not filter or reload them.
     */
    @Override
    protected void refreshScreen() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDevelopModeEnabled() {
        refreshItemList();
    }

    @Override
    protected void onBackRequested() {
        showFinishDialog();
    }

    private void showFinishDialog() {

        HtLogger.logMethod();

        String titleText = null;
        String messageText = null;
        ActionCallback action = null;
        // An empty list clears the error flag and offers to finish through finishCallback;
        // otherwise a diagnosis message is shown with no callback.
        if (items.size() == 0) {
            AppState.getInstance().setErrorFlag(false);
            titleText = getResources().getString(R.string.menucontdlg_SaveSettingData);
            messageText = getResources().getString(R.string.menucontdlg_FinishCompletely);
            action = finishCallback;
        }
        else {
            titleText = getResources().getString(R.string.selferr_Diagnosis);
            messageText = getResources().getString(R.string.selferrdlg_ErrorOccured);
            action = null;
        }

        showTestMessage(action, titleText, messageText);
    }

}
