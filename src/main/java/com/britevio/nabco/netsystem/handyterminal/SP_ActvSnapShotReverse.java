/*
 * Shows one reverse-error snapshot taken from the AppState callback object. The snapshot fills two
 * header texts, a sensor ID spinner, a two-layer area view, a spot spinner and a two-column detail
 * list. Picking an ID sets the area view's cells from detailsFor and refills the spot spinner from
 * itemsFor. Picking a spot then draws that LevelMap's bands over those cells through showSpot. The
 * help menu flips helpMode, which the click listeners share: while it is on, taps on the area view
 * or on list rows open help dialogs, and the footer turns green.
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

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.LevelMap;
import com.britevio.nabco.netsystem.handyterminal.core.model.ReverseSnapshotError;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.LabelSet;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.view.DeviceSpinnerAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.ListenSamePosSpinner;
import com.britevio.nabco.netsystem.handyterminal.view.SP_2LayerSensAreaView;
import com.britevio.nabco.netsystem.handyterminal.view.TwoColumnAdapter;

import java.util.ArrayList;

/**
 * リバースエラーのスナップショット情報画面。
 */
public class SP_ActvSnapShotReverse extends BaseActivity {
    /**
     * Set once in onCreate from AppState; the selection listeners read it without a null check.
     */
    ReverseSnapshotError snapData = null;
    private SP_2LayerSensAreaView sensAreaView = null;
    /**
     * The spot spinner's adapter is cleared and refilled on every sensor ID selection, so its
     * items always belong to the ID currently chosen.
     */
    private ListenSamePosSpinner spotSpinner = null;
    private DeviceSpinnerAdapter spotAdapter = null;
    /**
     * Flipped by the help menu item and read by both click listeners; when false, those taps do
     * nothing.
     */
    private boolean helpMode = false;
    /**
     * If the layout has no ll_footer_exp this stays null; the help menu then still flips helpMode
     * but shows no dialog and changes no color.
     */
    private LinearLayout footerLayout = null;

