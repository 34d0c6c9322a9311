/*
 * Lets the user pick a common key from the license manager's labels and saves the chosen index
 * back to the license manager, then opens the activation key screen. The spinner is filled once in
 * onCreate and preselected with the stored index. The Next button records this activity in
 * AppState before opening the next screen, so that screen's success handler can finish it later.
 * Back never closes the screen directly: it shows a dialog whose Yes button schedules finishing.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseManager;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

/**
 * Common key id screen
 */
public class ActvLiscenseCommId extends BaseActivity {

	/**
	 * Common key id
	 */
	private Spinner spinner = null;
	/**
	 * Display screen
	 */
	private Activity activity = ActvLiscenseCommId.this;

	/**
	 * Load the spinner data
	 */
	private void setupSpinner() {
		HtLogger.logMethod();
		// -- Get the list of common key id
		this.spinner = (Spinner) findViewById(R.id.common_key_id_spinner);
		// Spinner positions follow the order of this labels array, so the stored common key index
		// is used as a position and is expected to lie within the array's range.
		String[] labels = LicenseManager.getInstance().getKeyLabels();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, labels);
		// The closed spinner uses the platform item layout, while the dropdown rows use the app's
		// own layout.
		adapter.setDropDownViewResource(R.layout.row_simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(LicenseManager.getInstance().getCommonKeyIndex());
	}

	@Override
	protected void onDevelopModeEnabled() {
		// DO NOTHING
	}

	@Override
	protected void onBackRequested() {
		// Leaving this screen happens only through the dialog's Yes button.
		showAuthDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HtLogger.logMethod();
		Toaster.reset();
		setContentView(R.layout.actv_liscensecommid);

		// --- Display the support guide message
		TextView mTextView = (TextView) findViewById(R.id.guideTextViewOfCommonKeyID);
		// The guide is shown only when the selected port is 1; otherwise it gets 4, which is
		// View.INVISIBLE, so it keeps its space in the layout.
		mTextView.setVisibility(AppState.getInstance().getSelectedPort() == 1 ? View.VISIBLE : 4);
		getActionBar().setTitle(getString(R.string.cmn_LicenseTitle));

		// --- Spinner of common key id
		setupSpinner();

		// --- 'Next' button
		Button btnNext = (Button) findViewById(R.id.common_key_id_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HtLogger.logMethod();
				// --- : Cancel when it is being processed
				if (checkClickLock()) {
					return;
				}
				// For an ArrayAdapter the item id equals the position, so this is the selected
				// index into labels, for example 0 for the first label.
				int keyIndex = (int)spinner.getSelectedItemId();
				LicenseManager.getInstance().setCommonKeyIndex(keyIndex);
				// The success dialog on the key screen reads this activity back from AppState and
				// finishes it.
				AppState.getInstance().setActivity(activity);
				openScreen(ActvLiscenseKeyId.class);
			}
		});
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
		AppState.getInstance().setCurrentScreen(ActivityId.ACTV_LISENCESETTING);
	}

	/**
	 * Popup show Auth dialog
	 */
	private void showAuthDialog() {
		HtLogger.logMethod();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String title = getResources().getString(R.string.cmn_AuthTitle);
		String message = getResources().getString(R.string.Auth_cmnkey_Auth_E01);
		String positiveButton = getResources().getString(R.string.cmn_yes);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Non-cancelable, so back presses and outside touches cannot dismiss it, and Yes is the
		// only way out.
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

	@Override
	protected void refreshScreen() {
	}
}
