package com.britevio.nabco.netsystem.handyterminal.settings;

import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.core.CellDisplay;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

/**
 * Grid of CellDisplay indexed [row][column]. A type code is read digit by digit: hundreds give the
 * unit (side), tens give row + 1, and ones give the column offset. For example, 213 is unit 2, row
 * 0, offset 3.
 */
public class CellGrid {

	// [ Member ]

	private int         columns         = 0;
	private int         rows            = 0;

	private int         offsetX         = 0;
	private int         offsetY         = 0;

	private CellDisplay[][] cells       = null;

	private int         viewSize        = 0;
	private boolean     vertical        = false;

	private int         cursorRow       = 0;
	private int         cursorColumn    = 0;

	private int         unitType        = 0;

	private boolean     highlight       = false;
	private boolean     hasSecondary    = false;

	private int         cellUnit        = 1;		// データ取得単位


	// [ Private ]

	/**
	 * ID再作成
	 * @param row     行座標
	 * @param column  列座標
	 * @param conId    連続ID
	 * @param unitType    単位(Unit)
	 * @return  計算結果
	 */
	private int computeConId(int row, int column, int conId, int unitType) {
		HtLogger.logMethod();
		HtLogger.logData("conId " + conId);

		int x = conId / 100;
		int y = conId % 100 / 10;
		int z = conId % 10;

		if (cellUnit == 2) {
			if (z == 1) {
				return y * 10 + 101;
			}
			if (z != 3 && z != 5) {
				return x * 100 + y * 10 + z;
			}
		} else if (cellUnit == 4) {
			if (z <= 2) {
				return y * 10 + 101;
			}
		} else {
			if (unitType >= 100 && unitType < 200) {
				return y * 10;
			}
			if (unitType < 200 || unitType >= 300) {
				return cells[row][column].getSequence();
			}
			return x * 100 + z * 10;
		}

		return x * 100 + y * 10 + 3;
	}


