/*
 * Shows the app version, the remaining license count, the current text size and a service key
 * field. OK stores the typed key through AppState.setPassword, calls onDevelopModeEnabled when
 * AppState.consumePending returns true, then schedules the screen to close. Two fixed inputs are
 * not stored; they only show a fixed text dialog. The renew button asks for confirmation. On yes,
 * it clears the license count, prompts to open the license key screen and redraws the count.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseManager;

import java.util.Locale;

public class ActvHTSetting extends BaseActivity {

	private TextView countView = null;
	private EditText serviceKeyField = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the soft keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// set main layout
		HtLogger.logMethod();
		setContentView(R.layout.actv_htsetting);
		ActionBar ab = getActionBar();
		ab.setTitle(getString(R.string.cmn_HTTitle));
		
		TextView versionView = (TextView)findViewById(R.id.htSet_Ver);
		PackageManager pmc = getPackageManager();
		try {
			PackageInfo ainf;
			// The version name comes from this package's PackageInfo; on NameNotFoundException the
			// label keeps its layout text.
			ainf = pmc.getPackageInfo(getPackageName(),PackageManager.GET_ACTIVITIES);
			String versionName = ainf.versionName;
			versionView.setText(versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		countView = (TextView)findViewById(R.id.htSet_Cnt);
		int counter = LicenseManager.getInstance().getRemainCount();
		countView.setText(String.format(Locale.US,"%d", counter));

		serviceKeyField = (EditText)findViewById(R.id.htsetting_ServiceKey);
		
		TextView sizeLabel = (TextView) findViewById(R.id.htsetting_CharSize);
		// Get index of text size
		int sizeValue = AppState.getInstance().getTextSizeIndex();
		String[] textSizeList = getResources().getStringArray(R.array.cmn_textsizearray);
		sizeLabel.setText(textSizeList[sizeValue]);
		
		float size = AppState.getInstance().getTextSize();
		sizeLabel.setTextSize(size);
		
		Button renewButton = (Button)findViewById(R.id.htsetting_RegetLiscence);
		renewButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				HtLogger.logMethod();
				if (checkClickLock()) {
					return;
				}
				String title = getResources().getString(
						R.string.htsetting_chkRenewLicense);
				String message = getResources().getString(
						R.string.htsetting_labClrReg);

				showYesNoMessage(renewCallback, title, message);
			}
		});
		
		// Initial focus goes to the version label, not the key field.
		versionView.requestFocus();
		
		Button okButton = (Button)findViewById(R.id.htsetting_CommonKey);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				HtLogger.logMethod();
				if (checkClickLock()) {
					return;
				}
				SpannableStringBuilder code = (SpannableStringBuilder)serviceKeyField.getText();
				// These two exact inputs only show a fixed text dialog and return before anything
				// is stored. A positive answer blanks the key field through clearKeyCallback.
				if (code.toString().equals("help me!")) {
					showTestMessage(clearKeyCallback,
							getResources().getString(R.string.htsetting_title),
							"Please call Example Engineering Dept. (000-000-0000)");
					return;
				} else if (code.toString().equals("great!")) {
					showTestMessage(clearKeyCallback,
							getResources().getString(R.string.htsetting_title),
							"NET-System Developer 7 members.\r\n\r\n" +
							"A.Smith :Project Leader, HDC-N\r\n" +
							"B.Jones :Sensors\r\n" +
							"C.Brown :R-NXXX, NET-HT\r\n" +
							"D.Clark :R-NXXX, KD(S)-N, PLC-N\r\n" +
							"E.Adams :Protocol, R-N250, LA-N10/20\r\n" +
							"F.Baker :R-NXXEOS, IO-N10\r\n" +
							"G.Evans :NP-N104\r\n" +
							"");
					return;
				}
				// Any other text, including an empty field, is stored as the password before the
				// pending check.
				AppState.getInstance().setPassword(code.toString());
				if (AppState.getInstance().consumePending()) {
					onDevelopModeEnabled();
				}
				// Sets the inherited finishLater flag before scheduleFinish, so the screen closes
				// whether or not develop mode was enabled.
				finishLater = true;
				scheduleFinish();
			}
		});
	}

	/**
	 * Formats the remaining count into the prompt; a positive answer opens the license key screen
	 * through licenseCallback.
	 */
	private void createPasswordView() {
		HtLogger.logMethod();
		int remainCount = LicenseManager.getInstance().getRemainCount();
		String title = getResources().getString(R.string.StringFormTitle3);
		String message = String.format(getResources().getString(
				R.string.htsetting_stringRecommend2), remainCount);
		showYesNoMessage(licenseCallback, title, message);
	}

	/**
	 * Re-reads the remaining count so the label shows the value left after clearLicenseCount.
	 */
	private void startTest() {
		HtLogger.logMethod();
		countView = (TextView) findViewById(R.id.htSet_Cnt);
		int counter = LicenseManager.getInstance().getRemainCount();
		countView.setText(String.format(Locale.US, "%d", counter));
	}

	private ActionCallback licenseCallback = new ActionCallback() {
		// start checking license code
		public void onPositive() {
			HtLogger.logMethod();
			openScreen(ActvLiscenseKeyId.class);
		}
		public void onNegative() {
		}
		public void onNeutral() {
		}
	};

	private ActionCallback clearKeyCallback = new ActionCallback() {
		// clear the entered key
		public void onPositive() {
			HtLogger.logMethod();
			serviceKeyField.setText("");
		}
		public void onNegative() {
		}
		public void onNeutral() {
		}
	};

	private ActionCallback renewCallback = new ActionCallback() {
		// clear the license count and ask for a new license
		public void onPositive() {
			HtLogger.logMethod();
			// Order matters: the count is cleared first, so both the prompt and the label show the
			// count after clearing.
			LicenseManager.getInstance().clearLicenseCount();
			createPasswordView();
			startTest();
		}
		public void onNegative() {
		}
		public void onNeutral() {
		}
	};

	@Override
	protected void onDevelopModeEnabled() {
	}	

	@Override
	protected void refreshScreen() {
	}

	@Override
	protected void onBackRequested() {
		// Back closes this screen directly, with no save and no confirmation.
		scheduleFinish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		HtLogger.logMethod();
		AppState.getInstance().setCurrentScreen(ActivityId.ACTV_HTSETTING);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
