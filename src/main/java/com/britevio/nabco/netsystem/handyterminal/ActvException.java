package com.britevio.nabco.netsystem.handyterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public class ActvException extends BaseActivity{

	private Activity activity = this;

    /**
     * This method is executed when back key is pressed. <br>
     * Finishes this screen. <br>
     * <b>Parameters:</b>
     * <ul>
     * <li>-none-</li>
     * </ul>
     * <b>Return Values:</b>
     * <ul>
     * <li>-none-</li>
     * </ul>
     */
	@Override
	protected void onBackRequested() {
		scheduleFinish();
	}

	@Override
	protected void onDevelopModeEnabled() {
		//do nothing
	}

	@Override
	protected void refreshScreen() {
		//do nothing
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Shown on every start, so the dialog appears again after returning from the background.
        showSystemErrorDialog();
    }
    
    /**
     * Shows the system error dialog, which restarts the app from the splash screen.
     */
    private void showSystemErrorDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(getString(R.string.app_name));
        alert.setMessage(getString(R.string.com_dlg_SystemError));
        // Not cancelable, so neither the back key nor an outside touch closes it. The button is
        // the only way out.
        alert.setCancelable(false);

        alert.setPositiveButton(getString(R.string.cmn_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(), ActvSplash.class);
                        // CLEAR_TOP removes activities above an existing splash instance before it
                        // is shown. This screen then finishes itself.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
}
