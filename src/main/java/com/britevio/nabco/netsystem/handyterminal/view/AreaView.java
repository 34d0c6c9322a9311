/*
 * Draws a grid of cells from a CellGrid onto a gray background, in one of four styles. onDraw
 * picks the style: outlines only while snapshot mode is on; otherwise the DrawMode given at
 * construction selects one of three fills. Those are labelled blocks for disabled cells, blocks
 * colored by rank, or blocks in each cell's display color. Every style takes the background extent
 * from the grid's offsets, which onLayout sets from this view's width and height, and draws
 * nothing until both are positive and the cell array exists. Each cell uses its getOffsetY value
 * as the left edge and getOffsetX as the top edge, and adds width then height to them.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.view.View;

import com.britevio.nabco.netsystem.handyterminal.core.CellDisplay;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.CellGrid;

public class AreaView extends View {
	/**
	 * Stays null with the one-argument constructor, but onLayout and every draw method dereference
	 * it, so the three-argument constructor must be used.
	 */
	private CellGrid area = null;
	private DrawMode drawMode = DrawMode.DRAW_AREA;
	/**
	 * When true, onDraw ignores drawMode and draws outlines only.
	 */
	private boolean snapshotMode = false;

	public enum DrawMode {
		DRAW_AREA, DRAW_VARAREA, DRAW_SNAPSHOT
	}

	public AreaView(Context context) {
		super(context);
	}

	public AreaView(Context context, CellGrid area, DrawMode drawMode) {
		this(context);
		HtLogger.logMethod();
		this.area = area;
		this.drawMode = drawMode;
		this.setFocusable(true);
	}

	/**
	 * Draws only the cells whose isEnabled() is false. Each is filled red when
	 * isVisibleFlagged(false) is true and white otherwise, then gets a 2-pixel black border and
	 * its label centered inside.
	 */
	private void drawArea(Canvas canvas) {
		HtLogger.logMethod();
		int width = area.getOffsetX();
		int height = area.getOffsetY();
		CellDisplay[][] lines = area.getCells();
		if (lines != null && width > 0 && height > 0) { // CellDisplay[][]にデータがある=登録済み
			Paint defaultCellPaint; // 背景とセルの塗りつぶし用ブラシ
			// 背景を灰色で再描画
			defaultCellPaint = new Paint();
			defaultCellPaint.setColor(Color.GRAY);
			canvas.drawRect(0, 0, width, height, defaultCellPaint);
			// 先頭セルの文字サイズで"00"の幅と高さの半分を求め、全セルの文字位置に使う
			Paint measurePaint = new Paint();
			// Text metrics come from lines[0][0], so the array needs at least one row holding one
			// cell. Every label reuses these offsets, even where cells have a different radius.
			measurePaint.setTextSize(lines[0][0].getRadius());
			float sizeHarf = measurePaint.measureText("00") / 2;
			FontMetrics metrics = measurePaint.getFontMetrics();
			// ascentは負の値
			float heightHarf = (metrics.ascent + metrics.descent) / 2;
			for (CellDisplay[] cells : lines) { //Line
				for (CellDisplay cell : cells) { //Rank
					if (cell.isEnabled() == false) {
						float blockWidth = cell.getWidth();
						float blockHeight = cell.getHeight();
						int y1 = cell.getOffsetY();
						int x1 = cell.getOffsetX();
						int y2 = (int) (y1 + blockWidth);
						int x2 = (int) (x1 + blockHeight);
						defaultCellPaint.setColor(cell.isVisibleFlagged(false) ? Color.RED : Color.WHITE);
						canvas.drawRect(y1, x1, y2, x2, defaultCellPaint);
						
						Paint outerFrame = new Paint();
						outerFrame.setStyle (Style.STROKE);
						outerFrame.setColor (Color.BLACK);
						outerFrame.setStrokeWidth (2);
						canvas.drawRect (y1, x1, y2, x2, outerFrame);
						
						
						Paint drawText = new Paint();
						drawText.setColor (Color.BLACK);
						drawText.setTextSize (cell.getRadius());
						// セルの中央に描画する
						canvas.drawText(cell.getLabel(), y1 + blockWidth / 2-sizeHarf , x1 + (int)(blockHeight / 2 - heightHarf), drawText);
					}
				}
			}
		}

	}

	private void drawSnapshot(Canvas canvas) {
		HtLogger.logMethod();
		int width = area.getOffsetX();
		int height = area.getOffsetY();
		CellDisplay[][] lines = area.getCells();
		if (lines != null && width > 0 && height > 0) {
			Paint defaultCellPaint;
			// 背景を灰色で再描画
			defaultCellPaint = new Paint();
			defaultCellPaint.setColor(Color.GRAY);
			canvas.drawRect(0, 0, width, height, defaultCellPaint);
			for (CellDisplay[] cells : lines) {
				for (CellDisplay cell : cells) {
					float blockWidth = cell.getWidth();
					float blockHeight = cell.getHeight();
					int y1 = cell.getOffsetY();
					int x1 = cell.getOffsetX();
					// Each cell is filled with its own display color, and no label is drawn.
					defaultCellPaint.setColor(cell.getDisplayColor());
					int y2 = (int) (y1 + blockWidth);
					int x2 = (int) (x1 + blockHeight);
					canvas.drawRect(y1, x1, y2, x2, defaultCellPaint);

					Paint outerFrame = new Paint();
					outerFrame.setStyle(Style.STROKE);
					outerFrame.setColor(Color.BLACK);
					outerFrame.setStrokeWidth(2);
					canvas.drawRect(y1, x1, y2, x2, outerFrame);
				}
			}
		}
	}

	/**
	 * Draws only 2-pixel black borders over the gray background and fills no cell, so gray shows
	 * inside every cell.
	 */
	private void drawOutline(Canvas canvas) {
		HtLogger.logMethod();
		int width = area.getOffsetX();
		int height = area.getOffsetY();
		CellDisplay[][] lines = area.getCells();
		if (lines != null && width > 0 && height > 0) {
			Paint defaultCellPaint;
			// 背景を灰色で再描画
			defaultCellPaint = new Paint();
			defaultCellPaint.setColor(Color.GRAY);
			canvas.drawRect(0, 0, width, height, defaultCellPaint);

			for (CellDisplay[] cells : lines) {
				for (CellDisplay cell : cells) {
					float blockWidth = cell.getWidth();
					float blockHeight = cell.getHeight();
					int y1 = cell.getOffsetY();
					int x1 = cell.getOffsetX();
					Paint outerFrame = new Paint();
					outerFrame.setStyle(Style.STROKE);
					outerFrame.setColor(Color.BLACK);
					outerFrame.setStrokeWidth(2);
					canvas.drawRect(y1, x1, (int) (y1 + blockWidth), (int) (x1 + blockHeight), outerFrame);
				}
			}
		}
	}

	private void drawVarArea(Canvas canvas) {
		HtLogger.logMethod();
		int width = area.getOffsetX();
		int height = area.getOffsetY();
		CellDisplay[][] lines = area.getCells();
		if (lines != null && width > 0 && height > 0) { // CellDisplay[][]にデータがある=登録済み
			Paint defaultCellPaint; // 背景とセルの塗りつぶし用ブラシ
			// 背景を灰色で再描画
			defaultCellPaint = new Paint();
			defaultCellPaint.setColor(Color.GRAY);
			canvas.drawRect(0, 0, width, height, defaultCellPaint);
			for (CellDisplay[] cells : lines) { //Line
				for (CellDisplay cell : cells) { // Rank
					float blockWidth = cell.getWidth();
					float blockHeight = cell.getHeight();
					int y1 = cell.getOffsetY();
					int x1 = cell.getOffsetX();
					// The fill is chosen by rank through CellDisplay.colorForIndex, so cells of
					// equal rank share a color.
					defaultCellPaint.setColor(CellDisplay.colorForIndex(cell.getRank()));
					int y2 = (int) (y1 + blockWidth);
					int x2 = (int) (x1 + blockHeight);
					canvas.drawRect(y1, x1, y2, x2, defaultCellPaint);

					Paint outerFrame = new Paint();
					outerFrame.setStyle (Style.STROKE);
					outerFrame.setColor (Color.BLACK);
					outerFrame.setStrokeWidth (2);
					canvas.drawRect(y1, x1, y2, x2, outerFrame);
				}
			}
		}
	}

	/**
	 * スナップショットモード(枠線のみ描画)をセットする
	 * @param snapshotMode the snapshotMode to set
	 */
	public void setSnapshotMode(boolean snapshotMode) {
		this.snapshotMode = snapshotMode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		HtLogger.logMethod();
		super.onDraw(canvas);
		// Snapshot mode is checked first and overrides whatever drawMode was given.
		if (this.snapshotMode) {
			drawOutline(canvas);
		} else {
			switch (this.drawMode) {
			case DRAW_AREA:
				drawArea(canvas); //レイアウト出力
				break;
			case DRAW_VARAREA:
				drawVarArea(canvas);
				break;
			case DRAW_SNAPSHOT:
				drawSnapshot(canvas);
				break;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The grid is given the new size only when the layout changed. The draw methods use that
		// size both as the background extent and in their positive-size check.
		if (changed) {
			area.setOffset(this.getWidth(), this.getHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
