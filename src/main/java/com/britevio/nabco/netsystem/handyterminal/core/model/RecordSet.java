package com.britevio.nabco.netsystem.handyterminal.core.model;

import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.database.MasterDatabase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ヘッダ[4*6] とレコード[16*10] の領域を持つデータブロックを表す
 *
 */
public class RecordSet extends UnitInfo {

    /**
     * These are start offsets in the data array. The four header rows of 6 values cover 5 to 28.
     * The sixteen record rows of 10 values follow at once and cover 29 to 188.
     */
    private static final int[] ROW_OFFSETS_A = {5, 11, 17, 23};
    private static final int[] ROW_OFFSETS_B = {29, 39, 49, 59, 69, 79, 89, 99, 109, 119, 129, 139, 149, 159, 169, 179};

    private int [][] recordCopies;
    private int [][] headers;
    /**
     * Written only by storeHeaders and read only by writeToBuffer.
     */
    private int [][] storedHeaders; // 最初に追加された内容をコピー
    private int [][] records;
    private int recordCount;
    /**
     * There is one flag per header slot. addRecords sets a flag once it copies a record with that
     * extra counter. writeToBuffer writes the stored header only for slots that are set and zeroes
     * the others.
     */
    private boolean[] slotUsed;

    /**
     * initialize data array
     */
    public RecordSet() {
        super();

        storedHeaders = new int[4][6];
        headers = new int[4][6];
        records = new int[16][10];
        recordCopies = new int[16][10];
        recordCount = 0;
        slotUsed = new boolean[4];
    }

    /**
     * copy the record rows out of the data array
     */
    private void copyRecordRows() {
        int [] dataArray = getDataCopy();
        for(int i = 0; i < ROW_OFFSETS_B.length; i++) {
            System.arraycopy(dataArray, ROW_OFFSETS_B[i], recordCopies[i], 0, 10);
        }
    }

    /**
     * copy the header rows out of the data array
     */
    private void copyHeaderRows() {
        int [] dataArray = getDataCopy();
        for(int i = 0; i < ROW_OFFSETS_A.length; i++) {
            System.arraycopy(dataArray, ROW_OFFSETS_A[i], headers[i], 0, 6);
        }
    }

