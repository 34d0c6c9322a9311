/*
 * Shows the units of the current system (the address returned by the data store's getTotalPages)
 * in a list and opens a detail screen for a chosen unit. On each resume that is not a return from
 * the detail screen, the adapter is cleared and DeviceFetchThread reads the units through the
 * dispatcher's command session, stores them in the data store, then rebuilds the list on the UI
 * thread and may open the detail screen at once. A ViewListener registered with MessageDispatcher
 * receives status callbacks and refreshes the panel texts, sensor colours and list. The
 * detailOpened flag is shared by the tap handler, openSelectedDetail, onResume and onPause: it
 * decides whether a resume refetches and whether a pause starts a session thread.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.comm.ViewListener;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.display.CommException;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.display.ValueHolder;
import com.britevio.nabco.netsystem.handyterminal.view.ItemListAdapter2;

import java.util.ArrayList;

public class ActvModelMonitor extends BaseActivity {
    /**
     * Backing list of the adapter, filled by rebuildDeviceList with the system's items followed by
     * its indexed items.
     */
    private ArrayList<UnitInfo> devices = new ArrayList<>();
    private ItemListAdapter2 adapter = null;
    /**
     * The last item for which isInGroup120 is true, or null when none is; the refresh methods and
     * canOpenDetailDirectly do nothing with a null value.
     */
    private UnitInfo selectedDevice = null;
    /**
     * Set just before the detail activity starts, so onResume only refreshes the panels instead of
     * refetching, and onPause skips the session thread.
     */
    private boolean detailOpened = false;
    private ProgressBar progressBar = null;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            AppState appState = AppState.getInstance();
            // While sorting mode is on, taps open nothing.
            if (appState.isSortEnabled()) return;
            // When checkClickLock reports a lock the tap is dropped; every path that does not
            // start the detail screen releases it with resetClickLock at the end.
            if (checkClickLock()) {
                return;
            }
            DataStore dataStore = appState.getUserInfo();
            // Nothing opens and no message shows when the data store reports the current system as
            // failed.
            if (!dataStore.isFailed(dataStore.getTotalPages())) {
                UnitInfo unit = (UnitInfo) adapterView.getAdapter().getItem(pos);
                final String title;
                final String description;
                // The marked flag is tested first, so a unit with both flags set gets the
                // unknown-unit message.
                if (unit.isMarkedFlag()) {
                    title = getString(R.string.vererr_UnknownTitle);
                    description = getString(R.string.vererr_UnknownDescription);
                } else if (unit.isCheckedFlag()) {
                    title = getString(R.string.safesens_RegisteredMacErr);
                    description = getString(R.string.safesens_RegisteredMacErrExplain);
                } else {
                    // This setter order matches openSelectedDetail, so both ways of opening the
                    // detail screen leave the same app state.
                    appState.selectUnit(unit);
                    String deviceName = unit.getLabel();
                    appState.bindUnit(unit);
                    appState.setUnitFlags(unit);
                    appState.setUnitLabel(deviceName);
                    appState.setLastUnit(unit);
                    detailOpened = true;
                    Intent intent = new Intent(getApplicationContext(), ActvModelMonitorDetail.class);
                    // Request code 40 is the one onActivityResult checks before clearing
                    // detailOpened.
                    startActivityForResult(intent, 40);
                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    return;
                }
                // Reached only for a marked or checked unit: the message is shown and the tap lock
                // released below.
                showTestMessage(null, title, description);
            }
            resetClickLock();
        }
    };
    private ViewListener monitorListener = new ViewListener() {
        @Override
        public void onAdjust() {
            // The no-argument adjust callback requests pending slots only in the default model;
            // the addressed variants are ignored here.
            if (AppState.getInstance().isDefaultModel()) {
                MessageDispatcher.getInstance().requestPendingSlots();
            }
        }

        @Override
        public void onAdjust(int addr, int status) {}

        @Override
        public void onAdjust(int addr) {}

        @Override
        public void onSelect() {}

        @Override
        public void onSelect(int addr, int status) {
            HtLogger.logMethod();
        }

        @Override
        public void onSelect(int addr) {}

        @Override
        public void onSetMode() {
            // In the default model a mode callback without an address aborts the session.
            if (AppState.getInstance().isDefaultModel()) {
                MessageDispatcher.getInstance().abortSession();
            }
        }

        @Override
        public void onSetMode(int addr, int status) {
            HtLogger.logMethod();
            // Both panel refreshes only act when status is 12 and addr is the current system, so
            // other callbacks just redraw the list.
            refreshSensorColors(addr, status);
            refreshSafetyInfo(addr, status);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSetMode(int addr) {}

        @Override
        public void onMove(int addr, int status) {}

        @Override
        public void onMove() {}

        @Override
        public void onResize(int addr, int status) {
            HtLogger.logMethod();
            // Resize callbacks refresh the system panel under the same status-12 and address
            // guard.
            refreshSystemInfo(addr, status);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onScroll(int addr, int status) {
            HtLogger.logMethod();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onZoom(int addr, int status) {}

        @Override
        public void onRotate(int addr, int status) {
            HtLogger.logMethod();
            adapter.notifyDataSetChanged();
        }
    };

    // True when the current system has exactly one unit and the selected one qualifies for opening directly.
    private boolean canOpenDetailDirectly() {
        HtLogger.logMethod();
        DataStore dataStore = AppState.getInstance().getUserInfo();
        // Only the items list is counted, not the indexed items rebuildDeviceList also appends, so
        // one item plus two indexed entries still passes; selectedDevice must already come from
        // the latest rebuild.
        ArrayList<UnitInfo> items = dataStore.getItems(dataStore.getTotalPages());
        UnitInfo device = selectedDevice;
        return device != null && items.size() == 1 && device.isSupportedCode();
    }

    /**
     * Opens the detail screen for selectedDevice with the same sort and click-lock guards and the
     * same AppState setter order as the tap handler, but without the failure, marked or checked
     * tests.
     */
    private void openSelectedDetail() {
        HtLogger.logMethod();
        AppState appState = AppState.getInstance();
        if (appState.isSortEnabled()) return;
        if (checkClickLock()) {
            return;
        }
        UnitInfo device = selectedDevice;
        if (device != null) {
            appState.selectUnit(device);
            String label = device.getLabel();
            appState.bindUnit(device);
            appState.setUnitFlags(device);
            appState.setUnitLabel(label);
            appState.setLastUnit(device);
            detailOpened = true;
            startActivityForResult(new Intent(getApplicationContext(), ActvModelMonitorDetail.class), 40);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    /**
     * Changes the list the adapter reads, so the fetch thread runs it on the UI thread before the
     * refresh is posted.
     */
    private void rebuildDeviceList() {
        HtLogger.logMethod();
        devices.clear();
        selectedDevice = null;
        DataStore dataStore = AppState.getInstance().getUserInfo();
        ArrayList<UnitInfo> items = dataStore.getItems(dataStore.getTotalPages());
        for (UnitInfo unit : items) {
            // A later matching item overwrites an earlier one, so the last match wins.
            if (unit.isInGroup120()) {
                selectedDevice = unit;
            }
        }
        ArrayList<UnitInfo> indexed = dataStore.getIndexedItems(dataStore.getTotalPages());
        devices.addAll(items);
        devices.addAll(indexed);
        // Part counts of set-G items are gathered in list order and each is added to every set-H
        // item; for example, set-G counts 3 and 5 give each set-H item addHistory(3) then
        // addHistory(5).
        ArrayList<Integer> history = new ArrayList<Integer>();
        for (UnitInfo unit : items) {
            if (UnitInfo.isInSetG(unit.getCode())) {
                history.add(Integer.valueOf(unit.getPartCount()));
            }
        }
        for (UnitInfo unit : items) {
            if (UnitInfo.isInSetH(unit.getCode())) {
                for (Integer pos : history) {
                    unit.addHistory(pos.intValue());
                }
            }
        }
    }

    /**
     * Runs the fetch off the UI thread; systemId is the address onResume read from getTotalPages.
     */
    private class DeviceFetchThread extends Thread {
        private int systemId;

        private DeviceFetchThread(int id) {
            systemId = id;
        }

        @Override
        public void run() {
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            CommandSession session = dispatcher.getSession();
            try {
                // Packets are cleared and a progress message posted before any read, so the
                // message is up during the exchange.
                session.clearPackets();
                ActvModelMonitor.this.postMessageWithCode("", ActvModelMonitor.this.getResources().getString(R.string.monitor_get_devices), false, 0);
                session.readDeviceList(false, null, null);
                ArrayList<int[]> stubUnits = new ArrayList<int[]>();
                StatusCode status = session.fetchDevices(false, systemId, stubUnits);
                // A status other than ACK is reported through throwErrorWithCode with 2 and the
                // status code; the catch below handles CommException from the session.
                if (status != StatusCode.ACK) {
                    ActvModelMonitor.this.throwErrorWithCode(2, status.getCode());
                }
                // stubUnits is filled by fetchDevices and then applied to the data store for this
                // system.
                dispatcher.applyFramesForIndex(stubUnits, systemId);
                DataStore dataStore = AppState.getInstance().getUserInfo();
                // An ID failure only shows a confirmation dialog; the fetch goes on.
                if (dataStore.hasFailure()) {
                    String line1 = ActvModelMonitor.this.getString(R.string.launch_IDError);
                    String line2 = ActvModelMonitor.this.getString(R.string.launch_IDOverlaps);
                    ActvModelMonitor.this.showConfirmDialog(line1, line2, false,
                            ActvModelMonitor.this.getResources().getString(R.string.cmn_ok), null, null);
                }
                // Min and max values are read only when a card reader is found for the system, and
                // stored only on ACK; any other status leaves the old values.
                if (dispatcher.findCardReader(systemId) != null) {
                    ValueHolder<int[]> minRef = new ValueHolder<int[]>();
                    ValueHolder<int[]> maxRef = new ValueHolder<int[]>();
                    StatusCode slotStatus = session.readPair(systemId, minRef, maxRef);
                    if (slotStatus == StatusCode.ACK) {
                        dataStore.setMinValues(systemId, (int[]) minRef.getValue());
                        dataStore.setMaxValues(systemId, (int[]) maxRef.getValue());
                        dispatcher.applySlotStatus(systemId);
                    }
                }
                ArrayList<UnitInfo> units = dataStore.getItems(systemId);
                // Each special unit gets its extra data read from its extra counter and part
                // count; a non-ACK reply leaves that unit unchanged.
                for (UnitInfo unit : units) {
                    if (unit.isTypeSpecial()) {
                        ValueHolder<int[]> raw = new ValueHolder<int[]>();
                        StatusCode extraStatus = session.readDeviceData(unit.getExtraCounter(),
                                unit.getPartCount(), raw);
                        if (extraStatus == StatusCode.ACK) {
                            unit.setUnitsFromArray((int[]) raw.getValue());
                        }
                    }
                }
                // The list is rebuilt on the UI thread before the refresh is posted, so the redraw
                // shows the new units.
                ActvModelMonitor.this.runOnUiThread(ActvModelMonitor.this::rebuildDeviceList);
                ActvModelMonitor.this.postRefresh();
                // The device is closed after the refresh is posted and before the direct-open
                // check is queued.
                session.closeDevice(systemId);
                // With exactly one qualifying unit, the detail screen opens directly once the
                // device is closed and the list rebuilt.
                ActvModelMonitor.this.runOnUiThread(() -> {
                    if (ActvModelMonitor.this.canOpenDetailDirectly()) {
                        ActvModelMonitor.this.openSelectedDetail();
                    }
                });
            } catch (CommException ex) {

                String msg = ActvModelMonitor.this.getString(R.string.com_dlg_CommunicationError);
                ActvModelMonitor.this.showCommException(ex, msg, false);
                session.clearTransport();
            }
            // Progress is dismissed on both the success and the error path.
            ActvModelMonitor.this.postDismissProgress();
        }
    }

    /**
     * With silent true (from onPause) it only cancels pending work; with silent false (from back)
     * it also reads the device list under a progress message, clears the transport, dismisses
     * progress and calls postNow.
     */
    private class SessionThread extends Thread {
        boolean silent;

        private SessionThread(boolean silent) {
            this.silent = silent;
        }

        @Override
        public void run() {
            CommandSession session = MessageDispatcher.getInstance().getSession();
            session.cancelPending();
            if (!silent) {
                session.clearPackets();
                ActvModelMonitor.this.postMessageWithCode("", ActvModelMonitor.this.getResources().getString(R.string.com_dlg_wait_progress), false, 0);
                session.readDeviceList(false, null);
                session.clearTransport();
                ActvModelMonitor.this.postDismissProgress();
                ActvModelMonitor.this.postNow();
            }
        }
    }

    /**
     * Returns Android colour ints: -65536 is red, -256 yellow and -16711936 green; alarm is tested
     * first, so alarm plus warning gives red.
     */
    private int statusColor(boolean warning, boolean alarm) {
        if (alarm) {
            return -65536;
        }
        if (warning) {
            return -256;
        }
        return -16711936;
    }

    // Hidden views become GONE when mode is set, otherwise INVISIBLE.
    private void setViewVisibility(int viewId, boolean visible, boolean mode) {
        // Every call in this class passes false for mode, so hidden views become INVISIBLE and
        // keep their layout space.
        View view = findViewById(viewId);
        if (view != null) {
            int visibility = 4;
            if (visible) {
                visibility = 0;
            } else if (mode) {
                visibility = 8;
            }
            view.setVisibility(visibility);
        }
    }

    private void refreshSystemInfo(int addr, int status) {
        HtLogger.logMethod();
        DataStore dataStore = AppState.getInstance().getUserInfo();
        // Status 12 for the current system with a selected unit is the only case that updates the
        // panel; any other combination leaves it as it was.
        if (status == 12 && addr == dataStore.getTotalPages() && selectedDevice != null) {
            Toaster.setText((TextView) findViewById(R.id.value_sys_mode),
                    DisplayText.doorModeText(getApplicationContext(),
                            selectedDevice.isFeature58(), selectedDevice.getKindE()));
            Toaster.setText((TextView) findViewById(R.id.value_sys_state_text),
                    DisplayText.doorStateText(getApplicationContext(),
                            selectedDevice.getKindB()));
            Toaster.setText((TextView) findViewById(R.id.value_sys_state_sub),
                    DisplayText.doorActionText(getApplicationContext(),
                            selectedDevice.getDoorAction()));
            // The bar's maximum is set to 100 in onCreate to match this percentage.
            progressBar.setProgress(DisplayText.toPercent(selectedDevice.getKindD()));

            Toaster.setText(
                    (TextView) findViewById(R.id.value_sys_state_half),
                    selectedDevice.isFeature59());

            // Each boolean feature goes to its own label through Toaster.setText; the fix and
            // float rows map features 42 to 49 and 50 to 57 in order.
            Toaster.setText((TextView)findViewById(R.id.value_sys_mode_t), selectedDevice.isFeature41());
            Toaster.setText((TextView)findViewById(R.id.value_sys_mode_s), selectedDevice.isFeature40());

            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_fix1), selectedDevice.isFeature42());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_fix2), selectedDevice.isFeature43());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_fix3), selectedDevice.isFeature44());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_fix4), selectedDevice.isFeature45());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_fix5), selectedDevice.isFeature46());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_fix6), selectedDevice.isFeature47());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_fix7), selectedDevice.isFeature48());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_fix8), selectedDevice.isFeature49());

            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_float1), selectedDevice.isFeature50());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_float2), selectedDevice.isFeature51());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_float3), selectedDevice.isFeature52());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_float4), selectedDevice.isFeature53());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_float5), selectedDevice.isFeature54());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_float6), selectedDevice.isFeature55());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_float7), selectedDevice.isFeature56());
            Toaster.setText((TextView)findViewById(R.id.value_tv_sys_float8), selectedDevice.isFeature57());
        }
    }

    private void refreshSensorColors(int addr, int status) {
        HtLogger.logMethod();
        DataStore dataStore = AppState.getInstance().getUserInfo();
        if (status == 12 && addr == dataStore.getTotalPages() && selectedDevice != null) {
            // Open sensor uses features 10 (warning) and 12 (alarm), close sensor 11 and 13; for
            // example, 11 true and 13 false makes the close sensor yellow.
            int openColor = statusColor(selectedDevice.isFeature10(), selectedDevice.isFeature12());
            int closeColor = statusColor(selectedDevice.isFeature11(), selectedDevice.isFeature13());
            View sensorOp = findViewById(R.id.value_tv_sys_sensor_op);
            View sensorCl = findViewById(R.id.value_tv_sys_sensor_cl);
            Toaster.setBackgroundColor(sensorOp, openColor);
            Toaster.setBackgroundColor(sensorCl, closeColor);
        }
    }

    private void setSensorGroupVisibility(boolean openVis, boolean closeVis) {
        // The test command row stays visible while either sensor group is.
        setViewVisibility(R.id.ll_sys_test_cmd, (openVis || closeVis), false);
        setViewVisibility(R.id.ll_sys_sensor_op, openVis, false);
        setViewVisibility(R.id.ll_sys_sensor_cl, closeVis, false);
    }

    private void refreshSafetyInfo(int addr, int status) {
        HtLogger.logMethod();
        DataStore dataStore = AppState.getInstance().getUserInfo();
        if (status == 12 && addr == dataStore.getTotalPages() && selectedDevice != null) {
            // The lamp-to-feature mapping is not in numeric order (safe3 is 126, safe5 is 124), so
            // check each id when editing.
            Toaster.setText((TextView)findViewById(R.id.value_sys_tv_safe1),selectedDevice.isFeature119());
            Toaster.setText((TextView)findViewById(R.id.value_sys_tv_safe2),selectedDevice.isFeature120());
            Toaster.setText((TextView)findViewById(R.id.value_sys_tv_safe3),selectedDevice.isFeature126());
            Toaster.setText((TextView)findViewById(R.id.value_sys_tv_safe4),selectedDevice.isFeature127());
            Toaster.setText((TextView)findViewById(R.id.value_sys_tv_safe5),selectedDevice.isFeature124());
            Toaster.setText((TextView)findViewById(R.id.value_sys_tv_safe6),selectedDevice.isFeature125());
            Toaster.setText((TextView)findViewById(R.id.value_sys_tv_safe7),selectedDevice.isFeature122());
            Toaster.setText((TextView)findViewById(R.id.value_sys_tv_safe8),selectedDevice.isFeature123());

        }
    }

    @Override
    protected void onBackRequested() {
        // Back starts a non-silent session thread, which reads the device list and clears the
        // transport.
        new SessionThread(false).start();
    }

    @Override
    protected void onDevelopModeEnabled() {}

    @Override
    protected void refreshScreen() {
        UnitInfo device = selectedDevice;
        // Only an extended unit shows the half state, safe input and sensor groups; for a missing
        // or non-extended unit those views keep their current visibility.
        if (device != null && device.isExtended()) {
            setViewVisibility(R.id.value_sys_state_half, true, false);
            setViewVisibility(R.id.ll_sys_safe_input, true, false);
            setSensorGroupVisibility(selectedDevice.isFeature08(), selectedDevice.isFeature09());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        HtLogger.logMethod();
        // -1 is Activity.RESULT_OK; onResume clears detailOpened as well when it sees the flag.
        if (requestCode == 40 && resultCode == -1) {
            detailOpened = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_monitorlist);
        HtLogger.logMethod();
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(getString(R.string.cmn_MonitorTitle));
        }

        progressBar = ((ProgressBar) findViewById(R.id.value_sys_doorposition));
        progressBar.setMax(100);

        ListView listView = (ListView) findViewById(R.id.lv_monitor);
        // The adapter is backed by the devices list, so rebuildDeviceList's changes show after
        // notifyDataSetChanged.
        adapter = new ItemListAdapter2(getApplicationContext(), R.layout.row_item_monitor_device, devices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        HtLogger.logMethod();
        getMenuInflater().inflate(R.menu.monitor_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HtLogger.logMethod();
        if (item.getItemId() != R.id.menu_sorting) {
            return false;
        }
        // Toggling sort mode also blocks taps while it is on; onResume turns it off again.
        AppState.getInstance().setSortEnabled(!AppState.getInstance().isSortEnabled());
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        HtLogger.logMethod();
        // The silent session thread starts only when the pause is not for the detail screen and
        // finishLater is false.
        if (!detailOpened && !finishLater) {
            new SessionThread(true).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        AppState.getInstance().setCurrentScreen(ActivityId.ACTV_MODELMONITOR);
        // The listener is set on every resume so dispatcher callbacks reach this screen after
        // another screen has replaced it.
        MessageDispatcher.getInstance().setViewListener(monitorListener);
        int addr = AppState.getInstance().getUserInfo().getTotalPages();
        if (detailOpened) {
            detailOpened = false;
            // Returning from the detail screen passes status 12 with the current address so all
            // three panel guards let the refresh through, with no refetch.
            refreshSystemInfo(addr, 12);
            refreshSafetyInfo(addr, 12);
            refreshSensorColors(addr, 12);
            adapter.notifyDataSetChanged();
        } else {
            // Otherwise the list is emptied first and a fresh fetch started for the current
            // system.
            adapter.clear();
            adapter.notifyDataSetChanged();
            new DeviceFetchThread(addr).start();
        }
        AppState.getInstance().setSortEnabled(false);
    }
}
