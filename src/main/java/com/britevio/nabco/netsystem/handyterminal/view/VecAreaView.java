/*
 * Draws a grid diagram of filled and outlined rectangles, arrow glyphs and grid lines, sized from
 * integer setting codes. updateFromSettings checks each code against its allowed values, stores
 * the grid offset and turns the area codes into cell units, then requests a redraw; onDraw reads
 * only these fields. drawVecArea splits the canvas into equal integer-sized cells and draws, in
 * order, the area box, two groups of tick rectangles, the bar with its arrows, and finally the
 * grid lines on top. Every rectangle goes through drawCellRect, which skips a shape unless its top
 * is above its bottom and its left is left of its right.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

public class VecAreaView extends View {
	// 変数
	private	boolean	bIsGL					= false;	// GL座標判定
	// 領域データ
	private int		iTopStatus				= 0;
	/**
	 * Status codes copied from updateFromSettings after their range checks; they choose the
	 * widths, heights and arrows drawn by the tick and bar methods.
	 */
	private int		iTriStatus				= 0;
	private int		iUnderStatus			= 0;
	private int		iDropStatus				= 0;
	private int		iAngleStatus			= 0;
	private int		iAngleValue				= 0;

	// Paint
	private Paint pTopFillPaint_GL			= null;
	/**
	 * Built once by initPaint; fill paints carry no stroke width, and stroke paints take the frame
	 * thickness.
	 */
	private Paint pTopStrokePaint_GL		= null;
	private Paint pFillPaint					= null;
	private Paint pStrokePaint					= null;
	private Paint pTriFillPaint_GL			= null;
	private Paint pTriFillPaint_ML			= null;
	private Paint pTriStrokePaint_ML		= null;
	private Paint pAlertFillPaint_ML		= null;
	private Paint pAlertStrokePaint_ML		= null;
	private Paint pGridPaint_ML				= null;

	// 定義値
	private final float INIT_VALUE			= 0.0f;			// 変数初期値
	/**
	 * Inset in pixels used by the tick pair and the bar, so neighbouring shapes leave a gap
	 * between them.
	 */
	private final float ONE_MARGIN_VALUE	= 10.0f;		// 矩形用マージン

	// 分割数
	private final static int	MAXROW = 12;		// 横分割数
	/**
	 * The horizontal count of 12 serves as the base column count and the vertical count of 7 as
	 * the base row count; a grid offset adds columns on both sides and rows below.
	 */
	private final static int	MAXCOL = 7;			// 縦分割数

	// グリッド設定値
	private int mCwMax = 0;
	private int mRwMax = 0;
	/**
	 * After updateFromSettings both offsets equal the setGrid value passed in.
	 */
	private int mCwTemp = 0;		// 横方向の追加分割数
	private int mRwTemp = 0;		// 縦方向の追加分割数

	// 矩形系
	private float fFrameThick			= 0.0f;					// 基準枠線幅
	/**
	 * Rectangles are inset by half the frame width; a stroke is centred on its line, so its outer
	 * edge then meets the rectangle's bounds.
	 */
	private float fHarfThick			= 0.0f;					// 半分サイズ

	// 描画関連
	private final int Translucent	= 64;					// 透過度：ハイライト枠
	/**
	 * Alpha values out of 255; Translucent gives about a quarter opacity.
	 */
	private final int Solid			= 255;					// 透過度：通常枠

	// data値管理
	private	float	areaWidth = 0.0f;
	/**
	 * Area size, sides and depth in grid cells, filled by setVecArea; they stay 0 until the first
	 * updateFromSettings, and with depth 0 the box bottom is 0, so the area box is not drawn.
	 */
	private	float	areaHeight = 0.0f;
	private	float	areaLeft = 0.0f;
	private	float	areaRight = 0.0f;
	private	float	areaDepth = 0.0f;

	// コンストラクタ
	public VecAreaView(Context context) {
		super(context);

		// 基準枠線幅
		float iRealWidth = (float)context.getResources()
				.getDimensionPixelSize(R.dimen.vecset_explain_icon_stroke);
		// getDimensionPixelSize gives a whole number of pixels, so the half width can be a .5
		// value: 3 px gives 1.5.
		this.fFrameThick = iRealWidth;		// 基準枠線幅
		// Both widths must be set before initPaint runs, because the stroke paints take
		// fFrameThick as their width when they are built.
		this.fHarfThick = iRealWidth / 2;		// 半分サイズ
		// Paint生成
		this.initPaint();
	}

	// 指定した値がリストにあるかどうか
	private int checkAndChangeSettings(int dataDefault, int checkData, int... dataSet) {
		// Returns checkData only when it equals one of dataSet, otherwise dataDefault: default 0,
		// value 7 and set {0, 1} give 0, while default 1, value 3 and set 0 to 4 give 3.
		int returnValue = dataDefault;
		for (int setValue : dataSet) {
			if (setValue == checkData) {
				returnValue = checkData;
				break;
			}
		}

		// 結果を返す
		return returnValue;
	}

	// Paint生成
	private Paint makePaint(int color, int alpha, float strokeWidth, boolean isFillStyle) {
		Paint pTempPaint = null;

		pTempPaint = new Paint();
		pTempPaint.setColor(color);
		// setAlpha after setColor replaces the colour's own alpha, so the alpha argument decides
		// the opacity.
		pTempPaint.setAlpha(alpha);

		if (isFillStyle == true) {
			// 塗りつぶし
			pTempPaint.setStyle(Paint.Style.FILL);
		}
		else {
			// 縁線
			pTempPaint.setStyle(Paint.Style.STROKE);
			// Stroke width matters only for the STROKE style; fill paints keep the default width.
			pTempPaint.setStrokeWidth(strokeWidth);
		}

		return pTempPaint;
	}

	// Paint生成
	private void initPaint() {
		// TOP1
		this.pTopFillPaint_GL = this.makePaint(Color.GREEN, Solid, INIT_VALUE, true);
		// TOP2
		this.pFillPaint = this.makePaint(Color.RED, Solid, INIT_VALUE, true);
		// TOP3
		this.pTriFillPaint_GL = this.makePaint(getResources().getColor(R.color.blue), Solid, INIT_VALUE, true);
		// TOP4
		this.pTriFillPaint_ML = this.makePaint(getResources().getColor(R.color.blue), Translucent, INIT_VALUE, true);
		// 未使用
		this.makePaint(Color.YELLOW, Solid, INIT_VALUE, true);
		// 背景 (未使用)
		this.makePaint(getResources().getColor(R.color.back_color), Solid, INIT_VALUE, true);
		// 通常
		this.pAlertFillPaint_ML = this.makePaint(Color.YELLOW, Solid, INIT_VALUE, true);
		// 縁線W：TOP1
		this.pTopStrokePaint_GL = this.makePaint(getResources().getColor(R.color.SpringGreen), Solid, this.fFrameThick, false);
		// 縁線W：TOP2
		this.pStrokePaint = this.makePaint(getResources().getColor(R.color.maroon) , Solid, this.fFrameThick, false);
		// 縁線W：TOP4
		this.pTriStrokePaint_ML = this.makePaint(getResources().getColor(R.color.navy), Solid, this.fFrameThick, false);
		// 未使用
		this.makePaint(getResources().getColor(R.color.olive), Solid, this.fFrameThick, false);
		// 通常
		this.pAlertStrokePaint_ML = this.makePaint(getResources().getColor(R.color.olive), Solid, this.fFrameThick, false);
		// グリッド色
		this.pGridPaint_ML = this.makePaint(Color.GRAY, 64, this.fFrameThick, false);
	}

	// 領域設定
	private void setVecArea(int sizeData, int leftData, int rightData, int depthData) {
		// Size must be set first, because left and right code 0 take half of areaWidth and depth
		// code 0 takes areaHeight.
		setVecAreaSize(sizeData);
		setVecAreaLeft(leftData);
		setVecAreaRight(rightData);
		setVecAreaDepth(depthData);
	}

	// grid
	private	 void drawGrid(Canvas canvas, float fGridWidth, float fGridHeight,
						   int iFrameCw, int iFrameRw, int iColNum, int iRowNum, Paint drawPaint, boolean isGL) {
		int iDrawWidth   = canvas.getWidth();        //画面幅
		int iDrawHeight  = canvas.getHeight();       //画面高さ
		// Line lengths cover iColNum columns and iRowNum rows of the frame: 480 × 12 / 16 = 360 px
		// and 270 × 6 / 9 = 180 px on a 480 × 270 canvas with a 16 × 9 frame.
		int iLineWidth   = iDrawWidth * iColNum / iFrameCw;
		int iLineHeight  = iDrawHeight * iRowNum / iFrameRw;

		// 縦線
		for(int i=0; i<iFrameCw; i++) {
			// Columns before the offset are skipped, and the loop stops once i passes frame minus
			// offset; with frame 16 and 12 columns, lines are drawn for i = 2 to 14, which is 13
			// lines from x = 60 to 420 with 30-px cells.
			int iStart = (iFrameCw - iColNum) / 2;
			if (i < iStart) {
				continue;
			}
			if (i > iFrameCw - iStart) {
				break;
			}
			float dli = fGridWidth * (float)i;
			// In GL mode the lines start at the top; otherwise the whole grid is shifted down by
			// one cell height.
			if (isGL) {
				canvas.drawLine(dli, 0.0f, dli, iLineHeight, drawPaint);
			} else {
				canvas.drawLine(dli, fGridHeight, dli, iLineHeight + fGridHeight, drawPaint);
			}
		}

		// 横線
		for(int i=0; i<iFrameRw && i<=iRowNum; i++) {
			// Rows 0 to iRowNum give iRowNum + 1 lines (7 lines for 6 rows), each starting at the
			// same left offset as the vertical lines, 60 px in the example.
			float fStart = (iFrameCw - iColNum) * fGridWidth / 2.0f;
			// Non-GL rows use i + 1 so they line up with the shifted vertical lines.
			float dli = fGridHeight * (isGL ? (float)i : i + 1);
			canvas.drawLine(fStart, dli, iLineWidth + fStart, dli, drawPaint);
		}
	}

	// 単位：マス
	private void setVecAreaSize(int sizeData) {
		// Codes 0 to 2 map to three width-and-height pairs in cells; any other code leaves the
		// previous size in place.
		switch(sizeData) {
			case 0: {
				this.areaWidth = 2.0f;		// 横(mid)
				this.areaHeight = 1.5f;	// 縦
				break;
			}
			case 1: {
				this.areaWidth = 3.0f;
				this.areaHeight = 2.5f;
				break;
			}
			case 2: {
				this.areaWidth = 5.0f;
				this.areaHeight = 4.0f;
				break;
			}
			default: break;
		}
	}
	private void setVecAreaLeft(int leftData) {
		// Codes 1 to 11 give 0 to 2.5 cells in quarter steps; code 0 uses half the width (1.5 for
		// size code 1); any other code keeps the last value.
		switch(leftData) {
			case 0: {
				this.areaLeft = this.areaWidth / 2.0f;
				break;
			}
			case 1: {
				this.areaLeft = 0.0f;
				break;
			}
			case 2: {
				this.areaLeft = 0.25f;
				break;
			}
			case 3: {
				this.areaLeft = 0.5f;
				break;
			}
			case 4: {
				this.areaLeft = 0.75f;
				break;
			}
			case 5: {
				this.areaLeft = 1.0f;
				break;
			}
			case 6: {
				this.areaLeft = 1.25f;
				break;
			}
			case 7: {
				this.areaLeft = 1.5f;
				break;
			}
			case 8: {
				this.areaLeft = 1.75f;
				break;
			}
			case 9: {
				this.areaLeft = 2.0f;
				break;
			}
			case 10: {
				this.areaLeft = 2.25f;
				break;
			}
			case 11: {
				this.areaLeft = 2.5f;
				break;
			}
			default: break;
		}
	}
	private void setVecAreaRight(int rightData) {
		// The same mapping as the left side, applied to the right side.
		switch(rightData) {
			case 0: {
				this.areaRight = this.areaWidth / 2.0f;
				break;
			}
			case 1: {
				this.areaRight = 0.0f;
				break;
			}
			case 2: {
				this.areaRight = 0.25f;
				break;
			}
			case 3: {
				this.areaRight = 0.5f;
				break;
			}
			case 4: {
				this.areaRight = 0.75f;
				break;
			}
			case 5: {
				this.areaRight = 1.0f;
				break;
			}
			case 6: {
				this.areaRight = 1.25f;
				break;
			}
			case 7: {
				this.areaRight = 1.5f;
				break;
			}
			case 8: {
				this.areaRight = 1.75f;
				break;
			}
			case 9: {
				this.areaRight = 2.0f;
				break;
			}
			case 10: {
				this.areaRight = 2.25f;
				break;
			}
			case 11: {
				this.areaRight = 2.5f;
				break;
			}
			default: break;
		}
	}
	private void setVecAreaDepth(int depthData) {
		// Codes 1 to 15 give 0.5 to 4 cells in quarter steps; code 0 uses the full area height;
		// any other code keeps the last value.
		switch(depthData) {
			case 0: {
				this.areaDepth = this.areaHeight;		// 縦(mid)
				break;
			}
			case 1: {
				this.areaDepth = 0.5f;		// 縦
				break;
			}
			case 2: {
				this.areaDepth = 0.75f;		// 縦
				break;
			}
			case 3: {
				this.areaDepth = 1.0f;		// 縦
				break;
			}
			case 4: {
				this.areaDepth = 1.25f;		// 縦
				break;
			}
			case 5: {
				this.areaDepth = 1.5f;		// 縦
				break;
			}
			case 6: {
				this.areaDepth = 1.75f;		// 縦
				break;
			}
			case 7: {
				this.areaDepth = 2.0f;		// 縦
				break;
			}
			case 8: {
				this.areaDepth = 2.25f;		// 縦
				break;
			}
			case 9: {
				this.areaDepth = 2.5f;		// 縦
				break;
			}
			case 10: {
				this.areaDepth = 2.75f;		// 縦
				break;
			}
			case 11: {
				this.areaDepth = 3.0f;		// 縦
				break;
			}
			case 12: {
				this.areaDepth = 3.25f;		// 縦
				break;
			}
			case 13: {
				this.areaDepth = 3.5f;		// 縦
				break;
			}
			case 14: {
				this.areaDepth = 3.75f;		// 縦
				break;
			}
			case 15: {
				this.areaDepth = 4.0f;		// 縦
				break;
			}
			default: break;
		}
	}

	// VEC-Area描画
	private void drawVecArea(Canvas canvas) {
		HtLogger.logMethod();
		HtLogger.logData("width:"+canvas.getWidth()+" height:"+canvas.getHeight());

		int iDrawWidth   = canvas.getWidth();        //画面幅
		int iDrawHeight  = canvas.getHeight();       //画面高さ
		// Offset columns are added on both sides but offset rows only once, matching GridSpec.
		int iViewFrameCw = 2 * mCwTemp + MAXROW;		// 横
		int iViewFrameRw = mRwTemp + MAXCOL;		// 縦

		// 基準サイズ (整数除算)
		float iGridWidth = iDrawWidth  / iViewFrameCw;
		// Because the cell size is truncated, the grid can fall short of the canvas edge: a width
		// of 500 over 16 columns gives 31-px cells covering 496 px.
		float iGridHeight= iDrawHeight / iViewFrameRw;

		float fAreaWidth = this.areaWidth;		// 横(mid)
		float fAreaLeft = this.areaLeft;		// 左(min)
		float fAreaRight = this.areaRight;		// 右(max)
		float fAreaDepth = this.areaDepth;		// 縦

		// 仮領域枠
		drawGridBox(canvas, iGridWidth, iGridHeight, this.pTopFillPaint_GL, this.pTopStrokePaint_GL, this.bIsGL, 5.0f, fAreaWidth, fAreaLeft, fAreaRight, 4.0f, fAreaDepth);

		// 位置系
		drawTickPair(canvas, iGridWidth, iGridHeight, this.pFillPaint, this.pStrokePaint, iTopStatus, iUnderStatus, iDropStatus, iGridHeight);
		// The tick pair above takes the under and drop statuses as its left and right widths in
		// cells and one cell height as its top offset; this group uses the same widths and offset,
		// with the tri status choosing the drop heights.
		drawTickGroup(canvas, iGridWidth, iGridHeight, this.pTriFillPaint_GL, this.pTriFillPaint_ML, this.pTriStrokePaint_ML, iTriStatus, iUnderStatus, iDropStatus, iGridHeight);

		// The bar follows the ticks, so it is painted over them, and the grid is drawn last so its
		// lines show over every shape.
		drawHorizontalBar(canvas, iGridWidth, iGridHeight, this.pAlertFillPaint_ML, this.pAlertStrokePaint_ML, iAngleStatus, iAngleValue, fAreaLeft, fAreaRight, iGridHeight, 5.0f, fAreaWidth);

		// 表示グリッド
		drawGrid(canvas, iGridWidth, iGridHeight, iViewFrameCw, iViewFrameRw, MAXROW, 6, this.pGridPaint_ML, this.bIsGL);
	}

	// 描画処理
	@Override
	protected void onDraw(Canvas canvas) {
		HtLogger.logMethod();
		// onDraw only reads fields, and only updateFromSettings sets them, so each change of the
		// diagram goes through that method and its redraw request.
		super.onDraw(canvas);

		// VEC Axis描画
		this.drawVecArea(canvas);
	}

	// 仮領域枠
	private void drawGridBox(Canvas canvas, float fGridWidth, float fGridHeight,
					Paint fillPaint, Paint strokePaint, boolean isGL, float fViewFrameCw, float areaWidth, float areaLeft, float areaRight, float fViewFrameRw, float areaDepth) {
		// 描画値
		int iWidth   = canvas.getWidth();
		int iHeight  = canvas.getHeight();
		float iDrawWidth   = iWidth;        	// 画面幅

		// 分割エリア
		float left1 = (fViewFrameCw - areaLeft*2.0f) * iDrawWidth / fViewFrameCw/2.0f;
		float right1 = (fViewFrameCw - areaRight*2.0f) * iDrawWidth / fViewFrameCw/2.0f;
		// Depth is scaled on a frame fViewFrameRw rows high (4 from drawVecArea): height 270 and
		// depth 2.5 give 168.75 px.
		float fViewHeight = iHeight * areaDepth / fViewFrameRw;
		// Each edge is snapped to whole cells, rounding up when the remainder passes half a cell:
		// 96 px over 30-px cells is 3 cells plus 6 px, giving a left edge of 90 and a right edge
		// of 480 − 90 = 390; 168.75 px is 5 cells plus 18.75, giving a bottom of 180 under a top
		// fixed at one cell.
		float fHalfGrid = fGridWidth / 2.0f;
		float fWidthRemainder = (fViewFrameCw - areaWidth) * iDrawWidth / fViewFrameCw / 2.0f % fGridWidth;

		// 端数が半マスを超えれば1マス分切り上げ
		drawCellRect(canvas, fGridHeight,
				fGridHeight * ((int)(fViewHeight / fGridHeight) + (fViewHeight % fGridHeight > fGridHeight / 2.0f ? 1 : 0)),
				fGridWidth * ((int)(left1 / fGridWidth) + (left1 % fGridWidth > fHalfGrid ? 1 : 0)),
				iDrawWidth - ((int)(right1 / fGridWidth) + (right1 % fGridWidth > fHalfGrid ? 1 : 0)) * fGridWidth,
				this.fHarfThick, true, true, true, true, fillPaint, strokePaint);
	}

	// Cell枠(Rect)
	private boolean drawCellRect(Canvas canvas, float fTopPosition, float fBottomPosition,
								 float WViewW1, float WViewW2, float thick, boolean bTop, boolean bUnder, boolean bMin, boolean bMax, Paint fillPaint, Paint strokePaint) {
		// Draws nothing and returns false unless top < bottom and left < right before the inset;
		// the fill is drawn first, so the chosen edge lines lie on top of it.
		boolean bComplete	= false;
		// 描画
		if(fTopPosition < fBottomPosition && WViewW1 < WViewW2) {
			// 一時変数
			float fTempTop      = fTopPosition + thick;         // 矩形：上座標
			float fTempBottom   = fBottomPosition - thick;      // 矩形：下座標
			float fTempLeft     = WViewW1 + thick;        		// 矩形：左座標
			float fTempRight    = WViewW2 - thick;        		// 矩形：右座標

			// 矩形描画
			canvas.drawRect(fTempLeft, fTempTop, fTempRight, fTempBottom, fillPaint);

			// 外枠
			if(bTop == true) {          // 上
				canvas.drawLine(fTempLeft, fTempTop, fTempRight, fTempTop, strokePaint);
			}
			if(bUnder == true) {        // 下
				canvas.drawLine(fTempLeft, fTempBottom, fTempRight, fTempBottom, strokePaint);
			}
			if(bMin == true) {     // 左
				canvas.drawLine(fTempLeft, fTempTop, fTempLeft, fTempBottom, strokePaint);
			}
			if(bMax == true) {       	// 右
				canvas.drawLine(fTempRight, fTempTop, fTempRight, fTempBottom, strokePaint);
			}

			// 描画完了
			bComplete = true;
		}
		// 描画終了
		return bComplete;
	}

	// Cell枠(Rect)
	private boolean drawCellRect(Canvas canvas, float fTopPosition, float fBottomPosition,
								 float WViewW1, float WViewW2, Paint fillPaint, Paint strokePaint) {
		// Uses half the frame width as the inset and draws all four edges.
		return this.drawCellRect(canvas, fTopPosition, fBottomPosition,
				WViewW1, WViewW2, this.fHarfThick, true, true, true, true, fillPaint, strokePaint);
	}

	// Tick
	private void drawTickPair(Canvas canvas, float oneGridWidth, float oneGridHeight,
								 Paint fillPaint, Paint strokePaint, int topArea, int leftArea, int rightArea, float dropOffset) {
		// middle is half the width in whole pixels (481 gives 240). The left box spans leftArea
		// cells left of middle and the right box rightArea cells right of it, each pulled in by
		// the margin at its outer side, so an area of 0 leaves left > right and that side is not
		// drawn.
		float middle = (float)(canvas.getWidth() / 2);
		float fTop    = dropOffset + ONE_MARGIN_VALUE;
		// topArea=1 のときは3マス、それ以外は2マス
		float fBottom = (topArea == 1 ? (int)(3.0f * oneGridHeight) : (int)(2.0f * oneGridHeight)) + dropOffset;

		// 左側
		drawCellRect(canvas, fTop, fBottom, middle - (int)(leftArea * oneGridWidth) + ONE_MARGIN_VALUE, middle, fillPaint, strokePaint);
		// 右側
		drawCellRect(canvas, fTop, fBottom, middle, (int)(rightArea * oneGridWidth) + middle - ONE_MARGIN_VALUE, fillPaint, strokePaint);
	}

	// Tick
	private void drawTickGroup(Canvas canvas, float oneGridWidth, float oneGridHeight,
								  Paint fillPaint, Paint fillPaint2, Paint strokePaint, int dropPower, int leftArea, int rightArea, float dropOffset) {
		float middle = (float)(canvas.getWidth() / 2);
		// The top sits 15 px below dropOffset, 5 px inside the tick pair, which uses the same
		// widths; each case sets the bottoms of two layered rectangles, and a bottom equal to fTop
		// draws nothing.
		float fTop    = dropOffset + 15.0f;
		float fBottom1;		// fillPaint用の下座標
		float fBottom2;		// fillPaint2用の下座標

		// With cell height 30 and dropOffset 30: case 0 draws only the second paint, down to 85;
		// case 3 draws the first paint to 55 with the second to 85 over it; case 2 draws neither.
		// Codes outside 0 to 5 put both bottoms at 0, above fTop, so nothing is drawn.
		switch(dropPower) {
			case 0:{
				fBottom2 = oneGridHeight * 2.0f + dropOffset - 5.0f;
				fBottom1 = fTop;
				break;
			}
			case 1:{
				fBottom2 = oneGridHeight * 1.0f + dropOffset - 5.0f;
				fBottom1 = fTop;
				break;
			}
			case 2:{
				fBottom1 = fTop;
				fBottom2 = fBottom1;
				break;
			}
			case 3:{
				fBottom2 = oneGridHeight * 2.0f + dropOffset - 5.0f;
				fBottom1 = oneGridHeight * 1.0f + dropOffset - 5.0f;
				break;
			}
			case 4:{
				fBottom1 = oneGridHeight * 1.0f + dropOffset - 5.0f;
				fBottom2 = fBottom1;
				break;
			}
			case 5:{
				fBottom1 = oneGridHeight * 2.0f + dropOffset - 5.0f;
				fBottom2 = fBottom1;
				break;
			}
			default: {
				fBottom1 = 0.0f;
				fBottom2 = 0.0f;
				break;
			}
		}

		// 左側
		float left = middle - (int)(leftArea * oneGridWidth) + 15.0f;
		// On each side the first paint is drawn, then the second on top, both from the same top.
		drawCellRect(canvas, fTop, fBottom1, left, middle, fillPaint, strokePaint);
		drawCellRect(canvas, fTop, fBottom2, left, middle, fillPaint2, strokePaint);
		// 右側
		float right = (int)(rightArea * oneGridWidth) + middle - 15.0f;
		drawCellRect(canvas, fTop, fBottom1, middle, right, fillPaint, strokePaint);
		drawCellRect(canvas, fTop, fBottom2, middle, right, fillPaint2, strokePaint);
	}

	// 水平バー・矢印
	private void drawHorizontalBar(Canvas canvas, float oneGridWidth, float oneGridHeight,
								   Paint fillPaint, Paint strokePaint, int angleStatus, int angleValue,
								   float areaLeft, float areaRight, float fOffset, float fViewFrameCw, float areaWidth) {
		float middle = (float)(canvas.getWidth() / 2);
		float fDrawWidth = (float)canvas.getWidth();
		float fHalfGrid = oneGridWidth / 2.0f;
		float fLeftRemainder = (fViewFrameCw - areaLeft * 2.0f) * fDrawWidth / fViewFrameCw / 2.0f % oneGridWidth;
		float fRightRemainder = fDrawWidth * (fViewFrameCw - areaRight * 2.0f) / fViewFrameCw / 2.0f % oneGridWidth;
		// The bar bottom is angleValue + 1 cells plus 6 px, measured from fOffset: cell 30 and
		// angleValue 1, the default, give 66, so 96 px with fOffset 30.
		int iBottom = (int)((angleValue + 1) * oneGridHeight) + 6;

		// Code 0 draws nothing; codes 1 to 3 draw a bar 20 px wide centred on middle, starting 4
		// px below fOffset, then one or two arrows.
		switch (angleStatus) {
			case 0: {
				break;
			}
			case 1: {
				// 右矢印
				float fBottom = iBottom + fOffset;
				float fRight = middle + ONE_MARGIN_VALUE;
				drawCellRect(canvas, fOffset + ONE_MARGIN_VALUE - 6, fBottom, middle - ONE_MARGIN_VALUE, fRight, fillPaint, strokePaint);
				// The arrow top of two cell widths sets both the text size (half of it, one cell
				// width) and the baseline (that value plus the inset); the glyph appears only when
				// that top is less than the bar bottom, as in 60 < 96.
				drawRightArrow(canvas, oneGridWidth * 2.0f, fBottom, middle - oneGridWidth - ONE_MARGIN_VALUE, fRight, strokePaint);
				break;
			}
			case 2: {
				// 左矢印
				float fBottom = iBottom + fOffset;
				float fRight = middle + ONE_MARGIN_VALUE;
				drawCellRect(canvas, fOffset + ONE_MARGIN_VALUE - 6, fBottom, middle - ONE_MARGIN_VALUE, fRight, fillPaint, strokePaint);
				drawLeftArrow(canvas, oneGridWidth * 2.0f, fBottom, middle - oneGridWidth - ONE_MARGIN_VALUE, fRight, strokePaint);
				break;
			}
			case 3: {
				// 左右矢印
				float fBottom = iBottom + fOffset;
				float fRight = middle + ONE_MARGIN_VALUE;
				drawCellRect(canvas, fOffset + ONE_MARGIN_VALUE - 6, fBottom, middle - ONE_MARGIN_VALUE, fRight, fillPaint, strokePaint);
				float fArrowTop = oneGridWidth * 2.0f;
				float fArrowLeft = middle - oneGridWidth - ONE_MARGIN_VALUE;
				// With the default left text alignment, the right glyph starts at middle − cell −
				// 10 plus the inset, and the left glyph starts at middle + 10 minus the inset.
				drawRightArrow(canvas, fArrowTop, fBottom, fArrowLeft, middle + oneGridWidth + ONE_MARGIN_VALUE, strokePaint);
				drawLeftArrow(canvas, fArrowTop, fBottom, fArrowLeft, fRight, strokePaint);
				break;
			}
			default: break;
		}
	}

	// 矢印左
	private boolean drawLeftArrow(Canvas canvas, float fTopPosition,
								  float fBottomPosition, float fLeftPosition, float fRightPosition, float thick, Paint fillPaint) {
		// Text settings go on a copy, so the passed Paint keeps its colour and style. The glyph's
		// baseline is at fTopPosition + thick, starting thick px left of fRightPosition.
		fillPaint = new Paint(fillPaint);
		// Returns false without drawing unless top < bottom and left < right; the text size is
		// half of fTopPosition.
		boolean bComplete	= false;
		// 描画
		if(fTopPosition < fBottomPosition &&
				fLeftPosition < fRightPosition) {

			// 文字サイズ
			fillPaint.setTextSize(fTopPosition / 2.0f);

			// 文字色指定
			fillPaint.setColor(Color.BLACK);
			fillPaint.setStyle(Paint.Style.FILL);

			// 文字描画
			canvas.drawText("←", fRightPosition - thick, fTopPosition + thick, fillPaint);

			// 描画完了
			bComplete = true;
		}
		// 描画終了
		return bComplete;
	}

	// 矢印左
	private boolean drawLeftArrow(Canvas canvas, float fTopPosition,
								  float fBottomPosition, float fLeftPosition, float fRightPosition, Paint fillPaint) {
		// Uses half the frame width as both the offset from the right edge and the baseline shift.
		return this.drawLeftArrow(canvas, fTopPosition, fBottomPosition, fLeftPosition, fRightPosition, this.fHarfThick, fillPaint);
	}

	// 矢印右
	private boolean drawRightArrow(Canvas canvas, float fTopPosition,
								   float fBottomPosition, float fLeftPosition, float fRightPosition, float thick, Paint fillPaint) {
		// Draws with a copy of the Paint, as drawLeftArrow does. The glyph starts thick px right of
		// fLeftPosition.
		fillPaint = new Paint(fillPaint);
		// Returns false without drawing unless top < bottom and left < right; the text size is
		// half of fTopPosition, as in drawLeftArrow.
		boolean bComplete	= false;
		// 描画
		if(fTopPosition < fBottomPosition &&
				fLeftPosition < fRightPosition) {

			// 文字サイズ
			fillPaint.setTextSize(fTopPosition / 2.0f);

			// 文字色指定
			fillPaint.setColor(Color.BLACK);
			fillPaint.setStyle(Paint.Style.FILL);

			// 文字描画
			canvas.drawText("→", fLeftPosition + thick, fTopPosition + thick, fillPaint);

			// 描画完了
			bComplete = true;
		}
		// 描画終了
		return bComplete;
	}

	// 矢印右
	private boolean drawRightArrow(Canvas canvas, float fTopPosition,
								   float fBottomPosition, float fLeftPosition, float fRightPosition, Paint fillPaint) {
		// Uses half the frame width as both the offset from the left edge and the baseline shift.
		return this.drawRightArrow(canvas, fTopPosition, fBottomPosition, fLeftPosition, fRightPosition, this.fHarfThick, fillPaint);
	}

	// グリッド分割数 : 扉オフセット(D_OFF)分、左右に1列ずつ・下に1行ずつ広げる (例: 2 → 16 × 9)
	public static class GridSpec {
		private final int columnCount;
		private final int rowCount;

		public GridSpec(int setGrid) {
			// setGrid 0 keeps the base 12 columns by 7 rows.
			this.columnCount = MAXROW + 2 * setGrid;
			this.rowCount = MAXCOL + setGrid;
		}

		public int getColumnCount() {
			return columnCount;
		}

		public int getRowCount() {
			return rowCount;
		}
	}

	/**
	 * Together these let a caller rebuild the frame drawn by drawVecArea as base + 2 × column
	 * offset columns by base + row offset rows.
	 */
	public int getColDivideOffsetNum() {
		return mCwTemp;
	}

	public int getColDivideNum() {
		return MAXROW;
	}

	public int getRowDivideOffsetNum() {
		return mRwTemp;
	}

	public int getRowDivideNum() {
		return MAXCOL;
	}

	// 設定・リスト設定
	public void updateFromSettings(
			int gridLine,
			int topStatus,
			int triStatus,
			int underStatus,
			int dropStatus,
			int setGrid,
			int vecAreaSize,
			int vecAreaLeft,
			int vecAreaRight,
			int vecAreaDepth,
			int vecLeftMode,
			int vecOffset) {

		// 値のリスト化
		this.iTopStatus = this.checkAndChangeSettings(
				0, topStatus, new int[]{0, 1});

		// Any code outside its list falls back to 0, except vecOffset, which falls back to 1; for
		// example, a topStatus of 2 becomes 0.
		this.iTriStatus = this.checkAndChangeSettings(
				0, triStatus, 0, 1, 2, 3, 4, 5);

		this.iUnderStatus = this.checkAndChangeSettings(
				0, underStatus, new int[]{0, 1, 2, 3, 4, 5, 6});

		this.iDropStatus = this.checkAndChangeSettings(
				0, dropStatus, new int[]{0, 1, 2, 3, 4, 5, 6});

		this.iAngleStatus = this.checkAndChangeSettings(
				0, vecLeftMode, new int[]{0, 1, 2, 3});

		// vecOffset sets the bar height, so its default of 1 gives a bar two cells tall plus 6 px.
		this.iAngleValue = this.checkAndChangeSettings(
				1, vecOffset, new int[]{0, 1, 2, 3, 4});

		// GL=0
		this.bIsGL = gridLine == 0;
		// invalidate schedules a redraw instead of drawing at once, so the grid and area fields
		// set below are in place when onDraw runs.
		invalidate();

		// グリッド分割数
		GridSpec spec = new GridSpec(setGrid);
		mCwMax = spec.getColumnCount();
		mRwMax = spec.getRowCount();
		// Both offsets come out as setGrid: (12 + 2s − 12) / 2 = s columns per side and (7 + s) −
		// 7 = s rows.
		mRwTemp = (mCwMax - MAXROW) / 2;
		mCwTemp = mRwMax - MAXCOL;

		// The area codes are converted last; an unknown code keeps the value from an earlier call.
		setVecArea(vecAreaSize, vecAreaLeft, vecAreaRight, vecAreaDepth);
	}
}
