/*
 * Lists the model folders found in the app's assets under the NAB data folder for the current
 * mode. A tap on a model reads the first .nab asset in its folder, builds a SerialFrame from the
 * bytes and looks up the unit by frame id in MasterDatabase. If a unit is found, it is stored in
 * AppState in several roles before ActvReadData opens.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.view.DeviceNameAdapter;

import java.io.IOException;
import java.util.ArrayList;

public class ActvEditModelList extends BaseActivity {

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HtLogger.logMethod();
            if (checkClickLock()) return;
            String modelName = (String) parent.getAdapter().getItem(position);
            FileStore fileStore = FileStore.getInstance();
            // Uses the same folder as onCreate plus the tapped model name, with the mode acting as
            // the language index.
            String path = "NAB/" + fileStore.dataFolderName(AppState.getInstance().getMode()) + "/" + modelName;
            ArrayList<String> files = fileStore.listAssets(getApplicationContext(), path, "nab");
            // An empty model folder makes the tap do nothing apart from releasing the click lock.
            if (files.size() > 0) {
                // Only the first listed .nab file is used, even when the folder holds more than
                // one.
                String fileNameOnly = files.get(0);
                try {
                    // An IOException is only logged, so the tap does nothing, and the click lock is
                    // still released below.
                    byte[] data = fileStore.readBytes(path, fileNameOnly, true, getApplicationContext());
                    SerialFrame fm = new SerialFrame(data, fileNameOnly, path);
                    MasterDatabase database = MasterDatabase.getInstance();
                    UnitInfo unit = database.loadModelInfo(fm.getFrameId());
                    // If the frame id is not found in the database, the screen stays here.
                    if (unit != null) {
                        // All of the app state is set before openScreen, so the next screen sees
                        // the chosen unit and model.
                        AppState appState = AppState.getInstance();
                        appState.selectUnit(unit);
                        appState.setModelName(modelName);
                        appState.bindUnit(unit);
                        appState.setUnitFlags(unit);
                        appState.setUnitLabel(unit.getLabel());
                        appState.setLastUnit(unit);
                        openScreen(ActvReadData.class);
                    }
                } catch (IOException ex) {
                    HtLogger.logError(ex.toString());
                }
            }
            // Released on the normal path whether or not a screen was opened, so the list accepts
            // taps again.
            resetClickLock();
        }
    };

    @Override
    protected void onBackRequested() {
        scheduleFinish();
    }

    @Override
    protected void onDevelopModeEnabled() {
        //nothing
    }

    @Override
    protected void refreshScreen() {
        //nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_editmodellist);

        HtLogger.logMethod();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.cmn_ModelTitle));
        }

        FileStore fileStore = FileStore.getInstance();
        String path = "NAB/" + fileStore.dataFolderName(AppState.getInstance().getMode());
        ArrayList<String> files = fileStore.listAssets(getApplicationContext(), path, null);
        ListView deviceList = (ListView) findViewById(R.id.lv_devie);
        DeviceNameAdapter aaddapter = new DeviceNameAdapter(getApplicationContext(), R.layout.row_item_editmodellist, files);
        deviceList.setAdapter(aaddapter);
        // Any tap on a row goes through the click lock in itemClickListener.
        deviceList.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HtLogger.logMethod();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        AppState appState = AppState.getInstance();
        appState.setCurrentScreen(TableConstants.ActivityId.ACTV_EDITMODELLIST);
    }
}
