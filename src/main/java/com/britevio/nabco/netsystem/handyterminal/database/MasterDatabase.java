/*
 * Reads the app's SQLite master tables into model objects through one shared instance. The tables
 * cover models, menus, contents, messages, presets, migration data and initial values, and most
 * results are keyed in SparseArrays. A SettingDatabaseHelper created by initDatabase supplies
 * every connection, so initDatabase must run before any method that uses m_helper. Most loaders
 * open their own readable connection, begin a transaction, run one query, then end the transaction
 * and close the connection. loadContents and loadMenus instead use the shared m_db, which is open
 * only between openDatabase and closeDatabase, and loadValues caches the whole Value table in
 * memory after its first call.
 */
package com.britevio.nabco.netsystem.handyterminal.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.core.model.CodeEntry;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.CursorRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.DataItem;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.ExtendedRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.FlagRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.NamedRange;
import com.britevio.nabco.netsystem.handyterminal.core.model.OptionSetRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.RecordSet;
import com.britevio.nabco.netsystem.handyterminal.core.model.SoundPreset;
import com.britevio.nabco.netsystem.handyterminal.core.model.StatusCode;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The Class MasterDatabase.
 */
public class MasterDatabase {

    /** The instance. */
    private static final MasterDatabase instance = new MasterDatabase();

    /** The value contents. */
    private SparseArray<SparseArray<DetailRecord>> valueContents = null;

    /** The helper. */
    private SettingDatabaseHelper m_helper = null;

    /** The m db. */
    private SQLiteDatabase m_db = null;

    /**
     * Gets the single instance of MasterDatabase.
     *
     * @return single instance of MasterDatabase
     */
    public static MasterDatabase getInstance() {
        // Created eagerly when the class loads, so every caller shares the same helper, the same
        // shared connection and the same Value cache.
        return instance;
    }

    /**
     * To select args.
     *
     * @param s
     *            the s
     * @return the string[]
     */
    private String[] toSelectionArgs(int s) {
        // Wraps one int as the single bind argument for a "?" placeholder; for example 42 becomes
        // {"42"}, so the value is never spliced into the SQL text.
        String[] args = new String[1];
        args[0] = String.valueOf(s);
        return args;
    }

    /**
     * 測定コードテーブルをロード.
     *
     * @param modelcode
     *            the modelcode
     * @param menucode
     *            the menucode
     * @return the sparse array
     */
    public SparseArray<MeasurementRecord> loadContents(int modelcode, int menucode) {
        // Runs on the shared m_db, so openDatabase must have been called and closeDatabase not
        // yet; rows for the menu code arrive in OrgIndex order.
        int rows = 0;

        Cursor c = m_db.rawQuery("select * from Contents where MenuCode = ? order by OrgIndex asc",
                toSelectionArgs(menucode));
        c.moveToFirst();

        rows = c.getCount();
        SparseArray<MeasurementRecord> array = new SparseArray<MeasurementRecord>(rows);
        for (int row = 0; row < rows; row++) {
            final MeasurementRecord record = new MeasurementRecord();
            record.loadFromCursor(c);
            // A record is kept only when matchesRule returns false for this model and menu; when
            // it returns true the record is left out and only logged. Kept records are keyed by
            // type code, and because SparseArray.append falls back to put for a key that is not
            // larger than the last one, a repeated type code keeps the later row in OrgIndex
            // order.
            if (!record.matchesRule(modelcode, menucode)) {
                array.append(record.getTypeCode(), record);
            } else {
                HtLogger.logData("invisble contents : " + modelcode + ", " + menucode + ", " + record.getTypeCode());
            }
            // Advances on every path, including skipped records; the loop is bounded by getCount,
            // so an empty result returns an empty array without reading the cursor.
            c.moveToNext();
        }

        HtLogger.logData("contents data size() : " + array.size());
        c.close();
        return array;
    }

