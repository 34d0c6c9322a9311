/*
 * Launches a target screen from a mode string extra, copying the collaborator, location, path and
 * file-name extras into AppState first. The work happens in continueAfterPermissions, which starts
 * the target with a slide transition when the mode is known and then always finishes this
 * activity.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.content.Intent;
import android.os.Bundle;

import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

public class ActvURLscheme extends ActvCheckPermission {

    private void launch (Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Null and empty strings both count as absent.
     */
    private boolean valid(String str) {
        return str != null && !str.equals("");
    }

    @Override
    public void continueAfterPermissions() {
        Intent intent = getIntent();
        String mode = intent.getStringExtra("mode");
        String collaborator = intent.getStringExtra("collaborator");
        String path_name = intent.getStringExtra("pathname");
        String csv_name = intent.getStringExtra("csvfilename");
        String csv_adjust = intent.getStringExtra("nabfilename");
        String location_code = intent.getStringExtra("locationcode");

        Intent new_intent = null;
        if (mode != null) {
            // A missing or unknown mode leaves new_intent null, so nothing is stored or launched.
            // The export case falls into default, which only breaks.
            switch (mode) {
                case "qrcode":
                    new_intent = new Intent(getApplicationContext(), ActvQRReader.class);
                    break;
                case "setting":
                    new_intent = new Intent(getApplicationContext(), ActvSplash.class);
                    break;
                case "export":
                    new_intent = new Intent(getApplicationContext(), ActvCreateAdlinkZip.class);
                default:
                    break;
            }
        }

        if (new_intent != null) {
            AppState app_status = AppState.getInstance();
            app_status.setUrlLaunch(true);

            // XC-GATE stores the persisted mode as true and the location flag as false; any other
            // collaborator stores the opposite. The location code is kept only when non-empty.
            if (valid(collaborator) && collaborator.equals("XC-GATE")) {
                // XC-Gate connection launched
                app_status.saveXcgateMode(getApplicationContext(), true);

                if (valid(location_code)) {
                    app_status.setLocationFlag(false);
                    app_status.setLocationCode(location_code);
                }
            } else {
                app_status.saveXcgateMode(getApplicationContext(), false);

                if (valid(location_code)) {
                    app_status.setLocationFlag(true);
                    app_status.setLocationCode(location_code);
                }
            }

            if (valid(path_name)) {
                app_status.setPathName(path_name);
            }
            if (valid(csv_name)) {
                app_status.setCsvFileName(csv_name);
            }
            if (valid(csv_adjust)) {
                app_status.setNabFileName(csv_adjust);
            }
            launch(new_intent);
        }
        // Runs whether or not a target was launched.
        finish();
    }

    @Override
    protected void onBackRequested() {
        scheduleFinish();
    }

    @Override
    protected void onDevelopModeEnabled() {
    }

    @Override
    protected void refreshScreen() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
