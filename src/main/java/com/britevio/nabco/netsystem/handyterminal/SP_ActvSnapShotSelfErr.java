/*
 * Shows the error state held in a snapshot record. onCreate reads the SummaryRecord and the mode
 * index from AppState, fills the header texts, attaches two list adapters and sets eight
 * indicators from the bits of the operation code. onResume then calls fillErrorLists, so both
 * lists are rebuilt from the record's steps on every resume, not in onCreate. The help menu item
 * flips helpEnabled. While help is on, tapping a row in either list shows that row's texts and the
 * footer turns green. onCreate and fillErrorLists both cast AppState's callback to SummaryRecord
 * and use getMode as the per-row index, so they rely on that state being set before this screen
 * opens.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.CursorRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.SummaryRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.LabelSet;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.view.TwoColumnAdapter;

import java.util.ArrayList;

public class SP_ActvSnapShotSelfErr
        extends BaseActivity {

    /**
     * Holds the rows whose isActive is true. The same LabelSet instance can also sit in
     * errOccuredTrgAdapter, because the two checks in fillErrorLists are independent.
     */
    private TwoColumnAdapter errOccuredAdapter;
    /**
     * Holds the rows whose isOtherActive is true, filled in the same loop as errOccuredAdapter.
     */
    private TwoColumnAdapter errOccuredTrgAdapter;

    private boolean helpEnabled = false;
    private LinearLayout footerLayout = null;

    /**
     * One listener serves both lists, since each row is read back from the adapter of the list
     * that was tapped.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {//リスト項目クリック
            // Taps are ignored unless help mode was switched on from the options menu.
            if (helpEnabled) {
                LabelSet item = (LabelSet) parent.getAdapter().getItem(position);
                // Passes the row's first value and its label, as set in fillErrorLists, to
                // showTestMessage.
                showTestMessage(null, item.getValueAt(0), item.getLabel());
            }
        }
    };

    // ----------------------------------------------------------private
    // リスト作成
    private void fillErrorLists() {
        // Reads the same record and index as onCreate, so rows line up with the header texts shown
        // there.
        SummaryRecord data = (SummaryRecord) AppState.getInstance().getCallback();
        int index = AppState.getInstance().getMode();
        boolean flagQ = AppState.getInstance().isFlagQ();

        // [エラー発生]と[動作禁止状態]
        errOccuredAdapter.clear();
        // Both adapters are emptied before refilling, so repeated resumes do not stack duplicate
        // rows.
        errOccuredTrgAdapter.clear();
        ArrayList<CursorRecord> rows = data.getSteps();
        for (CursorRecord row : rows) {
            // "Q"モデル以外ではコードが1以下の項目のみ対象とする。
            if (flagQ || row.getCode(index) <= 1) {
                // Reached only when flagQ is true or the row's code is at most 1. For example,
                // with flagQ false a row with code 2 is skipped and appears in neither list, while
                // codes 0 and 1 pass.
                LabelSet item = new LabelSet(row.getLabel(index));
                item.setLabel(row.getExtraLabel(index));
                // A row may be added to one list, to both, or to neither, depending on its two
                // active flags.
                if (row.isActive()) {// [エラー発生]へ追加
                    errOccuredAdapter.add(item);
                }
                if (row.isOtherActive()) {// [動作禁止状態]へ追加
                    errOccuredTrgAdapter.add(item);
                }
            }
        }
    }

    // ----------------------------------------------------------protected
    @Override
    protected void onDevelopModeEnabled() {
        // Nothing to do
    }

    @Override
    protected void onBackRequested() {
        // Back only schedules the finish, and no result is set here.
        scheduleFinish();
    }

    /**
     * Left empty because the lists are rebuilt only in onResume.
     */
    @Override // 画面更新要求
    protected void refreshScreen() {
        // nothing
    }

    // ----------------------------------------------------------implements
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.sp_actv_snapshot_selferr);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(getString(R.string.snapshot_title_snapShotSelfErr));
        }
        // 大項目名
        UnitInfo menuItem = AppState.getInstance().getMenuState();
        // スナップショットデータ取得
        SummaryRecord data = (SummaryRecord) AppState.getInstance().getCallback();
        // This index selects the per-unit entry in describe, the name table and every row getter
        // in fillErrorLists.
        int index = AppState.getInstance().getMode();

        Toaster.setText((TextView) findViewById(R.id.tvSsSelfErr_time),
                data.formatSummary(getApplicationContext()));
        Toaster.setText((TextView) findViewById(R.id.tvSsSalfErrValue),
                data.describe(getApplicationContext(), index));
        // Takes the name-table entry at the same index and casts it to String.
        Toaster.setText((TextView) findViewById(R.id.tvSsSelfErrDevName),
                (String) menuItem.getNameTable().get(index));

        // ----------------------------------------------------------Adapter
        // [エラー発生]
        errOccuredAdapter = new TwoColumnAdapter(this,
                R.layout.sp_row_item_snapshot_contents,
                new ArrayList<LabelSet>());
        // The local listview is reused for the second list once the first has its adapter and
        // listener.
        ListView listview = (ListView) findViewById(R.id.lv_errOccured);
        listview.setAdapter(errOccuredAdapter);
        listview.setOnItemClickListener(itemClickListener);

        // [動作禁止状態]
        errOccuredTrgAdapter = new TwoColumnAdapter(this,
                R.layout.sp_row_item_snapshot_contents,
                new ArrayList<LabelSet>());
        listview = (ListView) findViewById(R.id.lv_errOccuredTrg);
        listview.setAdapter(errOccuredTrgAdapter);
        listview.setOnItemClickListener(itemClickListener);
        // -----------------------------------------------------------------------------

        // ボタン状態
        Toaster.setText((TextView) findViewById(R.id.value_btn_err1),
                (data.getOperationCode() & 0x01) == 0x01);
        // value_btn_err1 to value_btn_err8 map to bits 0x01 to 0x80 of the operation code in
        // order. For example, an operation code of 0x05 sets err1 and err3 true and the other six
        // false.
        Toaster.setText((TextView) findViewById(R.id.value_btn_err2),
                (data.getOperationCode() & 0x02) == 0x02);
        Toaster.setText((TextView) findViewById(R.id.value_btn_err3),
                (data.getOperationCode() & 0x04) == 0x04);
        Toaster.setText((TextView) findViewById(R.id.value_btn_err4),
                (data.getOperationCode() & 0x08) == 0x08);
        Toaster.setText((TextView) findViewById(R.id.value_btn_err5),
                (data.getOperationCode() & 0x10) == 0x10);
        Toaster.setText((TextView) findViewById(R.id.value_btn_err6),
                (data.getOperationCode() & 0x20) == 0x20);
        Toaster.setText((TextView) findViewById(R.id.value_btn_err7),
                (data.getOperationCode() & 0x40) == 0x40);
        Toaster.setText((TextView) findViewById(R.id.value_btn_err8),
                (data.getOperationCode() & 0x80) == 0x80);
        // ボタン状態上部ラベル
        Toaster.setText((TextView) findViewById(R.id.tvSsSelfErrSafeType),
                data.getUnitName(getApplicationContext()));
        Toaster.setText((TextView) findViewById(R.id.tvSsSelfErrState),
                data.getDisplayName(getApplicationContext()));
        // ------------------------------------------------------------
        footerLayout = (LinearLayout) findViewById(R.id.ll_footer_exp);
        // Passes the same eight indicator ids set above to the inherited bindTagClicks.
        bindTagClicks(
                R.id.value_btn_err1, R.id.value_btn_err2, R.id.value_btn_err3,
                R.id.value_btn_err4, R.id.value_btn_err5, R.id.value_btn_err6,
                R.id.value_btn_err7, R.id.value_btn_err8);
    }

    @Override // メニュー作成
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the help item that onOptionsItemSelected toggles and onPrepareOptionsMenu
        // checks.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.snapshotlist_detail_menu, menu);
        return true;
    }

    @Override // メニューアイテムセレクト
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();
        switch (item.getItemId()) {
            case R.id.menu_help:
                // ----------------------------ﾍﾙﾌﾟ
                helpEnabled = !helpEnabled;
                // footerLayout is assigned in onCreate. If it is still null, helpEnabled flips
                // anyway, but no color change or help message happens.
                if (footerLayout != null) {
                    // The default color is restored when help is switched off, and green is used
                    // while it is on. The help text is shown only when switching on.
                    int colorId = R.color.nabco_color;
                    if (helpEnabled) {
                        colorId = R.color.green;
                        // タイトル／注意事項を表示
                        showTestMessage(null,
                                getString(R.string.snapshot_title_snapShotSelfErr),
                                getString(R.string.snapshot_help_snapShotSelfErr));
                    }
                    footerLayout.setBackgroundColor(
                            getResources().getColor(colorId));
                }
                return true;
            default:
                // Any other item returns false and is left unhandled here.
                return false;
        }
    }

    @Override // メニュー準備
    public boolean onPrepareOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        // ヘルプ
        MenuItem item = menu.findItem(R.id.menu_help);
        if (item != null) {
            // Keeps the menu checkmark in step with helpEnabled each time the menu is prepared.
            item.setChecked(helpEnabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        // The current screen is recorded before the lists are filled.
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_SP_SELFERR);
        // データ作成・表示
        fillErrorLists();
    }

} // class