    /**
     * 指定したモデルのC_Contentsをロード.
     *
     * @param modelId
     *            the model id
     * @return the list
     */
    public ArrayList<DataItem> loadCustomContents(int modelId) {

        // Reads the C_Contents rows of the model by joining through Model on C_ModelCode; rows go
        // into a plain list in cursor order, so duplicates are all kept.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        // Opens a separate connection and transaction for this call and ends and closes both
        // before returning, leaving the shared m_db untouched.
        db.beginTransaction();

        Cursor c = db.rawQuery(
                "SELECT C.C_ModelCode, C.C_ConId, C.C_AdLinkId, C.C_ByteOffset, C.C_BitOffset, C.C_BitSize FROM Model A JOIN C_Contents C ON A.C_ModelCode = C.C_ModelCode Where A.ModelId=?",
                toSelectionArgs(modelId));
        c.moveToFirst();

        final int rows = c.getCount();
        ArrayList<DataItem> array = new ArrayList<DataItem>();
        for (int row = 0; row < rows; row++) {
            final DataItem record = new DataItem();
            record.loadFromCursor(c);
            array.add(record);
            c.moveToNext();
        }

        c.close();

        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * 移行先機器名をロード.
     *
     * @param migrationIds
     *            the migration ids (0 is skipped)
     * @return the ArrayList<String>
     */
    public ArrayList<String> loadMigrationDestinations(int[] migrationIds) {

        // Only the first four entries of migrationIds are read, so the array needs at least four
        // elements.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        ArrayList<String> array = new ArrayList<String>();

        for (int i = 0; i < 4; i++) {
            String[] params = { "" };
            // A zero entry is skipped, so the result holds one destination name per non-zero ID in
            // input order; for example {3, 0, 7, 0} yields two names, for 3 and then 7.
            if (migrationIds[i] != 0) {
                params[0] = String.valueOf(migrationIds[i]);

                Cursor c = db.rawQuery("select * from MIG_Destination where MigrationID = ?", params);
                c.moveToFirst();
                // Takes the second column (index 1) of the first MIG_Destination row with this
                // MigrationID.
                array.add(c.getString(1));
                c.close();
            }
        }
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * Close database.
     */
    public void closeDatabase() {
        // Pairs with openDatabase: ends the transaction it began and closes m_db, after which
        // loadContents and loadMenus cannot run until openDatabase is called again.
        m_db.endTransaction();
        m_db.close();
    }

    /**
     * 初期化動作.
     *
     * @param context
     *            the context
     */
    public void initDatabase(Context context) {
        // Must run before any other database method, since all of them dereference m_helper; the
        // helper is built once from the first context and reused on later calls.
        HtLogger.logMethod();
        if (m_helper == null) {
            m_helper = new SettingDatabaseHelper(context);
        }
        try {
            // Calls the helper's upgradeDatabase and then opens and closes its database once; an
            // IOException from either step becomes an Error, so callers get an unchecked failure
            // instead of a checked exception.
            m_helper.upgradeDatabase();
            // データベースへのアクセス権を取得
            m_helper.getDatabase().close();

        } catch (IOException e) {
            throw new Error("Unable to create database");
        }
    }

    /**
     * 計測装置のコンフィグ情報テーブルからNO、パラメータ初期値を取得.
     *
     * @param deviceName
     *            the device name
     * @return the init values
     */
    public int[] loadDataArray(String deviceName) {
        // Returns the fourth column (index 3) of every InitValue row whose InitName equals
        // deviceName, in cursor order; a name with no rows yields a zero-length array.
        HtLogger.logMethod();

        int[] array;

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        // deviceName is passed as a bind argument, so any characters in it are matched literally.
        Cursor c = db.rawQuery("select * from InitValue where InitName = ?", new String[] { deviceName });

        c.moveToFirst();

        final int nRec = c.getCount();

        array = new int[nRec];
        for (int i = 0; i < array.length; i++) {
            array[i] = c.getInt(3);
            c.moveToNext();
        }

        HtLogger.logData("init data length() : " + array.length);
        c.close();
        db.endTransaction();
        db.close();
        return array;
    }

    public ArrayList<DataItem> loadDefaultACustomContents() {

        // Builds a fixed list in code with no database access, so it works even before
        // initDatabase; it holds eighteen four-argument entries followed by the one its comment
        // marks as the end code, nineteen in all.
        HtLogger.logMethod();

        ArrayList<DataItem> array = new ArrayList<DataItem>();
        array.add(new DataItem("A0000_0001", 9, 0, 32));
        array.add(new DataItem("A0000_0002", 14, 0, 16));
        array.add(new DataItem("A0000_0003", 16, 0, 16));
        array.add(new DataItem("A0000_0004", 18, 0, 16));
        array.add(new DataItem("A0000_0005", 20, 0, 16));
        array.add(new DataItem("A0000_0006", 22, 0, 8));
        array.add(new DataItem("A0000_0007", 23, 0, 8));
        array.add(new DataItem("A0000_0008", 24, 0, 8));
        array.add(new DataItem("A0000_0009", 25, 0, 8));
        array.add(new DataItem("A0000_0010", 26, 0, 8));
        array.add(new DataItem("A0000_0011", 27, 0, 8));
        array.add(new DataItem("A0000_0012", 28, 0, 8));
        array.add(new DataItem("A0000_0013", 29, 0, 8));
        array.add(new DataItem("A0000_0014", 30, 0, 8));
        array.add(new DataItem("A0000_0015", 31, 0, 2));
        array.add(new DataItem("A0000_0016", 31, 2, 1));
        array.add(new DataItem("A0000_0017", 31, 3, 1));
        array.add(new DataItem("A0000_0018", 31, 4, 1));
        array.add(new DataItem("A0000_0019", 0)); // 終了コード

        return array;
    }

    public ArrayList<DataItem> loadPresetContents(int modelId) {

        // Same steps as loadCustomContents, but the join uses Model.P_ModelCode and reads the
        // P_Contents table.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery(
                "SELECT C.P_ModelCode, C.P_ConId, C.P_AdLinkId, C.P_ByteOffset, C.P_BitOffset, C.P_BitSize FROM Model A JOIN P_Contents C ON A.P_ModelCode = C.P_ModelCode Where A.ModelId=?",
                toSelectionArgs(modelId));
        c.moveToFirst();

        final int rows = c.getCount();
        ArrayList<DataItem> array = new ArrayList<DataItem>();
        for (int row = 0; row < rows; row++) {
            final DataItem record = new DataItem();
            record.loadFromCursor(c);
            array.add(record);
            c.moveToNext();
        }

        c.close();

        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * Load model.
     *
     * @param modelId
     *            the model id
     * @return the model record, or null if not found
     */
    public RecordSet loadModel(int modelId) {

        // Returns null when no Model row has this ModelId; when several rows match, only the first
        // one is read.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("select * from Model where ModelId = ?", toSelectionArgs(modelId));
        c.moveToFirst();

        RecordSet record = null;
        int nRec = c.getCount();
        // The count check keeps loadFromCursor from reading an empty cursor, which is the case
        // that produces the null result.
        if (0 < nRec) {
            record = new RecordSet();
            record.loadFromCursor(c);
        }

        c.close();
        db.endTransaction();
        db.close();
        return record;
    }

    public ArrayList<DataItem> loadDefaultSContents() {

        // Fixed three-entry list built without the database; the last entry is the one its comment
        // marks as the end code.
        HtLogger.logMethod();

        ArrayList<DataItem> array = new ArrayList<DataItem>();
        array.add(new DataItem("S0000_0001", 9, 0, 32));
        array.add(new DataItem("S0000_0002", 1, 0, 5));
        array.add(new DataItem("S0000_0003", 0)); // 終了コード

        return array;
    }

    /**
     * センスプリセット情報の取得
     * @return the sense presets
     */
    public SparseArray<FlagRecord> loadSensePresets() {

        // Reads every SensePreset row into an array keyed by record number; a repeated record
        // number keeps the later row.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("select * from SensePreset", null);
        c.moveToFirst();

        int rows = c.getCount();
        // Capacity is one above the row count; it only sizes the array and does not limit how many
        // records it can hold.
        SparseArray<FlagRecord> array = new SparseArray<FlagRecord>(rows + 1);

        for (int row = 0; row < rows; row++) {
            final FlagRecord record = new FlagRecord();
            record.loadFromCursor(c);
            array.append(record.getRecordNumber(), record);
            c.moveToNext();
        }
        HtLogger.logData("detect preset data size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * モデル以下のメニューリストを取得
     * @param modelcode the model code
     * @return the menus
     */
    public SparseArray<CodeTable> loadMenus(int modelcode) {

        // Uses the shared m_db like loadContents, so it must run between openDatabase and
        // closeDatabase; menus are keyed by code, and a repeated code keeps the later row in
        // OrgIndex order.
        Cursor c = m_db.rawQuery("select * from Menu where ModelCode = ? order by OrgIndex asc",
                toSelectionArgs(modelcode));
        c.moveToFirst();

        final int rows = c.getCount();
        SparseArray<CodeTable> array = new SparseArray<CodeTable>(rows);
        for (int row = 0; row < rows; row++) {
            final CodeTable record = new CodeTable();
            record.loadFromCursor(c);
            array.append(record.getCode(), record);
            c.moveToNext();
        }

        HtLogger.logData("menu data size() : " + array.size());
        c.close();

        return array;
    }

    /**
     * Opus用センスプリセット情報の取得
     * @return the sense presets
     */
    public SparseArray<FlagRecord> loadSensePresetsOpus() {

        // Same steps as loadSensePresets but reads SensePresetOpus; the log text is identical, so
        // the log line alone does not show which table was read.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("select * from SensePresetOpus", null);
        c.moveToFirst();

        int rows = c.getCount();
        SparseArray<FlagRecord> array = new SparseArray<FlagRecord>(rows + 1);

        for (int row = 0; row < rows; row++) {
            final FlagRecord record = new FlagRecord();
            record.loadFromCursor(c);
            array.append(record.getRecordNumber(), record);
            c.moveToNext();
        }
        HtLogger.logData("detect preset data size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * 移行時のInflated情報を取得
     * @param inflatedid the inflated id
     * @return the inflated info, keyed by row
     */
    public SparseArray<StatusCode> loadMigrationInflated(int inflatedid) {

        // Reads the MIG_Inflated rows for the given ID in cursor order.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        String[] params = { "" };
        params[0] = String.valueOf(inflatedid);

        Cursor c = db.rawQuery("select * from MIG_Inflated where InflatedID = ?", params);
        c.moveToFirst();

        final int rows = c.getCount();
        SparseArray<StatusCode> array = new SparseArray<StatusCode>(rows);
        for (int row = 0; row < rows; row++) {
            final StatusCode record = new StatusCode();
            record.loadFromCursor(c);
            // Keys are row positions 0 to rows-1, so the array acts as an ordered list and no row
            // is dropped even if records share values.
            array.append(row, record);
            c.moveToNext();
        }

        HtLogger.logData("migration inflated info size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * Elockプリセット一覧の取得
     * @return the elock presets
     */
    public SparseArray<OptionSetRecord> loadElockPresets() {

        // Reads every ElockPreset row keyed by record number; a repeated record number keeps the
        // later row.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("select * from ElockPreset", null);
        c.moveToFirst();

        int rows = c.getCount();
        SparseArray<OptionSetRecord> array = new SparseArray<OptionSetRecord>(rows + 1);

        for (int row = 0; row < rows; row++) {
            final OptionSetRecord record = new OptionSetRecord();
            record.loadFromCursor(c);
            array.append(record.getRecordNumber(), record);
            c.moveToNext();
        }
        HtLogger.logData("elock preset data size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * 移行設定情報を取得
     * @param migrationid the migration id
     * @return the setting info, keyed by row
     */
    public SparseArray<ExtendedRecord> loadMigrationSettings(int migrationid) {

        // Same shape as loadMigrationInflated: the MIG_SettingInfo rows for the migration ID,
        // keyed by row position so every row is kept.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        String[] params = { "" };
        params[0] = String.valueOf(migrationid);

        Cursor c = db.rawQuery("select * from MIG_SettingInfo where MigrationID = ?", params);
        c.moveToFirst();

        final int rows = c.getCount();
        SparseArray<ExtendedRecord> array = new SparseArray<ExtendedRecord>(rows);
        for (int row = 0; row < rows; row++) {
            final ExtendedRecord record = new ExtendedRecord();
            record.loadFromCursor(c);
            array.append(row, record);
            c.moveToNext();
        }

        HtLogger.logData("migration setting info size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * メインメッセージテーブルをロード.
     *
     * @return the sparse array
     */
    public SparseArray<SparseArray<String>> loadMessages() {

        // Reads the whole Message table with no filter or ordering.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("select * from Message", null);
        c.moveToFirst();

        int rows = c.getCount();

        SparseArray<SparseArray<String>> array = new SparseArray<SparseArray<String>>(rows);
        for (int row = 0; row < rows; row++) {
            SparseArray<String> strings = new SparseArray<String>(3);
            strings.append(0, c.getString(1));
            strings.append(1, c.getString(2));
            strings.append(2, c.getString(3));
            // Column 0 is the outer key and columns 1 to 3 sit under inner keys 0, 1 and 2; for
            // example a row (5, "a", "b", "c") makes array.get(5).get(1) return "b". A repeated
            // outer key keeps the later row.
            array.append(c.getInt(0), strings);
            c.moveToNext();
        }

        HtLogger.logData("Messages data size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();
        return array;
    }

    /**
     * 指定したＩＤのモデルをロード.
     *
     * @param modelId
     *            the model id
     * @return the model info
     */
    public UnitInfo loadModelInfo(int modelId) {

        // Delegates to loadModels and returns the entry at key 0, which is the first matching row,
        // or null when no row matched.
        HtLogger.logMethod();

        UnitInfo info = null;
        SparseArray<UnitInfo> array = loadModels(modelId);
        if (array.size() > 0) {
            return array.get(0);
        }
        return info;
    }

    /**
     * ID指定したモデルリストを取得
     * @param id the model id
     * @return the models, keyed by row
     */
    public SparseArray<UnitInfo> loadModels(int id) {

        // Collects all Model rows with this ModelId keyed by row position, which is why
        // loadModelInfo can read the first row at key 0.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("select * from Model where ModelId = ?", toSelectionArgs(id));
        c.moveToFirst();

        final int rows = c.getCount();
        SparseArray<UnitInfo> array = new SparseArray<UnitInfo>(rows);
        for (int row = 0; row < rows; row++) {
            final UnitInfo record = new UnitInfo();
            record.loadFromCursor(c);
            array.append(row, record);
            c.moveToNext();
        }

        HtLogger.logData("model data size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * データベースを開く (closeDatabaseで閉じる)
     */
    public void openDatabase() {

        // Opens the shared connection used by loadContents and loadMenus and starts a transaction
        // that stays open until closeDatabase ends it.
        m_helper.checkDatabaseExists();
        m_db = m_helper.getReadableDatabase();
        m_db.beginTransaction();

    }

    /**
     * メッセージグループを取得
     * @param modelcode the message group code
     * @return the message group
     */
    public SparseArray<NamedRange> loadMessageGroup(int modelcode) {

        // The argument is bound to MsgGroupCode; records of that group are keyed by getStart, and
        // a repeated start keeps the later row.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("select * from MsgGroup where MsgGroupCode = ?", toSelectionArgs(modelcode));
        c.moveToFirst();

        final int rows = c.getCount();
        SparseArray<NamedRange> array = new SparseArray<NamedRange>(rows);
        for (int row = 0; row < rows; row++) {
            final NamedRange record = new NamedRange();
            record.loadFromCursor(c);
            array.append(record.getStart(), record);
            c.moveToNext();
        }

        HtLogger.logData("message data size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * ＭＳＩＳコードテーブルをロード.
     *
     * @param modelcode
     *            the modelcode (unused)
     * @return the sparse array
     */
    public SparseArray<CodeEntry> loadMsis(int modelcode) {

        // The modelcode argument is not used; the whole MSIS table is read and keyed by getMajor,
        // and a repeated major keeps the later row.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("select * from MSIS", null);
        c.moveToFirst();

        final int rows = c.getCount();
        SparseArray<CodeEntry> array = new SparseArray<CodeEntry>(rows + 1);
        for (int row = 0; row < rows; row++) {
            final CodeEntry record = new CodeEntry();
            record.loadFromCursor(c);
            array.append(record.getMajor(), record);
            c.moveToNext();
        }

        HtLogger.logData("msis data size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * 指定したモデルのMenuId=91のコンテンツ情報を取得する
     * @param modelId the model id
     * @return the contents
     */
    public ArrayList<CursorRecord> loadScreenContents(int modelId) {

        // Joins Model to Menu on ModelCode and Menu to Contents on MenuCode, restricted to the
        // fixed MenuId 91.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        // Selects thirteen columns in a fixed order, which is the column layout
        // CursorRecord.loadFromCursor receives; there is no ORDER BY, so row order is whatever
        // SQLite returns.
        Cursor c = db.rawQuery(
                "SELECT C.ConId, C.ConName_jp, C.ConName_en, C.ConName_zh,"
                        + "C.ConLevel_jp, C.ConLevel_en, C.ConLevel_zh,"
                        + "C.ConByteOffset, C.ConBitOffset, C.OrgIndex, "
                        + "C.Note_jp, C.Note_en, C.Note_zh"
                        + " FROM Model A JOIN Menu B ON A.ModelCode = B.ModelCode JOIN Contents C ON B.MenuCode = C.MenuCode Where A.ModelId=? AND B.MenuId=91",
                toSelectionArgs(modelId));
        c.moveToFirst();

        final int rows = c.getCount();
        ArrayList<CursorRecord> array = new ArrayList<CursorRecord>();
        for (int row = 0; row < rows; row++) {
            final CursorRecord record = new CursorRecord();
            record.loadFromCursor(c);
            array.add(record);
            c.moveToNext();
        }

        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * 指定したモデルのサウンドプリセットをロード.
     *
     * @param modelId
     *            the model id
     * @return the sound presets
     */
    public SparseArray<SoundPreset> loadSoundPresets(int modelId) {

        // Reads the SoundPreset rows of the model keyed by getId; a repeated id keeps the later
        // row.
        HtLogger.logMethod();

        m_helper.checkDatabaseExists();
        SQLiteDatabase db = m_helper.getReadableDatabase();
        db.beginTransaction();

        Cursor c = db.rawQuery("select * from SoundPreset where ModelID = ?", toSelectionArgs(modelId));
        c.moveToFirst();

        final int rows = c.getCount();
        SparseArray<SoundPreset> array = new SparseArray<SoundPreset>(rows + 1);
        for (int row = 0; row < rows; row++) {
            final SoundPreset record = new SoundPreset();
            record.loadFromCursor(c);
            array.append(record.getId(), record);
            c.moveToNext();
        }

        HtLogger.logData("sound preset data size() : " + array.size());
        c.close();
        db.endTransaction();
        db.close();

        return array;
    }

    /**
     * 量詳細コードテーブルをロード.
     *
     * @param key
     *            the key
     * @return the sparse array
     */
    public SparseArray<DetailRecord> loadValues(int key) {

        // The Value table is read only once and kept in valueContents; later calls for any key are
        // served from memory without touching the database, and nothing in this class clears the
        // cache.
        if (null == valueContents) {

            m_helper.checkDatabaseExists();
            SQLiteDatabase db = m_helper.getReadableDatabase();
            db.beginTransaction();

            Cursor c = db.rawQuery("select * from Value order by OrgIndex asc", null);
            c.moveToFirst();

            int rows = c.getCount();
            valueContents = new SparseArray<SparseArray<DetailRecord>>();
            for (int row = 0; row < rows; row++) {
                final DetailRecord record = new DetailRecord();
                record.loadFromCursor(c);
                // Groups rows into a two-level map, with the outer key the record number and the
                // inner key the type code; for example rows (record 2, type 1) and (record 2, type
                // 4) both end up in the inner array stored under 2.
                SparseArray<DetailRecord> array = valueContents.get(record.getRecordNumber());
                if (null == array) {
                    array = new SparseArray<DetailRecord>();
                    valueContents.append(record.getRecordNumber(), array);
                }
                array.append(record.getTypeCode(), record);
                c.moveToNext();
            }

            HtLogger.logData("Value data size() : " + valueContents.size() + ", cnt" + rows);

            c.close();
            db.endTransaction();
            db.close();
        }
        // Returns the cached inner array itself, so a change a caller makes to it is seen by every
        // later call; a key with no rows returns null.
        return valueContents.get(key);
    }
}
