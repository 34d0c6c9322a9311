/*
 * Saves chosen setting groups of the current unit as a .nab migration file. onCreate fills a
 * file-name field, a folder spinner and a checklist with one row per BitFieldCodec entry, all
 * checked. On write, saveMigrationData checks the input and calls writeMigrationFile. That method
 * loads the first .nab template frame for the slot label from the app assets, copies the checked
 * bit fields from the unit data into it, and writes a new frame. If a file with that name exists,
 * the user is asked; on yes it is deleted and the save runs again. After a successful write, the
 * stored model is looked up by frame id and AppState is switched to it.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.BitFieldCodec;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.core.model.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActvWriteMigrationData extends BaseActivity {
	private EditText fileNameEdit = null;
	/**
	 * Spinner position of the chosen save folder; it stays 0 until the user picks another entry,
	 * so the first folder is the default.
	 */
	private int selectedIndex = 0;
	/**
	 * Filled by addStorageRoots in onCreate. saveMigrationData indexes it with the spinner
	 * position, so its order must match the spinner entries.
	 */
	private ArrayList<String> fileNames = new ArrayList<String>();
	/**
	 * Existing file that blocked the last write; deleteCallback deletes it on confirmation and
	 * retries the save.
	 */
	private File pendingFile = null;
	/**
	 * Frames read by the latest loadFiles call; the list is cleared on each call.
	 */
	private ArrayList<SerialFrame> loadedFiles = new ArrayList<SerialFrame>();
	/**
	 * Menu state read in onCreate; onBackRequested hands it back to AppState when the screen is
	 * left without saving.
	 */
	private UnitInfo currentModel;
	/**
	 * One flag per codec entry, in the same order as the entries and list rows; writeMigrationFile
	 * reads it by entry index, so its size must match getEntries().
	 */
	private ArrayList<Boolean> itemChecked = new ArrayList<Boolean>();
	/**
	 * Holds the written values after a save so that saveMigrationData can apply them to AppState.
	 */
	private int[] migrationValues;

	// Spinner
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			HtLogger.logMethod();
			// Only the position is kept; saveMigrationData maps it to a folder path through
			// fileNames.
			selectedIndex = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};
	// OnClickListener
	private View.OnClickListener writeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HtLogger.logMethod();
			// A true result from checkClickLock drops the click; resetClickLock runs once
			// saveMigrationData returns, including after a toast or the overwrite prompt.
			if (checkClickLock()) {
				return;
			}
			saveMigrationData();
			resetClickLock();
		}
	};
	// PositiveCallback
	private ActionCallback deleteCallback = new ActionCallback() {
		@Override
		public void onPositive() {
			HtLogger.logMethod();
			// positive button
			if (pendingFile != null) {
				// The save is retried only if the delete succeeds; otherwise nothing further
				// happens.
				if (pendingFile.delete()) {
					saveMigrationData();
				}
			}
		}
		@Override
		public void onNegative() {
		}
		@Override
		public void onNeutral() {
		}
	};

	@Override
	protected void onBackRequested() {
		// Runs the same five AppState calls as a successful save, but with the model read in
		// onCreate, so AppState is pointed back at that menu state.
		AppState logger = AppState.getInstance();
		logger.selectUnit(currentModel);
		logger.bindUnit(currentModel);
		logger.setUnitFlags(currentModel);
		logger.setUnitLabel(currentModel.getLabel());
		logger.setLastUnit(currentModel);
		scheduleFinish();
	}

	@Override
	protected void onDevelopModeEnabled() {
	}

	/**
	 * Overrides super.onCreate().
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_write_migration_data);
		HtLogger.logMethod();

		BitFieldCodec.getInstance();
		BitFieldCodec model = BitFieldCodec.getInstance();
		String currentSlotLabel = model.getLabel();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// ActionBarのタイトルを変更
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.cmn_DataSaveTitle));
		}

		UnitInfo menuState = AppState.getInstance().getMenuState();
		currentModel = menuState;
		// The mode index picks the name-table entry, the data folder and which name of each codec
		// entry is listed.
		int index = AppState.getInstance().getMode();

		EditText modelText = (EditText) findViewById(R.id.modelnameeditText);
		modelText.setText(currentSlotLabel);

		this.fileNameEdit = (EditText) findViewById(R.id.filenameeditText);
		// Example: a name-table text "X" and slot label "Y" give "X>>Y", which buildTimestampName
		// turns into the suggested file name.
		String headLabel = menuState.getNameTable().get(index);
		headLabel += ">>" + currentSlotLabel;
		String defaultFileName = FileStore.getInstance().buildTimestampName(headLabel);
		fileNameEdit.setText(defaultFileName);

		Spinner saveSpinner = (Spinner) findViewById(R.id.savespinner);
		String folderName = FileStore.getInstance().dataFolderName(index);
		// addStorageRoots fills the fileNames field with folder paths and returns the spinner
		// labels; the two lists are matched by position.
		ArrayList<String> saveFolder = FileStore.getInstance().addStorageRoots(
				fileNames, folderName, currentSlotLabel, getApplicationContext());
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_spinner_item, saveFolder);
		arrayAdapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
		saveSpinner.setAdapter(arrayAdapter);
		saveSpinner.setOnItemSelectedListener(spinnerListener);

		// 書き込みボタン
		Button saveBtn = (Button) findViewById(R.id.btn_write);
		saveBtn.setOnClickListener(writeClickListener);

		// Create ListView
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < model.getEntries().size(); i++) {
			// SparseArray.valueAt takes a position, not a key, so the mode index selects the n-th
			// stored name of each entry.
			items.add(model.getEntries().get(i).getNames().valueAt(index));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_multiple_choice, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) super.getView(position, convertView, parent);
				textView.setTextSize(16.0f);
				return textView;
			}
		};
		ListView list = (ListView) findViewById(R.id.migrationItemList);
		list.setAdapter(adapter);
		// Every row starts checked and gets a matching true in itemChecked, so by default all
		// entries are copied.
		for (int i = 0; i < model.getEntries().size(); i++) {
			list.setItemChecked(i, true);
			itemChecked.add(true);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HtLogger.logMethod();
				// Stores the row's state as its CheckedTextView shows it after the tap.
				boolean isChecked = ((CheckedTextView)view).isChecked();
				itemChecked.set(position, isChecked);
			}
		});
	}

	/**
	 * Copies the checked items from the unit data into the loaded frame
	 * and writes the result as a .nab file.
	 *
	 * @param unitInfo
	 * @param slotLabel
	 * @param index
	 * @param saveDirectory
	 * @param filename
	 * @param memo
	 * @return true if write success, false otherwise.
	 */
	private boolean writeMigrationFile(UnitInfo unitInfo, String slotLabel, int index, String saveDirectory, String filename, String memo) {
		HtLogger.logMethod();
		boolean bRetValue = true;

		// The destination starts as the template frame's values, so entries that are not checked
		// keep the template's values.
		int[] pSource = unitInfo.getDataCopy();
		SerialFrame frame = loadFile(slotLabel, index);
		int frameID = frame.getFrameId();
		int[] pDest = frame.getValues();

		BitFieldCodec.getInstance();
		BitFieldCodec codec = BitFieldCodec.getInstance();
		for(int i = 0; i < codec.getEntries().size(); i++)
		{
			if(itemChecked.get(i)) {
				int kind = codec.getEntries().get(i).getKind();
				int size = codec.getEntries().get(i).getSize();
				// Entry fields set the copy range: extra is the start word, weight the end word
				// and limit the bit pattern.
				int srcStartWord = codec.getEntries().get(i).getExtra();
				int srcEndWord = codec.getEntries().get(i).getWeight();
				int srcBitPattern = codec.getEntries().get(i).getLimit();
				codec.copyBits(pSource , pDest, kind, size, srcStartWord , srcEndWord , srcBitPattern);
				int mode = codec.getEntries().get(i).getMode();
				SparseArray<StatusCode> indx = codec.getEntries().get(i).getItems() ;
				// Entries with a nonzero mode and an item table are also remapped in the
				// destination over the same range.
				if(mode != 0 && indx != null)
				{
					codec.remapBits(pDest , srcStartWord , srcEndWord , srcBitPattern , indx);
				}
			}
		}
		// The copy is taken after all entries are merged; it is set even when the write later
		// fails or is blocked.
		migrationValues = new int[pDest.length];
		for(int i = 0; i < pDest.length; i++)
		{
			migrationValues[i] = pDest[i];
		}

		String deviceText = frame.getText();
		boolean saved = FileStore.getInstance().ensureDir(saveDirectory);
		if (saved) {
			String filenameDat = filename + ".nab";
			String filepath = saveDirectory + "/" + filenameDat;
			File duplicate = new File(filepath);
			// An existing file is not overwritten here. It is remembered and the user is asked,
			// and false makes the caller stop.
			if (duplicate.exists()) {
				pendingFile = duplicate;
				showYesNoMessage(deleteCallback, getString(R.string.savedlg_title), getString(R.string.savedlg_labSameFile));
				bRetValue = false;
			} else {
				try {
					// The new frame keeps the template's frame id and text and carries the merged
					// values and the memo.
					SerialFrame migrationFrame = new SerialFrame(frameID, deviceText, pDest, memo);
					saved = FileStore.getInstance().writeBytes(
							saveDirectory, filenameDat, migrationFrame.getFrame());
					if (saved) {
						FileStore.getInstance().scanMediaFile(
								getApplicationContext(), saveDirectory, filenameDat);
					}
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException from building or writing the frame counts as a
					// failed save.
					saved = false;
				}

				bRetValue = saved;
			}
		} else {
			bRetValue = false;
		}
		return bRetValue;
	}

	/**
	 * Validates the input, writes the migration data file and, on success,
	 * opens the menu for the stored model.
	 */
	private void saveMigrationData() {
		UnitInfo menuState = AppState.getInstance().getMenuState();
		int index = AppState.getInstance().getMode();

		String filename = fileNameEdit.getText().toString();
		// Relies on the spinner and fileNames having the same order.
		String saveDir = fileNames.get(selectedIndex);
		EditText memoEdit = (EditText) findViewById(R.id.memoeditText);
		String memo = memoEdit.getText().toString();


		// An empty name stops the save with a toast; a name made only of spaces passes this check.
		if (filename.equals("")) {
			Toaster.showToast(getApplicationContext(),
					getString(R.string.savedlg_none_name), false);
			return;
		} else {
			// A write needs a menu state with a non-null slot map and a non-empty folder path;
			// otherwise an error toast is shown.
			if ((menuState != null) && (menuState.getSlotMapA() != null) && !saveDir.equals("")) {
				BitFieldCodec.getInstance();
				String currentSlotLabel = BitFieldCodec.getInstance().getLabel();
				boolean saved = writeMigrationFile(menuState, currentSlotLabel, index, saveDir, filename, memo);
				if (saved) {
					finishLater = true;
					Toaster.showToast(getApplicationContext(), getString(R.string.menu_filesaved), false);
					scheduleFinish();
					// The template is read again only for its frame id, which is the key for the
					// MasterDatabase lookup; openScreen runs only if a model is found.
					SerialFrame loadedFile = loadFile(currentSlotLabel, index);
					int frameId = loadedFile.getFrameId();
					MasterDatabase masterDB = MasterDatabase.getInstance();
					UnitInfo storedModel = masterDB.loadModelInfo(frameId);

					if (storedModel != null)
					{
						AppState logger = AppState.getInstance();
						logger.selectUnit(storedModel);
						logger.setSaved(true);
						logger.bindUnit(storedModel);
						logger.setUnitFlags(storedModel);
						logger.setUnitLabel(storedModel.getLabel());
						logger.setLastUnit(storedModel);
						// migrationValues was filled by writeMigrationFile in this same call, so
						// it holds the values just written.
						AppState.getInstance().applyCurrentBits(migrationValues, (byte)5, false);
						AppState.getInstance().setDisplayModel(storedModel);
						openScreen(ActvMenuContentsList.class);
					}
				}
			} else {
				Toaster.showToast(getApplicationContext(),
						getString(R.string.savedlg_ErrorArg), true);
			}
		}
	}

	/**
	 * Builds NAB/<data folder for slot>/<label> and returns the first frame found there; since the
	 * path starts with NAB, loadFiles reads it from assets. With no readable .nab file there,
	 * get(0) throws IndexOutOfBoundsException.
	 */
	private SerialFrame loadFile(String fullName, int slot) {
		String dirPath = "NAB"
			+ "/" + FileStore.getInstance().dataFolderName(slot)
			+ "/" + fullName;
		loadFiles(dirPath);
		return loadedFiles.get(0);
	}

	private void loadFiles(String dirPath) {
		HtLogger.logMethod();
		FileStore store = FileStore.getInstance();
		// paths starting with "NAB" are read from the app's assets
		boolean isAssets = dirPath.startsWith("NAB");
		// This local list is separate from the fileNames field, which stays untouched.
		ArrayList<String> fileNames = isAssets
				? store.listAssets(getApplicationContext(), dirPath, null)
				: store.listFileNames(dirPath, null);
		// Cleared first, so loadedFiles holds only this folder, in listing order.
		loadedFiles.clear();
		for (String fileName : fileNames) {
				// Only names whose extension is exactly "nab" are read.
				if (!store.getExtension(fileName).equals("nab")) {
				continue;
			}
			try {
				byte[] fileBytes = store.readBytes(
						dirPath, fileName, isAssets, getApplicationContext());
				SerialFrame merger = new SerialFrame(fileBytes, fileName, dirPath);
				loadedFiles.add(merger);
			} catch (IOException e) {
				/* do not load */
			}
		}
	}

	/**
	 * Overrides super.onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Overrides super.onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		HtLogger.logMethod();
		// Registers this screen's id as the current screen on each resume.
		AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_WRITEDATA);
	}

	@Override
	protected void refreshScreen() {
	}
}
