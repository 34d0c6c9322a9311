/*
 * Base class for the terminal's screens that centralizes dialogs, progress indicators, test-run
 * timers, click locking and the reaction to a lost communication signal. Worker threads never
 * touch views directly: the post*, send*, showConfirmDialog and showErrorResult methods wrap their
 * arguments in a DialogInfo and send a numbered message to the handler, whose switch turns each
 * code into the matching show, dismiss, finish or start-activity call. Confirmation dialogs return
 * an AsyncResult that a background caller can block on until a button click stores the choice.
 * onResume resets the lock and test flags and points the MessageDispatcher singleton's listeners
 * at this screen. Test runs arm a delayed message 10 that, unless cancelled first, ends the run
 * according to the dispatcher's current mode.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.BeepPlayer;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseManager;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.comm.TickListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.TriggerListener;
import com.britevio.nabco.netsystem.handyterminal.core.model.NamedRange;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.bluetooth.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.display.AsyncResult;
import com.britevio.nabco.netsystem.handyterminal.display.CommException;
import com.britevio.nabco.netsystem.handyterminal.display.DialogInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;

/**
 * Subclasses supply refreshScreen, onBackRequested and onDevelopModeEnabled and may override
 * onProgressPosted; the dialog, lock and test plumbing below is shared by all of them.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Holds the last dialog built by showViewDialog, so dismissDialog can close view-based dialogs
	 * such as the password and text-size lists from inside their own click handlers.
	 */
	private AlertDialog alertDialog = null;			// 汎用ダイアログ
	/**
	 * Holds the last dialog built by showMessageDialog; dismissMessageDialog closes it, and
	 * handler message 138 closes it together with alertDialog.
	 */
	private AlertDialog messageDialog = null;
	/**
	 * At most one progress dialog exists at a time: showProgressDialog dismisses the previous one
	 * before creating the next, and dismissProgress nulls the field so a later updateProgress does
	 * nothing.
	 */
	private ProgressDialog progressDialog = null;   // プログレスダイアログ
	/**
	 * Always this instance, so the instanceof checks in the listeners and callbacks test the
	 * concrete subclass and let DeviceActivity and ActvLaunch screens react differently.
	 */
	private Activity currentActivity = this;
	/**
	 * Set by checkClickLock to refuse repeated taps; cleared by any dialog button, by handler
	 * messages 129, 138, 139 and 200, by a null view in showViewDialog, and by onResume.
	 */
	private boolean clickLocked = false;
	/**
	 * Separate lock for taps inside dialogs, taken by checkDialogLock and released by
	 * resetDialogLock or onResume; it does not interact with clickLocked.
	 */
	private boolean dialogLocked = false;
	/**
	 * True from startTestRun until onTestStopped or showCommError; while set, onPause calls
	 * startTestCommand, the same dispatcher call message 10 makes in modes 0 and 1.
	 */
	private boolean testRunning = false;
	/**
	 * True from startTestMode until stopTestMode or showStartError; while set, onPause calls
	 * suspendTest, the call message 10 makes in mode 2.
	 */
	private boolean testMode = false;
	/**
	 * Set once a delayed finish is queued by scheduleFinish or startWaitDelay; both lock checks
	 * then refuse every tap until onResume clears it.
	 */
	private boolean finishing = false;
	/**
	 * Last code passed to showErrorDialog or getErrorText; stopCallback, errorCallback and
	 * showProtocolError read it to decide whether the screen should finish.
	 */
	protected int errorCode = 0;
	/**
	 * When false, a lost signal still notifies a DeviceActivity but shows no dialog and leaves
	 * signalLost unset.
	 */
	private boolean signalWatchEnabled = true;
	private boolean signalLost = false;
	/**
	 * Marks a deliberate close of this screen; onPause then plays the slide-back animation.
	 * onDestroy clears it again.
	 */
	protected boolean finishLater = false;
	/**
	 * Bound by bindBackButton to the view with id back when the current layout has one; otherwise
	 * it stays null.
	 */
	protected Button backButton = null;
	
	/**
	 * Registered as the dispatcher's trigger listener in every onResume, so the screen currently
	 * in front receives the signal-loss event.
	 */
	private TriggerListener signalLostListener = new TriggerListener() {
		
		@Override
		public void onTrigger() {
			HtLogger.logMethod();
			
			// A DeviceActivity is told about the loss whether or not watching is enabled; the
			// dialog below is the part that signalWatchEnabled controls.
			if (currentActivity instanceof DeviceActivity) {
				DeviceActivity devAct = (DeviceActivity)currentActivity;
				devAct.onConnectionLost();
			}
			if (signalWatchEnabled) {
				// Any test spinner and the beeper are cleared before the OK dialog appears;
				// pressing OK then runs closeCallback.
				dismissProgress();
				BeepPlayer.getInstance().disableBeep();
				// The signalLost flag holds back the automatic finish in stopCallback,
				// errorCallback and showCommException until closeCallback clears it.
				signalLost = true;
				showTestMessage(closeCallback, 
								getResources().getString(R.string.launch_CommPortSignalDisappeared), 
								getResources().getString(R.string.launch_RebootorRetryConnect));
			}
		}
	};
	/**
	 * Registered as the dispatcher's tick listener in onResume; each tick brings ActvLaunch back
	 * unless this screen already is one. FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an
	 * existing ActvLaunch in the task rather than stacking another copy on top of them.
	 */
	private TickListener returnListener = new TickListener() {
		
		@Override
		public void onTick() {
			HtLogger.logMethod();
			if (!(currentActivity instanceof ActvLaunch)) {
				Intent intent = new Intent(getApplicationContext(), ActvLaunch.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	};

	/**
	 * Constructed without an explicit Looper, so it runs on the looper of the thread that creates
	 * the activity, which for an Android activity is the main thread; every view change requested
	 * by the post methods happens here. Returning false only lets Handler's own handleMessage run
	 * afterwards.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			HtLogger.logMethodWith("handler ms.what;" + msg.what);
			
			// Messages sent without an object, such as 1, 2, 10, 129, 138, 600 and 700 from this
			// class, leave dlg null; only the cases that need a DialogInfo read its fields.
			DialogInfo dlg = (DialogInfo)msg.obj;
			switch (msg.what) {
			// Sent by sendStartIntent; finished true plays the forward slide used by openScreen,
			// false the backward slide used when leaving a screen.
			case 0:
				Intent intent = dlg.intent;
				startActivity(intent);
				if (dlg.finished) {
					overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
				} else {
					overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
				}
				break;
			// Code 1 comes from postNow, postDelayedCheck and scheduleFinish; setting finishLater
			// makes onPause play the backward slide while the screen closes.
			case 1:
				HtLogger.logData("HAND_FINISH_ACTIVITY_LATER");
				finishLater = true;
				finish();
				break;
			// Code 2 comes from startWaitDelay; the wait spinner it showed is dismissed before the
			// screen finishes.
			case 2:
				HtLogger.logData("HAND_FINISH_ACTIVITY_LATER_DELAY");
				finishLater = true;
				dismissProgress();
				finish();
				break;
			// 汎用ダイアログ
			case 100:
				// Code 100 comes from showConfirmDialog and showErrorResult and carries the
				// AsyncResult the dialog's button will fill.
				showDialogRequest(dlg);
				break;
			// 汎用ダイアログ
			case 101:
				// Code 101 comes from postCodeDialog, so the code-to-message lookup and any toast
				// or dialog it produces happen on this thread.
				showCodeMessage(dlg.listener, dlg.requestCode);
				break;
			// 汎用ダイアログ
			case 102:
				// Code 102 comes from postViewDialog; caption, positiveLabel and negativeLabel are
				// read back as the positive, negative and neutral labels.
				showDialogWithView(dlg.listener, dlg.title, dlg.anchorView, dlg.caption, dlg.positiveLabel, dlg.negativeLabel);
				break;
			// Code 200 only releases the click lock.
			case 200:
				resetClickLock();
				break;
			case 120:
				showMessage(dlg.title, dlg.message);
				break;
			// Code 129 is sent by postDismissProgress; both codes also release the click lock so
			// the screen accepts taps again.
			case 129:
			case 139:
				dismissProgress();
				resetClickLock();
				break;
			case 130:
				showMessageWithCode(dlg.title, dlg.message, dlg.requestCode);
				break;
			// Code 131 comes from postProgressUpdate, which carries the new value in requestCode.
			case 131:
				updateProgress(dlg.requestCode);
				break;
			// Code 138 comes from postCloseTestDialog and closes both stored dialogs before
			// unlocking taps.
			case 138:
				dismissMessageDialog();
				dismissDialog();
				resetClickLock();
				break;
			// Codes 140 and 141 come from postMessageWithFlag; its flag picks the code and is
			// passed on unchanged as Toaster's third argument.
			case 140:
				Toaster.showToast(getApplicationContext(), dlg.message, false);
				break;
			case 141:
				Toaster.showToast(getApplicationContext(), dlg.message, true);
				break;
			case 122:
				// Code 122 comes from postProgressDialog; cancellable true keeps the dialog
				// centered and dim false leaves the default dimming in place.
				showProgress(dlg.listener, dlg.title, dlg.message, dlg.caption, 
								dlg.positiveLabel, dlg.negativeLabel, true, false);
				break;
			case 600:
				// Code 600 comes from postRefresh; code 700 from postProgress, whose value travels
				// in arg1.
				refreshScreen();
				break;
			case 700:
				onProgressPosted(msg.arg1);
				break;
				
			// HAND_FINISH_TEST_DLG
			case 10:
				HtLogger.logData("HAND_FINISH_TEST_DLG");
				int mode = MessageDispatcher.getInstance().getMode();
				switch (mode) {
				case 0:
				case 1:
					MessageDispatcher.getInstance().startTestCommand();
					finishTest();
					break;
				case 3:
					MessageDispatcher.getInstance().stopTestDevice();
					endTestSession();
					break;
				case 4:
					MessageDispatcher.getInstance().acknowledgeTest();
					endTestSession();
					break;
				case 2:
					MessageDispatcher.getInstance().suspendTest();
					abortTest();
					break;
				default:
					break;
				}
				MessageDispatcher.getInstance().setMode(-1);
				break;
			}
			
			return false;
		}
		
	});
	/**
	 * Receives which dialog button was pressed; a dialog may be shown with a null callback, in
	 * which case a click only releases the click lock.
	 */
	public interface ActionCallback {
		public void onPositive();
		public void onNegative();
		public void onNeutral();
	}
	/**
	 * Same three buttons, each handed back the value that was passed when the dialog was built.
	 */
	public interface ValueCallback<T> {
		public void onPositiveValue(T value);
		public void onNegativeValue(T value);
		public void onNeutralValue(T value);
	}
	/**
	 * Attached by startTest to the start-test progress dialog, which carries only a negative stop
	 * button, so onNegative is the only method that does work.
	 */
	private ActionCallback testStartCallback = new ActionCallback() {
		
		@Override
		public void onPositive() {
		}
		
		@Override
		public void onNegative() {
			HtLogger.logMethod();
			// Local cleanup runs before suspendTest, then a wait spinner replaces the dismissed
			// test dialog and stays until something dismisses or replaces it.
			abortTest();
			MessageDispatcher.getInstance().suspendTest();
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
		}

		@Override
		public void onNeutral() {
		}
	};
	/**
	 * Used by startTimedTest: the positive button, when a label was given, retries the last
	 * command; the negative one ends the run.
	 */
	protected ActionCallback testCallback = new ActionCallback() {
		
		@Override
		public void onPositive() {
			HtLogger.logMethod();
			MessageDispatcher.getInstance().retryLastCommand();
		}
		@Override
		public void onNegative() {
			HtLogger.logMethod();
			// finishTest dismisses the test spinner first, so the showMessage that follows creates
			// the wait spinner instead of being dismissed along with it.
			finishTest();
			MessageDispatcher.getInstance().startTestCommand();
			showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
		}
		@Override
		public void onNeutral() {
		}
	};
	/**
	 * Intended as the callback of an error dialog: on OK it finishes the screen for error codes 2
	 * and 3, unless a signal loss is pending.
	 */
	protected ActionCallback stopCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			HtLogger.logMethod();
			// Example: showErrorDialog(stopCallback, 3, title) shows the access-denied text and
			// stores errorCode 3, so OK queues a finish 300 ms later; with code 1 the screen stays
			// open.
			if ((BaseActivity.this.errorCode == 2)
					|| (BaseActivity.this.errorCode == 3)) {
				// While signalLost is set, the signal dialog's closeCallback decides where the
				// user goes instead.
				if (!signalLost) {
					finishLater = true;
					scheduleFinish();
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
	/**
	 * Same as stopCallback but also finishes for code 1, which showErrorDialog labels as a
	 * timeout.
	 */
	protected ActionCallback errorCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			HtLogger.logMethod();
			if ((BaseActivity.this.errorCode == 1)
					|| (BaseActivity.this.errorCode == 2)
					|| (BaseActivity.this.errorCode == 3)) {
				if (!signalLost) {
					finishLater = true;
					scheduleFinish();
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
	/**
	 * OK handler of the signal-loss dialog shown by signalLostListener.
	 */
	protected ActionCallback closeCallback = new ActionCallback() {

		@Override
		public void onPositive() {
			HtLogger.logMethod();
			// A DeviceActivity handles the loss itself, except when keep-screen-on is set; any
			// other screen returns to ActvLaunch.
			if (currentActivity instanceof DeviceActivity) {
				DeviceActivity devAct = (DeviceActivity)currentActivity;
				if (!AppState.getInstance().isKeepScreenOn()) {
					devAct.onConnectionLost();
				}
			} else {
				Intent intent = new Intent(getApplicationContext(), ActvLaunch.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			// Clearing the flag lets the error callbacks and showCommException finish the screen
			// automatically again.
			signalLost = false;
		}
		@Override
		public void onNegative() {
		}
		@Override
		public void onNeutral() {
		}
		
	};
	/**
	 * Called after a text-size change, a developer-mode change, a test stop and handler message
	 * 600, to redraw the subclass's views.
	 */
	protected abstract void refreshScreen();
	/**
	 * Called by both the back button and the hardware back key, only after the click lock was
	 * taken and finishLater set.
	 */
	protected abstract void onBackRequested();
	/**
	 * Called whenever AppState.consumePending returns true after a password was stored.
	 */
	protected abstract void onDevelopModeEnabled();
	/**
	 * Hook for handler message 700; the default ignores the value.
	 */
	protected void onProgressPosted(int position) {}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        HtLogger.logMethod(); 
        
        // Activity共通設定
    	Context context = getApplicationContext();
        // Theme and license setup use the application context, which outlives this activity.
        context.setTheme(R.style.AppTheme);
        
        LicenseManager manager = LicenseManager.getInstance();
        manager.setContext(context);
        
        // The default handler is process-wide, so each created screen replaces the previous
        // screen's CrashHandler with one bound to itself.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        
    }

    @Override
    protected void onDestroy() {
   		super.onDestroy();
   		finishLater = false;
    }
    @Override
    protected void onPause() {
       super.onPause();
       
       HtLogger.logMethod();
       
       // Leaving the screen mid-run issues the same dispatcher calls that message 10 would make,
       // so the device is not left in a running or test state.
       if (testRunning) {
			MessageDispatcher.getInstance().startTestCommand();
		}
   		if (testMode) {
   			MessageDispatcher.getInstance().suspendTest();
		}
		// アニメーション
   		if (finishLater) {
   			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
   		}
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
		HtLogger.logMethod();

		// Menus without the diff-check item keep the default handling; otherwise its check mark is
		// synced from AppState each time the menu is prepared.
		MenuItem menuItem = menu.findItem(R.id.menu_check_diff);
		if ( menuItem == null )
		{
			return ( super.onPrepareOptionsMenu( menu ) );
		}

		if (AppState.getInstance().isCheckDiff()) {
			menuItem.setChecked(true);
		} else {
			menuItem.setChecked(false);
		}
		
    	return true;
    }
    @Override
	protected void onResume() {
       super.onResume();
       
       HtLogger.logMethod();

	   // Every lock and test flag restarts clean when the screen returns, including finishing, so
	   // a screen that queued a finish but came back accepts taps again.
	   resetClickLock();
	   resetDialogLock();
	   clickLocked = false;
	   dialogLocked = false;
	   testRunning = false;
	   testMode = false;
	   finishing = false;
	   // Keep-screen-on follows the AppState setting at every resume, so a change made on another
	   // screen takes effect here.
	   if (AppState.getInstance().isKeepScreenOn()) {
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	   // Re-registering here points the dispatcher's listeners at the screen being resumed rather
	   // than at the one that was last in front.
	   MessageDispatcher.getInstance().setTriggerListener(signalLostListener);
       MessageDispatcher.getInstance().setTickListener(returnListener);
       bindBackButton();
       bindFooterLongClick();
       // Restarts the footer long-press count that bindFooterLongClick checks.
       AppState.getInstance().resetResume();
    }
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	HtLogger.logMethod();
    	
    }
    /**
     * Layouts without a back view are skipped; a tap goes through the click lock, so fast repeated
     * taps call onBackRequested once.
     */
    protected void bindBackButton() {
	       HtLogger.logMethod();
	       backButton = (Button)findViewById(R.id.back);
	       if (backButton == null) return;
	       backButton.setOnClickListener(v -> {
	    	   HtLogger.logMethod();
	    	   if (checkClickLock()) {return;}
	    	   finishLater = true;
	    	   onBackRequested();
	       });
    }
    /**
     * Returns true when the tap must be ignored: the activity is finishing, a finish is queued, or
     * the lock is already held. Otherwise it takes the lock and returns false, and something later
     * must release it, usually a dialog button or onResume.
     */
    protected boolean checkClickLock() {
    	HtLogger.logMethod();

		if (isFinishing()) {
			HtLogger.logData("isFinishing");
			return true;
		}
    	if (finishing) {
    		HtLogger.logData("mFinishActivity");
    		return true;
    	}
		if (clickLocked) {
    		HtLogger.logData("AlreadyClickLocked");
    		return true;
    	}
		
		// ロック
		clickLocked = true;
		HtLogger.logData("ClickLock!");
		
		return false;
    }
    /**
     * Same checks as checkClickLock against dialogLocked; the two locks are taken and released
     * independently.
     */
    protected boolean checkDialogLock() {
    	HtLogger.logMethod();

		if (isFinishing()) {
			HtLogger.logData("isFinishing");
			return true;
		}
    	if (finishing) {
    		HtLogger.logData("mFinishActivity");
    		return true;
    	}
		if (dialogLocked) {
    		HtLogger.logData("AlreadyClickDlgLocked");
    		return true;
    	}
		
		// ロック
		dialogLocked = true;
		HtLogger.logData("ClickDlgLock!");
		
		return false;
    }
    // クリックロック解除
	protected void resetClickLock() {
		HtLogger.logMethod();
		clickLocked = false;
	}
	// ダイアログのクリックロック解除
	protected void resetDialogLock() {
		HtLogger.logMethod();
		dialogLocked = false;
	}
	public void postRefresh() {
		// Can be called from a worker thread; the redraw itself runs on the handler.
		Message msg = new Message();
		msg.what = 600;
		handler.sendMessage(msg);
	}
	public void postNow() {
		// Queues message 1 with no delay, so the screen finishes on the handler after messages
		// already queued.
		postDelayedCheck(0);
	}
	// Handlerに画面終了メッセージを送る。
	public void postDelayedCheck(int milli) {
		// milli is the delay before finish; unlike scheduleFinish it does not set finishing, so
		// taps still pass the locks in the meantime.
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessageDelayed(msg, milli);
	}
	protected void showStartError(int error) {
		// Leaves test mode and clears the test dialog and timer first, then shows an OK dialog
		// with a null callback, so errorCode is stored but nothing finishes the screen on OK.
		HtLogger.logMethod();
		testMode = false;
       	abortTest();
		showErrorDialog(null, error, 
				getResources().getString(R.string.cmn_menuTest) 
				+ " " + getResources().getString(R.string.cmn_Start) 
				+ " " + getResources().getString(R.string.com_dlg_CommunicationError));
	}
	protected void showCommError(int error) {
		// Same as showStartError for a running test: testRunning is cleared and the title has no
		// start label.
		HtLogger.logMethod();
		testRunning = false;
       	finishTest();
		showErrorDialog(null, error, 
				getResources().getString(R.string.cmn_menuTest) 
				+ " " + getResources().getString(R.string.com_dlg_CommunicationError));
	}
	protected void showErrorDialog(ActionCallback callback, int error, String title) {
		// Maps the error to text: 1 timeout, 2 system error, 4 beam error, 5 stroke error,
		// anything else including 3 access denied. errorCode is stored before the dialog opens so
		// the callback can read it.
		HtLogger.logMethod();
		String message;
		errorCode = error;
		switch (error) {
		case 2:
			message = getResources().getString(R.string.launch_SystemErrorCannotbeConnected);
			break;
		case 1:
			message = getResources().getString(R.string.com_dlg_TimeOut);
			break;
		case 4:
			message = getResources().getString(R.string.com_dlg_BeamError);
			break;
		case 5:
			message = getResources().getString(R.string.com_dlg_StrokeError);
			break;
		default:
			message = getResources().getString(R.string.com_dlg_AccessDenied);
			break;
		}
		showTestMessage(callback, title, message);
	}
	protected void showSelectionDialog(String[] itemValues) {
		// Example: items A, B, C start with A checked; choosing C and pressing OK calls
		// retrySlot(2). Pre-checking item 0 means OK without a tap sends index 0.
		HtLogger.logMethod();
		View v1 = createListView(itemValues);
		resetDialogLock();
		showTestDialog(new ActionCallback() {
			
			@Override
			public void onPositive() {
				HtLogger.logMethod();
				ListView listview = (ListView) v1.findViewById(R.id.lv_item_value);
				if (listview != null) {
					int index = listview.getCheckedItemPosition();
					MessageDispatcher.getInstance().retrySlot(index);
				}
			}
			
			@Override
			public void onNegative() {
			}
			@Override
			public void onNeutral() {
			}
		}, v1);
	}
	protected void showTestDialog(ActionCallback callback, View v) {
		// The title is the test menu label; OK and cancel map to the callback's positive and
		// negative methods.
		showDialogWithView(callback, getString(R.string.cmn_menuTest), v, getString(R.string.cmn_ok), getString(R.string.cmn_cancel), null);
	}
	protected void showTestViewDialog(ActionCallback callback, String title, View v) {
		showDialogWithView(callback, title, v, getString(R.string.cmn_ok), null, null);
	}
	protected void showTestMessage(ActionCallback callback, String title, String message) {
		// A plain-text, non-cancellable dialog with a single OK button; the show helpers here
		// differ only in labels, and a null label leaves that button out.
		showFlaggedMessageDialog(callback, false, title, message, false, getString(R.string.cmn_ok), null, null);
	}
	protected void showOkIgnoreDialog(ActionCallback callback, String title, String message) {
		showFlaggedMessageDialog(callback, false, title, message, false, getString(R.string.cmn_ok), getString(R.string.cmn_ignore), null);
	}
	protected <T> void showEditValueDialog(ValueCallback<T> valueCallback, T value, View v) {
		// Shown with the edit title and save/cancel labels; the value is handed back unchanged to
		// whichever ValueCallback method matches the button.
		showValueDialog(valueCallback, value, getString(R.string.edit_ValueTextTitle), v, getString(R.string.tab_setting), getString(R.string.model_mnuCancel), null);
	}
	public void setTestRunning(boolean testRunning) {
		// Lets collaborators mark a run as active; it only changes what onPause sends to the
		// dispatcher.
		this.testRunning = testRunning;
	}
	protected <T> void showValueListDialog(ValueCallback<T> valueCallback, T value, View v) {
		showValueDialog(valueCallback, value, getString(R.string.menucont_labValueList), v, getString(R.string.menu_btnValueChange), getString(R.string.model_mnuCancel), null);
	}
	protected <T> void showValueEditDialog(ValueCallback<T> valueCallback, T value, String title, View v) {
		showValueDialog(valueCallback, value, title, v, getString(R.string.savedlg_mnuSave), getString(R.string.cmn_cancel), null);
	}
	protected <T> void showYesNoDialog(ValueCallback<T> valueCallback, T value, String title, String message) {
		showValueMessageDialog(valueCallback, value, title, message, false, getString(R.string.cmn_yes), getString(R.string.cmn_no), null);
	}
	protected <T> void showValueConfirm(ValueCallback<T> valueCallback, T value, String title, String message) {
		showValueMessageDialog(valueCallback, value, title, message, false, getString(R.string.cmn_yes), null, getString(R.string.cmn_cancel));
	}
	protected void showYesCancel(ActionCallback callback, String title, String message) {
		showFlaggedMessageDialog(callback, false, title, message, false, getString(R.string.cmn_yes), null, getString(R.string.cmn_cancel));
	}
	protected void showYesNoMessage(ActionCallback callback, String title, String message) {
		showFlaggedMessageDialog(callback, false, title, message, false, getString(R.string.cmn_yes), getString(R.string.cmn_no), null);
	}
	protected void showOkCancel(ActionCallback callback, String title, String message) {
		showFlaggedMessageDialog(callback, false, title, message, false, getString(R.string.cmn_ok), getString(R.string.cmn_cancel), null);
	}
	protected void showClearListDialog(ActionCallback callback, String title, View v) {
		showDialogWithView(callback, title, v, getString(R.string.cmn_qrListClear), null, getString(R.string.cmn_cancel));
	}
	protected void showYesNoCancelMessage(ActionCallback callback, String title, String message) {
		showFlaggedMessageDialog(callback, false, title, message, false, getString(R.string.cmn_yes), getString(R.string.cmn_no), getString(R.string.cmn_cancel));
	}
	protected <T> void showYesNoCancel(ValueCallback<T> valueCallback, T value, String title, String message) {
		showValueMessageDialog(valueCallback, value, title, message, false, getString(R.string.cmn_yes), getString(R.string.cmn_no), getString(R.string.cmn_cancel));
	}
	private View createPasswordView() {
		// Inflates the password entry. Its OK button stores the typed text through
		// AppState.setPassword, enables developer mode when consumePending reports a change, and
		// refreshes with a toast while isFlagQ is true. It then closes alertDialog, the dialog
		// this view is shown in.
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dlg_value_pass_list, 
        		(ViewGroup) findViewById(R.id.layout_root));
        
        Button btn = (Button)v.findViewById(R.id.btn_input_ok);
        if (btn != null)
        	btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EditText edit = (EditText)v.findViewById(R.id.ed_password);
				if (edit != null) {
					AppState.getInstance().setPassword(edit.getText().toString());
					if (AppState.getInstance().consumePending()) {
						onDevelopModeEnabled();
					}
					if (AppState.getInstance().isFlagQ()) {
						refreshScreen();
						Toaster.showToast(getApplicationContext(), getString(R.string.cmn_in_develop), false);
					}
				}
				dismissDialog();
			}
		});

        return v;
	}
	protected View createPasswordScreen(Class<?> nextCls, final boolean requestCode) {
		// The entered text is compared with a fixed literal; a match opens nextCls, with request
		// code 50 when requestCode is true, while any other text, including empty, shows a
		// permission toast. The dialog closes either way.
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.dlg_value_pass_list, 
        		(ViewGroup) findViewById(R.id.layout_root));
        
        Button btn = (Button)v.findViewById(R.id.btn_input_ok);
        if (btn != null)
        	btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EditText edit = (EditText)v.findViewById(R.id.ed_password);
				if (edit != null) {
					String inputed = edit.getText().toString();
					if (inputed.equals("0000")) {
						if (requestCode) {
							openScreenForResult(nextCls, 50);
						} else {
							openScreen(nextCls);
						}
					} else {
						Toaster.showToast(getApplicationContext(), getString(R.string.cmn_cannotPermission), false);
					}
				}
				dismissDialog();
			}
		});

        return v;
	}
	private void showDialogWithView(ActionCallback callback, String title, View v, String positive, String negative, String neutral) {
		// View dialogs built here carry only an ActionCallback, with no value callback or
		// AsyncResult.
		showViewDialog(callback, null, null, null, title, v, positive, negative, neutral);
	}
	protected void showOkMessage(ActionCallback callback, String title, String message) {
		// The only helper that passes escaped true, so its title and message are parsed as HTML.
		showFlaggedMessageDialog(callback, true, title, message, false, getString(R.string.cmn_ok), null, null);
	}
	protected void showOkCancelView(ActionCallback callback, String title, View v) {
		showDialogWithView(callback, title, v, getString(R.string.cmn_ok), getString(R.string.cmn_cancel), null);
	}
	protected void showViewWithCancel(View v) {
		// Null callback: the single cancel button only closes the dialog and releases the click
		// lock.
		showDialogWithView(null, getString(R.string.menucont_labValueList), v, null, getString(R.string.model_mnuCancel), null);
	}
	protected void showCancelDialog(ActionCallback callback, String title, View v) {
		showDialogWithView(callback, title, v, null, null, getString(R.string.cmn_cancel));
	}
	// ダイアログを追加する
	public void postViewDialog(ActionCallback callback, String title, 
			String message, String positive, String negative, String neutral, View view) {
		// The three labels shift into caption, positiveLabel and negativeLabel, which case 102
		// reads back in the same order as positive, negative and neutral; the message is not shown
		// by that case.
		DialogInfo info = new DialogInfo();
		info.setTitleAndMessage(title, message);
		info.setListener(callback);
		info.setCaption(positive);
		info.setPositiveLabel(negative);
		info.setNegativeLabel(neutral);
		info.setAnchorView(view);
		Message msg = new Message();
		msg.what = 102;
		msg.obj = info;
		handler.sendMessage(msg);
	}
	protected void showTextSizeDialog() {
		// Lists the size names from a resource array with the stored index checked; a tap saves
		// the new index, redraws and closes the dialog, whose only button is cancel.
		HtLogger.logMethod();
		
		String[] strTextSize = getResources().getStringArray(R.array.cmn_textsizearray);
		LayoutInflater factory = (LayoutInflater) BaseActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View v1 = factory.inflate(R.layout.dlg_textsize_list, 
        		(ViewGroup) findViewById(R.id.layout_root));
        ListView listview = (ListView) v1.findViewById(R.id.lv_item_size);
        listview.setAdapter(new ArrayAdapter<String>(BaseActivity.this.getApplicationContext(), android.R.layout.simple_list_item_single_choice, strTextSize));
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setItemChecked(AppState.getInstance().getTextSizeIndex(), true);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
        	{
        		HtLogger.logMethod();
            	AppState.getInstance().saveTextSizeIndex(getApplicationContext(), arg2);
        		refreshScreen();
        		dismissDialog();
        	}
        });
        showCancelDialogView(getString(R.string.cmn_menuchangetextsize), v1);
	}
	protected void showCancelDialogView(String title, View v) {
		showDialogWithView(null, title, v, null, null, getString(R.string.cmn_cancel));
	}
	protected void showMessage(String title, String message) {
		// A spinner with no buttons that back cannot close; it stays until dismissProgress runs or
		// another progress dialog replaces it.
		showProgressDialog(null, title, message, null, null, null, true, false, false, 0);
	}
	protected void updateProgress(int progress) {
    	// Does nothing without a showing progress dialog; it only moves the horizontal bar created
    	// by showMessageWithCode.
    	if (progressDialog != null) {
    		if (progressDialog.isShowing()) {
    			progressDialog.setProgress(progress);
    		}
    	}
	}
	protected void showMessageWithCode(String title, String message, int progressMax) {
		// progressMax sets the bar's maximum; for example max 200 followed by updateProgress(50)
		// shows a quarter-filled bar.
		showProgressDialog(null, title, message, null, null, null, true, false, true, progressMax);
	}
	protected void startWaitDelay(int period) {
   		// Shows a wait spinner and sets finishing so taps are refused; message 2 arrives after
   		// period milliseconds, dismisses the spinner and finishes the screen.
   		HtLogger.logMethod();
   		showMessage("", getResources().getString(R.string.com_dlg_wait_progress));
       	finishing = true;
       	handler.sendEmptyMessageDelayed(2, period);
	}
	public void postCloseTestDialog() {
		Message msg = new Message();
		msg.what = 138;
		handler.sendMessage(msg);
	}
	protected void scheduleFinish() {
		// Fixed 300 ms delay; finishing keeps both locks closed until the screen is gone.
		HtLogger.logMethod();
		finishing = true;
		handler.sendEmptyMessageDelayed(1, 300);
	}
	protected void endTestSession() {
		// Silences the beeper, cancels the pending timeout message and dismisses the spinner.
		BeepPlayer.getInstance().disableBeep();
		handler.removeMessages(10);
		dismissProgress();
	}
	private void showFlaggedMessageDialog(ActionCallback callback, boolean escaped, 
			String title, String message, boolean cancelable, String positive, String negative, String neutral) {
		showMessageDialog(callback, null, null, null, escaped, title, message, cancelable, positive, negative, neutral);
	}
	private <T> void showValueMessageDialog(ValueCallback<T> valueCallback, T value, 
			String title, String message, boolean cancelable, String positive, String negative, String neutral) {
		showMessageDialog(null, valueCallback, value, null, false, title, message, cancelable, positive, negative, neutral);
	}
	private <T> void showValueDialog(ValueCallback<T> valueCallback, T value, String title, View v, String positive, String negative, String neutral) {
		showViewDialog(null, valueCallback, value, null, title, v, positive, negative, neutral);
	}
	private <T> void showMessageDialog(final ActionCallback actionCallback, final ValueCallback<T> valueCallback, final T value,
					final AsyncResult<DialogInfo.ButtonType> result, boolean escaped, String title, String message, boolean cancelable, 
					String positive, String negative, String neutral) {
		
   		HtLogger.logMethod();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	CharSequence c_message = "";
    	if (escaped) {
    		builder.setTitle(Html.fromHtml(title));
    		c_message = Html.fromHtml(message);
    	} else {
    		builder.setTitle(title);
    		c_message = message;
    	}
		builder.setMessage(c_message);
		// When cancelable and dismissed by back or an outside tap, no button listener runs, so the
		// click lock is not released by this dialog.
		builder.setCancelable(cancelable);
		if (positive != null && !positive.equals("")) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				// OK ボタン 処理
				public void onClick(DialogInterface dialog, int which) {
					if (actionCallback != null) actionCallback.onPositive();
					if (valueCallback != null) valueCallback.onPositiveValue(value);
					if (result != null)		   result.setResult(DialogInfo.ButtonType.POSITIVE);
					resetClickLock();
				}
			});
		}
		if (negative != null && !negative.equals("")) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				// キャンセル ボタン 処理
				public void onClick(DialogInterface dialog, int which) {
					if (actionCallback != null) actionCallback.onNegative();
					if (valueCallback != null) valueCallback.onNegativeValue(value);
					if (result != null)		   result.setResult(DialogInfo.ButtonType.NEGATIVE);
					resetClickLock();
				}
			});
		}
		if (neutral != null && !neutral.equals("")) {
			builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
				// ニュートラル ボタン 処理
				public void onClick(DialogInterface dialog, int which) {
					if (actionCallback != null) actionCallback.onNeutral();
					if (valueCallback != null) valueCallback.onNeutralValue(value);
					if (result != null)		   result.setResult(DialogInfo.ButtonType.NEUTRAL);
					resetClickLock();
				}
			});
		}
		
    	messageDialog = builder.create();
    	messageDialog.show();
	}
	public void sendTimeoutMessage(long milli) {
		// Any pending timeout is removed before the new one is armed, so only the latest delay can
		// fire.
		handler.removeMessages(10);
		Message msg = new Message();
		msg.what = 10;
		handler.sendMessageDelayed(msg, milli);
	}
	
	private void abortTest() {
		BeepPlayer.getInstance().disableBeep();
		handler.removeMessages(10);
		dismissProgress();
	}
	private void finishTest() {
		BeepPlayer.getInstance().disableBeep();
		handler.removeMessages(10);
		dismissProgress();
	}
	protected void startTestMode() {
       	// startTest arms a one-hour timeout of 3,600,000 ms; stopTestMode disarms it through
       	// abortTest.
       	HtLogger.logMethod();
       	testMode = true;
       	startTest();
	}
	protected void stopTestMode() {
       	HtLogger.logMethod();
       	testMode = false;
       	abortTest();
	}
	private void startTest() {
		// cancellable false pins the dialog to the bottom of the screen and dim true clears the
		// dimming behind it, leaving the screen visible; the stop button runs
		// testStartCallback.onNegative.
		BeepPlayer.getInstance().enableBeep();
       	handler.sendEmptyMessageDelayed(10, 3600000);
       	showProgress(testStartCallback, null, getResources().getString(R.string.cmn_Testting), null, 
       				getResources().getString(R.string.cmn_menuTestStop), null, false, true);
	}
	private <T> void showViewDialog(final ActionCallback actionCallback, final ValueCallback<T> valueCallback, final T value,
				   final AsyncResult<DialogInfo.ButtonType> result, String title, View v, String positive, String negative, String neutral) {
    	// With a null view no dialog is shown and the click lock is released so the screen does
    	// not stay locked. Dialogs built here are never cancelable.
    	if (v == null) {
    		resetClickLock();
    		return;
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title);
		builder.setView(v);
		builder.setCancelable(false);

		if (positive != null && !positive.equals("")) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				// OK ボタン 処理
				public void onClick(DialogInterface dialog, int which) {
					if (actionCallback != null) actionCallback.onPositive();
					if (valueCallback != null) valueCallback.onPositiveValue(value);
					if (result != null)		   result.setResult(DialogInfo.ButtonType.POSITIVE);
					resetClickLock();
				}
			});
		}
		if (negative != null && !negative.equals("")) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				// キャンセル ボタン 処理
				public void onClick(DialogInterface dialog, int which) {
					if (actionCallback != null) actionCallback.onNegative();
					if (valueCallback != null) valueCallback.onNegativeValue(value);
					if (result != null)		   result.setResult(DialogInfo.ButtonType.NEGATIVE);
					resetClickLock();
				}
			});
		}
		if (neutral != null && !neutral.equals("")) {
			builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
				// ニュートラル ボタン 処理
				public void onClick(DialogInterface dialog, int which) {
					if (actionCallback != null) actionCallback.onNeutral();
					if (valueCallback != null) valueCallback.onNeutralValue(value);
					if (result != null)		   result.setResult(DialogInfo.ButtonType.NEUTRAL);
					resetClickLock();
				}
			});
		}
		
		alertDialog = builder.create();
	   	alertDialog.show();
    }
	protected boolean isHandyLibraryInstalled()
	{
		String HANDYLIBRARY_PACKAGENAME = "com.britevio.nabco.netsystem.handylibrary";
		ApplicationInfo info = null;
		try
		{
			// getApplicationInfo throws NameNotFoundException when the package is absent, which
			// returns false.
			info = getPackageManager().getApplicationInfo(HANDYLIBRARY_PACKAGENAME, 0);
		}
		catch( PackageManager.NameNotFoundException e )
		{
			return false;
		}
		if ( info != null )
		{
			return true;
		}
		return false;
	}
	/**
	 * Codes outside 1 to 255 return false at once. Otherwise the menu state's message map entry
	 * for the code supplies title and message lists indexed by AppState.getMode, and its getEnd
	 * value picks the output: 0 short toast, 1 long toast, 2 plain OK dialog, 3 HTML OK dialog.
	 * Only 2 and 3 return true.
	 */
	protected boolean showCodeMessage(ActionCallback callback, int code) {

		// コードからメッセージを取得する
		if (code <= 255 && code > 0) {
			AppState state = AppState.getInstance();
			UnitInfo info = state.getMenuState();
			int selections = state.getMode();
			NamedRange range = (NamedRange) info.getMessageMap().get(code);
			// A missing entry, or one without message texts, shows the bare code as a toast in
			// debug mode and returns false.
			if (range == null || range.getAltNames() == null) {
				if (AppState.getInstance().isDebugMode()) {
					Toast toast = Toast.makeText(getApplicationContext(), ""+code, Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				// Example: mode 1 takes the second title and second message; an empty message
				// returns false with nothing shown.
				String title = (String) range.getNames().get(selections);
				String message = (String) range.getAltNames().get(selections);
				if (message.equals("")) {
					return false;
				}
				int codeInfo = range.getEnd();
				switch (codeInfo) {
				case 0:
					Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					toast.show();
					break;
				case 1:
					toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
					toast.show();
					break;
				case 2:
					showTestMessage(callback, title, message);
					return true;
				case 3:
					showOkMessage(callback, title, message);
					return true;
				default:
					break;
				}
			}
		}
		return false;
	}
	protected void bindFooterLongClick() {

		HtLogger.logMethod();
		LinearLayout exp = (LinearLayout)findViewById(R.id.ll_footer_exp);
		if (exp == null) return;

    	exp.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
	    		AppState state = AppState.getInstance();
	    		state.incrementResume();
	   			if (state.hasResumed()) {
					showCancelDialogView(getString(R.string.htsetting_label4), createPasswordView());
	   				state.resetResume();
				} else if (state.isFlagQ()) {
					state.setPassword("0725270k");
					if (state.consumePending()) {
						onDevelopModeEnabled();
					}
					refreshScreen();
		    		Toaster.showToast(getApplicationContext(), getString(R.string.cmn_out_develop), false);
				}
				return true;
			}
		});
	}

	protected void saveDebugLog() {
		// Reached from the volume-down key; it exports only in debug mode and toasts only when the
		// export succeeds.
		HtLogger.logMethod();
		if (AppState.getInstance().isDebugMode()) {
			if (HtLogger.exportLogToFile(getCacheDir().getPath())) {
				Toast.makeText(getApplicationContext(), "save debug log", Toast.LENGTH_SHORT).show();
			}
		}
	}
	public void bindTagClicks(int... ids) {
		// Ids with no view, no tag or an empty tag are skipped; the others show their tag text as
		// a toast on each click.
		for (int id : ids) {
			View v = (View)findViewById(id);
			if (v == null) continue;
			if (v.getTag() == null) continue;
			final String tag = v.getTag().toString();
			if (tag.equals("")) continue;
			v.setOnClickListener(view -> {
				Toaster.showToast(getApplicationContext(), tag, false);
			});
		}
	}
	public void throwErrorCode(int errorCode) throws CommException {
    	// Passes -1 as the sub code.
    	throwErrorWithCode(errorCode, -1);
	}
	public void throwErrorWithCode(int errorCode, int subCode) throws CommException {
        // Never returns normally; the CommException it builds reaches the caller's catch blocks.
        CommException exception = new CommException();
    	exception.errorCode = errorCode;
    	exception.subCode = subCode;
		// The sneakyThrow helper throws the CommException unchanged; the throws clause lets the
		// callers' catch blocks receive it. Writing "throw" in front of the call tells the compiler
		// the method never returns normally.
		throw sneakyThrow(exception);
	}
	// 宣言なしで例外をそのまま投げる
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown as it is,
		// without wrapping.
		throw (T) thrown;
	}
	// ダイアログ表示
	private void showDialogRequest(DialogInfo dlg) {
		// The labels come from caption, positiveLabel and negativeLabel; dlg.result lets the
		// waiting caller learn which button was pressed.
		showMessageDialog(dlg.listener, null, null, dlg.result, false, dlg.title, dlg.message, dlg.cancelable, dlg.caption, dlg.positiveLabel, dlg.negativeLabel);
	}
	// プログレスダイアログを出す
	protected void showProgress(final ActionCallback callback, String title, String message, String positive, String negative, String neutral,
								boolean cancelable, boolean dim) {
		// Plain spinner variant with no horizontal bar.
		showProgressDialog(callback, title, message, positive, negative, neutral, cancelable, dim, false, 0);
	}
	private void showProgressDialog(final ActionCallback callback, String title, String message, String positive, String negative, String neutral,
								boolean cancellable, boolean dim, boolean progress, int progressMax) {
   		// Any previous progress dialog is dismissed first. Back never closes this dialog because
   		// setCancelable(false) is always applied; the cancellable flag only chooses placement,
   		// with false moving its window to the bottom. dim true clears FLAG_DIM_BEHIND, and
   		// progress chooses a horizontal bar up to progressMax instead of a spinner.
   		HtLogger.logMethod();
   		if (progressDialog != null) {
   			progressDialog.dismiss();
   			progressDialog = null;
   		}
       	progressDialog = new ProgressDialog(this);
       	Window dlgWindow = progressDialog.getWindow();
       	if (title != null && !title.equals(""))
       		progressDialog.setTitle(title);
       	if (message != null && !message.equals(""))
       		progressDialog.setMessage(message);
       	progressDialog.setCancelable(false);
       	if (progress) {
       		progressDialog.setIndeterminate(false);
       		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
       		progressDialog.setMax(progressMax);
       	} else {
       		progressDialog.setIndeterminate(true);
       		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
       	}
       	if (!cancellable) {
           	if (dlgWindow != null)
           		dlgWindow.setGravity(Gravity.BOTTOM);
       	}
    	if (positive != null && !positive.equals("")) {
       		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, positive,
    			new DialogInterface.OnClickListener() {
    				// OK ボタン 処理
    				public void onClick(DialogInterface dialog, int which) {
    					if (callback != null) callback.onPositive();
						resetClickLock();
    				}
    		});
		}
    	if (negative != null && !negative.equals("")) {
       		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative,
    			new DialogInterface.OnClickListener() {
    				// NG ボタン 処理
    				public void onClick(DialogInterface dialog, int which) {
    					if (callback != null) callback.onNegative();
						resetClickLock();
    				}
    		});
		}
    	if (neutral != null && !neutral.equals("")) {
       		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutral,
    			new DialogInterface.OnClickListener() {
    				// ニュートラル ボタン 処理
    				public void onClick(DialogInterface dialog, int which) {
    					if (callback != null) callback.onNeutral();
						resetClickLock();
    				}
    		});
		}
      	if (dim) {
          	if (dlgWindow != null)
              	dlgWindow.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      	}
       	progressDialog.show();
	}
	public void postDismissProgress() {
		// Code 129 both dismisses the progress dialog and releases the click lock.
		Message msg = new Message();
		msg.what = 129;
		handler.sendMessage(msg);
	}
	public void postProgressUpdate(int progress) {
		// The value travels in requestCode and reaches updateProgress on the handler.
		DialogInfo info = new DialogInfo();
		info.setRequestCode(progress);
		Message msg = new Message();
		msg.what = 131;
		msg.obj = info;
		handler.sendMessage(msg);
	}
    protected void dismissProgress() {
   		// Nulling the field lets the next showProgressDialog skip the dismiss and makes
   		// updateProgress a no-op.
   		HtLogger.logMethod();
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
   	// ダイアログが開いている場合は閉じる
	protected boolean dismissMessageDialog() {
		// Returns true whenever a message dialog has ever been created, after closing it.
		HtLogger.logMethod();
		if (messageDialog != null) {
			messageDialog.dismiss();
			return true;
		}
		return false;
	}
	protected void dismissDialog() {
		// Closes the last view dialog if one was created; the field keeps its reference
		// afterwards.
		HtLogger.logMethod();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}
	public void postProgress(int value) {
		// The value travels in arg1 to onProgressPosted.
		Message msg = new Message();
		msg.what = 700;
		msg.arg1 = value;
		handler.sendMessage(msg);
	}
	public void postMessageWithCode(String title, String message, boolean withProgress, int code) {
		// withProgress true sends 130, a horizontal bar whose maximum is code; false sends 120, a
		// spinner that does not use code.
		DialogInfo info = new DialogInfo();
		info.setTitleAndMessage(title, message);
		info.setRequestCode(code);
		Message msg = new Message();
		msg.what = (withProgress)? 130 : 120;
		msg.obj = info;
		handler.sendMessage(msg);
	}
	public void postMessageWithFlag(String message, boolean escaped) {
		// The title is left empty; only the message reaches Toaster.
		DialogInfo info = new DialogInfo();
		info.setTitleAndMessage("", message);
		Message msg = new Message();
		msg.what = (escaped)? 141 : 140;
		msg.obj = info;
		handler.sendMessage(msg);
	}
	public AsyncResult<DialogInfo.ButtonType> showConfirmDialog(String title, String message, boolean cancelable, 
			String positive, String negative, String neutral) {
		// Returns right away while the dialog appears later on the handler. A caller must not wait
		// on the result from the handler's own thread, since message 100 that shows the dialog
		// would then never be processed.
		AsyncResult<DialogInfo.ButtonType> result = new AsyncResult<>();
		DialogInfo dlg = new DialogInfo();
		dlg.setTitleAndMessage(title, message);
		dlg.setButtonLabels(positive, negative, neutral, cancelable);
		dlg.setResult(result);
		Message msg = new Message();
		msg.what = 100;
		msg.obj = dlg;
		handler.sendMessage(msg);
		return result;
	}
	private String StatusMessage(int errorCode) {
		// SYSTEMERR, CRC_ERR and DATAERR share the system-error text, TIMEOUT has the timeout
		// text, ACK its own text, and any other status gives access denied.
		StatusCode code = StatusCode.fromCode(errorCode);
		int rid = R.string.com_dlg_AccessDenied;
		switch (code) {
			case SYSTEMERR:
				rid = R.string.launch_SystemErrorCannotbeConnected;
				break;	
			case TIMEOUT:
				rid = R.string.com_dlg_TimeOut;
				break;
			case CRC_ERR:
				rid = R.string.launch_SystemErrorCannotbeConnected;
				break;
			case DATAERR:
				rid = R.string.launch_SystemErrorCannotbeConnected;
				break;
			case ACK:
				rid = R.string.com_dlg_Ack;
				break;
			default:
				rid = R.string.com_dlg_AccessDenied;
				break;
		}
		return getString(rid);
	}
	public AsyncResult<DialogInfo.ButtonType> showErrorResult(String title, int error, int resultCode) {
		// The message formats com_dlg_form with the status text for resultCode, then error and
		// resultCode; the dialog has a single OK button and is not cancelable. Example: error 2
		// with a timeout result code puts the timeout text first, followed by both numbers.
		AsyncResult<DialogInfo.ButtonType> result = new AsyncResult<>();
		String message = getString(R.string.com_dlg_form, StatusMessage(resultCode), error, resultCode);
		DialogInfo dlg = new DialogInfo();
		dlg.setTitleAndMessage(title, message);
		dlg.setButtonLabels(getString(R.string.cmn_ok), null, null, false);
		dlg.setResult(result);
		Message msg = new Message();
		msg.what = 100;
		msg.obj = dlg;
		handler.sendMessage(msg);
		return result;
	}
	public void sendStartIntent(Intent intent, boolean finished) {
		// Starting the activity is deferred to the handler, which also picks the slide direction
		// from finished.
		Message msg = new Message();
		msg.what = 0;
		DialogInfo info = new DialogInfo();
		info.intent = intent;
		info.finished = finished;
		msg.obj = info;
		handler.sendMessage(msg);
	}
	public void postCodeDialog(ActionCallback callback, int code) {
		// Lets a worker thread request the code lookup of showCodeMessage; the callback is
		// attached to any dialog it shows.
		Message msg = new Message();
		DialogInfo info = new DialogInfo();
		info.setRequestCode(code);
		info.setListener(callback);
		msg.what = 101;
		msg.obj = info;
		handler.sendMessage(msg);
	}

	private View createListView(String[] itemValues) {
   		// Item 0 starts checked so a selection always exists.
   		HtLogger.logMethod();
   		
		LayoutInflater factory = (LayoutInflater) BaseActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View v1 = factory.inflate(R.layout.dlg_testoperation_list, 
        		(ViewGroup) findViewById(R.id.layout_root));
        ListView listview = (ListView) v1.findViewById(R.id.lv_item_value);
        listview.setAdapter(new ArrayAdapter<String>(BaseActivity.this.getApplicationContext(), 
        		android.R.layout.simple_list_item_single_choice, itemValues));
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setItemChecked(0, true);
        return v1;
	}
    protected void startStrokeMeasure() {
    	// Arms a twenty-minute timeout of 1,200,000 ms and shows a centered spinner without
    	// buttons.
    	BeepPlayer.getInstance().enableBeep();
       	handler.sendEmptyMessageDelayed(10, 1200000);
       	showProgress(null, null, getResources().getString(R.string.stroke_StrokeMesure), null, null, null, true, false);
	}
	protected void showCommException(CommException exception, String word, boolean timeout) {
		// Blocks in awaitResult until the OK button, so it must run off the handler thread. After
		// OK the screen finishes through postNow unless a signal loss is pending, or timeout is
		// true and the sub code maps to TIMEOUT. An interruption returns quietly.
		try {
			AsyncResult<DialogInfo.ButtonType> result = showErrorResult(word, exception.errorCode, exception.subCode);
			DialogInfo.ButtonType btn = result.awaitResult();
			if (btn == DialogInfo.ButtonType.POSITIVE) {
				if (signalLost) {
					return;
				}
				// TIME OUTは無視する
				StatusCode status = StatusCode.fromCode(exception.subCode);
				if (timeout && status == StatusCode.TIMEOUT) {
					return;
				}
				postNow();
			}
		} catch (InterruptedException e1) {
			// 中断時は何もしない
		}
	}
    protected void startTestRun() {
    	// Long tests get both buttons and a twenty-minute timeout. Otherwise the kind decides,
    	// with a three-minute timeout: 1 positive only, 2 negative only, 0 and 3 no buttons; any
    	// other kind shows no dialog and arms no timeout, though testRunning is already set.
    	HtLogger.logMethod();
    	testRunning = true;
    	UnitInfo state = AppState.getInstance().getMenuState();
		if (state.isLongTest()) {
       		startTimedTest(getString(R.string.cmn_revers), getString(R.string.cmn_menuTestStop), 1200000);
		} else {
			switch (state.getKind()) {
			case 1:
				startTimedTest(getString(R.string.cmn_revers), null, 180000);
				break;
			case 2:
				startTimedTest(null, getString(R.string.cmn_menuTestStop), 180000);
				break;
			case 0:
			case 3:
				startTimedTest(null, null, 180000);
				break;
			default:
				break;
			}
		}
    }
    protected void onTestStopped() {
    	// Clears the running flag and redraws before tearing down the test dialog and timer.
    	HtLogger.logMethod();
    	testRunning = false;
    	refreshScreen();
    	finishTest();
    }
	private void startTimedTest(String positive, String negative, long timeout) {
		// Beep on, timeout armed, then a progress dialog wired to testCallback; message 10 fires
		// after timeout milliseconds unless the run is ended first.
		BeepPlayer.getInstance().enableBeep();
       	handler.sendEmptyMessageDelayed(10, timeout);
       	showProgress(testCallback, null, getResources().getString(R.string.cmn_Testting), positive, negative, null, true, false);
	}
	protected void resumeTest() {
		// Example: revision 9999 sends the current flag from the menu state; revision 10000 or
		// higher retries the last command.
		HtLogger.logMethod();
		UnitInfo info = AppState.getInstance().getMenuState();
		if (info.getRevision() < 10000) {
			boolean flag = info.isCurrentFlag();
			MessageDispatcher.getInstance().sendCurrentWithFlag(flag);
		} else {
			MessageDispatcher.getInstance().retryLastCommand();
		}
	}
	// プログレスダイアログを追加する
	public void postProgressDialog(ActionCallback callback, String title, String message, 
			String positive, String negative, String neutral, boolean cancelable, int max) {
		// Labels shift into caption, positiveLabel and negativeLabel the same way as
		// postViewDialog, and case 122 reads them back in that order.
		DialogInfo info = new DialogInfo();
		info.setTitleAndMessage(title, message);
		info.setRequestCode(max);
		info.setListener(callback);
		info.setCaption(positive);
		info.setPositiveLabel(negative);
		info.setNegativeLabel(neutral);
		Message msg = new Message();
		msg.what = 122;
		msg.obj = info;
		handler.sendMessage(msg);
	}
	protected void setToggleState(ToggleButton btnToggle, int num, boolean bgcolor) {
		// 0 enables and unchecks with the level-1 text; 1 enables and checks with level 2; 2
		// disables with level 3 and keeps the check state; any other number leaves the toggle as
		// it is apart from the optional background.
		HtLogger.logMethod();
		if (btnToggle != null) {
			switch (num) {
			case 0:
				btnToggle.setEnabled(true);
				btnToggle.setChecked(false);
				btnToggle.setText(R.string.menu_cboMenuLevel1);
				break;
			case 1:
				btnToggle.setEnabled(true);
				btnToggle.setChecked(true);
				btnToggle.setText(R.string.menu_cboMenuLevel2);
				break;
			case 2:
				btnToggle.setEnabled(false);
				btnToggle.setText(R.string.menu_cboMenuLevel3);
				break;
			default:
				break;
			}
			if (bgcolor) {
				btnToggle.setBackgroundResource(R.color.nabco_color);
			}
		}
	}
	protected void openScreen(Class<?> nextCls) {
   		// Plays the forward slide; the backward slide comes from onPause when the opened screen
   		// closes with finishLater set.
   		HtLogger.logMethod();
		startActivity(new Intent(getApplicationContext(), nextCls));
   		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
   	}
	protected void openScreenForResult(Class<?> nextCls, int requestCode) {
   		// Same forward slide; the result arrives in the subclass's onActivityResult with
   		// requestCode.
   		HtLogger.logMethod();
		startActivityForResult(new Intent(getApplicationContext(), nextCls), requestCode);
   		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
   	}
	protected View createHelpView(String title, String header, int rows, int rowSize, ArrayList<String[]> data) {
		// Builds a rows by rowSize grid under the title. If rows or rowSize is not positive, or
		// data is null, only the title is set. Example: rows 3, rowSize 2, data of lengths 2 and 1
		// gives row 0 two cells, row 1 one cell, row 2 empty.
		HtLogger.logMethod();
    	LayoutInflater factory = (LayoutInflater) this.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		View v1 = factory.inflate(R.layout.dlg_help_layout_type1, (ViewGroup) findViewById(R.id.layout_root));
		TextView tvTitle = (TextView)v1.findViewById(R.id.helpful_description);
		tvTitle.setText(title);
		if ((rowSize > 0) && (rows > 0) && (data != null)) {
			TextView head = (TextView)v1.findViewById(R.id.table_description);
			head.setText(header);
			TableLayout table = (TableLayout) v1.findViewById(R.id.table_layout);
			for(int i=0;i<rows;i++) {
				TableRow tableRow = new TableRow(this.getApplicationContext());					
				if (i<data.size()) {
					String[] revised = data.get(i);
					for(int j=0;j<rowSize;j++) {
						if (j<revised.length) {
							View row = factory.inflate(R.layout.dlg_help_table_cell, tableRow, false);
							TextView text = (TextView)row.findViewById(R.id.textView01);
							text.setText(revised[j]);
							// Zero width keeps the text length from setting the column width, and
							// setStretchAllColumns then spreads the columns over the table.
							text.setWidth(0);
							tableRow.addView(row);
						}
					}
				}
				table.addView(tableRow);
			}
			table.setStretchAllColumns(true);
		}
		return v1;
	}
	
	protected View showListWithLongClick(String title, ArrayList<String> names, AdapterView.OnItemClickListener click, 
			AdapterView.OnItemLongClickListener lclick) {
		HtLogger.logMethod();
		LayoutInflater factory = (LayoutInflater) this.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		View view2 = factory.inflate(R.layout.dlg_file_list, (ViewGroup) findViewById(R.id.layout_root));
		TextView rem = (TextView)view2.findViewById(R.id.tv_list_explain);
		rem.setText(title);
		ListView list = (ListView)view2.findViewById(R.id.lv_nqr_file_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        if (click != null)
        	list.setOnItemClickListener(click);
        if (lclick != null)
        	list.setOnItemLongClickListener(lclick);
		return view2;
	}
	protected void setSignalWatchEnabled(boolean enabled) {
		// Turns off the signal-loss dialog while keeping the DeviceActivity notification.
		HtLogger.logMethod();
		signalWatchEnabled = enabled;
	}
	protected boolean isSignalLost() {
		HtLogger.logMethod();
		return signalLost;
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key-down goes through the click lock and onBackRequested and is always consumed;
		// other events, including volume down after the log is saved, reach the default handling.
		HtLogger.logMethod();

		int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN)
        {
        	int keyCode = event.getKeyCode();
	        if (keyCode == KeyEvent.KEYCODE_BACK)
	        {
	     	   	if (checkClickLock()) {return true;}
				finishLater = true;
				onBackRequested();
		        return true;
	        }
	        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				saveDebugLog();
	        }
        }
        return super.dispatchKeyEvent(event);
    }
	private String getErrorText(int errorCode) {
		// Same mapping as showErrorDialog; it also stores the code in errorCode, which
		// showProtocolError's switch depends on.
		this.errorCode = errorCode;
		String message;
		switch (errorCode) {
		case 2:
			message = getResources().getString(R.string.launch_SystemErrorCannotbeConnected);
			break;
		case 1:
			message = getResources().getString(R.string.com_dlg_TimeOut);
			break;
		case 4:
			message = getResources().getString(R.string.com_dlg_BeamError);
			break;
		case 5:
			message = getResources().getString(R.string.com_dlg_StrokeError);
			break;
		default:
			message = getResources().getString(R.string.com_dlg_AccessDenied);
			break;
		}
		return message;
	}
	/**
	 * This blocks on awaitResult like showCommException, so it needs the same off-handler-thread
	 * caller.
	 */
	public void showProtocolError(String title, StatusCode code) {
		// getErrorText runs while the arguments are built, so errorCode already holds the mapped
		// code when the switch below reads it.
		AsyncResult<DialogInfo.ButtonType> result = 
				showConfirmDialog(title, getErrorText(MessageDispatcher.getInstance().mapErrorToCode(code)), false,
								  getString(R.string.cmn_ok), null, null);
		try {
			DialogInfo.ButtonType type = result.awaitResult();
			if (type == DialogInfo.ButtonType.POSITIVE) {
				switch (errorCode) {
				case 2:
				case 3:
					if (!isSignalLost()) {
						// Codes 2 and 3 finish the screen unless a signal loss is pending.
						postNow();
					}
					break;
				default:
					break;
				}
				// After OK the progress dialog is dismissed and taps are unlocked whatever the
				// code.
				postDismissProgress();
			}
		} catch (InterruptedException e) {
			// An interruption only shows a toast; the screen and its dialogs stay as they are.
			postMessageWithFlag(getString(R.string.swupdate_toast_interrupted), true);
		}
	}
}