    /**
     * 光電領域のヘルプ用リスナー。
     */
    private View.OnClickListener sensorAreaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (helpMode) {
                showTestMessage(null,
                        getString(R.string.snapshot_title_snapShotGoast),
                        getString(R.string.snapshot_goastErr_help_sensorArea));
            }
        }
    };

    /**
     * センサーIDのアイテム選択リスナー。<br>
     * 選択したIDに対応する領域表示と光電位置選択スピナの選択肢を切り替える。
     */
    private AdapterView.OnItemSelectedListener sensorItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
            // The cast relies on onCreate giving the ID spinner an ArrayAdapter<Integer>; getItem
            // is unboxed into an int.
            ArrayAdapter<Integer> adapter = (ArrayAdapter<Integer>) adapterView.getAdapter();
            int value = adapter.getItem(i);

            // Shows the cells for the whole ID first. Selecting a spot afterwards adds its bands
            // through showSpot.
            sensAreaView.setCells(snapData.detailsFor(value));
            // The old spot position is read before clear() so the same index can be chosen again
            // in the new list.
            int current = spotSpinner.getSelectedItemPosition();
            spotAdapter.clear();
            spotAdapter.addAll(snapData.itemsFor(value));
            // With an empty spot list no selection is made, so the area keeps the ID-wide cells
            // set above.
            if (spotAdapter.getCount() > 0) {
                // The old index is clamped to the new list: old position 3 with two new items
                // gives min(3, 1) = 1, and -1 (nothing selected) gives 0.
                spotSpinner.setSelection(current < 0 ? 0 : Math.min(current, spotAdapter.getCount() - 1));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * 光電位置のスピナでアイテムが選択されたときのリスナー。<br>
     * 選択された項目の値を領域表示に表示する。
     */
    private AdapterView.OnItemSelectedListener spotItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
            // The spot list holds LevelMap objects, so the selected item goes straight to
            // showSpot.
            DeviceSpinnerAdapter adapter = (DeviceSpinnerAdapter) adapterView.getAdapter();
            LevelMap item = adapter.getItem(i);
            showSpot(item);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    /**
     * 詳細情報リストのアイテムクリックリスナー。
     */
    private AdapterView.OnItemClickListener contentItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            if (helpMode) {
                LabelSet labelSet = (LabelSet) adapterView.getAdapter().getItem(i);
                showTestMessage(null, labelSet.getValueAt(0), labelSet.getLabel());
            }
        }
    };


    /**
     * 指定したデータを光電配置図に表示する。<br>
     * スピナで光電位置が選択されたときに使用する。
     *
     * @param map 表示するデータ
     */
    private void showSpot(LevelMap map) {
        // Returns without drawing if the area view is not yet bound or the selected item is null.
        if (sensAreaView == null || map == null) return;

        // Only the bands are replaced; the cells set by the ID selection stay as they were.
        sensAreaView.setBands(map.getValues());
        // An all-zero map is still drawn; the short toast only tells the user it holds no data.
        if (!map.hasNonZero()) {
            Toaster.showToast(getApplicationContext(), getString(R.string.snapshot_spot24_nonData), false);
        }
    }

    /**
     * 詳細情報をリストビューに表示する。
     *
     * @param data 詳細情報
     */
    private void showContents(ReverseSnapshotError data) {
        // The rows come in a fixed order: two flag rows always, then two rows for each active
        // case, so the list has 2, 4 or 6 rows. Each row's setLabel text is the help text that
        // contentItemClickListener reads back.
        ArrayList<LabelSet> items = new ArrayList<>();
        LabelSet labelSet;

        labelSet = new LabelSet(getString(R.string.snapshot_reverseErr_DetDuringRec),
                DisplayText.idList(getApplicationContext(), data.getFlagsA()));
        labelSet.setLabel(getString(R.string.snapshot_reverseErr_help_DetDuringRec));
        items.add(labelSet);

        labelSet = new LabelSet(getString(R.string.snapshot_reverseErr_DetMacDuringRec),
                DisplayText.idList(getApplicationContext(), data.getFlagsB()));
        labelSet.setLabel(getString(R.string.snapshot_reverseErr_help_DetMacDuringRec));
        items.add(labelSet);

        // 異常A
        if (data.isCaseAActive()) {
            // The case ID is formatted into the row title, which keeps case A and case B rows
            // apart even though they share string resources.
            labelSet = new LabelSet(String.format(getString(R.string.snapshot_reverseErr_SensDetReverseCnt),
                    data.getCaseAId()),
                    DisplayText.countText(getApplicationContext(), data.getCaseAValue()));
            labelSet.setLabel(getString(R.string.snapshot_reverseErr_help_SensDetReverseCnt));
            items.add(labelSet);

            labelSet = new LabelSet(String.format(getString(R.string.snapshot_reverseErr_SensDetDuringRec),
                    data.getCaseAId()),
                    DisplayText.idList(getApplicationContext(), data.getCaseAMask()));
            labelSet.setLabel(getString(R.string.snapshot_reverseErr_help_SensDetDuringRec));
            items.add(labelSet);
        }

        // 異常B
        if (data.isCaseBActive()) {
            // Case B uses the same title and help resources as case A; only the ID and values
            // differ.
            labelSet = new LabelSet(String.format(getString(R.string.snapshot_reverseErr_SensDetReverseCnt),
                    data.getCaseBId()),
                    DisplayText.countText(getApplicationContext(), data.getCaseBValue()));
            labelSet.setLabel(getString(R.string.snapshot_reverseErr_help_SensDetReverseCnt));
            items.add(labelSet);

            labelSet = new LabelSet(String.format(getString(R.string.snapshot_reverseErr_SensDetDuringRec),
                    data.getCaseBId()),
                    DisplayText.idList(getApplicationContext(), data.getCaseBMask()));
            labelSet.setLabel(getString(R.string.snapshot_reverseErr_help_SensDetDuringRec));
            items.add(labelSet);
        }

        // A new TwoColumnAdapter is made on each call, replacing whatever the list showed before.
        ListView lv_detailslist = (ListView) findViewById(R.id.lv_reverseOpenContents);
        lv_detailslist.setAdapter(new TwoColumnAdapter(getApplicationContext(),
                R.layout.sp_row_item_snapshot_contents2, items));
        lv_detailslist.setOnItemClickListener(contentItemClickListener);
    }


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
        // The layout must be set before any findViewById call below, or those calls find no views.
        setContentView(R.layout.sp_actv_snapshot_reverse);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.snapshot_title_snapShotReverse));
        }

        // app interface
        snapData = (ReverseSnapshotError) AppState.getInstance().getCallback();
        int logIndex = AppState.getInstance().getMode();

        // create view
        TextView[] headArea = new TextView[2];
        headArea[0] = (TextView) findViewById(R.id.tvSsReverseErrTime);
        headArea[1] = (TextView) findViewById(R.id.tvSsReverseErrValue);
        Toaster.setText(headArea[0], snapData.formatSummary(getApplicationContext()));
        Toaster.setText(headArea[1], snapData.describe(getApplicationContext(), logIndex));

        Spinner spSensorId = (Spinner) findViewById(R.id.spSensorId);
        // The ID spinner lists getActiveIds; once laid out with a non-empty list, it reports
        // position 0 as selected, and that first callback fills the area view and the spot
        // spinner.
        ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, snapData.getActiveIds());
        arrayAdapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
        spSensorId.setAdapter(arrayAdapter);
        spSensorId.setOnItemSelectedListener(sensorItemSelectedListener);

        sensAreaView = (SP_2LayerSensAreaView) findViewById(R.id.sp2layerSensAreaReverse);
        sensAreaView.setOnClickListener(sensorAreaClickListener);

        spotSpinner = (ListenSamePosSpinner) findViewById(R.id.ssReverseSpotSpinner);
        // Starts empty because no sensor ID has been selected yet.
        spotAdapter = new DeviceSpinnerAdapter(this, new ArrayList<LevelMap>());
        spotAdapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
        spotSpinner.setAdapter(spotAdapter);
        // The spot listener is registered through setOnAllItemSelectedListener on
        // ListenSamePosSpinner rather than the plain setter.
        spotSpinner.setOnAllItemSelectedListener(spotItemSelectedListener);

        // With no error data the area view is hidden and a long toast is shown, but the detail
        // list below is still filled.
        if (!snapData.hasAnyError()) {
            sensAreaView.hide();
            Toaster.showToast(getApplicationContext(), getString(R.string.snapshot_none_snesor_data), true);
        }
        showContents(snapData);

        // root layout
        footerLayout = (LinearLayout) findViewById(R.id.ll_footer_exp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.snapshotlist_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();
        // Any item other than help returns false, so this screen does not consume it.
        if (item.getItemId() != R.id.menu_help) {
            return false;
        }
        // Each press flips the mode, so a second press turns help off and restores the normal
        // footer color.
        helpMode = !helpMode;
        if (footerLayout != null) {
            if (helpMode)
            {
                showTestMessage(null,
                                getString(R.string.snapshot_title_snapShotReverse),
                                getString(R.string.snapshot_help_reverse));
                footerLayout.setBackgroundColor(getResources().getColor(R.color.green));
            }
            else {
                footerLayout.setBackgroundColor(getResources().getColor(R.color.nabco_color));
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        MenuItem item = menu.findItem(R.id.menu_help);
        if (item != null) {
            // Keeps the menu's check mark in step with helpMode each time the menu is prepared.
            item.setChecked(helpMode);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        // Records this screen as current on every resume, including a return from another screen.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_SP_REVERSE);
    }
}
