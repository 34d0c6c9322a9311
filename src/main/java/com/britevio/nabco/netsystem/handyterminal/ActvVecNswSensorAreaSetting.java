/*
 * Shows an Android screen that lists the setting records of the code table selected in AppState
 * and draws them as a sensor area picture through VecAreaView. On resume, on a menu-level toggle,
 * on a device load event and after a value is chosen, reloadItemList rebuilds the filtered
 * sensorAreas list behind the ItemListAdapter, and applySettingsToAreaView then pushes twelve
 * child values to the view and resizes the two door offset frames. Tapping a row either shows help
 * text or goes through onSensorAreaSelected and prepareValueList, which fill selectedValues and
 * open a radio dialog. Choosing a value writes it into the record's end time and repeats the
 * refresh. State shared between these steps lives in the AppState singleton (screen index, mode,
 * selected port and selected value) and in the click and dialog locks of the base activity.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.view.ItemListAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.ValueRadioAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.VecAreaView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Both the list and the picture read the CodeTable found under AppState's screen index in the menu
 * state's slot map A. The listeners are field initializers, so they already exist when onCreate
 * wires them to views.
 */
public class ActvVecNswSensorAreaSetting extends BaseActivity {

    // 変数の宣言
    private ItemListAdapter contentsAdapter = null;
    /**
     * Backing list handed to contentsAdapter in onCreate. loadSensorAreas clears and refills this
     * same instance, so the adapter shows changes only after notifyDataSetChanged.
     */
    private ArrayList<MeasurementRecord> sensorAreas = new ArrayList<MeasurementRecord>();

    /**
     * Replaced each time createValueDialog runs, so the dialog toggle listener always notifies the
     * adapter made last.
     */
    private ValueRadioAdapter valueAdapter = null;
    /**
     * Options shown in the value dialog, rebuilt in place by prepareValueList. Because the dialog
     * adapter holds this list, refilling it and notifying the adapter updates an open dialog.
     */
    private ArrayList<DetailRecord> selectedValues = new ArrayList<DetailRecord>();

    /**
     * Mirrors AppState's selected port: checked means 1 and unchecked means 0.
     */
    private ToggleButton menuLevelToggle = null;
    /**
     * Help footer whose background color shows whether help mode is on.
     */
    private LinearLayout footerLayout = null;
    private VecAreaView sensorAreaView = null;

    /**
     * When true, list taps and the two info panels show explanatory text instead of editing. The
     * help menu item flips it.
     */
    private boolean helpMode = false;
    /**
     * Offset frames beside the area picture. updateColumnWidth sets their widths from D_OFF.
     */
    private LinearLayout doorImageLeft;
    private LinearLayout doorImageRight;

    /**
     * 画面サイズを取得します
     * @return 画面サイズ
     */
    private Point getScreenSize() {
        // Fills a Point from the default display. Only its x value is used, for the cover height
        // and for the offset frame width.
        Display disp = getWindowManager().getDefaultDisplay();
        Point sizeScreen = new Point();
        disp.getSize(sizeScreen);
        return sizeScreen;
    }

    /**
     * 画面の幅を返します
     * @return 画面の幅
     */
    private int getScreenWidth() {
        return getScreenSize().x;
    }

