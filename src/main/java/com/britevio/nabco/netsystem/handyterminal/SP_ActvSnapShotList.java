/*
 * Shows the snapshots held for each unit, either fetched from the connected units or loaded from a
 * saved .snp file, in an expandable per-unit list or a flat time-sorted list. onCreate fixes the
 * mode once: in service mode onResume runs FetchSnapShotThread and the footer button saves the
 * data through SaveSnapShotThread; otherwise the unit list is cleared and the button opens a file
 * picker whose result feeds LoadFileThread. Every worker thread shows a progress dialog, hands
 * list changes to the UI thread with runOnUiThread, then posts a refresh and dismisses the dialog.
 * Taps go through checkClickLock, and each tap path that opens no screen calls resetClickLock so
 * the next tap is accepted. The devices list and the converter are shared by all the threads.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.SnapshotBase;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.settings.ResponseParser;
import com.britevio.nabco.netsystem.handyterminal.view.SnapshotListAdapter;
import com.britevio.nabco.netsystem.handyterminal.view.TimeSortAdapter;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.ValueHolder;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;

/**
 * Whether the data comes from the units or from a file is decided by serviceMode in onCreate and
 * does not change for the life of the activity.
 */
public class SP_ActvSnapShotList extends BaseActivity {

    // ファイル選択画面表示中
    private boolean fileSelectOpen = false;
    // ヘルプモード
    private boolean helpMode;
    // フッター
    private LinearLayout footer = null;
    // 一覧リスト
    private SnapshotListAdapter snapShotAdapter;
    /**
     * Groups are read back as UnitInfo and children as SnapshotBase in childClickListener; hidden
     * while time-sort mode is chosen from the menu.
     */
    private ExpandableListView expandList;
    // タイムソートリスト
    private TimeSortAdapter timeSortAdapter;
    /**
     * Only visible in time-sort mode; rows are read back as SnapshotBase in timeSortClickListener.
     */
    private ListView timeSortList;
    // プロンプトレスポンスコンバーター
    private ResponseParser converter = new ResponseParser();
    // データ保持リスト
    private ArrayList<UnitInfo> devices;
    /**
     * Backing list of timeSortAdapter; it stays empty until time-sort mode is first chosen, and
     * SortThread replaces its whole contents on the UI thread each time.
     */
    private ArrayList<SnapshotBase> timeSortItems;
    // アクションバー
    private ActionBar actionBar;
    // 点検モードフラグ
    private boolean serviceMode = false;

