package com.britevio.nabco.netsystem.handyterminal;

import static com.britevio.nabco.netsystem.handyterminal.StandInTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.SnapshotBase;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.stubs.DoorDeviceStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The snapshot list reads the door controller's snapshots from the door device stand-in,
 * a row opens its detail screen, a saved .snp file opened again gives the same list, and the
 * customer suggestion screen compares the counter snapshots it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SP_ActvSnapShotListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UnitInfo unit;

    @Before
    public void connectInServiceMode() {
        // A link left from an earlier test in this sandbox is closed first, once the list screen's
        // last fetch has ended (a fetch on a closed link ends in the crash screen).
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("FetchSnapShotThread")));
        MessageDispatcher link = MessageDispatcher.getInstance();
        if (link.isEnabled()) {
            link.closeSession();
            await(() -> !link.isEnabled());
        }
        app.getSharedPreferences("LICENSE_COMMON_PREF", Context.MODE_PRIVATE).edit()
                .putInt("LicenseRemainCount", 500).commit();
        // The stand-in holds one snapshot of each kind (IDs 1, 2, 4-7) on page type 2 of the door
        // controller and six counter snapshots on page type 0.
        DoorDeviceStandIn.install();
        ActivityController<ActvLaunch> home = Robolectric.buildActivity(ActvLaunch.class).setup();
        ActvLaunch launch = home.get();
        launch.findViewById(R.id.btn_connect_dest).performClick();
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("device_address", DoorDeviceStandIn.ADDRESS)
                        .putExtra("device_name", DoorDeviceStandIn.NAME));
        // The connect sequence ends when the home screen shows the model label ("<model>:").
        TextView model = launch.findViewById(R.id.tv_la_model_name);
        await(() -> model.getText().toString().endsWith(":"));
        // The home screen goes to the back, as when the next screen opens over it.
        home.pause().stop();
        // What the unit list of the gate leaves behind: the door controller at unit 12, service mode.
        unit = MasterDatabase.getInstance().loadModelInfo(120801010);
        unit.setExtraCounter(0);
        unit.setPartCount(12);
        DataStore gates = AppState.getInstance().getUserInfo();
        gates.clearItems(gates.getTotalPages());
        gates.addItem(gates.getTotalPages(), unit, false);
        AppState.getInstance().setActiveMenu(2);
    }

    private SP_ActvSnapShotList readList() {
        SP_ActvSnapShotList list = Robolectric.buildActivity(SP_ActvSnapShotList.class).setup().get();
        await(() -> unit.getListH().size() == 6);
        ShadowLooper.idleMainLooper();
        return list;
    }

    @Test
    public void readsTheUnitsSnapshotsAndEachRowShowsItsDetail() {
        ActivityController<SP_ActvSnapShotList> controller = Robolectric.buildActivity(SP_ActvSnapShotList.class).setup();
        await(() -> unit.getListH().size() == 6);
        ShadowLooper.idleMainLooper();
        Map<Integer, Class<? extends Activity>> screens = Map.of(1, SP_ActvSnapShotSelfErr.class,
                2, SP_ActvSnapShotSafety1.class, 4, SP_ActvSnapShotAbNormal.class,
                5, SP_ActvSnapShotFullOpen.class, 6, SP_ActvSnapShotGoast.class, 7, SP_ActvSnapShotReverse.class);
        Map<Integer, Integer> titles = Map.of(1, R.string.snapshot_title_snapShotSelfErr,
                2, R.string.snapshot_title_snapShotSafety, 4, R.string.snapshot_title_snapShotAbNormal,
                5, R.string.snapshot_title_snapShotFullOpen, 6, R.string.snapshot_title_snapShotGoast,
                7, R.string.snapshot_title_snapShotReverse);

        ExpandableListView rows = controller.get().findViewById(R.id.expSsDevList);
        rows.expandGroup(0);
        Set<Integer> shown = new HashSet<>();
        for (int child = 0; child < rows.getExpandableListAdapter().getChildrenCount(0); child++) {
            SnapshotBase read = (SnapshotBase) rows.getExpandableListAdapter().getChild(0, child);
            if (read.isPlaceholder()) {
                continue;
            }
            rows.performItemClick(null, 1 + child, child);
            Intent next = shadowOf(app).getNextStartedActivity();
            Class<? extends Activity> screen = screens.get(read.getSnapshotId());
            assertEquals(screen.getName(), next.getComponent().getClassName());
            Activity detail = Robolectric.buildActivity(screen, next).setup().get();
            assertSame(read, AppState.getInstance().getCallback());
            assertEquals(detail.getString(titles.get(read.getSnapshotId())), detail.getActionBar().getTitle());
            if (read.getSnapshotId() == 1) {
                // the self diagnosis errors (menu 91) its flags hold: the stand-in's values i % 7
                // set errors 2 and 3 as occurred, 1 and 3 as stopping the door
                assertEquals("Motor error...", ((TextView) detail.findViewById(R.id.tvSsSalfErrValue)).getText().toString());
                assertEquals("Encoder error, Overcurrent", rowTexts(detail.findViewById(R.id.lv_errOccured)));
                assertEquals("Motor error, Overcurrent", rowTexts(detail.findViewById(R.id.lv_errOccuredTrg)));
            }
            if (read.getSnapshotId() == 2) {
                assertEquals(read.describe(detail, AppState.getInstance().getMode()),
                        ((TextView) detail.findViewById(R.id.tvSsSafetyErrValue)).getText().toString());
            }
            shown.add(read.getSnapshotId());
            controller.pause().resume();
            await(StandInTestSupport::idle);
        }
        assertEquals(screens.keySet(), shown);
        // add-info mode: the door controller, which serves the page, is not marked "Non supported"
        shadowOf(controller.get()).clickMenuItem(R.id.menu_addInfoMode);
        assertEquals(View.GONE, rows.getExpandableListAdapter().getGroupView(0, true, null, rows)
                .findViewById(R.id.tvNonSupported).getVisibility());
    }

    /** The texts of a list's rows as shown, joined by ", ". */
    private static String rowTexts(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.append(i == 0 ? "" : ", ").append(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.tvLeft)).getText());
        }
        return texts.toString();
    }

    @Test
    public void aSavedFileOpensAsTheSameList() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SP_ActvSnapShotList list = readList();
        SnapshotBase read = unit.getListH().get(0);

        list.findViewById(R.id.save).performClick();
        AlertDialog dialog = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.valueEditText) != null) {
                dialog = (AlertDialog) shown;
            }
        }
        ((EditText) dialog.findViewById(R.id.valueEditText)).setText("gate");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "ht/"
                + FileStore.getInstance().dataFolderName(AppState.getInstance().getMode()) + "/snapshot");
        await(() -> folder.list() != null && folder.list().length == 1);
        File saved = new File(folder, folder.list()[0]);
        assertTrue(saved.getName().startsWith("gate_") && saved.getName().endsWith(".snp"));

        // Offline: the list opens the file picker at once and loads the picked file.
        AppState.getInstance().setActiveMenu(1);
        SP_ActvSnapShotList opened = Robolectric.buildActivity(SP_ActvSnapShotList.class).setup().get();
        Intent picker = shadowOf(opened).getNextStartedActivityForResult().intent;
        assertEquals(UP_ActvFileSelect.class.getName(), picker.getComponent().getClassName());
        shadowOf(opened).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("file_path", saved.getPath()));
        ArrayList<UnitInfo> units = AppState.getInstance().getUserInfo()
                .getItems(AppState.getInstance().getUserInfo().getTotalPages());
        await(() -> units.size() == 1);
        SnapshotBase back = units.get(0).getListH().get(0);
        assertEquals(12, units.get(0).getPartCount());
        assertEquals(read.getSnapshotId(), back.getSnapshotId());
        assertEquals(read.getTimestamp(), back.getTimestamp());
        assertEquals(read.describe(opened, 0), back.describe(opened, 0));
        assertEquals(Arrays.toString(read.getData()), Arrays.toString(back.getData()));
    }

    @Test
    public void customerSuggestionComparesTheCountersReadFromTheUnit() {
        AppState.getInstance().selectUnit(unit);
        SP_ActvCustomerSuggest screen = Robolectric.buildActivity(SP_ActvCustomerSuggest.class)
                .setup().get();
        await(() -> unit.getItems().size() == 6 && StandInTestSupport.idle());
        ShadowLooper.idleMainLooper();
        ExpandableListView rows = screen.findViewById(R.id.expSsCustSuggest);
        // six counters give the three comparison rows, monthly and then cumulative; the first
        // compares the unit's 11045 and 9545 operations, with 606 and 523 no-operations
        assertEquals(3, rows.getExpandableListAdapter().getGroupCount());
        rows.expandGroup(0);
        ShadowLooper.idleMainLooper();
        assertEquals("1500回", ((TextView) screen.findViewById(R.id.item_ssOpClCnt)).getText().toString());
        assertEquals("5.53%", ((TextView) screen.findViewById(R.id.item_ssNoOpClPer)).getText().toString());
        screen.findViewById(R.id.reload).performClick();
        assertEquals("累計", ((TextView) screen.findViewById(R.id.item_comment)).getText().toString());
        await(StandInTestSupport::idle);
        assertEquals(3, rows.getExpandableListAdapter().getGroupCount());
    }
}