    /**
     * 選択中のコードテーブルから項目リストを読み直します
     */
    private void reloadItemList() {
        // The table is looked up by the current screen index on each call instead of being cached,
        // so a changed index or reloaded data appears on the next refresh.
        int selectedNumber = AppState.getInstance().getScreenIndex();
        // A null table is accepted by loadSensorAreas, but applySettingsToAreaView reads the same table
        // and would throw.
        CodeTable codeTable = (CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(selectedNumber);
        loadSensorAreas(codeTable);
        // loadSensorAreas has already cleared and refilled the list the adapter holds, so one
        // notify is enough to redraw it.
        contentsAdapter.notifyDataSetChanged();
    }

    /**
     * 設定値をセンサーエリア表示に反映します
     */
    private void applySettingsToAreaView() {
        int selectedNumber = AppState.getInstance().getScreenIndex();
        CodeTable codeTable = (CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(selectedNumber);

        // Each value is the end time of a child record at a fixed key, narrowed from long to int.
        // SparseArray.get returns null for a key that is absent, so every one of these keys must
        // exist in the table.
        int SL_1 = (int) codeTable.getChildren().get(11).getEndTime();
        int SH_1 = (int) codeTable.getChildren().get(21).getEndTime();
        int S_ADD = (int) codeTable.getChildren().get(31).getEndTime();
        int FIX_1 = (int) codeTable.getChildren().get(9).getEndTime();
        int MIX_1 = (int) codeTable.getChildren().get(8).getEndTime();
        int D_OFF = (int) codeTable.getChildren().get(5).getEndTime();
        // The offset keys are read in the order 78, 76, 77, 79, 64, 65, not ascending, and passed
        // to updateFromSettings in that order.
        int offset_1 = (int) codeTable.getChildren().get(78).getEndTime();
        int offset_2 = (int) codeTable.getChildren().get(76).getEndTime();
        int offset_3 = (int) codeTable.getChildren().get(77).getEndTime();
        int offset_4 = (int) codeTable.getChildren().get(79).getEndTime();
        int offset_5 = (int) codeTable.getChildren().get(64).getEndTime();
        int offset_6 = (int) codeTable.getChildren().get(65).getEndTime();

        sensorAreaView.updateFromSettings(SL_1, SH_1, S_ADD, MIX_1, FIX_1, D_OFF,
                offset_1, offset_2, offset_3, offset_4, offset_5, offset_6);

        // D_OFF also decides whether the door offset frames get any width.
        updateColumnWidth(D_OFF);
    }

    /**
     * 指定されたテスト項目の値選択ダイアログを生成して返します。
     *
     * @param record テスト項目
     * @param values 値設定項目リスト
     * @return 生成したダイアログ
     */
    private View createValueDialog(final MeasurementRecord record, ArrayList<DetailRecord> values) {
        HtLogger.logMethod();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ビューにダイアログレイアウトを紐づけ
        View view = inflater.inflate(R.layout.dlg_value_list, (ViewGroup) findViewById(R.id.layout_root));

        // 選択値リストを作成
        int sysPartsNo = AppState.getInstance().getMode();
        // The dialog title uses the record's label for the current AppState mode. getValues is
        // keyed by that mode number.
        SparseArray<String> labels = record.getValues();
        TextView valueTitle = (TextView) view.findViewById(R.id.value_title);
        valueTitle.setText(String.format(this.getString(R.string.menucont_labValueMac), labels.get(sysPartsNo)));

        // The record's note for the current mode is handed to the adapter together with the shared
        // text map.
        String macValue = (String) record.getNotes().get(AppState.getInstance().getMode());
        HashMap<String, String> tables = AppState.getInstance().getTextMap();
        valueAdapter = new ValueRadioAdapter(getApplicationContext(),
                R.layout.row_item_value, values, record, macValue, tables);

        ListView lvValues = (ListView) view.findViewById(R.id.lv_item_value);
        lvValues.setAdapter(valueAdapter);

        // ダイアログのロック解除
        resetDialogLock();

        // リストアイテムリスナー設定
        lvValues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HtLogger.logMethod();

                // ダイアログのロックのチェック
                if (checkDialogLock()) {
                    return;
                }

                // クリックロック解除
                resetClickLock();

                // 選択ボタン押下
                ValueRadioAdapter adapter = (ValueRadioAdapter) parent.getAdapter();
                // The record comes from the adapter rather than the captured parameter, so it is
                // whichever record this adapter was built for.
                MeasurementRecord record = adapter.getSetting();
                DetailRecord item = adapter.getItem(position);
                int value = item.getTypeCode();
                // The chosen option's type code becomes the record's end time.
                // applySettingsToAreaView reads that same field, and prepareValueList compares
                // against it to keep the current option visible.
                record.setEndTime((long) value);

                // 待機メッセージを表示
                showMessage("", getResources().getString(R.string.com_dlg_wait_progress));

                // 画面更新
                MessageDispatcher dispatcher = MessageDispatcher.getInstance();
                // Order after storing the value: dispatcher refresh, outdoor check, local list
                // reload, area view update, dialog list redraw, and closing the dialog last.
                dispatcher.refreshScreen();

                // 外扉設定チェック
                checkOutdoorSetting(record);

                // 画面更新
                reloadItemList();
                applySettingsToAreaView();

                // リスト表示更新
                adapter.notifyDataSetChanged();

                // ダイアログを閉じる
                dismissDialog();
            }
        });

