/*
 * Keeps a prebuilt SQLite settings database, shipped zipped as an asset, in the app's databases
 * directory, and refreshes it when the installed version name differs from the one saved through
 * AppState. upgradeDatabase deletes a stale file and keeps one that opens read-only. Otherwise it
 * has the helper create the file, overwrites it from the asset, and records the version once the
 * copy opens read-write. The helper's create and upgrade hooks are empty, so the content comes
 * from the asset.
 */
package com.britevio.nabco.netsystem.handyterminal.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

public class SettingDatabaseHelper extends SQLiteOpenHelper {
    /**
     * This value is passed only to SQLiteOpenHelper; because onUpgrade is empty, changing it
     * alters no content, which the version-name check refreshes instead.
     */
    private static final int DATABASE_VERSION = 17;
    private static final String DATABASE_NAME = "Setting";

	// * to close database
    private SQLiteDatabase database = null;

	// * to check and copy file
    private Context context = null;
    /**
     * Resolved once in the constructor; every check, delete and copy works on this path.
     */
    private File databaseFile = null;


    public SettingDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.databaseFile = this.context.getDatabasePath(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A missing file is skipped, and a failed delete is only logged, so the old file can remain
     * for the later validity check.
     */
    private void deleteFile(String filePath) {
        File fileHandle = new File(filePath);
        if (fileHandle.exists()) {
            // delete db
            if (fileHandle.delete() == false) {
                HtLogger.logData("can not delete db file ");
            }
        }
    }

    private void storeVersion(String appVersion) {
        Context con = this.context.getApplicationContext();
        AppState.getInstance().saveAppVersion(con, appVersion);
    }

    /**
     * Overwrites the database file with the bytes of the first entry in Setting.zip and ignores
     * any further entries. A zip without entries leaves the file empty, because FileOutputStream
     * truncates it on open.
     */
    private void copyDatabaseFromAssets() throws IOException {
        HtLogger.logData("copy database file to " + databaseFile.getAbsolutePath());

        InputStream is = this.context.getAssets().open(DATABASE_NAME + ".zip");
        // unzip the asset into the database file
        ZipInputStream zis = new ZipInputStream(is);
        OutputStream os = new FileOutputStream(databaseFile);

        if(zis.getNextEntry() != null) {
            // copy contents
            byte[] buffer = new byte[1024];
            int len;
            while((len = zis.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
        }

        os.flush();

        // stop
        os.close();
        zis.close();
    }


    /**
     * check the database is valid
     */
    private boolean isDatabaseValid() {
        // Valid means the file exists and SQLite can open it read-only; a file that fails to open
        // is deleted so that upgradeDatabase copies it again.
        String filePath = this.databaseFile.getAbsolutePath();
        boolean isValid = false;
        if (new File(filePath).exists()) {
            SQLiteDatabase database = null;
            try {
                // open
                database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException ex) {
            }
            if (database == null) {
                // delete db file
                deleteFile(filePath);
            } else {
                database.close();
                isValid = true;
            }
        }
        return isValid;
    }

    private String readStoredVersion() {
        Context con = this.context.getApplicationContext();
        return AppState.getInstance().getVersion(con);
    }

    private String getAppVersionName() {
        PackageManager pm = this.context.getPackageManager();
        // Stays empty if the package lookup fails, and that name is then compared and stored like
        // any other.
        String ver = "";
        try {
            PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), 0);
            ver = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }


    public void checkDatabaseExists() {
        String filePath = this.databaseFile.getAbsolutePath();
        if (new File(filePath).exists() == false) {
            HtLogger.logData("not exist " + filePath);

            // deliberately crash with an ArithmeticException
            int zero = 0;
            // The division throws before fatal is ever used, so a call returns normally only when
            // the file is present.
            int fatal = 10 / zero;
        }
    }

    public void upgradeDatabase() throws IOException {

        // get using version
        String currentVersionName = getAppVersionName();
        String filePath = this.databaseFile.getAbsolutePath();
        // delete db, if version changed
        String lastVersionName = readStoredVersion();
        // A stored version of null also counts as changed, because equals returns false for null;
        // the file is then deleted and copied again below.
        if (currentVersionName.equals(lastVersionName) == false) {

            deleteFile(filePath);
        }
        // check
        if (isDatabaseValid() == true) {
            return;
        }
        // activate db
        this.getReadableDatabase();
        // close
        this.close();

        // copy database from asset directory
        try {
            // Runs after the helper has opened and closed the file, so the file exists and no
            // helper connection holds it while it is overwritten.
            copyDatabaseFromAssets();

            // check again
            SQLiteDatabase database = null;
            try {
                // open
                database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLiteException ex) {
            }
            // The version is stored only when the copied file opens read-write. Otherwise the
            // stored name stays old, so the next call sees a mismatch, deletes the file and copies
            // again.
            if (database != null) {
                // set version text
                storeVersion(currentVersionName);
                // close
                database.close();
            }
        } catch (IOException e) {
            // Copy failures surface as an Error rather than the declared IOException, and the
            // version is left unstored.
            throw new Error("Error copying database");
        }
    }

    public SQLiteDatabase getDatabase() {
        // Opens through the helper; with onCreate empty, a missing file would be created as an
        // empty database with no tables.
        return this.getReadableDatabase();
    }


    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        // Releases the connection that upgradeDatabase opens through getReadableDatabase before it
        // overwrites the file.
        super.close();
    }
}
