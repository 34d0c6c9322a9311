/*
 * Shows a single abnormal open/close snapshot that another screen stored in AppState as its
 * callback object, with AppState's mode index choosing the description. onCreate fills the
 * occurrence time, state text, door mode, flag values and a door-position bar from the packet. It
 * also builds one list row per code in the packet's code list with buildErrorList. Nothing is
 * loaded over the link here, and refreshScreen does nothing. A help toggle in the options menu
 * recolours the footer and makes taps on the door area and device list show help text.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.model.StatePacket;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.view.SnapshotRowAdapter;

import java.util.ArrayList;

public class SP_ActvSnapShotAbNormal extends BaseActivity {
    // Data Members
    private boolean helpShown = false;
    /**
     * Kept so the help toggle can recolour the footer.
     */
    private LinearLayout footerLayout = null;


    @Override
    protected void onBackRequested() {
        scheduleFinish();
    }


    @Override
    protected void onDevelopModeEnabled() {

    }

    @Override
    protected void refreshScreen() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_actv_snapshot_abnormalopcl);


        // set Title
        ActionBar strBar = getActionBar();
        if (strBar != null) {
            strBar.setTitle(getString(R.string.snapshot_title_snapShotAbNormal));
        }

        // The stored callback must be a StatePacket, since the cast fails for any other type.
        final StatePacket abnorialPacket = (StatePacket) AppState.getInstance().getCallback();
        // The mode index is passed to describe to pick which state description is shown.
        int selectedIndex = AppState.getInstance().getMode();

        // 発生年月日
        Toaster.setText((TextView) findViewById(R.id.tvSelfErrTime), abnorialPacket.formatSummary(getApplicationContext()));

        // 状態
        Toaster.setText((TextView) findViewById(R.id.tvSelfErrAbnormal), abnorialPacket.describe(getApplicationContext(), selectedIndex));

        // 開閉モード
        Toaster.setText((TextView) findViewById(R.id.value_sys_mode),
                DisplayText.doorModeText(getApplicationContext(), abnorialPacket.isFlagA(), abnorialPacket.getPhase()));
        // The three flag values are passed to Toaster.setText as booleans rather than as formatted
        // text.
        Toaster.setText((TextView) findViewById(R.id.value_sys_state_half), abnorialPacket.isFlagB());
        Toaster.setText((TextView) findViewById(R.id.value_sys_mode_s), abnorialPacket.isLowFlag());
        Toaster.setText((TextView) findViewById(R.id.value_sys_mode_t), abnorialPacket.isHighFlag());

        Toaster.setText((TextView) findViewById(R.id.value_sys_state_text),
                DisplayText.doorStateText(getApplicationContext(), abnorialPacket.getLevel()));
        Toaster.setText((TextView) findViewById(R.id.value_sys_state_sub),
                DisplayText.doorActionText(getApplicationContext(), abnorialPacket.getMode()));
        Toaster.setText((TextView) findViewById(R.id.value_sys_doorVal), DisplayText.millimeterText(getApplicationContext(), abnorialPacket.getValue()));
        // ドア位置
        ProgressBar valLevel = (ProgressBar) findViewById(R.id.value_sys_doorposition);
        // With a maximum of 100, the toPercent result is read as a percentage, and values above
        // 100 show as a full bar.
        valLevel.setMax(100);
        valLevel.setProgress(DisplayText.toPercent(abnorialPacket.getStage()));

        final LinearLayout sysArea = (LinearLayout) findViewById(R.id.ll_abnormal_system);
        // Taps on the door area have an effect only while help mode is on.
        sysArea.setOnClickListener(doorClickListener);


        ListView detectList = (ListView) findViewById(R.id.lvErrInfoList);
        // Each code becomes a row whose feature flags come from the packet's data block.
        ArrayList<UnitInfo> items = buildErrorList(abnorialPacket.getCodeList(), abnorialPacket.getDataBlock());
        detectList.setAdapter(new SnapshotRowAdapter(getApplicationContext(), R.layout.sp_row_item_snapshot_abnormal, items));
        detectList.setOnItemClickListener(deviceListClickListener);

        // Looked up last but still before any menu item can be chosen.
        footerLayout = (LinearLayout) findViewById(R.id.ll_footer_exp);
    }

    // OptionMenuの作成
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.snapshotlist_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        HtLogger.logMethod();
        switch (item.getItemId()) {
            case R.id.menu_help:
                // Toggling off only restores the footer colour and shows no message.
                helpShown = !helpShown;
                if (footerLayout != null) {
                    if (helpShown) {
                        // toast show
                        showTestMessage(null, getString(R.string.snapshot_title_snapShotAbNormal), getString(R.string.snapshot_help_abnormalopcl));
                        footerLayout.setBackgroundColor(getResources().getColor(R.color.green));
                    } else {
                        footerLayout.setBackgroundColor(getResources().getColor(R.color.nabco_color));
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        MenuItem checkHelp = menu.findItem(R.id.menu_help);
        if (checkHelp != null) {
            checkHelp.setChecked(helpShown);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    private View.OnClickListener doorClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside help mode, a tap on the door area does nothing.
                    if (helpShown) {
                        // toast show
                        showTestMessage(null, getString(R.string.snapshot_abnormalErr_doorTitle),
                                getString(R.string.snapshot_abnormalErr_help_doorTitle));
                    }
                }
            };


    private AdapterView.OnItemClickListener deviceListClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Rows respond to taps only in help mode, and each row shows the same help
                    // text.
                    if (helpShown) {
                        // toast show
                        showTestMessage(null, getString(R.string.snapshot_abnormalErr_devlistTitle),
                                getString(R.string.snapshot_abnormalErr_help_devlistTitle));
                    }
                }
            };


    /**
     * Returns one UnitInfo per code, in list order, with duplicate codes giving duplicate rows.
     * Each code is stored as the part count and is also used as an index into params. The low
     * eight bits of that entry map in order to features 16 through 23, with bit 0 going to feature
     * 16. For example, params[3] = 0x05 gives code 3 features 16 and 18 set and the rest cleared.
     */
    private ArrayList<UnitInfo> buildErrorList(ArrayList<Integer> codeList, int[] params) {

        ArrayList<UnitInfo> newItems = new ArrayList<>();
        for (int partCount : codeList) {
            UnitInfo newItem = new UnitInfo();
            newItem.setPartCount(partCount);
            // A code at or beyond the end of params keeps the default feature flags that the new
            // UnitInfo starts with.
            if (partCount < params.length) {
                newItem.setFeature16((params[partCount] & 0x01) != 0);
                newItem.setFeature17((params[partCount] & 0x02) != 0);
                newItem.setFeature18((params[partCount] & 0x04) != 0);
                newItem.setFeature19((params[partCount] & 0x08) != 0);
                newItem.setFeature20((params[partCount] & 0x10) != 0);
                newItem.setFeature21((params[partCount] & 0x20) != 0);
                newItem.setFeature22((params[partCount] & 0x40) != 0);
                newItem.setFeature23((params[partCount] & 0x80) != 0);
            }
            newItems.add(newItem);
        }

        return newItems;
    }


    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();

        // Only the screen id is recorded; unlike the customer-suggestion screen, nothing is
        // reloaded on resume.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_SP_ABNORMAL);
    }
}
