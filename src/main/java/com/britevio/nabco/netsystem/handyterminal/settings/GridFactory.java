package com.britevio.nabco.netsystem.handyterminal.settings;

import android.util.SparseArray;

import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

/**
 * The objects of this class produce instances of CellGrid.
 */
public class GridFactory {
	/**
	 * Creates the default matrix.
	 * 
	 * @return The created grid.
	 */
	public CellGrid createDefault() {
		return create(2, 8);
	}

	/**
	 * Creates the small-size matrix.
	 * 
	 * @return The created grid.
	 */
	public CellGrid createSmall() {
		return create(6, 8);
	}

	/**
	 * Creates the large-size matrix.
	 * 
	 * @return The created grid.
	 */
	public CellGrid createSensorGrid() {
		return create(6, 12);
	}

	/**
	 * Creates matrix.
	 * 
	 * @param row
	 *            The number of rows in this grid.
	 * @param column
	 *            The number of columns in this grid.
	 * @return The created grid.
	 */
	public CellGrid create(int row, int column) {
		return new CellGrid(row, column);
	}

	/**
	 * Gets the matrix according to the code.
	 * 
	 * @param width
	 *            Grid width.
	 * @param height
	 *            Grid height.
	 * @param cd
	 *            Code master.
	 * @param assist
	 *            Whether to pass the children of cd2 as well.
	 * @param cd2
	 *            Code master2.
	 * @return Created CellGrid.
	 */
	public CellGrid createForMenu(int width, int height, CodeTable cd,
			boolean assist, CodeTable cd2) {
		int row;
		int column;

		int type;
		boolean keepGrid = false;

		boolean[][] lock = null;

		// Gets the code value.
		int value = cd.getValue();
		HtLogger.logData("menuCode " + value);
		// Maps the code value.
		type = MessageDispatcher.getInstance().mapResultToCode(value,
				keepGrid);

		// The mapped type fixes the grid shape. Types 8, 7 and 1 share 6x12, the same size as
		// createSensorGrid, and any unlisted type gets 8x8. keepGrid is still false when it is passed
		// to mapResultToCode; only type 5 sets it, after the mapping.
		switch (type) {
		case 8:
		case 7:
		case 1:
			row = 6;
			column = 12;

			break;

		case 5:
			row = 2;
			column = 9;

			keepGrid = true;
			// Only type 5 gets a lock array; every other type passes null.
			lock = new boolean[row][column];

			// Makes the two cells on the extreme left and right of the first row locked.
			for (int r = 0; r < row; r++) {
				for (int c = 0; c < column; c++) {
					// Column index 8 is the last of the 9 columns, so (0,0) and (0,8) are the two
					// ends of row 0. If column changes, this index must change with it.
					lock[r][c] = (r == 0 && c == 0) || (r == 0 && c == 8);
				}
			}
			break;

		case 2:
			row = 5;
			column = 1;
			break;

		case 4:
			row = 4;
			column = 1;
			break;

		case 3:
			row = 6;
			column = 1;
			break;

		case 6:
			row = 5;
			column = 6;
			break;

		default:
			// In all the other cases, makes 8x8.
			row = 8;
			column = 8;
			break;
		}

		HtLogger.logData("row " + row + ", col " + column);

		// Generates the matrix.
		SparseArray<MeasurementRecord> col1 = cd.getChildren();
		SparseArray<MeasurementRecord> col2 = null;
		if (cd2 != null) {
			col2 = cd2.getChildren();
		}

		CellGrid grid = null;

		// Without assist, the eight-argument constructor is used and col2 is ignored even if cd2
		// was given. With assist and a null cd2, col2 is passed as null.
		if (assist) {
			grid = new CellGrid(width, height, type, row, column, keepGrid,
					lock, col1, col2);

		} else {
			grid = new CellGrid(width, height, type, row, column, keepGrid,
					lock, col1);
		}

		return grid;
	}
}