        // 表示レベルのトグル
        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.value_toggle);
        AppState appState = AppState.getInstance();
        boolean excluded = record.isExcluded();

        // The dialog toggle starts from AppState's selected value, and the record's excluded flag
        // is passed along to setToggleState.
        setToggleState(toggle, appState.getSelectedValue(), excluded);

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HtLogger.logMethod();
                // Checked maps to 1 and unchecked to 0. prepareValueList uses this value as the
                // starting highest level it shows, so toggling widens or narrows the options
                // without reopening the dialog.
                int mode = (isChecked ? 1 : 0);
                AppState.getInstance().setSelectedValue(mode);
                prepareValueList(record);
                valueAdapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * 外扉設定情報に対する修正が行われた場合の確認メッセージのチェック
     *
     * @param record 変更があった項目
     */
    private void checkOutdoorSetting(final MeasurementRecord record) {
        HtLogger.logMethod();
        AppState appState = AppState.getInstance();

        appState.getMenuState().isRestartRequired();
        appState.getScreenIndex();

        int recordNumber = record.getRecordNumber();
        int recordCode = record.getTypeCode();
        AppState.getInstance().getMenuState();

        // A toast appears only when three things hold: the record number is in group F per
        // CodeTable, its type code passes isCodeThirty, and its new end time is nonzero. Choosing
        // 0 shows nothing.
        if (CodeTable.isCodeGroupF(recordNumber) &&
                MeasurementRecord.isCodeThirty(recordCode) &&
                record.getEndTime() != 0L) {
            Toaster.showToast(getApplicationContext(), getString(R.string.menu_OutdoorSettingChanged), false);
        }
    }

    /**
     * 選択されたコードテーブルのセンサーエリアデータを読み取ります。
     *
     * @param codeTable コードテーブル
     */
    private void loadSensorAreas(CodeTable codeTable) {
        HtLogger.logMethod();
        // Clearing first means a null table leaves an empty list rather than stale rows.
        sensorAreas.clear();

        if (codeTable == null) {
            return;
        }

        AppState appState = AppState.getInstance();
        int sysPartsNo = appState.getMode();
        int menuLevel = appState.getSelectedPort();
        int tableGroup = codeTable.getValue();

        // 項目を取得
        SparseArray<MeasurementRecord> records = codeTable.getChildren();
        // lastStatus and lastUnit carry the most recent controlling record's value forward through
        // the loop. Each record is therefore judged by the nearest preceding status or unit
        // record, or by 0 before one appears.
        int lastStatus = 0;
        int lastUnit = 0;

        // SparseArray keeps keys sorted, so keyAt(i) walks the records from the lowest key up.
        // That order is what the status and unit carry-forward depends on.
        for (int i = 0; i < records.size(); i++) {
            int key = records.keyAt(i);
            MeasurementRecord record = records.get(key);
            int code = record.getTypeCode();

            // ステータスに従って項目を選択
            if (CodeTable.isCodeGroupD(tableGroup)) {
                if (MeasurementRecord.isStatusOne(code)) {
                    // 以降の項目の判定のためにステータスを保存
                    lastStatus = (int) record.getEndTime();
                } else if (appState.containsPortCode(lastStatus, code)) {
                    // ステータスでキャンセルされた項目をスキップ
                    continue;
                }
            } else if (CodeTable.is300003(tableGroup)) {
                if (MeasurementRecord.isUnitOne(code)) {
                    lastUnit = (int) record.getEndTime();
                } else if (appState.containsPortValue(lastUnit, code)) {
                    // ユニットでキャンセルされた項目をスキップ
                    continue;
                }
            }

            // メニューレベルで項目を表示するか決定
            SparseIntArray visibility = record.getCounts();
            // A record is listed when the menu level is at least its count for the current mode.
            // SparseIntArray.get returns 0 for a missing mode. Example: with the toggle unchecked
            // the port is 0, so only records with count 0 or no entry are listed; checking it
            // makes the port 1 and adds records with count 1.
            if (menuLevel >= visibility.get(sysPartsNo)) {
                sensorAreas.add(record);
            }
        }

        // Sorting after filtering means the visible order comes from Toaster.sortRecords rather
        // than from key order.
        Toaster.sortRecords(sensorAreas);
    }

    /**
     * センサーエリアの選択イベントを処理します。
     *
     * 値選択リストが作成できた場合、値選択ダイアログを表示します。
     *
     * @param selectedOne 選択されたテスト項目
     */
    private void onSensorAreaSelected(MeasurementRecord selectedOne) {
        HtLogger.logMethod();

        AppState appState = AppState.getInstance();
        // Both branches open the same dialog when prepareValueList succeeds. The branch for modes
        // other than 2 also returns on rank 0 before any list is built.
        int mode = appState.getOperationMode();
        boolean result = false;

        if (mode != 2) {
            // 編集モード
            // 選択可能なオプションがない場合は何もしない
            if (selectedOne.getRank() == 0) {
                resetClickLock();
                return;
            }

            result = prepareValueList(selectedOne);
            if (result) {
                View view = createValueDialog(selectedOne, selectedValues);
                // On success the method returns without reaching the final resetClickLock, and the
                // dialog's handlers take over.
                showViewWithCancel(view);
                return;
            }
        } else {
            // 閲覧モード
            // 値選択リストが作成できた場合のみダイアログを表示
            result = prepareValueList(selectedOne);
            if (result) {
                View view = createValueDialog(selectedOne, selectedValues);
                showViewWithCancel(view);
                return;
            }
        }

        // 操作ができなかった場合のみ、ここ
        // クリックロック解除
        resetClickLock();
    }

    /**
     * 値選択ダイアログに表示する値選択肢リストを作成します。
     *
     * @param selectedOne 選択されたテスト項目
     * @return リストを作成できた場合 true
     */
    private boolean prepareValueList(MeasurementRecord selectedOne) {
        HtLogger.logMethod();
        selectedValues.clear();

        // 選択肢が定義されていない項目を除く
        int selectableOptions = selectedOne.getRank();
        int flags = selectedOne.getStatusFlag();
        // A rank of 0 or a status flag of 0 or 1 means there is no selectable list. The click lock
        // is reset and false is returned, leaving selectedValues empty.
        if (selectableOptions == 0 || flags == 0 || flags == 1) {
            resetClickLock();
            return false;
        }

        int sysPartsNo = AppState.getInstance().getMode();
        int permission = AppState.getInstance().getSelectedValue();
        // maxLevel starts at the dialog's selected value (0 or 1 from the toggle), and the first
        // pass may raise it to the level of the option matching the current end time. Example:
        // with maxLevel 0 and the current option at level 2, maxLevel becomes 2, so every option
        // up to level 2 is listed.
        int maxLevel = permission;

        SparseArray<DetailRecord> details = selectedOne.getDetails();
        for (int i = 0; i < details.size(); i++) {
            int key = details.keyAt(i);
            DetailRecord detail = details.get(key);
            // An option with no count for the current mode reads as level 0, so it falls within
            // any maxLevel.
            int level = detail.getCounts().get(sysPartsNo);
            if (level == 1) {
                selectedOne.getStartTime();
            }

            // 現在値の選択肢は表示レベルに関わらず表示する
            if (detail.getTypeCode() == selectedOne.getEndTime() && maxLevel < level) {
                maxLevel = level;
            }
        }

        // The second pass runs only after maxLevel is final, so whether an option is included does
        // not depend on whether it comes before or after the current option.
        for (int i = 0; i < details.size(); i++) {
            int key = details.keyAt(i);
            DetailRecord detail = details.get(key);
            int level = detail.getCounts().get(sysPartsNo);
            if (level <= maxLevel) {
                selectedValues.add(detail);
            }
        }

        // The options are sorted by Toaster.sortDetails, so the dialog order does not follow
        // detail key order.
        Toaster.sortDetails(selectedValues);
        return true;
    }

    /**
     * センサーエリア枠の幅を変更します。
     *
     * @param dOffsetValue D_OFF の設定値
     */
    private void updateColumnWidth(int dOffsetValue) {
        // 画面幅を列数で割り、オフセット列分の幅を求める
        int screenWidth = getScreenWidth();
        int hangeReferenceNumber = sensorAreaView.getColDivideNum();
        int hangeOffsetNum = sensorAreaView.getColDivideOffsetNum();

        // Integer division runs before the multiply, so the remainder is dropped first. Example:
        // width 1080, divide number 8 and offset number 1 give 1080 / (8 + 2) * 1 = 108 pixels per
        // frame. The divide number plus twice the offset number must be nonzero.
        int hangePixelInt = screenWidth / (hangeReferenceNumber + hangeOffsetNum * 2) * hangeOffsetNum;
        ViewGroup.LayoutParams params1 = doorImageLeft.getLayoutParams();
        ViewGroup.LayoutParams params2 = doorImageRight.getLayoutParams();

        // D_OFF 0 collapses both frames to zero width. Any other value, negatives included, gives
        // both frames the computed width.
        if (dOffsetValue == 0){
            //幅を変更
            params1.width = 0;
            params2.width = 0;
        } else {
            //枠を表示する
            params1.width = hangePixelInt;
            params2.width = hangePixelInt;
        }
        //コントロールに新しい幅を設定
        doorImageLeft.setLayoutParams(params1);
        doorImageRight.setLayoutParams(params2);
    }

    @Override
    protected void onBackRequested() {
        // Leaving this screen is left to scheduleFinish in the base activity.
        scheduleFinish();
    }

    @Override
    protected void onDevelopModeEnabled() {
        // 画面表示を更新
        reloadItemList();
        // Runs the same reload as onResume, then brings the menu-level toggle back in line with
        // the stored port.
        applySettingsToAreaView();

        int menuLevel = AppState.getInstance().getSelectedPort();
        setToggleState(menuLevelToggle, menuLevel, true);
    }

    // 親画面の表示更新
    /**
     * 画面表示情報を更新します。
     */
    @Override
    protected void refreshScreen() {
        HtLogger.logMethod();
        // Only redraws the list from its current contents; it neither reloads from the table nor
        // updates the area view.
        contentsAdapter.notifyDataSetChanged();
    }

    // システムコールバック : 生成処理
    /**
     * 画面を生成します。
     *
     * @param savedInstanceState 画面の状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_vector_nsw_sensor_setting);

        HtLogger.logMethod();

        // タイトルを設定
        int selectedNumber = AppState.getInstance().getScreenIndex();
        // The action bar title is the table's name for the current mode, so a table must exist at
        // this screen index before the screen is created.
        CodeTable codeTable = (CodeTable) AppState.getInstance().getMenuState().getSlotMapA().get(selectedNumber);
        int partNumber = AppState.getInstance().getMode();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle((CharSequence) codeTable.getNames().get(partNumber));
        }

        // センサーエリアクラス生成
        sensorAreaView = new VecAreaView(getApplicationContext());
        LinearLayout sensorRoot = (LinearLayout) findViewById(R.id.ll_vecSensorArea_nsw);
        // The area view is built in code and added to this container rather than declared in the
        // layout.
        sensorRoot.addView(sensorAreaView);

        int screenWidth = getScreenWidth();
        // The cover frame height is 7/16 of the screen width, with the multiply done first.
        // Example: 1080 * 7 / 16 gives 472, the .5 being dropped by integer division.
        ViewGroup.LayoutParams params = ((FrameLayout) findViewById(R.id.fl_vecSensorArea_nsw)).getLayoutParams();

        //カバー画像の縦幅を設定
        //横幅に対して７／１６を掛ける
        params.height = (screenWidth * 7) / 16;

        //関連コントロールを取得
        doorImageLeft = (LinearLayout)findViewById(R.id.doorImage_OffsetL);
        doorImageRight = (LinearLayout)findViewById(R.id.doorImage_OffsetR);

        // メニューレベルコントロールラベル
        menuLevelToggle = (ToggleButton) findViewById(R.id.tgl_menushowlevel_nsw);
        // A toggle change stores the port in AppState and rebuilds both the list and the area
        // view.
        menuLevelToggle.setOnCheckedChangeListener(menuLevelListener);

        // リスト取得
        ListView lvContents = (ListView) findViewById(R.id.lv_contents_nsw);
        HashMap<String, String> tables = AppState.getInstance().getTextMap();
        // リストアダプタ作成
        contentsAdapter = new ItemListAdapter(getApplicationContext(),
                R.layout.row_item_contents, sensorAreas, tables);
        // The adapter wraps sensorAreas itself, which is still empty here. onResume fills it.
        lvContents.setAdapter(contentsAdapter);
        lvContents.setOnItemClickListener(contentsClickListener);
        contentsAdapter.notifyDataSetChanged();

        // ヘルプメッセージ用フッタ部
        footerLayout = (LinearLayout) findViewById(R.id.ll_footer_exp_nsw);
        LinearLayout layoutLeft = (LinearLayout) findViewById(R.id.ll_info_left_nsw);
        LinearLayout layoutRight = (LinearLayout) findViewById(R.id.ll_info_right_nsw);
        // The info panels respond only while help mode is on.
        layoutLeft.setOnClickListener(leftInfoClickListener);
        layoutRight.setOnClickListener(rightInfoClickListener);
    }

    /**
     * オプションメニューを生成します。
     * @param menu メニュー
     * @return メニュー処理
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HtLogger.logMethod();

        int mode = AppState.getInstance().getOperationMode();

        // Operation mode 2 inflates vecsens_menu and any other mode inflates vecsens_menuedit, the
        // same split onSensorAreaSelected makes.
        if (mode != 2) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.vecsens_menuedit, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.vecsens_menu, menu);
        }

        return true;
    }

    /**
     * オプションメニューのアイテムが選択された時に呼び出されます.
     *
     * @param item メニューアイテム
     * @return 処理結果
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();

        switch (item.getItemId()) {
            case R.id.menu_device_setting:
                openScreen(ActvHTSetting.class);
                return true;
            case R.id.menu_editor_read:
                openScreen(ActvReadData.class);
                return true;
            case R.id.menu_editor_save:
                // The operation type is stored in AppState before the write screen opens, so the
                // value is already there when that screen starts.
                AppState.getInstance().setOperationType(1);
                openScreen(ActvWriteData.class);
                return true;
            case R.id.menu_check_diff:
                boolean flag = AppState.getInstance().isCheckDiff();
                // XOR with true inverts the stored setting. It is saved through the application
                // context, and the list is redrawn to reflect it.
                AppState.getInstance().saveCheckDiff(getApplicationContext(), flag ^ true);
                contentsAdapter.notifyDataSetChanged();
                return true;
            case R.id.menu_help:
                // Flips help mode. The footer turns green while help is on and returns to the
                // normal color when it is off.
                helpMode ^= true;
                if (footerLayout != null) {
                    int color = (helpMode ? getResources().getColor(R.color.green) :
                            getResources().getColor(R.color.nabco_color));

                    footerLayout.setBackgroundColor(color);
                }
                return true;
            case R.id.menu_text_size:
                showTextSizeDialog();
                return true;
        }

        // Returning false for items not handled here lets default menu processing continue.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        HtLogger.logMethod();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        HtLogger.logMethod();

        // ヘルプメニューのチェック状態

        MenuItem item = menu.findItem(R.id.menu_help);
        if (item != null) {
            // Keeps the help item's check mark matching helpMode each time the menu is prepared.
            item.setChecked(helpMode);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();

        AppState appState = AppState.getInstance();
        // Registers this screen as current and routes device events to commandListener on every
        // resume. The reload then picks up any changes made while another screen was in front.
        appState.setCurrentScreen(TableConstants.ActivityId.ACTV_VECSENSORSETTING);

        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.setDeviceListener(commandListener);

        reloadItemList();
        applySettingsToAreaView();

        // メニュー種別設定
        int menuLevel = appState.getSelectedPort();
        // The toggle is synced to the stored port after the reload, so it matches the level used
        // to filter the list.
        setToggleState(menuLevelToggle, menuLevel, true);
    }

    /**
     * メニュー種別のトグルボタンが変化された時に呼び出されます。
     */
    private CompoundButton.OnCheckedChangeListener menuLevelListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            HtLogger.logMethod();
            AppState appState = AppState.getInstance();
            // The stored port is the menu level loadSensorAreas compares against each record's
            // count.
            appState.setSelectedPort(isChecked ? 1 : 0);

            reloadItemList();
            applySettingsToAreaView();
        }
    };

    /**
     * リスト項目がクリックされた時に呼び出されます。
     */
    private AdapterView.OnItemClickListener contentsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HtLogger.logMethod();

            // クリック禁止か否かをチェック
            if (checkClickLock()) {
                return;
            }

            //項目を取得
            MeasurementRecord selectedOne = null;
            {
                int _pos = position;
                Adapter adapter = parent.getAdapter();
                // The record is taken from the clicked adapter by position, so it is the row in
                // sensorAreas as currently sorted.
                selectedOne = (MeasurementRecord) adapter.getItem(_pos);
            }
            // ヘルプモードで表示動作
            if (helpMode) {
                AppState appState = AppState.getInstance();
                int sysPartsNo = appState.getMode();
                int idx = sysPartsNo;

                SparseArray<String> messages = selectedOne.getValues();
                // Help uses the record's value label as the title and its remark as the body, both
                // keyed by the current mode.
                String title = messages.get(idx);

                messages = selectedOne.getRemarks();
                String message = messages.get(idx);
                showTestMessage(null, title, message);
            } else {
                // Outside help mode the tap goes to editing, which keeps the click lock until a
                // dialog opens or the attempt fails.
                onSensorAreaSelected(selectedOne);
            }
        }
    };

    /**
     * 情報（左）がクリックされた時に呼び出されます。
     */
    private View.OnClickListener leftInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ヘルプモードで表示動作
            if (helpMode) {
                // Shows fixed help text for the left info panel; outside help mode the tap does
                // nothing.
                Resources r = getResources();
                String title = r.getString(R.string.vecset_info_left_title);
                String descr = r.getString(R.string.vecset_info_left);
                showTestMessage(null, title, descr);
            }
        }

    };

    /**
     * 情報（右）がクリックされた時に呼び出されます。
     */
    private View.OnClickListener rightInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ヘルプモードで表示動作
            if (helpMode) {
                Resources r = getResources();
                String title = r.getString(R.string.vecset_info_right_title);
                String descr = r.getString(R.string.vecset_info_right);
                showTestMessage(null, title, descr);
            }
        }
    };

    /**
     * デバイスとの通信に対してイベント待ち受けを行います。
     */
    private DeviceListener commandListener = new DeviceListener() {
        // Nearly every callback only resets the click lock, so taps work again after the device
        // reports any event.
        @Override
        public void onConnect() {
            resetClickLock();

        }

        @Override
        public void onConnect(int resultCode) {
            resetClickLock();

        }

        @Override
        public void onConnect(boolean option, int resultCode) {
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

        @Override
        public void onKeyPress(int resultCode) {
            // This overload alone reports an error: it closes the progress display and shows a
            // save-settings communication error with the result code, without resetting the click
            // lock here.
            HtLogger.logMethod();
            dismissProgress();
            showErrorDialog(stopCallback, resultCode, getResources().getString(R.string.menu_SaveSettingData) + " " + getResources().getString(R.string.com_dlg_CommunicationError));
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
        public void onScan() {
            resetClickLock();

        }

        @Override
        public void onScan(int resultCode) {
            resetClickLock();

        }

        @Override
        public void onSetTimer() {
            resetClickLock();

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

        @Override
        public void onPrevious(int resultCode) {
            resetClickLock();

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

        @Override
        public void onLoad() {
            // After a load the list and area view are rebuilt from the table first, then the
            // progress display closes and taps are unlocked.
            HtLogger.logMethod();
            // 画面表示を更新
            reloadItemList();
            applySettingsToAreaView();
            dismissProgress();
            resetClickLock();
        }

        @Override
        public void onReset() {
            resetClickLock();

        }

        @Override
        public void onFinish() {
            resetClickLock();

        }

        @Override
        public void onSelectItem() {
            resetClickLock();

        }
    };
}
