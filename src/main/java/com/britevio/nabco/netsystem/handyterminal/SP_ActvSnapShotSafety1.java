/*
 * Shows one safety-error snapshot taken from the AppState callback object, with header texts, a
 * small cell grid drawn by AreaView, a detail list and a sensor ID spinner. Selecting an ID reads
 * the snapshot from AppState again and fetches three slot groups. The groups are written into the
 * CellGrid that snapView draws, then snapView is invalidated. An overlay (disableArea) is shown
 * when the ID has no data or is out of range. When AppState.getLastIndex() is 2, every selection
 * also sends a toggle message through MessageDispatcher. The help menu flips helpMode, which makes
 * taps on the area and on list rows show help dialogs.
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
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.SafetySnapshotError;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.LabelSet;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.CellGrid;
import com.britevio.nabco.netsystem.handyterminal.settings.GridFactory;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.view.AreaView;
import com.britevio.nabco.netsystem.handyterminal.view.ListenSamePosSpinner;
import com.britevio.nabco.netsystem.handyterminal.view.NumberSpinnerAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.TwoColumnAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 安全エラースナップショットエラー情報画面。
 */
public class SP_ActvSnapShotSafety1 extends BaseActivity {
    /**
     * Built in onCreate around drawModel; setHighlight invalidates it so the changed flags are
     * drawn.
     */
    private AreaView snapView = null;
    /**
     * Overlay whose visibility is set on each ID selection: hidden only when the ID has data and
     * is in range.
     */
    private LinearLayout disableArea = null;
    /**
     * Shared cell model: the AreaView draws from it, and setHighlight writes into it.
     */
    private CellGrid drawModel = null;
    private boolean helpMode = false;
    private LinearLayout footerLayout = null;
    /**
     * 送信対象センサID選択のアイテム選択リスナー。
     */
    private AdapterView.OnItemSelectedListener sensorItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
            // The snapshot is fetched again from AppState here instead of being kept in a field,
            // so it must still be the SafetySnapshotError that onCreate read.
            SafetySnapshotError snapshotError = (SafetySnapshotError) AppState.getInstance().getCallback();
            // The spinner's items are Integers from getActiveIds; the cast unboxes the selected
            // one.
            int seleted = (Integer) adapterView.getAdapter().getItem(i);
            int[] highlightB;
            int[] highlightC;
            int[] highlightA;
            // An ID with data gets its three slot groups drawn; any other ID clears the grid and
            // shows the overlay.
            if (snapshotError.containsId(seleted)) {
                highlightB = snapshotError.selectSlotGroupB(seleted);
                highlightC = snapshotError.selectSlotGroupC(seleted);
                highlightA = snapshotError.selectSlotGroupA(seleted);
                // 内部データを用いて表示位置を変更
                setHighlight(highlightB,highlightC, highlightA);

                // An ID with data that is out of range still has its highlight drawn, but the
                // overlay and a short toast mark it.
                if (snapshotError.isIdInRange(seleted)) {
                    disableArea.setVisibility(View.GONE);
                } else {
                    disableArea.setVisibility(View.VISIBLE);
                    Toaster.showToast(getApplicationContext(), getString(R.string.snapshot_saftyErr_over), false);
                }

            } else {
                // 選択されたセンサIDにデータが無い場合
                setHighlight(null, null, null);
                disableArea.setVisibility(View.VISIBLE);

                // Locale.US keeps the ID's number formatting the same whatever the device locale.
                String msg = String.format(Locale.US, getString(R.string.snapshot_saftyErr_noFunc), seleted);
                Toaster.showToast(getApplicationContext(), msg, false);
            }
            // This runs after both branches, so when getLastIndex() is 2 a toggle carrying false,
            // the unit's extra counter and the selected ID is sent even for IDs without data.
            if (AppState.getInstance().getLastIndex() == 2) {
                UnitInfo unitInfo;
                unitInfo = AppState.getInstance().getMenuState();
                MessageDispatcher.getInstance().sendToggle(false,unitInfo.getExtraCounter(), seleted);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView)   {
        }
    };
    /**
     * 光電配置図のクリックリスナー。
     */
    private View.OnClickListener sensorAreaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (helpMode) {
                showTestMessage(null,
                        getString(R.string.snapshot_title_snapShotSafety),
                        getString(R.string.snapshot_saftyErr_help_sensorArea));
            }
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
     * 詳細情報をリストビューに表示する。
     *
     * @param safety 詳細情報
     */
    private void showContents(SafetySnapshotError safety) {
        // Four status rows always come first. Then there is one time row for each of the first
        // four IDs from getActiveIdsLow: the ID at index 0 pairs with getValueA, index 1 with
        // getValueB, and so on. For example, two IDs give six rows, and IDs after the fourth get
        // no row.
        ArrayList<LabelSet> items = new ArrayList<>();
        LabelSet labelSet;

        labelSet = new LabelSet(getString(R.string.snapshot_saftyErr_safetyPos),
                DisplayText.millimeterText(getApplicationContext(), safety.getSafetyState()));
        labelSet.setLabel(getString(R.string.snapshot_saftyErr_help_safetyPos));
        items.add(labelSet);

        labelSet = new LabelSet(getString(R.string.snapshot_saftyErr_mode),
                DisplayText.doorModeText(getApplicationContext(), safety.isActive(), safety.getAlarmLevel()));
        labelSet.setLabel(getString(R.string.snapshot_saftyErr_help_mode));
        items.add(labelSet);

        labelSet = new LabelSet(getString(R.string.snapshot_saftyErr_state),
                DisplayText.doorStateText(getApplicationContext(), safety.getMode()));
        labelSet.setLabel(getString(R.string.snapshot_saftyErr_help_state));
        items.add(labelSet);

        labelSet = new LabelSet(getString(R.string.snapshot_saftyErr_speed),
                DisplayText.speedText(getApplicationContext(), safety.getStatusCode()));
        labelSet.setLabel(getString(R.string.snapshot_saftyErr_help_speed));
        items.add(labelSet);

        ArrayList<Integer> ids = safety.getActiveIdsLow();

        if (ids.size() > 0) {
            // getString with a format argument puts the sensor ID into the row title.
            labelSet = new LabelSet(getString(R.string.snapshot_saftyErr_time, ids.get(0)),
                    DisplayText.tenthSecondsText(getApplicationContext(), safety.getValueA()));
            labelSet.setLabel(getString(R.string.snapshot_saftyErr_help_time));
            items.add(labelSet);
        }

        if (1 < ids.size()) {
            labelSet = new LabelSet(getString(R.string.snapshot_saftyErr_time, ids.get(1)),
                    DisplayText.tenthSecondsText(getApplicationContext(), safety.getValueB()));
            labelSet.setLabel(getString(R.string.snapshot_saftyErr_help_time));
            items.add(labelSet);
        }
        if (2 < ids.size()) {
            labelSet = new LabelSet(getString(R.string.snapshot_saftyErr_time, ids.get(2)),
                    DisplayText.tenthSecondsText(getApplicationContext(), safety.getValueC()));
            labelSet.setLabel(getString(R.string.snapshot_saftyErr_help_time));
            items.add(labelSet);
        }

        if (3 < ids.size()) {
            labelSet = new LabelSet(getString(R.string.snapshot_saftyErr_time, ids.get(3)),
                    DisplayText.tenthSecondsText(getApplicationContext(), safety.getValueD()));
            labelSet.setLabel(getString(R.string.snapshot_saftyErr_help_time));
            items.add(labelSet);
        }

        // A new adapter replaces the list's contents, and each row's setLabel text is the help
        // text shown by contentItemClickListener.
        ListView lv_detailslist = (ListView) findViewById(R.id.lv_contents);
        lv_detailslist.setAdapter(new TwoColumnAdapter(getApplicationContext(),
                R.layout.sp_row_item_snapshot_contents2, items));
        lv_detailslist.setOnItemClickListener(contentItemClickListener);
    }

    /**
     * セル情報を描画モデルに登録して、最後に再表示する。<br>
     * いずれかがnullの場合は登録内容を消去する。
     *
     * @param highlightA エリアAのセンサ情報。
     * @param highlightB エリアBのセンサ情報。
     * @param highlightC エリアCのセンサ情報。
     */
    private void setHighlight(int[] highlightA, int[] highlightB, int[] highlightC) {

        // All three groups must be non-null for flags to be set; if any one is null the whole grid
        // is cleared.
        if (highlightA != null && highlightB != null && highlightC != null) {
            drawModel.setCellFlags(highlightA, highlightB, highlightC);
        } else {
            drawModel.clearFlags();
        }
        // The view is invalidated in both branches, so a cleared grid is redrawn too.
        snapView.invalidate();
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
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.sp_actv_snapshot_safety);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.snapshot_title_snapShotSafety));
        }

        // app interface
        AppState appState = AppState.getInstance();
        // The shared callback must hold a SafetySnapshotError, or the cast throws; getMode gives
        // the log index passed to describe.
        SafetySnapshotError safety = (SafetySnapshotError) appState.getCallback();
        int logIndex = appState.getMode();

        TextView tvTime = (TextView) findViewById(R.id.tvSsSafetyErrTime);
        TextView tvContent = (TextView) findViewById(R.id.tvSsSafetyErrValue);
        Toaster.setText(tvTime, safety.formatSummary(getApplicationContext()));
        Toaster.setText(tvContent, safety.describe(getApplicationContext(), logIndex));

        // create wall view
        GridFactory gridFactory = new GridFactory();
        // drawModel is created before snapView, which is built around it, so later setHighlight
        // calls change what this view draws.
        drawModel = gridFactory.createSmall();
        snapView = new AreaView(getApplicationContext(), drawModel, AreaView.DrawMode.DRAW_SNAPSHOT);

        disableArea = (LinearLayout) findViewById(R.id.ll_safty_disableArea);

        LinearLayout vSelectedLayout = (LinearLayout) findViewById(R.id.ll_sensorArea);
        // The area view is added to ll_sensorArea in code, and the help click listener is set on
        // that container.
        vSelectedLayout.addView(snapView);
        vSelectedLayout.setOnClickListener(sensorAreaClickListener);

        // The detail list is filled before the spinner is wired, so it does not depend on any
        // selection.
        showContents(safety);

        ListenSamePosSpinner spSensorId = (ListenSamePosSpinner) findViewById(R.id.spSensorId);
        // The adapter gets the snapshot as well as the ID list.
        NumberSpinnerAdapter arrayAdapter = new NumberSpinnerAdapter(this, safety.getActiveIds(), safety);
        arrayAdapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
        spSensorId.setAdapter(arrayAdapter);
        // Once laid out with a non-empty list, the spinner reports its first item, which draws the
        // first highlight and, when getLastIndex() is 2, sends the first toggle.
        spSensorId.setOnItemSelectedListener(sensorItemSelectedListener);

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
        helpMode = !helpMode;
        // If no footer was found, help mode still flips but no dialog or color change follows.
        if (footerLayout != null) {
            if (helpMode)
            {
                showTestMessage(null,
                        getString(R.string.snapshot_title_snapShotSafety),
                        getString(R.string.snapshot_help_snapShotSafty));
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
            // Keeps the help item's check mark in step with helpMode.
            item.setChecked(helpMode);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        // Records this screen as current on every resume.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_SP_SAFTY1);
    }
}
