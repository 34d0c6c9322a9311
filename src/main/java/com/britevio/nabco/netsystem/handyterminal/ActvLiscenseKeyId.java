/*
 * Generates an activation key, shows it so the user can copy it, and takes a typed license key
 * that is applied through the license manager. Pressing OK with empty input or an invalid license
 * shows a failure dialog whose button resets the click lock. A valid license shows the remaining
 * count, then finishes the key selection screen stored in AppState, closes the message dispatcher
 * session, finishes this screen and starts the launch screen. Back finishes at once when the
 * remain count is zero, and otherwise only through a non-cancelable dialog.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseManager;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

/**
 * Activation key id screen
 */
public class ActvLiscenseKeyId extends BaseActivity {

	/**
	 * License key input field
	 */
	private EditText licenseEditText = null;
	/**
	 * Clipboard manager
	 */
	private ClipboardManager clipboardManager = null;

	/**
	 * Check the license state
	 */
	private void checkLicenseState() {
		HtLogger.logMethod();
		//--      License set check
		if (LicenseManager.getInstance().getRemainCount() != 0) {
			// --- License registered
			showAuthDialog();
		} else {
			// --- Not licensed
			scheduleFinish();
		}
	}

	/**
	 * Load the key id data
	 */
	private void setupKeyField() {
		HtLogger.logMethod();
		// -- Generate and show the activation key
		final EditText keyidEditText = (EditText) findViewById(R.id.liscensekeyid_authentication_id);
		// Must run before getActivationKey so the key read next is the one just generated; this
		// happens each time onCreate runs.
		LicenseManager.getInstance().generateActivationKey();
		final String key = LicenseManager.getInstance().getActivationKey();
		keyidEditText.setText(key);
		// A tap copies the key to the clipboard. The manager is assigned at the end of onCreate,
		// so the null check skips copying when it is not set.
		keyidEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clipboardManager != null) {
					// The clip label is empty; only the key text matters.
					ClipData clipData = ClipData.newPlainText("", key);
					clipboardManager.setPrimaryClip(clipData);
					Toaster.showToast(ActvLiscenseKeyId.this.getApplicationContext(), getResources().getString(R.string.cmn_copyID), false);
				}
			}
		});
	}

	/**
	 * Display Auth dialog
	 */
	private void showAuthDialog() {
		HtLogger.logMethod();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String title = getResources().getString(R.string.cmn_AuthTitle);
		String message = getResources().getString(R.string.Auth_cmnkey_Auth_E01);
		String positiveButton = getResources().getString(R.string.cmn_yes);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				scheduleFinish();
			}
		});
		AlertDialog authDialog = dialog.create();
		authDialog.show();
	}

	/**
	 * Display authorization failure dialog
	 */
	private void showAuthFailedDialog() {
		HtLogger.logMethod();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String title = getResources().getString(R.string.cmn_AuthTitle);
		String message = getResources().getString(R.string.Auth_Auth_E12);
		String positiveButton = getResources().getString(R.string.cmn_yes);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Only the failure path resets the click lock, so the user can press OK again; the
				// success path leaves the screen instead.
				resetClickLock();
			}
		});
		AlertDialog authDialog = dialog.create();
		authDialog.show();
	}

	/**
	 * Display the Successfully imported dialog
	 */
	private void showSuccessDialog() {
		HtLogger.logMethod();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String title = getResources().getString(R.string.cmn_AuthTitle);
		// Read after applyLicenseKey, so the formatted message shows the count under the newly
		// applied license.
		int remainCount = LicenseManager.getInstance().getRemainCount();
		String message = String.format(
				getResources().getString(R.string.StringSuccess),
				remainCount);
		String positiveButton = getResources().getString(R.string.cmn_yes);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				HtLogger.logMethod();
				// Holds the common key screen registered before this one was opened; the null
				// check covers arriving without that registration.
				if (AppState.getInstance().getActivity() != null) {
					AppState.getInstance().getActivity().finish();
				}
				MessageDispatcher.getInstance().closeSession();
				finish();
				Intent launchIntent = new Intent(getApplicationContext(), ActvLaunch.class);
				// CLEAR_TOP removes any activities above an existing launch screen in the task and
				// brings that screen forward.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(launchIntent);
				// On API level 13 or lower, a second launch intent with NEW_TASK is started as
				// well.
				if (Build.VERSION.SDK_INT <= 13) {
					launchIntent = new Intent(getApplicationContext(), ActvLaunch.class);
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(launchIntent);
				}
				// Applies the slide animation to the transition started by the finish and
				// startActivity calls above.
				overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
			}
		});
		AlertDialog authDialog = dialog.create();
		authDialog.show();
	}

	@Override
	protected void onDevelopModeEnabled() {
		// DO NOTHING
	}

	@Override
	protected void onBackRequested() {
		checkLicenseState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HtLogger.logMethod();
		// Keeps the soft keyboard hidden when the screen opens, even though the screen has text
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.actv_liscensekeyid);
		getActionBar().setTitle(getString(R.string.cmn_LicenseTitle));

		// --- Display info text and common key Id
		TextView str = (TextView)findViewById(R.id.liscensekeyid_str1);
		// Appends the 1-based common key number to the layout's text, so a stored index of 2 shows
		// "(3)".
		str.setText(str.getText() + " (" + (1 + LicenseManager.getInstance().getCommonKeyIndex() )  + ")");

		// --- Generate the Activation key
		setupKeyField();

		// --- Input a license key
		this.licenseEditText = (EditText)findViewById(R.id.liscensekeyid_liscense);

		// --- 'OK' button
		Button btnOk = (Button) findViewById(R.id.liscensekeyid_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HtLogger.logMethod();
				// --- : Cancel when it is being processed
				if (checkClickLock()) {
					return;
				}
				final String licenseKey = ((SpannableStringBuilder) licenseEditText.getText()).toString();
				// Empty input skips applyLicenseKey and falls through to the failure dialog.
				if (!licenseKey.isEmpty()) {
					// --- Apply the input license key
					LicenseManager.getInstance().applyLicenseKey(licenseKey);
					// Validity is checked after applying; an invalid key also falls through to the
					// failure dialog.
					if (LicenseManager.getInstance().isLicenseValid()) {
						// --- Import OK
						showSuccessDialog();
						return;
					}
				}
				// --- Import NG
				showAuthFailedDialog();
			}
		});

		final TextView version_no  = (TextView) findViewById(R.id.tv_version);
		// The version view may be absent from the layout. If the package lookup fails, only the
		// stack trace is printed and the text stays unchanged.
		if(null!=version_no){
			PackageManager manager = getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
				version_no.setText("Version "+info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Assigned last in onCreate; the key field's tap handler checks it for null before
		// copying.
		clipboardManager = (ClipboardManager)getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		HtLogger.logMethod();
		// --- Set the current screen id
		AppState.getInstance().setCurrentScreen(ActivityId.ACTV_LISENCEKEYID);
	}


	@Override
	protected void refreshScreen() {
	}
}
