/*
 * Saves the current unit's data to a file in a storage folder picked from a spinner. A format of 1
 * writes a .nab binary frame, and any other format writes a .csv. onCreate fills in the model
 * name, a timestamped file name and the storage choices. The save button runs saveInputs, which
 * checks the inputs and calls writeData. When the target file already exists, writeData asks
 * yes/no instead of writing; a yes deletes that file and runs saveInputs again, and the second
 * pass finds no clash.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.CsvExporter;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;

import java.io.File;
import java.util.ArrayList;

public class ActvWriteData extends BaseActivity {

    private EditText fileNameEdit = null;
    /**
     * Spinner position chosen by the user, starting at 0; saveInputs reads saveNames at this
     * index.
     */
    private int selectedIndex = 0;
    /**
     * Passed to addStorageRoots in onCreate; saveInputs takes the storage path from it at the
     * spinner position.
     */
    private ArrayList<String> saveNames = new ArrayList<>();
    /**
     * File found in the way by writeData; a yes in the overwrite dialog deletes it.
     */
    private File existingFile = null;

    @Override
    protected void onBackRequested() {
        scheduleFinish();
    }

    @Override
    protected void onDevelopModeEnabled() { }

    @Override
    protected void refreshScreen() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_write_data);
        HtLogger.logMethod();
        // keep the soft keyboard hidden when the screen opens
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.cmn_DataSaveTitle));
        }
        UnitInfo unit = AppState.getInstance().getMenuState();
        int index = AppState.getInstance().getMode();

        EditText modelEdit = (EditText) findViewById(R.id.modelnameeditText);
        // Example: name ABC with code 12 gives ABC(12). Without a name at the mode index, only
        // (12) is shown.
        String model = unit.getNameTable().get(index);
        if (model != null) {
            model += "(" + unit.getCode() + ")";
        } else {
            model = "(" + unit.getCode() + ")";
        }
        modelEdit.setText(model);

        fileNameEdit = (EditText) findViewById(R.id.filenameeditText);
        // The default file name comes from the model name at the mode index via
        // buildTimestampName.
        String timeName = FileStore.getInstance().buildTimestampName(unit.getNameTable().get(index));
        fileNameEdit.setText(timeName);

        Spinner spinner = (Spinner) findViewById(R.id.savespinner);
        // The data folder depends on the mode index.
        String folder = FileStore.getInstance().dataFolderName(index);
        ArrayList<String> storageList = FileStore.getInstance().addStorageRoots(saveNames, folder,
                unit.getLabel(), this.getApplicationContext());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this.getApplicationContext(),
                android.R.layout.simple_spinner_item, storageList);
        spinnerAdapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(spinnerListener);
        Button btnSave = (Button) findViewById(R.id.btn_write);
        btnSave.setOnClickListener(saveClickListener);
    }

    @Override
    protected void onPause() { super.onPause(); }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_WRITEDATA);
    }

    private void saveInputs() {
        UnitInfo unitInfo = AppState.getInstance().getMenuState();
        int index = AppState.getInstance().getMode();
        // The file format is taken from AppState's count: 1 gives .nab, and anything else gives
        // .csv.
        int fileFormat = AppState.getInstance().getCount();
        String fileName = fileNameEdit.getText().toString();
        String storageName = saveNames.get(selectedIndex);
        EditText memoEdit = (EditText) findViewById(R.id.memoeditText);
        String memo = memoEdit.getText().toString();

        // An empty file name shows a toast and returns without writing.
        if (fileName.equals("")) {
            Toaster.showToast(getApplicationContext(), getString(R.string.savedlg_none_name), false);
            return;
        }

        // A write needs unit data with a slot map and a non-empty storage name; otherwise an error
        // toast appears.
        if (unitInfo != null && unitInfo.getSlotMapA() != null &&
                !storageName.equals("")) {
            boolean saved = writeData(unitInfo, index, storageName, fileName, memo, fileFormat);
            // Only a successful write closes the screen. A name clash returns false here while the
            // overwrite dialog waits for an answer.
            if (saved) {
                finishLater = true;
                Toaster.showToast(getApplicationContext(), getString(R.string.menu_filesaved), false);
                scheduleFinish();
            }
        } else {
            Toaster.showToast(getApplicationContext(), getString(R.string.savedlg_ErrorArg), true);
        }
    }

    private boolean writeData(UnitInfo unitInfo, int index, String storageName,
                              String fileName, String memo, int fileFormat) {
        HtLogger.logMethod();
        boolean result = false;
        int code = unitInfo.getCode();
        int[] bytes = unitInfo.getDataCopy();
        String model = unitInfo.getNameTable().get(index);
        String extension;

        // If ensureDir fails, result stays false and saveInputs shows no message.
        if (FileStore.getInstance().ensureDir(storageName)) {
            if (fileFormat == 1) {
                extension = ".nab";
                String fileA = storageName + "/" + fileName + extension;
                File file = new File(fileA);
                // On a clash, the file is remembered and the user is asked before anything is
                // written; the method returns false.
                if (file.exists()) {
                    existingFile = file;
                    showYesNoMessage(dialogCallback, getString(R.string.savedlg_title),
                            getString(R.string.savedlg_labSameFile));
                    return result;
                }
                // An IllegalArgumentException while building or writing the frame leaves result
                // false.
                try {
                    SerialFrame frame = new SerialFrame(code, model, bytes, memo);
                    if (FileStore.getInstance().writeBytes(storageName, fileName + extension,
                            frame.getFrame())) {
                        // After a successful write the file is passed to a media scan and the save
                        // counts as done.
                        FileStore.getInstance().scanMediaFile(this.getApplicationContext(),
                                storageName, fileName + extension);
                        result = true;
                    }
                } catch (IllegalArgumentException ex) {}
            } else {
                extension = ".csv";
                String fileB = storageName + "/" + fileName + extension;
                File file = new File(fileB);
                if (file.exists()) {
                    existingFile = file;
                    showYesNoMessage(dialogCallback, getString(R.string.savedlg_title),
                            getString(R.string.savedlg_labSameFile));
                    return result;
                }
                // Same flow as the .nab branch, but the lines come from CsvExporter.
                try {
                    CsvExporter csv = new CsvExporter(unitInfo, index, memo);
                    if (FileStore.getInstance().writeLines(storageName, fileName + extension,
                            csv.getLines())) {
                        FileStore.getInstance().scanMediaFile(this.getApplicationContext(),
                                storageName, fileName + extension);
                        result = true;
                    }
                } catch (IllegalArgumentException ex) {}
            }
        }

        return result;
    }

    private AdapterView.OnItemSelectedListener spinnerListener
            = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            HtLogger.logMethod();
            // Only the position is recorded; saveInputs resolves it against saveNames.
            selectedIndex = position;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HtLogger.logMethod();
            // The lock is released after saveInputs returns, so the next tap works even while the
            // overwrite dialog is open.
            if (checkClickLock()) return;
            saveInputs();
            resetClickLock();
        }
    };

    /**
     * Yes deletes the clashing file and reruns saveInputs, which reads the fields again. If the
     * delete fails, nothing is saved. No and neutral do nothing.
     */
    private ActionCallback dialogCallback = new ActionCallback() {
        @Override
        public void onPositive() {
            HtLogger.logMethod();
            if (existingFile != null) {
                if (existingFile.delete()) {
                    saveInputs();
                }
            }
        }
        @Override
        public void onNegative() {}
        @Override
        public void onNeutral() {}
    };

}
