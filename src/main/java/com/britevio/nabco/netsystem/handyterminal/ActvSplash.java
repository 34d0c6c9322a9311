/*
 * Splash screen that shows the app's version name, then decides where to go once permissions have
 * been handled. continueAfterPermissions() runs checkLicense(), which tests the date first and
 * then the license's remaining count. Navigation goes through handler3 as delayed messages: 0
 * opens ActvLaunch, 1 ActvLiscenseCommId, 2 ActvLiscenseKeyId and 3 only closes. The dialog
 * callbacks post these messages instead of opening screens themselves, and every message finishes
 * the splash after it is handled.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.LicenseManager;

public class ActvSplash extends ActvCheckPermission {

    private Handler handler3 = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            HtLogger.logMethod();

            switch (msg.what) {
            case 0:
                openScreen(ActvLaunch.class);
                break;
            case 1:
                openScreen(ActvLiscenseCommId.class);
                break;
            case 2:
                openScreen(ActvLiscenseKeyId.class);
                break;
            case 3:
                finish();
                break;
            default:
                break;
            }
            // Runs for every message, so the splash closes after any navigation; for message 3
            // there is no screen to open.
            finish();
            return false;
        }
    });

    private ActionCallback nextCallback = new ActionCallback () {

        @Override
        public void onPositive() {
            HtLogger.logMethod();
            // onPositive() goes to ActvLiscenseKeyId and onNegative() continues to ActvLaunch. Navigation is posted
            // to the handler rather than done inside the dialog callback.
            handler3.sendEmptyMessageDelayed(2, 1);
        }

        @Override
        public void onNegative() {
            HtLogger.logMethod();
            handler3.sendEmptyMessageDelayed(0, 1);
        }

		@Override
		public void onNeutral() {
		}
	};

    /**
     * Attached to the wrong-date warning; confirming posts message 3, which closes the splash
     * without opening another screen.
     */
    private ActionCallback exitCallback = new ActionCallback () {

        @Override
        public void onPositive() {
            HtLogger.logMethod();
            handler3.sendEmptyMessageDelayed(3, 1);
        }

        @Override
        public void onNegative() {
        }

		@Override
		public void onNeutral() {
		}
	};

    private void showWrongDateWarning() {
        HtLogger.logMethod();

        String titleText = getResources().getString(R.string.cmn_Warning);
        String messageText = getResources().getString(R.string.cmn_WrongDate);

        showTestMessage(exitCallback, titleText, messageText);
    }

    private void showLicenseWarning() {
        HtLogger.logMethod();

        String titleText = getResources().getString(R.string.liscen_AuthTitle);
        String messageText = getResources().getString(R.string.htsetting_stringRecommend2);
        // The remaining license count is formatted into the recommendation text.
        messageText = String.format(messageText, LicenseManager.getInstance().getRemainCount());

        showYesNoMessage(nextCallback, titleText, messageText);
    }

    // true:起動処理を続行する
    private boolean checkLicense() {
        HtLogger.logMethod();

        if (Toaster.isDateInvalid(getApplicationContext())) {
            showWrongDateWarning();
            return false;
        }

        if (LicenseManager.getInstance().getRemainCount() <= 0) {
            handler3.sendEmptyMessageDelayed(1, 1000);
            return false;
        }

        int remainCount = LicenseManager.getInstance().getRemainCount();
        // Only exactly 100, or 50 and below, shows the warning; counts from 51 to 99 and above 100
        // pass silently.
        if (remainCount == 100 || remainCount <= 50) {
            showLicenseWarning();
            return false;
        }

        return true;
    }

    @Override
    public void continueAfterPermissions() {
        if (checkLicense()) {
            // On the normal path the splash stays up for 2000 ms before ActvLaunch opens.
            handler3.sendEmptyMessageDelayed(0, 2000);
        }
    }

    @Override
    protected void onBackRequested() {
        scheduleFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_splash);
        HtLogger.logMethod();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // This view shows the package version name with a "Version " prefix.
        TextView tvMac = (TextView)findViewById(R.id.item_ver);
        if (tvMac != null) {
            String version = "";
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                version = packageInfo.versionName;
                tvMac.setText("Version " + version);
            } catch (PackageManager.NameNotFoundException e) {
                // When the package lookup fails, the view keeps whatever text the layout gives it.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HtLogger.logMethod();
        AppState.getInstance().setCurrentScreen(ActivityId.ACTV_SPLASH);
    }

    @Override
    protected void onDevelopModeEnabled() {
    }

    @Override
    protected void refreshScreen() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending 1 and 0 messages are dropped so that a delayed navigation does not fire after
        // the splash is destroyed.
        handler3.removeMessages(1);
        handler3.removeMessages(0);
    }
}