	/**
	 * 単位項目セルの縦アレンジを初期化する(行を均等の高さで配置)
	 * @param cells    セルDATA
	 * @param length   描画幅
	 */
	private void layoutCells(CellDisplay[][] cells, int length) {
		HtLogger.logMethod();

		int size = cells.length;
		if (size == 0) {
			return;
		}

		// Each row gets an equal share, and the row position goes into offsetX. For example,
		// length 300 over 3 rows gives height 100 at offsets 0, 100 and 200.
		float row = (float) length / (float) cells.length;

		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				cells[i][j].setHeight(row);
				cells[i][j].setOffsetX((int) (i * row));
			}
		}
	}


	/**
	 * 単位項目セルにDATAをセットする
	 * @param cells    セルDATA
	 * @param viewSize  表示用サイズ
	 * @param records  項目・結果
	 */
	private void fillCells(CellDisplay[][] cells, int viewSize, SparseArray<MeasurementRecord> records) {
		HtLogger.logMethod();

		int size = records.size();

		for (int i = 0; i < size; i++) {

			MeasurementRecord record = records.get(records.keyAt(i));
			int typeId = record.getTypeCode();

			// Codes outside 0..999, and those whose row or column falls outside the grid, are
			// skipped. A later record for the same cell overwrites an earlier one.
			if ((0 > typeId) || (1000 <= typeId)) {
				continue;
			}
			long status = record.getEndTime();

			String label = cellLabel(typeId);

			int curRow = rowFor(typeId);
			int curCol = 0;

			// viewSizeが6の場合は別の列配置
			if (viewSize == 6) {
				curCol = columnForMode(typeId);
			} else {
				curCol = columnFor(typeId);
			}

			if (curRow < 0 || curRow >= cells.length) {
				continue;
			}
			if (curCol < 0 || curCol >= cells[curRow].length) {
				continue;
			}

			// 連続IDと項目設定
			cells[curRow][curCol].setSequence(typeId);
			cells[curRow][curCol].setLabel(label);
			cells[curRow][curCol].setStatus(status);
		}
	}


	/**
	 * セルラベルを取得する
	 * IDの下2桁のみセルのラベルに設定する
	 * @param typeCode   測定種別CODE
	 * @return   ラベル
	 */
	private String cellLabel(int typeCode) {
		return String.valueOf(typeCode % 100);
	}


	/**
	 * 縦表示用のセル高さを設定する
	 * @param layoutCells  単位項目セルDATA
	 * @param offsetY      Y座標
	 */
	private void layoutRows(CellDisplay[][] layoutCells, int offsetY) {
		HtLogger.logMethod();

		float height = 0;
		// 直前の行の高さを次の行の位置とする
		float offset = 0;

		for (int i = 0; i < layoutCells.length; i++) {
			// The first row takes a quarter of offsetY and the other rows three quarters. With
			// offsetY 400, the rows get height 100 at 0, then 300 at 100, then 300 at 300, since
			// the offset is only the previous row's height.
			height = (float) offsetY / 4;

			if (0 != i) {     /* 先頭行以外は縦3倍のサイズとする */
				height *= 3;
			}

			for (int j = 0; j < layoutCells[i].length; j++) {
				layoutCells[i][j].setHeight(height);
				layoutCells[i][j].setOffsetX((int) offset);
			}

			offset = height;
		}
	}


	/**
	 * 単位項目ごとの追加DATAをセルにセットする
	 * @param cells    範囲判定用セルDATA
	 * @param viewSize  表示用サイズ
	 * @param records  項目/DATA
	 */
	private void fillSecondaryCells(CellDisplay[][] cells, int viewSize, SparseArray<MeasurementRecord> records) {
		HtLogger.logMethod();

		int size = records.size();

		for (int i = 0; i < size; i++) {

			MeasurementRecord record = records.get(records.keyAt(i));
			int typeId = record.getTypeCode();

			// Bounds are checked on the given grid, but writes go to this.cells. Every call here
			// passes this.cells.
			if ((0 > typeId) || (1000 <= typeId)) {
				continue;
			}
			long status = record.getEndTime();

			int curRow = rowFor(typeId);
			int curCol = 0;

			// viewSizeが6の場合は別の列配置
			if (viewSize == 6) {
				curCol = columnForMode(typeId);
			} else {
				curCol = columnFor(typeId);
			}

			if (curRow < 0 || curRow >= cells.length) {
				continue;
			}
			if (curCol < 0 || curCol >= cells[curRow].length) {
				continue;
			}

			this.cells[curRow][curCol].setCount(typeId);
			this.cells[curRow][curCol].setPhase(status);
		}
	}


	/**
	 * 列座標を計算
	 * @param type   測定種別CODE(Sequence ID)
	 * @return  列座標
	 */
	private int columnFor(int type) {
		// Unit 0 takes the middle column, unit 1 counts left from the middle, and unit 2 counts
		// right. With 7 columns: 0xx gives 3, 112 gives 1, 212 gives 5. With 6 columns, 212 gives
		// 3 + 2 - 1 = 4. Units 3 and up fall back to column 0.
		int col  = 0;
		int unit = (type / 100 % 10);

		if (unit == 0) {
			col = columns / 2;
		} else if (unit == 1) {
			col = (columns / 2) - (type % 10);
		} else if (unit == 2) {
			if ((columns & 1) == 1) {
				col = (columns / 2) + (type % 10);
			} else {
				col = (columns / 2) + (type % 10) - 1;
			}
		}

		return col;
	}


	/**
	 * 列座標を計算(viewSizeが6の場合)
	 * @param type   測定種別CODE(Sequence ID)
	 * @return  列座標
	 */
	private int columnForMode(int type) {
		int col  = 0;
		int unit = (type / 100 % 10);

		switch (unit) {
		case 0:
			col = columns / 2;
			break;

		case 1:
			switch (type % 10) {
			case 1:
				col = 2;
				break;
			case 3:
				col = 1;
				break;
			}
			break;

		case 2:
			switch (type % 10) {
			case 1:
				col = (columns / 2);
				break;
			case 3:
				col = (columns / 2) + 1;
				break;
			case 5:
				col = (columns / 2) + 2;
				break;
			}
			break;
		}

		return col;
	}


	/**
	 * 型式⇒データ取得単位
	 * @param modelId  型式
	 * @return  結果
	 */
	private int getCellUnit(int modelId) {
		HtLogger.logMethod();

		HtLogger.logData("getDrawCellUnit modelId " + modelId);

		int result = 1;

		// The last matching table entry wins. A model missing from the table gets 1.
		for (int entry[] : UnitInfo.versionTable) {
			if (entry[0] == modelId) {
				result = entry[1];
			}
		}
		return result;
	}


	/**
	 * 行座標を計算
	 * @param type   測定種別CODE(Sequence ID)
	 * @return  行座標
	 */
	private int rowFor(int type) {
		// Tens digit minus one. For example, 213 gives 1 - 1 = 0 and 230 gives 2.
		return (type / 10 % 10) - 1;
	}


	/**
	 * 項目の表示領域を取得する
	 * @param row    行
	 * @return  項目表示領域
	 */
	public float getRowValue(int row) {

		float result = 0.0f;

		if (cells == null) {
			return 0.0f;
		}
		if (cells.length <= row) {
			return 0.0f;
		}
		if (cells[row].length == 0) {
			return 0.0f;
		}

		// The height of the row's first cell stands for the whole row. A missing grid, a row past
		// the end, or an empty row gives 0.
		result = cells[row][0].getHeight();

		return result;
	}


	/**
	 * セルのフラグをクリアする
	 */
	public void clearFlags() {

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				cells[i][j].setSelected(false);

				cells[i][j].setFocused(false);

				cells[i][j].setHighlighted(false);
			}
		}
	}


	/**
	 * セルをリセットする
	 * @param row     行座標
	 * @param column  列座標
	 */
	public void resetCell(int row, int column) {

		if (row >= cells.length) {
			return;
		}
		if (column >= cells[row].length) {
			return;
		}
		if (cells[row][column] == null) {
			return;
		}

		// 結果状態を初期化する
		cells[row][column].setCode(3L);

		// 状態の初期化
		cells[row][column].setStatus(15L);
	}


	/**
	 * セルグリッド初期化(単位項目)
	 * @param modelId     型式
	 * @param unitType        マスタの単位(unit)
	 * @param viewSize    結果表の種別
	 * @param rows       行数
	 * @param columns      列数
	 * @param vertical    縦表示フラグ
	 * @param enabled   測定項目選択状態フラグ
	 * @param records    表示測定DATAリスト
	 * @param withSeconds  追加DATAがあるかのフラグ
	 * @param secondaryRecords 追加DATA
	 */
	public void initLayout(int modelId, int unitType, int viewSize, int rows, int columns, boolean vertical, boolean enabled[][], SparseArray<MeasurementRecord> records, boolean withSeconds, SparseArray<MeasurementRecord> secondaryRecords) {
		HtLogger.logMethod();

		cellUnit = getCellUnit(modelId);

		this.unitType    = unitType;
		this.viewSize    = viewSize;
		this.vertical    = vertical;
		this.rows        = rows;
		this.columns     = columns;

		cells = new CellDisplay[this.rows][this.columns];

		for (int i = 0; i < this.rows; i++) {
			for (int j = 0; j < this.columns; j++) {

				// 単位項目セルの生成
				cells[i][j] = new CellDisplay();
				// enabled may be null or smaller than the grid; cells it does not cover keep the
				// CellDisplay default.
				if ((null != enabled) && (enabled.length > i) && (enabled[i].length > j)) {
					cells[i][j].setEnabled(enabled[i][j]);
				}
				// Columns that share j / cellUnit form one group. For example, with cellUnit 2,
				// columns 0 and 1 share index 0 and column 5 gets index 2.
				cells[i][j].setIndex(j / cellUnit);
			}
		}

		fillCells(cells, viewSize, records);

		if (withSeconds) {
			fillSecondaryCells(cells, viewSize, secondaryRecords);
		}
	}


	/**
	 * セルの値を設定する
	 * @param row    行
	 * @param column   列
	 * @param status  SIGNAL値
	 */
	public void setCellValue(int row, int column, long status) {

		if (row >= cells.length) {
			return;
		}

		if (column >= cells[row].length) {
			return;
		}

		if (cells[row][column] == null) {
			return;
		}

		// With cellUnit above 1, the value also goes to every cell in the row with the same index,
		// except cells whose code is 15.
		if (cellUnit == 1) {
			cells[row][column].setStatus(status);
		} else {
			int index = cells[row][column].getIndex();
			cells[row][column].setStatus(status);

			// 同じインデックスのセルにも設定する
			for (CellDisplay cd :cells[row]) {
				if (index == cd.getIndex()) {
					if (cd.getCode() != 15L) {
						cd.setStatus(status);
					}
				}
			}
		}
	}


	/**
	 * セルグリッドアレンジ再設定(値)
	 * @param records  測定記録
	 */
	public void applyLayout(SparseArray<MeasurementRecord> records) {
		fillCells(cells, viewSize, records);
	}


	/**
	 * セルの反転を設定する
	 * @param flag     反転フラグ
	 */
	public void setHighlight(boolean flag) {
		this.highlight = flag;
	}


	/**
	 * セルフラグを設定する(選択・背景色)
	 * @param selectedFlags   選択フラグ
	 * @param focusedFlags    比較フラグ
	 * @param highlightedFlags背景色フラグ
	 */
	public void setCellFlags(int[] selectedFlags, int[] focusedFlags, int[] highlightedFlags) {
		// 設定エリア
		if (selectedFlags.length < rows || focusedFlags.length < rows || highlightedFlags.length < rows) {
			return;
		}
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				// The leftmost column maps to the highest bit. For example, with 4 columns, column
				// 0 tests 8 and column 3 tests 1. If any array is shorter than rows, nothing is
				// changed.
				int bitpos = 1 << (columns - 1 - j);

				// ライン選択状態設定
				cells[i][j].setSelected((selectedFlags[i] & bitpos) == bitpos);

				// 項目選択状態設定
				cells[i][j].setFocused    ((focusedFlags  [i] & bitpos) == bitpos);
				cells[i][j].setHighlighted((highlightedFlags[i] & bitpos) == bitpos);
			}
		}
	}


	/**
	 * Y座標を取得する
	 * @return  Y座標
	 */
	public int getOffsetY() {
		return offsetY;
	}


	/**
	 * X・Y座標を設定する
	 * @param x    X座標
	 * @param y    Y座標
	 */
	public void setOffset(int x, int y) {
		HtLogger.logMethod();

		// Rounds x down to a multiple of columns and y down to a multiple of rows. For example, x
		// 1085 with 7 columns gives 1078, and each cell is then 154 wide. Zero rows or columns
		// throw ArithmeticException.
		offsetX = ((x / columns))    * columns;
		offsetY = ((y / rows   ))    * rows;

		if (vertical) {
			layoutRows(cells, offsetY);
		} else {
			layoutCells(cells, offsetY);
		}

		float width = (float) offsetX / (float) columns;

		// 単位項目セルの描画をリセットする
		for (CellDisplay[] layoutCells : cells) {
			for (int j = 0; j < layoutCells.length; j++) {
				layoutCells[j].setWidth(width);
				// The column position goes into offsetY, mirroring the row layouts that use
				// offsetX.
				layoutCells[j].setOffsetY((int) (j * width));
				layoutCells[j].computeRadius();
				layoutCells[j].layout();
			}
		}
	}


	/**
	 * 単位項目ごとのセルの値を設定する
	 * @param row    行
	 * @param column   列
	 * @param status  SIGNAL値
	 */
	public void setCellSecondary(int row, int column, long status) {
		// 追加DATAが無い場合
		if (!hasSecondary) {
			return;
		}

		if (row >= cells.length) {
			return;
		}

		if (column >= cells[row].length) {
			return;
		}

		if (cells[row][column] == null) {
			return;
		}

		if (cellUnit == 1) {
			cells[row][column].setCode(status);
		} else {
			int index = cells[row][column].getIndex();
			cells[row][column].setCode(status);
			// 同じインデックスのセルにも設定する
			for (CellDisplay cd :cells[row]) {
				if (index == cd.getIndex()) {
					if (cd.getCode() != 15L) {
						cd.setCode(status);
					}
				}
			}
		}
	}


	/**
	 * 追加DATAの値変更レイアウト
	 * @param records  測定記録
	 */
	public void applySecondaryLayout(SparseArray<MeasurementRecord> records) {
		fillSecondaryCells(cells, viewSize, records);
	}


	/**
	 * X座標を取得する
	 * @return  X座標
	 */
	public int getOffsetX() {
		return offsetX;
	}


	/**
	 * ｶｰｿﾙを設置する
	 * @param row    行
	 * @param column   列
	 */
	public void setCursor(int row, int column) {
		cursorRow = row;
		cursorColumn = column;
	}


	/**
	 * 単位項目セルの幅を取得する
	 * @return  項目表示領域
	 */
	public float getFirstValue() {

		float result = 0.0f;

		if (cells == null) {
			return 0.0f;
		}
		if (cells.length <= 0) {
			return 0.0f;
		}
		if (cells[0].length == 0) {
			return 0.0f;
		}

		result = cells[0][0].getWidth();

		return result;
	}


	/**
	 * 単位項目セルグリッドを取得する
	 * @return  単位項目セルグリッド
	 */
	public CellDisplay[][] getCells() {
		return cells;
	}


	/**
	 * 列数を取得する
	 * @return  列数
	 */
	public int getColumns() {
		return columns;
	}


	/**
	 * ｶｰｿﾙのIDを取得する
	 * @return  ｶｰｿﾙID
	 */
	public int getCursorId() {
		// The cursor must lie inside the grid, since the cell is read without a bounds check.
		return computeConId(cursorRow, cursorColumn, cells[cursorRow][cursorColumn].getSequence(), unitType);
	}


	/**
	 * 行数を取得する
	 * @return  行数
	 */
	public int getRows() {
		return rows;
	}


	/**
	 * 結果表の種別を取得する
	 * @return  結果表の種別
	 */
	public int getViewSize() {
		return viewSize;
	}


	/**
	 * 追加DATAの有無状態を取得
	 * @return  追加DATAの有無状態
	 */
	public boolean hasSecondaryEnabled() {
		return hasSecondary;
	}


	/**
	 * 反転フラグの判断
	 * @return  反転フラグ
	 */
	public boolean isHighlight() {
		return highlight;
	}


	// [ Public ]

	/**
	 * コンストラクタ
	 * @param rows      行数
	 * @param columns      列数
	 */
	public CellGrid(int rows, int columns) {
		HtLogger.logMethod();

		HtLogger.logData("r " + rows + ", c " + columns);

		vertical = false;

		// This grid keeps cellUnit 1 and viewSize 0 and has no secondary data.
		this.rows    = rows;
		this.columns = columns;

		cells = new CellDisplay[this.rows][this.columns];

		for (int i = 0; i < this.rows; i++) {
			for (int j = 0; j < this.columns; j++) {

				// 単位項目セルの生成
				cells[i][j] = new CellDisplay();
				cells[i][j].setLabel("");
			}
		}
	}


	/**
	 * コンストラクタ
	 * (追加DATAがない場合)
	 * @param modelId     型式
	 * @param unitType        マスタの単位(unit)
	 * @param viewSize    結果表の種別
	 * @param rows       行数
	 * @param columns      列数
	 * @param vertical    縦表示フラグ
	 * @param enabled   測定項目選択状態フラグ
	 * @param records    表示測定DATA
	 */
	public CellGrid(int modelId, int unitType, int viewSize, int rows, int columns, boolean vertical, boolean[][] enabled, SparseArray<MeasurementRecord> records) {
		initLayout(modelId, unitType, viewSize, rows, columns, vertical, enabled, records, false, null);

		// Set after initLayout, so setCellSecondary stays inactive while the grid is being filled.
		hasSecondary = false;
	}


	/**
	 * コンストラクタ
	 * (追加DATAがある場合)
	 * @param modelId     型式
	 * @param unitType        マスタの単位(unit)
	 * @param viewSize    結果表の種別
	 * @param rows       行数
	 * @param columns       列数
	 * @param vertical    縦表示フラグ
	 * @param enabled   測定項目選択状態フラグ
	 * @param records    表示測定DATA
	 * @param secondaryRecords  追加DATA
	 */
	public CellGrid(int modelId, int unitType, int viewSize, int rows, int columns, boolean vertical, boolean[][] enabled, SparseArray<MeasurementRecord> records, SparseArray<MeasurementRecord> secondaryRecords) {
		initLayout(modelId, unitType, viewSize, rows, columns, vertical, enabled, records, true, secondaryRecords);

		hasSecondary = true;
	}

}
