/*
 * Abstract base for a screen that must hold storage, fine location and camera permissions and,
 * above API 28, have location services on before the subclass's continueAfterPermissions runs.
 * onResume requests any missing permissions once with request code 100; onRequestPermissionsResult
 * then either offers the app settings page after a denial or moves on to the location check.
 * checkStatus prompts once when location is off and otherwise continues. The three flags keep each
 * request or dialog from repeating across resumes.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

/**
 * 権限と位置情報の確認
 */
public abstract class ActvCheckPermission extends BaseActivity {

  private static final String[] REQUIRED_PERMISSIONS = new String[]{
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.CAMERA
  };

  private boolean permissionRequested = false;
  private boolean permissionDeniedShown = false;
  private boolean locationPromptShown = false;

  /**
   * Positive opens this app's settings page and closes the screen, and negative just closes, so
   * after a denial this screen never reaches continueAfterPermissions.
   */
  private final ActionCallback settingsDialogListener = new ActionCallback() {
    @Override
    public void onPositive() {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      Uri uri = Uri.parse("package:" + getPackageName());
      intent.setData(uri);
      startActivity(intent);
      finish();
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onNegative() {
      finish();
    }
  };

  /**
   * Positive opens the location settings and closes the screen; negative continues without
   * location.
   */
  private final ActionCallback locationDialogListener = new ActionCallback() {
    @Override
    public void onPositive() {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      startActivity(intent);
      finish();
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onNegative() {
      // Declining to turn on location still continues.
      continueAfterPermissions();
    }
  };

  public abstract void continueAfterPermissions();

  @Override
  protected void onDevelopModeEnabled() {
  }

  @Override
  protected void refreshScreen() {
  }

  @Override
  protected void onBackRequested() {
  }

  /**
   * Returns true when location services are off above API 28; on older versions it is always
   * false.
   */
  private boolean locationNeeded() {
    boolean ok = false;
    if (28 < Build.VERSION.SDK_INT) {
      LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      ok = !manager.isLocationEnabled();
    }
    return ok;
  }

  /**
   * True as soon as any required permission is not granted; always false below API 23, where
   * permissions are granted at install.
   */
  private boolean permissionsMissing() {
    boolean missing = false;
    if (23 <= Build.VERSION.SDK_INT) {
      for (String permission : REQUIRED_PERMISSIONS) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
          missing = true;
          break;
        }
      }
    }
    return missing;
  }

  /**
   * If location is off and the prompt was already shown, neither a prompt nor
   * continueAfterPermissions happens; the dialog's buttons decide what follows.
   */
  private void checkStatus() {
    if (locationNeeded()) {
      if (!locationPromptShown) {
        locationPromptShown = true;
        showYesNoMessage(locationDialogListener,
            getString(R.string.permission_Err_Location_Title),
            getString(R.string.permission_Err_Location_Msg));
      }
    } else {
      continueAfterPermissions();
    }
  }

  /**
   * Request code 100 matches the request made in onResume. The denied list is built only for the
   * log. An empty result array leaves allGranted true and goes on to checkStatus.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 100) {
      StringBuilder denied = new StringBuilder("\n");
      boolean allGranted = true;
      for (int i = 0; i < permissions.length; i++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          denied.append(permissions[i]).append("\n");
          allGranted = false;
        }
      }
      if (!allGranted) {
        if (!permissionDeniedShown) {
          permissionDeniedShown = true;
          HtLogger.logData(denied.toString());
          showYesNoMessage(settingsDialogListener,
              getString(R.string.permission_Err_Title),
              getString(R.string.permission_Err_Msg));
        }
      } else {
        checkStatus();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (23 <= Build.VERSION.SDK_INT) {
      if (permissionsMissing()) {
        // After the first request, permissions still missing on a later resume lead to neither a
        // prompt nor continueAfterPermissions.
        if (!permissionRequested) {
          permissionRequested = true;
          requestPermissions(REQUIRED_PERMISSIONS, 100);
        }
      } else {
        checkStatus();
      }
    } else {
      // Runtime permissions do not exist below API 23, so the subclass continues at once.
      continueAfterPermissions();
    }
  }
}
