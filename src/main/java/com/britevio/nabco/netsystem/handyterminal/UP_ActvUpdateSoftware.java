/*
 * Lets the operator pick an .nsw update file, checks it against the connected unit, and writes the
 * file's data blocks to the unit over a command session. On creation, a single-thread pool first
 * parses the remembered file, if there is one, and then queries the unit's version and count
 * values. Because the pool has one thread, the file load finishes before the query starts.
 * Parsing, querying and uploading all run off the main thread and report back through post-style
 * calls that show messages, progress and a screen refresh. refreshScreen compares the unit's
 * values with the parsed file to decide whether the start button is enabled.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.CommandSession;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.FileStore;
import com.britevio.nabco.netsystem.handyterminal.settings.NswMessage;
import com.britevio.nabco.netsystem.handyterminal.display.CommException;
import com.britevio.nabco.netsystem.handyterminal.display.DialogInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.ValueHolder;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UP_ActvUpdateSoftware extends BaseActivity {

	/**
	 * Path of the chosen update file. It is written by onCreate or onActivityResult before
	 * loadFileTask runs, and on destroy it is saved or cleared depending on the check box.
	 */
	private String filePath = "";
	private CheckBox rememberPathBox = null;
	/**
	 * Set while a file-selection activity is open so repeated taps launch it only once;
	 * onActivityResult clears it for any request code.
	 */
	private boolean busy = false;
	/**
	 * Parsed update file shared between the loader thread, refreshScreen and the start button. It
	 * is null until a load succeeds and is reset to null on a parse error.
	 */
	private NswMessage updateFile = null;
	/**
	 * When true, the back key asks for confirmation instead of finishing. The upload sets it
	 * before sending data and clears it only after the final command succeeds, so a failure in
	 * between leaves it set.
	 */
	private boolean updateInProgress = false;
	/**
	 * Read once in onCreate; when true, the upload pauses after every block.
	 */
	private boolean usesLaunchApp = false;

    /**
     * Parses filePath into updateFile on a worker thread, then always dismisses progress and
     * refreshes, whatever the outcome.
     */
    private Runnable loadFileTask = new Runnable() {
		@Override
		public void run() {
			postMessageWithCode("", getResources().getString(R.string.swupdate_prog_fileLoading), false, 0);

			try {
		        UnitInfo unitInfo = AppState.getInstance().getMenuState();
				updateFile = new NswMessage(filePath);
				// Only a file whose serial matches the current unit under isSameModel gets a label
				// and prefix; otherwise updateFile stays set, but refreshScreen still disables the
				// start button.
				if ( isSameModel(unitInfo.getCode(), updateFile.getSerialNumber()) )
				{
					updateFile.setCheckDigit(unitInfo.getCode());
					UnitInfo model = MasterDatabase.getInstance().loadModelInfo(updateFile.getSerialNumber());
					int selectedIndex = AppState.getInstance().getMode();
					if ( model != null )
					{
						// The label is taken from the model's name table at the index given by the
						// current mode.
						updateFile.setLabel(model.getNameTable().get(selectedIndex));
						updateFile.setPrefix(model.getPrefix(), model.isUseDotted());
					}
					else
					{
						// if no model information, cannot update software
						updateFile.setLabel(UP_ActvUpdateSoftware.this.getString(R.string.cmnerr_Unknown) );
						// The flag makes refreshScreen disable the start button, since it enables
						// it as !isFlag().
						updateFile.setFlag(true);
						postMessageWithFlag(UP_ActvUpdateSoftware.this.getResources().getString(R.string.swupdate_old_handy), false);
					}
				}
				else
				{
					postMessageWithFlag(getResources().getString(R.string.swupdate_prog_forOtherDevice), false);
				}
			}
			catch (IOException|NumberFormatException e) {
				// Dropping the half-built file makes refreshScreen show "-" placeholders and keep
				// the start button disabled.
				updateFile = null;
				postMessageWithFlag(getResources().getString(R.string.swupdate_prog_fileFormatErr), false);
			}
		    postDismissProgress();
		    postRefresh();
		}
    };

    /**
     * Positive confirms leaving during an update and finishes the activity; the other buttons keep
     * the screen open.
     */
    private ActionCallback backDialogCallback = new ActionCallback() {
		@Override
		public void onNegative() {
			// nop
		}

		@Override
		public void onPositive() {
			scheduleFinish();
		}

		@Override
		public void onNeutral() {
			// nop
		}
    };

    /**
     * Passed with the refusal messages in refreshScreen; its positive button finishes the
     * activity.
     */
    private ActionCallback downgradeDialogCallback = new ActionCallback() {
		@Override
		public void onNegative() {
			// nop
		}

		@Override
		public void onPositive() {
			scheduleFinish();
		}

		@Override
		public void onNeutral() {
			// nop
		}
    };

    @Override
    protected void onDevelopModeEnabled() {
    }

	/**
	 * Returns true so the long click counts as handled even when there is no path to show.
	 */
	private boolean showFilePathToast()
    {
		if ( filePath != null && !filePath.equals("") )
		{
			Toaster.showToast(getApplication(), filePath, true);
		}
    	return true;
    }

    /**
     * Accepts only a non-empty path that exists in the file store and whose extension is exactly
     * "nsw".
     */
    private boolean isNswFile(String path)
    {
		if ( path == null || path.equals("") )
    	{
			return false;
    	}

		FileStore store = FileStore.getInstance();

		if ( store.exists2(path) == false )
		{
			return false;
		}

		String ext = store.getExtension(path);

		return ext.equals("nsw");
    }

	/**
	 * Most serials match when both share the same value after integer division by 1000. For the
	 * 200327xxx group, only the last digits are compared. Example: 200327005 and 200327115 match
	 * because 5 == 5, while 200059001 and 200060001 do not match because 200059 != 200060.
	 */
	private boolean isSameModel(int serial1, int serial2) {
		int first = serial2 / 1000;
		boolean isSame = false;

		if (first * 1000 == 200327000) {
			if (serial2 % 10 == serial1 % 10) {
				isSame = true;
			}
		} else {
			if (serial1 / 1000 == first) {
				isSame = true;
			}
		}
		return isSame;
	}

    /**
     * Finishes directly unless an update is marked in progress; in that case it asks first.
     */
    @Override
	protected void onBackRequested() {
		if ( updateInProgress )
		{
			showOkIgnoreDialog(backDialogCallback, getString(R.string.swupdate_dlgTitle), getString(R.string.swupdate_back_no_rom));
		}
		else
		{
			scheduleFinish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.up_actv_update_software);
		// Makes the result canceled unless a complete upload later sets RESULT_OK.
		this.setResult(RESULT_CANCELED);
		// One thread keeps the queued file load ahead of PrepareThread, so the unit query never
		// overlaps the parse.
		ExecutorService pool = Executors.newFixedThreadPool(1);

		rememberPathBox = (CheckBox) findViewById(R.id.cbxRememberPath);

		String lastPath = AppState.getInstance().getSwUpdatePath(getApplicationContext());
		// The saved path is reused only if it still points to an existing .nsw file; the check box
		// is then ticked so the path stays remembered.
		if ( isNswFile(lastPath) )
		{
			filePath = lastPath;
			pool.execute(loadFileTask);
			rememberPathBox.setChecked(true);
		}

		final UnitInfo unitInfo = AppState.getInstance().getMenuState();

		Button btn = (Button) findViewById(R.id.btnStartUpdate);
		btn.setOnClickListener(v -> {
			if ( updateFile != null )
			{
				if (checkClickLock()) {
					return;
				}
				// Starts the upload with the blocks parsed from the current file; the button does
				// nothing while no file is loaded.
				new UploadThread(unitInfo, updateFile.getFrames()).start();
			}
		});

		btn = (Button) findViewById(R.id.btnFileSelect);
		btn.setOnClickListener(v -> launchFileSelect(false));

		LinearLayout layout = (LinearLayout) findViewById(R.id.llFilePathArea);
		layout.setOnClickListener(v -> launchFileSelect(false));
		layout.setOnLongClickListener(v -> showFilePathToast());

		usesLaunchApp = AppState.getInstance().isLaunchAppEnabled();
		if ( usesLaunchApp )
		{
			Toaster.showToast(getApplicationContext(), getString(R.string.swupdate_use_la), false);
		}

		if ( !isHandyLibraryInstalled() )
		{
			Toaster.showToast(getApplicationContext(), getString(R.string.swupdate_noExistLibrary), false);
		}

		pool.execute(new PrepareThread(unitInfo));
		// Shutdown lets the queued tasks run to completion but accepts no new ones.
		pool.shutdown();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		HtLogger.logMethod();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.swupdate_menu, menu);

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// remember the selected path only when the check box is on
		String path = rememberPathBox.isChecked() ? filePath : "";
		AppState.getInstance().setSwUpdatePath(getApplicationContext(), path);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		HtLogger.logMethod();
		// Only the file-list menu entry is handled; it forces the built-in file picker.
		if ( item.getItemId() != R.id.menu_search_filelist )
		{
			return false;
		}
		launchFileSelect(true);
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		HtLogger.logMethod();
		AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_UP_SWUPDATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		HtLogger.logMethod();
		switch ( requestCode )
		{
    		// Result from the built-in file picker, which returns the path under "file_path".
    		case 20:
    		{
    			if (resultCode == RESULT_OK)
    			{
					filePath = data.getStringExtra("file_path");
    				Thread th = new Thread(loadFileTask);
    				th.start();
    			}
    			break;
    		}

    		// Result from the external library activity, which returns the path under "nsw_path".
    		case 30:
    		{
    			if (resultCode == RESULT_OK)
    			{
    		        filePath = data.getStringExtra("nsw_path");
    		        Thread th = new Thread(loadFileTask);
    		        th.start();
    			}
    			break;
    		}
		}

		// Clears the guard for any result, including cancellation, so selection can be opened
		// again.
		busy = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the external library activity when it is installed and flagForce is false, otherwise
	 * the built-in picker filtered to .nsw. The request codes 30 and 20 must match the cases in
	 * onActivityResult.
	 */
	private void launchFileSelect(boolean flagForce)
	{
		HtLogger.logMethod();
		// Stops a second picker from opening while the first is still pending.
		if ( busy ) return; // already launched?

		busy = true;

		Intent intent;
		int animIn, animOut;

		if ( isHandyLibraryInstalled() && !flagForce )
		{
			UnitInfo unitInfo = AppState.getInstance().getMenuState();

			intent = new Intent();
			intent.setClassName("com.britevio.nabco.netsystem.handylibrary",
								"com.britevio.nabco.netsystem.handylibrary.ActvLaunch");
			intent.putExtra("developMode", AppState.getInstance().isFlagQ());
			intent.putExtra("modelId", unitInfo.getCode());
			intent.putExtra("deviceName", unitInfo.getShortName());
			intent.putExtra("softwareRev", unitInfo.getSeqNo());
			// Passes the unit's code, short name and count value so the library can offer matching
			// files.
			startActivityForResult(intent, 30);
			animIn = R.anim.slide_from_right;
			animOut = R.anim.slide_to_left;
		}
		else
		{
			intent = new Intent(getApplicationContext(), UP_ActvFileSelect.class);
			intent.putExtra("extention_filter", "nsw");
			startActivityForResult(intent, 20);
			animIn = R.anim.fade_in;
			animOut = 0;
		}

		overridePendingTransition(animIn, animOut );
	}

    /**
     * Shows the unit's current values next to the file's values and decides whether the start
     * button is enabled.
     */
    @Override
    protected void refreshScreen()
    {
        UnitInfo unitInfo = AppState.getInstance().getMenuState();
		int selected = AppState.getInstance().getMode();

		TextView tv = (TextView) findViewById(R.id.tvFilePath);
		tv.setText(filePath);

		// A marked unit shows the unknown-model text instead of a name-table entry.
		if (unitInfo.isMarkedFlag()) {
			Toaster.setText((TextView) findViewById(R.id.tvBfModelName),
					getString(R.string.cmnerr_Unknown));
		} else {
			Toaster.setText((TextView) findViewById(R.id.tvBfModelName),
					unitInfo.getNameTable().get(selected));
		}
		Toaster.setIntText((TextView) findViewById(R.id.tvBfModelId), unitInfo.getCode());
		Toaster.setText((TextView) findViewById(R.id.tvBfSwRev), unitInfo.getDisplayName());
		Toaster.setIntText((TextView) findViewById(R.id.tvBfBootRev), unitInfo.getExtraIndexA());

		if ( updateFile == null )
		{
			Toaster.setText((TextView) findViewById(R.id.tvAfModelId), "-");
			Toaster.setText((TextView) findViewById(R.id.tvAfSwRev), "-");
			Toaster.setText((TextView) findViewById(R.id.tvAfModelName), "-");
		}
		else
		{
			Toaster.setIntText((TextView) findViewById(R.id.tvAfModelId), updateFile.getSerialNumber());
			Toaster.setText((TextView) findViewById(R.id.tvAfSwRev), updateFile.formatValue());
			Toaster.setText((TextView) findViewById(R.id.tvAfModelName), updateFile.getLabel());
		}

    	Button btn = (Button) findViewById(R.id.btnStartUpdate);
		// With develop flag Q set, any matching file enables the button. Otherwise two value
		// checks can disable it, and in the remaining case it depends on the file flag.
		if ( updateFile != null && isSameModel(unitInfo.getCode(), updateFile.getSerialNumber()) )
		{
	    	if (AppState.getInstance().isFlagQ()) {
				btn.setEnabled(true);
			} else if (((unitInfo.getCode() / 1000 == 200027 || unitInfo.getCode() / 1000 == 200219) &&
					unitInfo.getExtraIndexA() == 89 && updateFile.getCount() < 1050) ||
					((unitInfo.getCode() / 1000 == 200027 || unitInfo.getCode() / 1000 == 200219) &&
							unitInfo.getExtraIndexA() == 103 && updateFile.getCount() < 1135)) {
				// Example: code 200027123 gives 200027; with extraIndexA 89 and a file count of
				// 1049, which is below 1050, the button is disabled. With extraIndexA 103, the
				// file count must be below 1135 for this branch.
				btn.setEnabled(false);
				showTestMessage(downgradeDialogCallback, getString(R.string.swupdate_notAllowedDowngradeTitle),
						getString(R.string.swupdate_notAllowedDowngradeMsg));
			} else if ((unitInfo.getCode() / 1000 == 200059 && unitInfo.getSeqNo() >= 81) &&
					updateFile.getCount() < 81) {
				// Example: code 200059010 gives 200059; with a unit count of 81 and a file count
				// of 80, the button is disabled.
				btn.setEnabled(false);
				showTestMessage(downgradeDialogCallback, getString(R.string.swupdate_notAllowedDowngradeTitle),
						getString(R.string.swupdate_notAllowedDowngradeMsg2));
			} else {
				btn.setEnabled(!updateFile.isFlag());
			}
		}
		else
		{
			btn.setEnabled(false);
		}
    }

    /**
     * Reads the unit's version values after the prepare request and stores them in the shared
     * UnitInfo that refreshScreen displays.
     */
    private class PrepareThread extends Thread {
    	UnitInfo deviceInfo;

    	private PrepareThread(UnitInfo deviceInfo) {
			this.deviceInfo = deviceInfo;
    	}

    	@Override
    	public void run() {
    		CommandSession session = MessageDispatcher.getInstance().getSession();
			session.clearPackets();

			postMessageWithCode("", getResources().getString(R.string.com_dlg_wait_progress), false, 0);

			// Nothing is read unless the prepare request is acknowledged; the refresh and the
			// transport cleanup below still run.
			if ( session.sendPrepareRequest(true,
					                         deviceInfo.getExtraCounter(),
					                         deviceInfo.getPartCount(),
					                         null) == StatusCode.ACK )
			{
				// One holder is reused for every read, and each result is applied only when its
				// read returns ACK.
				ValueHolder<int[]> vh = new ValueHolder<>();

				if ( session.readVersionInto(deviceInfo.getExtraCounter(),
						                      deviceInfo.getPartCount(),
						                      vh) == StatusCode.ACK )
				{
					deviceInfo.setExtraIndexA((int) Toaster.toUnsigned(true, vh.getValue()));
				}

				if ( session.readCountInto(deviceInfo.getExtraCounter(),
						                    deviceInfo.getPartCount(),
						                    vh) == StatusCode.ACK )
				{
					deviceInfo.setSeqNo((int) Toaster.toUnsigned(true, vh.getValue()));
				}
                if( deviceInfo.isHasLevelTwo() )
				{
					if ( session.readHwVersion(deviceInfo.getExtraCounter(),
											   deviceInfo.getPartCount(),
												vh) == StatusCode.ACK )
					{
						deviceInfo.setVersionIndex((int) Toaster.toUnsigned(true, vh.getValue()));
					}

					// A version index of -1 marks the update as in progress so leaving requires
					// confirmation.
					if ( deviceInfo.getVersionIndex() == -1 )
					{
						updateInProgress = true;
						postMessageWithFlag(getString(R.string.swupdate_no_rom), false);
					}
				}
			}
			postRefresh();
			postDismissProgress();
			session.clearTransport();
    	}
    }

    /**
     * Runs the upload sequence on its own thread, blocking on dialogs. Each failed step calls
     * throwErrorCode with its own number from 1 to 7, so the failure message tells the steps
     * apart.
     */
    private class UploadThread extends Thread {
    	UnitInfo deviceInfo;
    	ArrayList<int[]> blocks;

    	private UploadThread(UnitInfo deviceInfo, ArrayList<int[]> blocks) {
			this.deviceInfo = deviceInfo;
			this.blocks = blocks;
    	}

    	@Override
    	public void run() {
    		CommandSession session = MessageDispatcher.getInstance().getSession();

        	try {
				// awaitResult blocks this worker thread until the user answers; anything but
				// positive ends the run, with no result change.
				if (showConfirmDialog(
						getString(R.string.swupdate_dlgTitle),
						getString(R.string.swupdate_dlgMsg_start),
						true,
						getString(R.string.cmn_yes),
						getString(R.string.cmn_no),
						null).awaitResult() == DialogInfo.ButtonType.POSITIVE) {

					session.clearPackets();
					postMessageWithCode(getString(R.string.swupdate_dlgTitle),
							getString(R.string.swupdate_dlgMsg_prepare),
							false, 0);

					// Order matters: prepare, close request, then timed command 5, and only after
					// that the data blocks.
					if (session.sendPrepareRequest(true,
											       deviceInfo.getExtraCounter(),
											       deviceInfo.getPartCount(),
											       null) != StatusCode.ACK) {
						throwErrorCode(1);
					}

					if (session.requestClose(deviceInfo.getExtraCounter(),
							                  deviceInfo.getPartCount(),
											  true) != StatusCode.ACK) {
						throwErrorCode(2);
					}

					// set to "writing firmware" state
					updateInProgress = true;

					// The flag is already set here, so if this or any later step fails, leaving
					// will ask for confirmation.
					if (session.sendTimedCommand(deviceInfo.getExtraCounter(),
											      deviceInfo.getPartCount(),
											      5) != StatusCode.ACK) {
						throwErrorCode(3);
					}

					// Switches the progress dialog to counted mode with one step per block;
					// updateProgress receives the index of each block sent.
					postMessageWithCode(getString(R.string.swupdate_dlgTitle),
							            getString(R.string.swupdate_dlgMsg_sendData), true, blocks.size());
					// Blocks are sent in list order and the first failed send stops the upload.
					for (int i = 0; i < blocks.size(); ++i) {
						int[] data = blocks.get(i);
						if (session.sendDataBlock(deviceInfo.getExtraCounter(),
								                   deviceInfo.getPartCount(),
												   data)) {
							updateProgress(i);
						} else {
							throwErrorCode(4);
						}

						// When the launch-app setting is enabled, a 100 ms pause follows every
						// block.
						if ( usesLaunchApp )
						{
							try {
				                Thread.sleep(100);
			                }
		                	catch (InterruptedException ex) {
		                	}
						}
					}
					if (session.sendTimedCommand(deviceInfo.getExtraCounter(),
											      deviceInfo.getPartCount(),
											      2) != StatusCode.ACK) {
						throwErrorCode(5);
					}
					// writing firmware finished
					updateInProgress = false;

					// Runs only after timed command 2 is acknowledged, which ends the in-progress
					// state.
					postDismissProgress();
					postMessageWithFlag(getString(R.string.swupdate_toast_upsuccess), false);

					// A single OK button; on positive, the unit gets a close request with false
					// followed by a new prepare request.
					if (showConfirmDialog(getString(R.string.swupdate_dlgTitle),
							              getString(R.string.swupdate_dlgMsg_reboot), false,
							              getString(R.string.cmn_ok),
							              null, null).awaitResult() == DialogInfo.ButtonType.POSITIVE) {

						postMessageWithCode("", getResources().getString(R.string.com_dlg_wait_progress), false, 0);
						if (session.requestClose(deviceInfo.getExtraCounter(),
								                  deviceInfo.getPartCount(),
												  false) != StatusCode.ACK) {
							throwErrorCode(6);
						}

						if (session.sendPrepareRequest(true,
												deviceInfo.getExtraCounter(),
												       deviceInfo.getPartCount(),
												       null) != StatusCode.ACK) {
							throwErrorCode(7);
						}
						postDismissProgress();
					}
					// RESULT_OK is set only after every step above succeeds.
					setResult(RESULT_OK);
					postNow();
				}
			}
        	catch (InterruptedException ex) {
	        	postMessageWithFlag(getString(R.string.swupdate_toast_interrupted), true);
        	}
        	catch (CommException ex) {
	        	// The error code is appended to the failure text so the failed step can be
	        	// identified.
	        	postMessageWithFlag(getString(R.string.swupdate_toast_upfail) + ex.errorCode, true);
        	}
        	finally {
	        	// Runs on success, cancellation and failure alike, so the progress dialog never
	        	// stays open and the transport is always cleared.
	        	postDismissProgress();
	        	session.clearTransport();
	        }
    	}
    }
}
