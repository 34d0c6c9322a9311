/*
 * Shows a full-open snapshot taken from AppState's callback as a Spot24Snapshot. onCreate fills
 * the time and status text and hands the packet's extra flags to the two-layer sensor area view.
 * When the packet reports noise data, a spinner of spot entries is filled, and each selection
 * draws that spot's bands into the sensor view. Otherwise the view is hidden, the ID text is
 * cleared and a toast reports that there is no sensor data. showFullOpenDetails then builds
 * sixteen caption, value and help-label rows into a two-column list. A help toggle in the options
 * menu recolours the footer and makes taps on the sensor area and list rows show help text.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.model.LevelMap;
import com.britevio.nabco.netsystem.handyterminal.core.model.Spot24Snapshot;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.LabelSet;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.view.DeviceSpinnerAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.SP_2LayerSensAreaView;
import com.britevio.nabco.netsystem.handyterminal.view.TwoColumnAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class SP_ActvSnapShotFullOpen extends BaseActivity {
    // Data Members
    private SP_2LayerSensAreaView sensorView = null;
    /**
     * Read by all three click listeners. Each of them shows help only while this is true.
     */
    private boolean helpShown = false;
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
        setContentView(R.layout.sp_actv_snapshot_fullopen);

        // set Title
        ActionBar strBar = getActionBar();
        if (strBar != null) {
            strBar.setTitle(getString(R.string.snapshot_title_snapShotFullOpen));
        }

        // get Data
        final Spot24Snapshot curPacket = (Spot24Snapshot) AppState.getInstance().getCallback();
        // Passed to describe to choose which status description is shown.
        int selectedIndex = AppState.getInstance().getMode();

        // 故障発生年月日
        Toaster.setText((TextView) findViewById(R.id.tvSsFullOpenErrTime), curPacket.formatSummary(getApplicationContext()));

        // 現在の状況
        Toaster.setText((TextView) findViewById(R.id.tvSsFullOpenErrValue), curPacket.describe(getApplicationContext(), selectedIndex));

        //  センサーエリア表示
        sensorView = (SP_2LayerSensAreaView) findViewById(R.id.sp2layerSensArea);
        // タップ時の詳細表示
        sensorView.setOnClickListener(sensorClickListener);

        // Cells are set before the hasNoise branch, so they are set even when the view is then
        // hidden.
        sensorView.setCells(curPacket.getExtraFlags());

        // Without this data the spinner keeps no adapter or listener, so setBands is never called
        // on the hidden sensor view.
        if (curPacket.hasNoise()) {
            // センサーID表示
            Toaster.setText((TextView) findViewById(R.id.tvSensId), String.format(Locale.US, "ID:%02d", curPacket.getStatusByte()));

            // Spotエントリーの設定
            Spinner spinner = (Spinner) findViewById(R.id.ssFullOpenSpotSpinner);
            // One spinner entry per LevelMap in the packet's spot list, and each entry carries the
            // band values drawn on selection.
            ArrayAdapter<LevelMap> levelAdapter = new DeviceSpinnerAdapter(this, curPacket.getSpotList());
            levelAdapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
            spinner.setAdapter(levelAdapter);
            // Android normally reports a spinner's initial selection to this listener as well, so
            // the first spot can be drawn without a tap.
            spinner.setOnItemSelectedListener(spotSelectedListener);
        } else {
            // Clears any ID text the layout holds, since the packet reports no sensor data.
            Toaster.setText((TextView) findViewById(R.id.tvSensId), "");
            // The view is hidden after its cells were set, and it never receives bands because the
            // spinner stays unconnected.
            sensorView.hide();
            Toaster.showToast(getApplicationContext(), getString(R.string.snapshot_none_snesor_data), true);
        }

        // 状態表示
        showFullOpenDetails(curPacket);

        // Needed by the help toggle, which leaves the colour unchanged if this lookup returns
        // null.
        footerLayout = (LinearLayout) findViewById(R.id.ll_footer_exp);

    }

    // センサーエリアのタップ時にヘルプを表示
    private View.OnClickListener sensorClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside help mode, taps on the sensor area do nothing.
                    if (helpShown) {
                        // toast show
                        showTestMessage(null, getString(R.string.snapshot_title_snapShotFullOpen),
                                getString(R.string.snapshot_fullopenErr_help_sensorArea));
                    }
                }
            };

    // 格子位置の変更
    private AdapterView.OnItemSelectedListener spotSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // 格子状態の表示
                    DeviceSpinnerAdapter levelAdapter = (DeviceSpinnerAdapter) parent.getAdapter();
                    // The bands are redrawn on every selection, even when all values are zero. The
                    // toast only adds a notice.
                    LevelMap level = levelAdapter.getItem(position);
                    // The view is redrawn from this entry's values alone, replacing the bands of
                    // the previous selection.
                    sensorView.setBands(level.getValues());
                    // When every value of the entry is zero, the empty bands are still drawn, and
                    // the toast only adds a notice.
                    if (!level.hasNonZero()) {
                        Toaster.showToast(getApplicationContext(), getString(R.string.snapshot_spot24_nonData), false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    // 情報一覧でクリック可能にする(EntryList)
    private AdapterView.OnItemClickListener spotClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Outside help mode, row taps do nothing.
                    if (helpShown) {
                        // The row's first value is used as the title and the label set by setLabel
                        // in showFullOpenDetails as the body, so each row shows its own help text.
                        LabelSet entry = (LabelSet) parent.getAdapter().getItem(position);
                        // toast show
                        showTestMessage(null, entry.getValueAt(0),
                                entry.getLabel());

                    }
                }
            };


    /**
     * Rows appear in the order they are added. Rows 1 and 2 hold the save trigger reason and time,
     * and row 3 shows getCode as seconds. Rows 4 to 16 list IDs from flag groups 1 to 13 in order,
     * so adding or moving a row changes the position each tap reports.
     */
    private void showFullOpenDetails(Spot24Snapshot packet) {
        ArrayList<LabelSet> dataSet = new ArrayList<>();

        LabelSet entry1 = new LabelSet(getString(R.string.snapshot_fullopenErr_SaveTrgReason), packet.formatSaveTrigger(getApplicationContext()));
        entry1.setLabel(getString(R.string.snapshot_fullopenErr_help_SaveTrgReason));
        dataSet.add(entry1);
        LabelSet entry2 = new LabelSet(getString(R.string.snapshot_fullopenErr_SaveTrgTime), packet.formatSaveTime(getApplicationContext()));
        entry2.setLabel(getString(R.string.snapshot_fullopenErr_help_SaveTrgTime));
        dataSet.add(entry2);

        // The packet's code value is shown as a duration in seconds here, not as a code.
        LabelSet entry3 = new LabelSet(getString(R.string.snapshot_fullopenErr_FullOpenSec),
                DisplayText.secondsText(getApplicationContext(), packet.getCode()));
        entry3.setLabel(getString(R.string.snapshot_fullopenErr_help_FullOpenSec));
        dataSet.add(entry3);
        // Each flag group is turned into an ID list by DisplayText.idList, and the same helper is
        // used for all thirteen groups.
        LabelSet entry4 = new LabelSet(getString(R.string.snapshot_fullopenErr_DetDuringRec),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup1()));
        entry4.setLabel(getString(R.string.snapshot_fullopenErr_help_DetDuringRec));
        dataSet.add(entry4);
        LabelSet entry5 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacNormalDet),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup2()));
        entry5.setLabel(getString(R.string.snapshot_fullopenErr_help_MacNormalDet));
        dataSet.add(entry5);
        LabelSet entry6 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacProtectDet),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup3()));
        entry6.setLabel(getString(R.string.snapshot_fullopenErr_help_MacProtectDet));
        dataSet.add(entry6);
        LabelSet entry7 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacDoorwayDet),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup4()));
        entry7.setLabel(getString(R.string.snapshot_fullopenErr_help_MacDoorwayDet));
        dataSet.add(entry7);
        LabelSet entry8 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacNormalDet_Over5),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup5()));
        entry8.setLabel(getString(R.string.snapshot_fullopenErr_help_MacNormalDet_Over5));
        dataSet.add(entry8);
        LabelSet entry9 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacProtectDet_Over5),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup6()));
        entry9.setLabel(getString(R.string.snapshot_fullopenErr_help_MacProtectDet_Over5));
        dataSet.add(entry9);
        LabelSet entry10 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacDoorwayDet_Over5),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup7()));
        entry10.setLabel(getString(R.string.snapshot_fullopenErr_help_MacDoorwayDet_Over5));
        dataSet.add(entry10);
        LabelSet entry11 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacNormalDet_Over10),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup8()));
        entry11.setLabel(getString(R.string.snapshot_fullopenErr_help_MacNormalDet_Over10));
        dataSet.add(entry11);
        LabelSet entry12 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacProtectDet_Over10),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup9()));
        entry12.setLabel(getString(R.string.snapshot_fullopenErr_help_MacProtectDet_Over10));
        dataSet.add(entry12);
        LabelSet entry13 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacDoorwayDet_Over10),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup10()));
        entry13.setLabel(getString(R.string.snapshot_fullopenErr_help_MacDoorwayDet_Over10));
        dataSet.add(entry13);
        LabelSet entry14 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacNormalDet_Over30sec),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup11()));
        entry14.setLabel(getString(R.string.snapshot_fullopenErr_help_MacNormalDet_Over30sec));
        dataSet.add(entry14);
        LabelSet entry15 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacProtectDet_Over30sec),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup12()));
        entry15.setLabel(getString(R.string.snapshot_fullopenErr_help_MacProtectDet_Over30sec));
        dataSet.add(entry15);
        LabelSet entry16 = new LabelSet(getString(R.string.snapshot_fullopenErr_MacDoorwayDet_Over30sec),
                DisplayText.idList(getApplicationContext(), packet.getFlagGroup13()));
        entry16.setLabel(getString(R.string.snapshot_fullopenErr_help_MacDoorwayDet_Over30sec));
        dataSet.add(entry16);

        // set adapter(not expandable)
        ListView dataListView = (ListView) findViewById(R.id.lv_fullOpenContents);
        // The click listener is attached after the adapter, and its cast expects each item to be a
        // LabelSet, as built above.
        dataListView.setAdapter(new TwoColumnAdapter(getApplicationContext(), R.layout.sp_row_item_snapshot_contents2, dataSet));
        dataListView.setOnItemClickListener(spotClickListener);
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
                // A second selection turns help off again and only restores the footer colour.
                helpShown = !helpShown;
                if (footerLayout != null) {
                    if (helpShown) {
                        // toast show
                        showTestMessage(null, getString(R.string.snapshot_title_snapShotFullOpen), getString(R.string.snapshot_help_fullOpen));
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
        // Keeps the menu's check mark in step with helpShown each time the menu is prepared.
        if (checkHelp != null) {
            checkHelp.setChecked(helpShown);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();

        // Only the screen id is recorded, and the snapshot is not reloaded on resume.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_SP_FULLOPEN);
    }
}