    /**
     * 登録されているレコードセグメントの内容が、渡されたヘッダとレコードと異なるかを確認する
     *
     * @param recordSets 登録されているレコードセグメントのリスト
     * @param headerData 比較するヘッダ
     * @param knjRecordList 比較するレコード
     * @return 差異がある場合 true
     */
    public static boolean differs(ArrayList<RecordSet> recordSets, int[][] headerData, ArrayList<UnitInfo> knjRecordList) {
        // compute header rows
        int[][] flockHeaderRows = mergeHeaders(recordSets);
        // 登録されているヘッダを報告されている状態と比較する
        for (int idx = 0; idx < 4; idx++) {
            // headerData needs at least 4 rows. A merged slot that was zeroed on conflict only
            // matches an all-zero row.
            if (!Arrays.equals(flockHeaderRows[idx], headerData[idx])) {
                // ヘッダが異なっていたら、すぐに true
                return true;
            }
        }

        // A row found in several segments is counted once. The size test therefore compares
        // distinct stored rows.
        ArrayList<int[]> flockRecordRows = collectDistinctRows(recordSets);
        // 登録しようとしているKNJコードのカウント値が同一かを確認（一致してないなら true）
        if (knjRecordList.size() != flockRecordRows.size()) {
            return true;
        }

        // 渡された各KNJコードから、比較のために配列に変換
        rows_loop:
        for (UnitInfo record : knjRecordList) {
            int[] rowData = toBytes(record);
            for (int idx = 0; idx < flockRecordRows.size(); idx++) {
                // Each match is removed, so two equal passed records need two stored copies.
                // Because the sizes are equal, reaching the end means a one-to-one match.
                if (Arrays.equals(rowData, flockRecordRows.get(idx))) {
                    flockRecordRows.remove(idx);
                    continue rows_loop;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * convert a unit info object to a record row
     *
     * @param knjData unit info record
     * @return values array
     */
    private static int[] toBytes(UnitInfo knjData) {
        // Row layout: [0] holds the extra counter in bits 5 to 6 and the part count in bits 0 to
        // 4. [1] holds the qualifier flags in bits 0 to 3. [2..5] come from the code and [6..9]
        // from the packed bytes. Example: counter 2 and count 3 give 64 | 3 = 67. Counter 4 masks
        // to 0.
        int [] rowData = new int[10];

        // extra counter (bit5to6) | count(bit0to4)
        rowData[0] = (knjData.getExtraCounter() << 5) & 0x60 | (knjData.getPartCount() & 0x1f);
        // nA(bit0) + nB(bit1) + nC(bit2) + nD(bit3)
        int flag = 0;
        flag |= knjData.hasQualifierA() ? 1 << 0 : 0;
        flag |= knjData.hasQualifierB() ? 1 << 1 : 0;
        flag |= knjData.hasQualifierC() ? 1 << 2 : 0;
        flag |= knjData.hasQualifierD() ? 1 << 3 : 0;
        rowData[1] = flag;
        // set (2) ,(3) ,(4) ,(5)
        System.arraycopy(Toaster.toIntArray(true, knjData.getCode()), 0, rowData, 2, 4);
        // set (6～9[4バイト])
        System.arraycopy(knjData.getPackedBytes(), 0, rowData, 6, 4);

        return rowData;
    }

    /**
     * extract a copy of a record row
     *
     * @param slot 0-15
     * @return values array
     */
    private int[] updateSeries(int slot) {
        // Returns a copy, so callers cannot change recordCopies.
        return Arrays.copyOf(recordCopies[slot], recordCopies[slot].length);
    }

    /**
     * extract a copy of a segment header
     *
     * @param slot 0-3
     * @return values array
     */
    private int[] updateInYList(int slot) {
        return Arrays.copyOf(headers[slot], headers[slot].length);
    }

    /**
     * load and register the unit records described by the given rows
     */
    public static ArrayList<RecordSet> restoreRecords(ArrayList<int[]> flockHeaderRows) {
        // the loaded records are unit info objects, so the list is kept raw
        ArrayList recordSets = new ArrayList<>();
        // Each row is read as [0] extra counter, [1] part count, [2] code. A row is skipped when
        // isInSetE rejects its code or loadModel returns null. Every record that is kept is also
        // registered with AppState.
        for (int [] row : flockHeaderRows) {
            if(UnitInfo.isInSetE(row[2])) {
                UnitInfo record = MasterDatabase.getInstance().loadModel(row[2]);
                if (record != null) {
                    record.setExtraCounter(row[0]);
                    record.setPartCount(row[1]);
                    AppState.getInstance().bindUnit(record);
                    recordSets.add(record);
                }
            }
        }

        return recordSets;
    }

    public static boolean updateInExtraSet(int recordCount) {
        // True above 16, which is more records than the 16 record rows hold.
        return (4 * 4) < recordCount;
    }

    /**
     * collect the non-empty record rows of all segments, without duplicates
     *
     * @param records record segments
     * @return rows merged from all
     */
    private static ArrayList<int[]> collectDistinctRows(ArrayList<RecordSet> records) {
        ArrayList<int[]> rows = new ArrayList<>();
        for (RecordSet data : records) {
            // 各区画からレコードを取得する
            for (int rownum = 0; rownum < 16; rownum++) {
                int[] row = data.updateSeries(rownum);
                // All-zero rows are unused slots and are not collected.
                if (Toaster.isEmptyRow(row)) continue;
                boolean matched = false;
                for (int[] aRow : rows) {
                    if (Arrays.equals(aRow, row)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) rows.add(row);
            }
        }

        return rows;
    }


    /**
     * @param flockRecordCount レコードの長さ
     * @return 20 を超える場合 true
     */
    public static boolean updateInGroup120(int flockRecordCount) {
        return (5 * 4) < flockRecordCount;
    }

    /**
     * 各レコードセグメントのヘッダをスロットごとにマージする
     *
     * 空でないヘッダが一致しないスロットは 0 で埋める
     *
     * @param flockData レコードセグメントのリスト
     * @return マージ後のヘッダ配列
     */
    public static int[][] mergeHeaders(ArrayList<RecordSet> flockData) {
        // The first non-empty header for a slot wins. A later, different non-empty header zeroes
        // the slot and ends the scan for it, so the slot stays zero even if later segments match
        // the first.
        int [][] flockRows = new int[4][6];
        // merge all
        for(int index = 0; index < flockRows.length; index++) {
            for(RecordSet data : flockData) {
                int []yList = data.updateInYList(index);
                if (Toaster.isEmptyRow(yList)) continue;
                if (Toaster.isEmptyRow(flockRows[index])) {
                    // write!!
                    System.arraycopy(yList, 0, flockRows[index], 0, 6);
                } else if (!Arrays.equals(yList, flockRows[index])) {
                    Arrays.fill(flockRows[index], 0);
                    break;
                }
            }
        }

        return flockRows;
    }

    public void writeToBuffer() {
        // Used slots take the stored header copies, not the headers last read from data. All 16
        // record rows are written, and rows addRecords never filled stay zero.
        int [] dataArray = getDataCopy();
        // set headers
        for (int idx = 0; idx < ROW_OFFSETS_A.length; idx++) {
            if(slotUsed[idx]) {
                // 保存したヘッダをコピーする
                System.arraycopy(storedHeaders[idx], 0, dataArray, ROW_OFFSETS_A[idx], 6);
            } else {
                Arrays.fill(dataArray, ROW_OFFSETS_A[idx], ROW_OFFSETS_A[idx] + 6, 0);
            }
        }
        // store row(s)
        for(int row = 0; row < 16; row++) {
            System.arraycopy(records[row], 0, dataArray, ROW_OFFSETS_B[row], 10);
        }

        // This also refreshes headers and recordCopies, so later reads see what was written.
        copyDataArray(dataArray);
    }

    public int getRecordCount() {
        return recordCount;
    }

    // ステータスバイト
    public int getStatusByte() {
        if(211 < getDataCopy().length) return getDataCopy()[211];
        return -1;
    }

    public void addRecords(ArrayList<UnitInfo> pool, int extraIndex) {
        // copy the records with the given extra counter, up to 16 rows in total
        if (extraIndex < 4) {
            for (UnitInfo knjCode : pool) {
                if (knjCode.getExtraCounter() == extraIndex) {
                    // コピーする
                    if (recordCount < 16) {
                        System.arraycopy(toBytes(knjCode), 0, records[recordCount], 0, 10);
                        slotUsed[extraIndex] = true;
                        recordCount++;
                    } // else ignore since it won't fit
                }
            }
        }
    }

    @Override
    public void copyDataArray(int[] dataArray) {
        // Runs first, because the row copies below read back through getDataCopy.
        super.copyDataArray(dataArray);

        copyHeaderRows();
        copyRecordRows();
    }

    /**
     * コピーをしておく
     *
     * @param dataArray 4 スロット分のヘッダ
     */
    public void storeHeaders(int [][] dataArray) {
        // dataArray needs 4 rows of at least 6 values each.
        for(int index = 0; index < 4; index++) {
            System.arraycopy(dataArray[index], 0, storedHeaders[index], 0, 6);
        }
    }
}
