/*
 * Shows a customer-suggestion snapshot as an expandable list whose adapter is built from the
 * current menu UnitInfo held by AppState. Each resume, and each reload tap, starts a LoadTask
 * thread. The thread requests records over the shared session, converts them with ResponseParser
 * and adds them to that same UnitInfo on the UI thread. It then asks for a screen refresh and
 * dismisses the progress dialog. The reload button also flips the list between cumulative and
 * monthly display before reloading, and the help menu item toggles a flag that recolours the
 * footer and shows help text.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.SnapshotBase;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.ResponseParser;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.view.SnapshotCompareAdapter;

import java.util.ArrayList;

/**
 * 顧客提案スナップショットの表示画面
 */
public class SP_ActvCustomerSuggest  extends BaseActivity {
    // Data Members
    private ExpandableListView expandableList;
    /**
     * Built in onCreate from the same UnitInfo that LoadTask later fills, so refreshScreen depends
     * on onCreate having run.
     */
    private SnapshotCompareAdapter adapter;
    /**
     * Flipped by the help menu item; onPrepareOptionsMenu copies it into the item's checked state.
     */
    private boolean helpShown = false;
    private LinearLayout footerLayout = null;
    private TextView commentView = null;
    /**
     * False means monthly display; each reload tap flips it before starting a new load.
     */
    private boolean cumulative = false;
    /**
     * One parser instance serves every LoadTask run, and its hasErrors result is read right after
     * getAltItems.
     */
    private ResponseParser converter = new ResponseParser();

    @Override
    protected void onBackRequested() {
        // The hardware back path goes through scheduleFinish, while the on-screen back button
        // calls finish directly.
        scheduleFinish();
    }


    @Override
    protected void onDevelopModeEnabled() {

    }

    @Override
    protected void refreshScreen() {
        // Only redraws the list from the adapter's current data and starts no load of its own.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_actv_snapshot_customersuggest);

        HtLogger.logMethod();

        // activity select
        final UnitInfo menuState = AppState.getInstance().getMenuState();

        // set Title
        ActionBar strBar = getActionBar();
        if (strBar != null) {
            strBar.setTitle(getString(R.string.snapshot_title_CustomerSuggest));
        }


        // 戻るボタン実装
        ((Button) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes at once without the scheduleFinish used for the back request.
                finish();
            }
        });

        ((Button) findViewById(R.id.reload)).setOnClickListener(reloadListener);

        adapter = new SnapshotCompareAdapter(getApplicationContext(), menuState, false);

        // 設定値一覧のViewを取得
        expandableList = (ExpandableListView) findViewById(R.id.expSsCustSuggest);
        // A null indicator removes the default expand arrow from each group row.
        expandableList.setGroupIndicator(null);

        // dataを読み込む
        expandableList.setAdapter(adapter);

        // The help toggle and reload listener both need these views, so they are looked up here.
        footerLayout = (LinearLayout) findViewById(R.id.ll_footer_exp);
        commentView = (TextView) findViewById(R.id.item_comment);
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
                // A second tap restores the normal footer colour and shows no message.
                helpShown = !helpShown;
                if (footerLayout != null) {
                    if (helpShown) {
                        // toast show
                        showTestMessage(null, getString(R.string.snapshot_title_snapShotDetectInfo),
                                getString(R.string.snapshot_help_detectInfo));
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


    private View.OnClickListener reloadListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HtLogger.logMethod();
                    // While checkClickLock reports a lock, the tap is ignored and neither the mode
                    // nor the data change.
                    if (checkClickLock()) {
                        return;
                    }

                    // Starting from false, the first tap sets cumulative and shows "累計", and the
                    // next tap sets it back to "月毎". Until the first tap, the label keeps whatever
                    // the layout holds.
                    cumulative = !cumulative;
                    commentView.setText(cumulative ? "累計" : "月毎");
                    // The adapter is switched before the reload, so the new data is shown in the
                    // new mode.
                    adapter.setPastMode(cumulative);

                    // activity select
                    final UnitInfo menuState = AppState.getInstance().getMenuState();
                    new LoadTask(menuState).start();
                }
            };


    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();

        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_SP_CUSTSUGGEST);

        final UnitInfo menuState = AppState.getInstance().getMenuState();
        // Each return to the screen starts a fresh load, as well as the first start.
        new LoadTask(menuState).start();
    }


    private class LoadTask extends Thread {
        UnitInfo data;

        private LoadTask(UnitInfo unitInfo) {
            data = unitInfo;
        }

        @Override
        public void run() {

            StatusCode status;
            CommandSession session = MessageDispatcher.getInstance().getSession();
            // Stale packets from earlier exchanges are dropped first, so they cannot mix into this
            // request's results.
            session.clearPackets();

            postMessageWithCode("",getResources().getString(R.string.com_dlg_wait_progress),false,0);

            // The request starts at offset 0 and asks for as many records as the UnitInfo
            // currently lists items.
            int total = data.getItems().size();
            ArrayList<int[]> list = new ArrayList<>();

            status = session.requestPage(data.getExtraCounter(), data.getPartCount(),0, total, 10, list);
            // On NACK, nothing is converted and only the message is shown.
            if (status == StatusCode.NACK) {
                postMessageWithFlag(getString(R.string.snapshot_timeOut), false);
            } else {
                // A timeout still lets whatever records reached the list be converted and shown.
                if (status == StatusCode.TIMEOUT) {
                    postMessageWithFlag(getString(R.string.snapshot_timeOut), false);
                }
                if (list.size() != 0) {
                    ArrayList<SnapshotBase> entrys = converter.getAltItems(list, data.getCode());
                    // Added on the UI thread, which the list's adapter reads the entries on.
                    runOnUiThread(() -> data.addToListJ(entrys));
                    // Conversion errors are reported after the converted entries have been queued
                    // for adding, so partial results still appear.
                    if (converter.hasErrors()) {
                        postMessageWithFlag(getString(R.string.snapshot_failConvert), false);
                    }
                }
            }
            // Refresh and progress dismissal run on every path, including NACK and an empty
            // result.
            postRefresh();
            postDismissProgress();

            session.clearTransport();
        }
    }
}