    /**
     * Builds the content of the save dialog: the title shows the save prompt and the edit field
     * takes plain text, which saveDialogCallback reads back as the file name.
     */
    private View createSaveNameView() {
        LayoutInflater inflate = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.dlg_valuetext_list, (ViewGroup) findViewById(R.id.layout_root));
        ((TextView)view.findViewById(R.id.value_title)).setText(getString(R.string.snapshot_saveMsg));
        ((EditText)view.findViewById(R.id.valueEditText)).setInputType(InputType.TYPE_CLASS_TEXT);
        return view;
    }

    /**
     * A new thread reads from the same devices list that the adapter shows, so snapshots it adds
     * appear once the refresh is posted.
     */
    private void fetchSnapShots() {
        FetchSnapShotThread update = new FetchSnapShotThread(devices);
        update.start();
    }

    /**
     * The fileSelectOpen flag stops a second picker from starting while one is open;
     * onActivityResult clears it whatever the result.
     */
    private void openSnapShotFilePicker() {
        HtLogger.logMethod();

        // ファイル選択Activity表示
        if (!fileSelectOpen) {
            fileSelectOpen = true;
            int projectId = AppState.getInstance().getMode();
            // Relative folder "ht/<data folder>/snapshot" for the current mode, with the same tail
            // that SaveSnapShotThread writes under external storage, and only files with the "snp"
            // extension are listed.
            String path = Toaster.joinPath("ht", FileStore.getInstance().dataFolderName(projectId), "snapshot");
            Intent link = new Intent(this.getApplicationContext(), UP_ActvFileSelect.class);
            link.putExtra("init_path", path);
            link.putExtra("extention_filter", "snp");
            // Request code 20 is the value onActivityResult checks before loading the chosen file.
            this.startActivityForResult(link, 20);
        }
    }

    private void openSnapShotItem(SnapshotBase base) {
        // 選択中のスナップショットを設定
        AppState.getInstance().setSelectedSnapShot(base);
        // Only snapshot id 0 has a screen here; every other id opens nothing, so the tap lock is
        // released at once.
        switch (base.getSnapshotId()) {
            case 0:
                openScreen(SP_ActvAddInfoDetectInfo.class);
                break;
            default:
                this.resetClickLock();
                break;
        }
    }

    /**
     * item1がitem2より前（古い）かどうかを判定する
     * 同じインデックス同士は経過時間で、異なる場合は同種のタイプ同士のタイムスタンプで比較する
     * @param item1 保持アイテム
     * @param item2 比較アイテム
     * @return true:item1が前
     */
    private boolean isBefore(SnapshotBase item1, SnapshotBase item2) {
        // Index is the unit part count that SortThread writes into each item before comparing.
        int model1 = item1.getIndex();
        int model2 = item2.getIndex();
        boolean ret = false;

        // Same unit: the shorter duration counts as earlier, e.g. durations 5 and 8 give true and
        // 8 and 5 give false; equal durations give false.
        if (model1 == model2) {
            if (item1.getDuration() < item2.getDuration()) {
                ret =true;
            }
        } else {
            // Different units are compared by timestamp only when both types are 1 or 2, or both
            // are 3; any other pairing, such as type 1 against type 3, returns false.
            switch (item1.getType()) {
                case 1:
                case 2:
                    if (item2.getType() == 1
                            || item2.getType() == 2) {
                        if (item1.getTimestamp() < item2.getTimestamp()) {
                            ret =true;
                        }
                    }
                    break;
                case 3:
                    if (item2.getType() == 3) {
                        if (item1.getTimestamp() < item2.getTimestamp()) {
                            ret =true;
                        }
                    }
                    break;
            }
        }
        return ret;
    }

    /**
     * Stores the item with setSelectedItem, unlike openSnapShotItem which uses
     * setSelectedSnapShot, then maps the snapshot id to a detail screen.
     */
    private void openSnapShotDetail(SnapshotBase base) {
        // 選択中のスナップショットを設定
        AppState.getInstance().setSelectedItem(base);
        Class<?> scrCls;
        switch (base.getSnapshotId()) {
            case 1:
                scrCls = SP_ActvSnapShotSelfErr.class;
                break;
            case 2:
                scrCls = SP_ActvSnapShotSafety1.class;
                break;
            case 4:
                scrCls = SP_ActvSnapShotAbNormal.class;
                break;
            case 5:
                scrCls = SP_ActvSnapShotFullOpen.class;
                break;
            case 6:
                scrCls = SP_ActvSnapShotGoast.class;
                break;
            case 7:
                scrCls = SP_ActvSnapShotReverse.class;
                break;
            // Id 3 shows a toast, then falls through to default like any unknown id: the lock is
            // released and the method returns before openScreen.
            case 3:
                Toaster.showToast(getApplicationContext(), "nothing", false);
                // 表示する画面がないためロック解除へ続く
            default:
                this.resetClickLock();
                return;
        }
        // Reached only for ids 1, 2, 4, 5, 6 and 7, where scrCls has been set.
        openScreen(scrCls);
    }

    @Override
    protected void onBackRequested() {
        scheduleFinish();
    }

    /**
     * Notifies both adapters so that changes the worker threads made to devices and timeSortItems
     * are drawn.
     */
    @Override
    protected void refreshScreen() {
        // ツリー表示データ更新
        snapShotAdapter.notifyDataSetChanged();
        // 時間ソート
        timeSortAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDevelopModeEnabled() {
        // do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        HtLogger.logMethod();
        // Request code 20 matches the startActivityForResult call in openSnapShotFilePicker.
        if (requestCode == 20 && resultCode == RESULT_OK) {
            String filePath = data.getStringExtra("file_path");
            if (actionBar != null) {
                // The action bar title becomes the last path segment, e.g.
                // "/x/ht/p/snapshot/a.snp" gives "a.snp".
                String[] names = filePath.split("/");
                actionBar.setTitle(names[names.length - 1]);
            }
            // Cleared here on the UI thread before LoadFileThread adds the parsed units, so a
            // second file replaces the first instead of adding to it.
            devices.clear();
            LoadFileThread update = new LoadFileThread(filePath);
            update.start();
        }
        // Reset even when the picker was cancelled, so the file-select button can open it again.
        fileSelectOpen = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles taps on a unit's snapshot row: placeholder rows ask the unit for more snapshots,
     * real rows open a screen.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
            HtLogger.logMethod();

            // 連続ﾀｯﾌﾟ防止
            if (checkClickLock()) {
                // Returning false leaves the tap to the list's default handling.
                return false;
            }
            // 情報の取得
            UnitInfo parent = (UnitInfo)expandableListView.getExpandableListAdapter().getGroup(groupPosition);
            SnapshotBase child = (SnapshotBase)expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition);
            // In help mode the tap only explains the row, so the lock is released because no
            // screen or thread starts.
            if (helpMode) {
                Toaster.showToast(getApplicationContext(), getString(R.string.snapshot_help_snapshot), true);
                resetClickLock();
            } else {
                // A placeholder row stands for data not yet loaded; its forced flag picks which of
                // the unit's two lists LoadDeviceThread extends.
                if (child.isPlaceholder()) {
                    // スナップショット要求
                    LoadDeviceThread update = new LoadDeviceThread(parent, child.isForced());
                    update.start();
                } else {
                    // スナップショット
                    AppState.getInstance().selectUnit(parent);
                    // Last index 2 is the same test onCreate uses for service mode, so the toggle
                    // is sent to the unit only when it is connected.
                    if (AppState.getInstance().getLastIndex() == 2) {
                        MessageDispatcher.getInstance().sendToggle(false, parent.getExtraCounter(), parent.getPartCount());
                    }
                    // Forced items go to the single screen of openSnapShotItem; the rest are
                    // mapped by snapshot id in openSnapShotDetail.
                    if (child.isForced()) {
                        openSnapShotItem(child);
                    } else {
                        openSnapShotDetail(child);
                    }
                }
            }
            return false;
        }
    };

    private AdapterView.OnItemClickListener timeSortClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // 連続ﾀｯﾌﾟ防止
            if (checkClickLock()) {
                return;
            }
            // 情報の取得
            SnapshotBase child = (SnapshotBase) adapterView.getAdapter().getItem(position);
            if (!helpMode) {
                boolean isModelMatch = false;
                // Rows in this list carry no unit, so the unit is found by matching its part count
                // against the index that SortThread wrote into the item; the first match wins.
                for(UnitInfo u : devices){
                    if(u.getPartCount() == child.getIndex()){
                        AppState.getInstance().selectUnit(u);
                        isModelMatch = true;
                        break;
                    }
                }
                if(isModelMatch){
                    if (child.isForced()) {
                        openSnapShotItem(child);
                    } else {
                        openSnapShotDetail(child);
                    }
                }else {
                    // No unit matched, for example after devices was reloaded from another file,
                    // so nothing opens and the lock is released.
                    resetClickLock();
                }
            } else {
                Toaster.showToast(getApplicationContext(), getString(R.string.snapshot_help_snapshot), true);
                resetClickLock();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener helpToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // helpMode is read by both click listeners; the footer colour shows the mode when the
            // footer has been found.
            helpMode = isChecked;
            if (footer !=null) {
                if (helpMode) {
                    footer.setBackgroundColor(getResources().getColor(R.color.green));
                } else {
                    footer.setBackgroundColor(getResources().getColor(R.color.nabco_color));
                }
            }
        }
    };

    private View.OnClickListener showAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            // Expands each group by position from 0 to the adapter's group count; with no groups
            // nothing happens.
            int maxgroup = snapShotAdapter.getGroupCount();
            for (int rosCount = 0; rosCount < maxgroup; rosCount++) {
                expandList.expandGroup(rosCount);
            }
        }
    };

    private View.OnClickListener closeAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int maxgroup = snapShotAdapter.getGroupCount();
            for (int rosCount = 0; rosCount < maxgroup; rosCount++) {
                expandList.collapseGroup(rosCount);
            }
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 連続ﾀｯﾌﾟ防止
            if (checkClickLock()) {
                return;
            }
            // The same view is passed twice: once as the dialog content and once as the value
            // given back to saveDialogCallback.
            View valueView = createSaveNameView();
            showValueEditDialog(saveDialogCallback, valueView, getString(R.string.snapshot_saveTitle), valueView);
        }
    };

    private ValueCallback<View> saveDialogCallback = new ValueCallback<View>() {
        @Override
        public void onPositiveValue(View value) {
            String fileName = ((EditText)value.findViewById(R.id.valueEditText)).getText().toString();
            // The name typed by the user gets "_" and the formatted date-time appended, and
            // SaveSnapShotThread adds ".snp", e.g. "gateA" becomes "gateA_<date-time>.snp".
            fileName += "_" + FileStore.getInstance().formatDateTime(getApplicationContext());
            // The thread serializes the live devices list with the shared converter.
            SaveSnapShotThread save = new SaveSnapShotThread(fileName, converter, devices);
            save.start();
        }

        @Override
        public void onNegativeValue(View value) {
            // do nothing
        }

        @Override
        public void onNeutralValue(View value) {
            // do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_actv_snapshot_list);

        actionBar = getActionBar();
        if (actionBar !=null) {
            actionBar.setTitle(getString(R.string.snapshot_title_snapShotList));
        }
        // Computed once here; onResume, the adapter and the save button all follow this value.
        serviceMode = AppState.getInstance().getLastIndex() == 2;
        DataStore info = AppState.getInstance().getUserInfo();
        if (!serviceMode) {
            // Outside service mode the stored units for this page are cleared, so the list starts
            // empty until a file is loaded.
            info.clearItems(info.getTotalPages());
        }
        // devices is the list held by the DataStore and is also given to the adapter, so the load
        // threads fill what the tree shows.
        devices = info.getItems(info.getTotalPages());
        snapShotAdapter = new SnapshotListAdapter(this.getApplicationContext(), devices, serviceMode);

        // リスト設定
        expandList = (ExpandableListView) findViewById(R.id.expSsDevList);
        // A null indicator hides the group expand arrows.
        expandList.setGroupIndicator(null);
        expandList.setAdapter(snapShotAdapter);
        expandList.setOnChildClickListener(childClickListener);

        // タイムリスト設定
        timeSortItems = new ArrayList<>();
        timeSortAdapter = new TimeSortAdapter(getApplicationContext(), R.layout.sp_row_item_snapshot_timesort, timeSortItems);
        timeSortList = (ListView) findViewById(R.id.timeSortList);
        timeSortList.setAdapter(timeSortAdapter);
        timeSortList.setOnItemClickListener(timeSortClickListener);

        // フッター設定
        footer = (LinearLayout) findViewById(R.id.ll_footer_exp);
        Button allShow = (Button) findViewById(R.id.btnShowAll);
        allShow.setOnClickListener(showAllListener);
        Button allClose = (Button) findViewById(R.id.btnCloseAll);
        allClose.setOnClickListener(closeAllListener);
        ToggleButton helpToggle = (ToggleButton) findViewById(R.id.tglHelp);
        helpToggle.setOnCheckedChangeListener(helpToggleListener);

        if (serviceMode) {
            // 保存ボタン
            Button toolButton = (Button) findViewById(R.id.save);
            // Service mode: the button saves the fetched snapshots to a file.
            toolButton.setOnClickListener(saveClickListener);
        } else {
            // 保存ボタン
            Button toolButton = (Button) findViewById(R.id.save);
            // File mode: the button is relabelled and clicked at once, so the picker opens as soon
            // as the screen is created.
            toolButton.setText(getString(R.string.fileselect_title));
            toolButton.setOnClickListener(view -> openSnapShotFilePicker());
            toolButton.performClick();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.snapshotlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();
        // The three menu items switch between the tree in detail mode, the tree in snapshot mode
        // and the time-sorted list; other ids return false.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_addInfoMode) {
            timeSortList.setVisibility(View.GONE);
            expandList.setVisibility(View.VISIBLE);
            snapShotAdapter.setDetailMode(true);
        } else if (id == R.id.menu_snapShotMode) {
            timeSortList.setVisibility(View.GONE);
            expandList.setVisibility(View.VISIBLE);
            snapShotAdapter.setDetailMode(false);
        } else if (id == R.id.menu_timeSortMode) {
            timeSortList.setVisibility(View.VISIBLE);
            expandList.setVisibility(View.GONE);
            //時間ソート
            SortThread sort = new SortThread(timeSortItems, devices);
            sort.start();
        } else {
            return false;
        }

        // The checked state is flipped here by hand, and false is returned even for handled items.
        item.setChecked(!item.isChecked());
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        AppState state = AppState.getInstance();
        // The current screen is set before it is read back below.
        state.setCurrentScreen(ActivityId.ACTV_SP_SNAPSHOTLIST);

        // Service mode refetches on each resume unless the screen id read back is one of the four
        // detail screens listed.
        if (serviceMode) {
            ActivityId scrCode = state.getCurrentScreen();
            switch (scrCode) {
                case ACTV_SP_SELFERR:
                case ACTV_SP_SAFTY1:
                case ACTV_SP_ABNORMAL:
                case ACTV_SP_MISSDETECT:
                    break;
                default:
                    fetchSnapShots();
                    break;
            }
        }
    }

    /**
     * Builds the flat list from every unit's H list in a worker thread and hands the result to
     * timeSortItems on the UI thread.
     */
    private class SortThread extends Thread {
        ArrayList<SnapshotBase> items;
        ArrayList<UnitInfo> groups;

        private SortThread(ArrayList<SnapshotBase> items, ArrayList<UnitInfo>groups) {
            this.items = items;
            this.groups = groups;
        }

        public void run() {
            postMessageWithCode("", getString(R.string.com_dlg_wait_progress), false, 0);
            // Sorted into a list of this thread's own, which the adapter's list takes on the UI
            // thread.
            ArrayList<SnapshotBase> sorted = new ArrayList<>();
            int projectId = AppState.getInstance().getMode();
            for (UnitInfo unit : groups) {
                ArrayList<SnapshotBase> list = unit.getListH();
                for (SnapshotBase item : list) {
                    // Each item takes its unit's name for the current mode as label and the unit's
                    // part count as index; isBefore and timeSortClickListener both rely on that
                    // index.
                    String name = unit.getNameTable().get(projectId);
                    item.setLabel(name);
                    item.setIndex(unit.getPartCount());
                    // スナップショットの時系列を保つように挿入する
                    int position = sorted.size();
                    for (int idx = 0; idx < sorted.size(); idx++) {
                        SnapshotBase org = sorted.get(idx);
                        if (isBefore(org, item)) {
                            position = idx;
                            break;
                        }
                    }
                    sorted.add(position, item);
                }
            }
            runOnUiThread(() -> {
                items.clear();
                items.addAll(sorted);
            });
            // Refresh is posted after the copy is queued, so the adapter is notified of the new
            // rows.
            postRefresh();
            postDismissProgress();
        }
    }

    /**
     * Writes every unit in devices, serialized by the shared converter, to a .snp file under
     * external storage and reports the saved path or a failure.
     */
    private class SaveSnapShotThread extends Thread {
        ArrayList<UnitInfo> items;
        String fileName;
        ResponseParser parser;

        private SaveSnapShotThread(String fileName, ResponseParser parser, ArrayList<UnitInfo> items) {
            // The extension must stay "snp" to match the picker filter in openSnapShotFilePicker and
            // the check in LoadFileThread.
            this.fileName = fileName + ".snp";
            this.parser = parser;
            this.items = items;
        }

        public void run() {
            postMessageWithCode("", getString(R.string.com_dlg_wait_progress), false, 0);
            boolean isSuccess = false;
            String savePath = "";
            // Serialized before the storage check, so the bytes reflect devices when the thread
            // starts.
            byte[] data = parser.serializeDevices(items);

            String strState = Environment.getExternalStorageState();
            // Nothing is written unless external storage is mounted; isSuccess then stays false
            // and the failure message is shown.
            if (strState.equals(Environment.MEDIA_MOUNTED)) {
                FileStore store = FileStore.getInstance();
                int projectId = AppState.getInstance().getMode();
                String subPath = store.dataFolderName(projectId);
                savePath = Toaster.joinPath(Environment.getExternalStorageDirectory().getPath(), "ht", subPath, "snapshot");
                // The folder must exist or be created before writeBytes; a false from either step
                // counts as failure.
                if (store.ensureDir(savePath)) {
                    if (store.writeBytes(savePath, fileName, data)) {
                        isSuccess = true;
                        // スキャンを促す
                        store.scanMediaFile(getApplicationContext(), savePath, fileName);
                    }
                }
            }
            // 進捗ダイアログ解除
            postDismissProgress();
            // The progress dialog is dismissed before either message so the result is not hidden
            // behind it.
            if (isSuccess) {
                savePath = getString(R.string.coset_savedDefPath, Toaster.joinPath(savePath, fileName));
                postMessageWithFlag(savePath, true);
                postNow();
            } else {
                savePath = getString(R.string.qrreader_saveFail);
                postMessageWithFlag(savePath, false);
            }
        }
    }

    /**
     * Asks the connected units for their snapshots, first reading the time values the converter
     * needs, then topping each unit up to ten H-list entries.
     */
    private class FetchSnapShotThread extends Thread {
        ArrayList<UnitInfo> items;

        private FetchSnapShotThread(ArrayList<UnitInfo> items) {
            this.items = items;
        }

        public void run() {
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            CommandSession session = dispatcher.getSession();
            // Leftover packets are cleared before the first request.
            session.clearPackets();

            postMessageWithCode("", getResources().getString(R.string.com_dlg_wait_progress), false, 0);
            // 1profile読み込み
            for (UnitInfo unit : items) {
                // Only the first unit that is extended and has qualifier C supplies the times,
                // because the loop breaks after it; if none matches, setTimes is never called.
                if (!unit.isExtended()) continue;
                if (!unit.hasQualifierC()) continue;
                // 1: Profile情報
                ValueHolder<int[]> holder = new ValueHolder<>();
                StatusCode result = session.requestStartTime(unit.getExtraCounter(), unit.getPartCount(), holder);
                long mSB = 0;
                long mSE = 0;
                long mSR = 0;
                if (result == StatusCode.ACK) {
                    // A start-time ACK stores the unsigned start value and the current time
                    // together; on a non-ACK both stay 0.
                    mSB = Toaster.toUnsigned(true, holder.getValue());
                    mSE = Toaster.nowTime();
                }
                // Profile: Alternate
                result = session.requestEndTime(unit.getExtraCounter(), unit.getPartCount(), holder);
                if (result == StatusCode.ACK) {
                    mSR = Toaster.toUnsigned(true, holder.getValue());
                }
                // 変換用の時間を設定する
                converter.setTimes(mSB, mSE, mSR);
                break;
            }
            // 2 各カウンタからスナップショットを受け取る
            for (UnitInfo u : items) {
                // Units without qualifier C are skipped; a unit with 10 or more loaded snapshots
                // is not asked again.
                if (!u.hasQualifierC()) continue;
                // 3 各ユニットの読み込み数
                int curCount = u.getListH().size();
                if (curCount<10) {
                    ArrayList<int[]> data = new ArrayList<>();
                    // Page type 2 from offset curCount for the remaining count, e.g. 7 loaded
                    // gives offset 7 and count 3.
                    StatusCode result = session.requestPage(u.getExtraCounter(), u.getPartCount(), 2, curCount, 10-curCount, data);
                    // A non-ACK only shows the timeout message; any data already received is still
                    // converted below.
                    if (result != StatusCode.ACK) {
                        String msg = getString(R.string.snapshot_timeOut);
                        postMessageWithFlag(msg, false);
                    }
                    if (data.size() != 0) {
                        ArrayList<SnapshotBase> snapShotList = converter.getItemsFor(data, u.getCode());
                        // The list is changed on the UI thread because the adapter reads it there.
                        runOnUiThread(() -> u.addToListH(snapShotList));
                        if (converter.hasErrors()) {
                            String msg = getString(R.string.snapshot_failConvert);
                            postMessageWithFlag(msg, false);
                        }
                    }
                }
            }
            // 再表示
            postRefresh();
            postDismissProgress();
            // The transport is cleared after the last request.
            session.clearTransport();
        }
    }

    private class LoadDeviceThread extends Thread {
        UnitInfo target;
        boolean isInstance;

        private LoadDeviceThread(UnitInfo unit, boolean isInstance) {
            this.target = unit;
            this.isInstance = isInstance;
        }

        public void run() {
            // セッションクリア
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            CommandSession session = dispatcher.getSession();
            session.clearPackets();

            postMessageWithCode("", getResources().getString(R.string.com_dlg_wait_progress), false, 0);
            // Get last counter from lists
            int curCount;
            int pageType;
            if (isInstance) {
                ArrayList<SnapshotBase> list = target.getListI();
                curCount = list.size();
                pageType = 4;
            } else {
                ArrayList<SnapshotBase> list = target.getListH();
                curCount = list.size();
                pageType = 2;
            }

            // データ要求(残りページ要求する）
            ArrayList<int[]> data = new ArrayList<>();
            // Requests ten entries from the current list size, so repeated taps page on through
            // the unit's data.
            StatusCode result = session.requestPage(target.getExtraCounter(), target.getPartCount(), pageType, curCount, 10, data);
            // NACK shows the timeout message and skips conversion; TIMEOUT shows the same message
            // but still uses whatever data arrived.
            if (result == StatusCode.NACK) {
                postMessageWithFlag(getString(R.string.snapshot_timeOut), false);
            } else {
                if (result == StatusCode.TIMEOUT) {
                    String msg = getString(R.string.snapshot_timeOut);
                    postMessageWithFlag(msg, false);
                }
                // No data back means the unit has no more entries, reported with the finish
                // message.
                if (data.size()==0) {
                    String msg = getString(R.string.snapshot_finishData);
                    postMessageWithFlag(msg, false);
                } else {
                    if (isInstance) {
                        // I-list pages are converted without a unit code; H-list pages use the
                        // unit's code.
                        ArrayList<SnapshotBase> list = converter.getZeroItems(data);
                        runOnUiThread(() -> target.addToListI(list));
                    } else {
                        ArrayList<SnapshotBase> list = converter.getItemsFor(data, target.getCode());
                        runOnUiThread(() -> target.addToListH(list));
                    }
                    if (converter.hasErrors()) {
                        String msg = getString(R.string.snapshot_failConvert);
                        postMessageWithFlag(msg, false);
                    }
                }
            }
            // 更新
            postRefresh();
            postDismissProgress();
            session.clearTransport();
        }
    }

    /**
     * Reads a .snp file chosen in the picker, parses it into units and adds them to devices, which
     * onActivityResult has already cleared.
     */
    private class LoadFileThread extends Thread {
        String filePath = "";

        private LoadFileThread(String path) {
            this.filePath = path;
        }

        public void run() {
            postMessageWithCode("", getString(R.string.com_dlg_wait_progress), false, 0);
            FileStore store = FileStore.getInstance();
            String ext = store.getExtension(filePath);
            // Files with any other extension are ignored, leaving the list empty.
            if (ext.equals("snp")) {
                try {
                    byte[] content = store.readBytesFrom(filePath, false, getApplicationContext());
                    ArrayList<UnitInfo> items = converter.parseDeviceBytes(content);
                    // Units are added on the UI thread because the adapter reads devices there.
                    runOnUiThread(() -> devices.addAll(items));
                } catch (Exception e) {
                    String msg = getString(R.string.snapshot_load_snap_err);
                    postMessageWithFlag(msg, false);
                }
            }
            postDismissProgress();
            postRefresh();
        }
    }
}
