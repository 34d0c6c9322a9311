/*
 * Draws an editable grid of cells held in a CellGrid model and turns touches into edits of that
 * model. The model supplies cell geometry, colors and labels: onLayout stores the view's pixel
 * size in it through setOffset, and drawGrid, called from onDraw, reads that size back.
 * onTouchEvent maps a touch point to a row and column and then acts on that cell according to the
 * mode set by setPaintMode: it writes a value, sets a secondary value, moves a cursor, or resets
 * the cell, and then redraws. In INDEP_PAINT mode a touch only moves the cursor and posts message
 * 0 to the handler; applyPaint later writes modeValue to the remembered cell.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.britevio.nabco.netsystem.handyterminal.core.CellDisplay;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.CellGrid;

public class CellGridView extends View {

    /**
     * Selects what a touch does in onTouchEvent: CELL_PAINT writes modeValue, FRAME_PAINT sets the
     * secondary value, INDEP_PAINT only moves the cursor, and ERASE (or any other mode) resets the
     * cell.
     */
    public enum PaintMode { INDEP_PAINT, CELL_PAINT, FRAME_PAINT, ERASE };

    /**
     * Set only by the three-argument constructor; drawing, layout and touch handling all read it.
     */
    private CellGrid model = null;
    /**
     * Receives an empty message with what = 0 each time the cursor moves in INDEP_PAINT mode.
     */
    private Handler handler = null;

    /**
     * Cell chosen by the last INDEP_PAINT touch; applyPaint writes to this cell.
     */
    private int touchRow = 0, touchCol = 0;

    private PaintMode mode = PaintMode.INDEP_PAINT;
    /**
     * Value written by CELL_PAINT and FRAME_PAINT touches and by applyPaint.
     */
    private long modeValue = 0L;

    public CellGridView(Context context) {
        super(context);
    }

    public CellGridView(Context context, CellGrid model, Handler handler) {
        this(context);
        HtLogger.logMethod();

        this.model = model;
        this.handler = handler;

        setFocusable(true);
    }

    /**
     * 感度調整画面、インデペンダント出力画面でのグリッドを描画する
     * @param canvas 座標情報
     */
    private void drawGrid(Canvas canvas) {
        HtLogger.logMethod();

        // The model's offsets hold the view's pixel size, stored from onLayout; drawing only goes
        // ahead once both are positive.
        int width = model.getOffsetX();
        int height = model.getOffsetY();
        CellDisplay[][] cells = model.getCells();

        if (cells == null || width <= 0 || height <= 0) {
            // 描画用オブジェクトが未生成の場合は何もせずに終了
            return;
        }

        // グレーで塗りつぶす
        Paint whitePaint = new Paint();
        whitePaint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, width, height, whitePaint);

        Paint textPaint = new Paint();
        // cells[0][0] is read here, so a non-null grid with no rows or columns throws at this
        // point.
        textPaint.setTextSize(cells[0][0].getRadius());
        // Half the width of "00" is used to center two-character labels horizontally.
        float mLabelHalfWidth = textPaint.measureText("00")/2;
        Paint.FontMetrics metric = textPaint.getFontMetrics();
        // Ascent is negative, so this average is the offset from the baseline to the middle of the
        // text. Example: ascent -30 and descent 8 give -11, so the baseline is placed 11 px below
        // the cell's center.
        float mLabelBaseLineOffset = (metric.ascent + metric.descent)/2;

        boolean isSPType = model.hasSecondaryEnabled();

        for (CellDisplay[] row : cells) {
            for (CellDisplay obj: row) {
                if (obj.isEnabled()) {
                    // 対象外のセルは描画しない
                    continue;
                }

                float width1 = obj.getWidth();
                float height1 = obj.getHeight();

                int objTop = obj.getOffsetY();
                int objLeft = obj.getOffsetX();

                // whitePaint is reused for every cell, so its color is reset here; the highlight
                // overlay below changes it again.
                whitePaint.setColor(obj.getColor());

                // 塗りつぶしの四角を書く
                canvas.drawRect(objTop, objLeft,
                                (int)(objTop + width1),
                                (int)(objLeft + height1), whitePaint);

                //四角の線を描く
                Paint blackPaint = new Paint();
                blackPaint.setStyle(Paint.Style.STROKE);
                blackPaint.setColor(Color.BLACK);
                blackPaint.setStrokeWidth(1);

                canvas.drawRect(objTop, objLeft,
                                (int)(objTop + width1),
                                (int)(objLeft + height1), blackPaint);

                // 2段スポットモードの場合は枠を書く
                if (isSPType && obj.isPhaseSupported()) {
                    Paint frameBlackPaint = new Paint();
                    frameBlackPaint.setStyle(Paint.Style.STROKE);
                    frameBlackPaint.setColor(obj.getSecondaryColor());
                    frameBlackPaint.setStrokeWidth(obj.getSize());

                    canvas.drawRect(obj.getCenterY(), obj.getCenterX(),
                            obj.getStartY(), obj.getStartX(), frameBlackPaint);
                }

                // ラベルを黒で中央に描く
                Paint textPaint2 = new Paint();
                textPaint2.setColor(Color.BLACK);
                textPaint2.setTextSize(obj.getRadius());

                // The x position is half the cell's width minus half the width of "00". A label of
                // another length is therefore not exactly centered.
                float textX = objTop + width1 / 2 - mLabelHalfWidth;
                float textY = objLeft + (int)(height1 / 2 - mLabelBaseLineOffset);
                canvas.drawText(obj.getLabel(), textX, textY, textPaint2);

                // In highlight mode a translucent layer covers each cell: red at alpha 80 for
                // cells flagged visible, and black at alpha 128 for the rest. onTouchEvent also
                // ignores touches while highlight is on.
                if (model.isHighlight()) {
                    // 色を薄く表現する
                    if (obj.isVisibleFlagged(true)) {
                        whitePaint.setColor(Color.argb(80, 0xFF, 0, 0));
                    } else {
                        whitePaint.setColor(Color.argb(128, 0, 0, 0));
                    }
                    canvas.drawRect(objTop, objLeft,
                            (int) (objTop + width1),
                            (int) (objLeft + height1), whitePaint);
                }
            }
        }
    }

    /**
     * インデペンダント出力時のドットの状態を切り替える
     */
    public void applyPaint() {
        // Acts only in INDEP_PAINT mode, where touches merely pick a cell. It writes modeValue to
        // the cell chosen by the last touch and redraws.
        HtLogger.logMethod();

        if (mode == PaintMode.INDEP_PAINT) {
            model.setCellValue(touchRow, touchCol, modeValue);
            invalidate();
        }
    }

    /**
     * Takes effect on the next touch or applyPaint call; it requests no redraw.
     */
    public void setPaintMode(PaintMode mode, long value) {
        this.modeValue = value;
        this.mode = mode;
    }

    /**
     * ドットを描画する命令
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        HtLogger.logMethod();

        super.onDraw(canvas);
        drawGrid(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The model's offsets follow the view size only when layout reports a change; drawGrid
        // reads them back as getOffsetX and getOffsetY.
        if (changed) {
            //指定されたビューの幅の取得(ピクセル単位)
            model.setOffset(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * グリッドのタッチイベント
     * @param event タッチイベント情報
     *
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        HtLogger.logMethod();

        int touchAction = 0;
        int row = 0;
        int col = 0;

        // While highlight is on the grid is read-only. Returning true still consumes the gesture.
        if (model.isHighlight()) {
            return true;
        }

        float xPos = event.getX();
        float yPos = event.getY();

        // A drag that leaves the top or left edge gives negative coordinates, and those events are
        // ignored.
        if ((xPos < 0) || (yPos < 0)) {
            return true;
        }

        touchAction = event.getAction();
        switch (touchAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // With view size 5 there are two rows: any y below getRowValue(0) is row 1.
                // Otherwise rows are equal bands of height getRowValue(0). Columns are always x
                // divided by getFirstValue; for example, a first value of 40 and x = 100 give
                // column 2.
                if (model.getViewSize() == 5) {
                    row = (yPos > model.getRowValue(0)) ? 1 : 0;
                    col = (int)(xPos / model.getFirstValue());
                    // 上段の両隅のセルは対象外
                    if ((row == 0 && col == 0) || (row == 0 && col == 8)) {
                        return true;
                    }
                } else {
                    row = (int)(yPos / model.getRowValue(0));
                    col = (int)(xPos / model.getFirstValue());
                }
                HtLogger.logData("Touched row:" + row + ", col: " + col);

                // A drag past the right or bottom edge yields an index outside the grid and is
                // dropped here; negative coordinates were already excluded above.
                if (row >= model.getRows() || col >= model.getColumns()) {
                    return true;
                }

                if (mode == PaintMode.CELL_PAINT) {
                    model.setCellValue(row, col, modeValue);
                } else if (mode == PaintMode.FRAME_PAINT) {
                    model.setCellSecondary(row, col, modeValue);
                } else if (mode == PaintMode.INDEP_PAINT) {
                    touchRow = row;
                    touchCol = col;

                    model.setCursor(touchRow, touchCol);

                    // カーソル位置の通知
                    handler.sendEmptyMessage(0);
                } else {
                    // Reached for ERASE, the only remaining mode.
                    model.resetCell(row, col);
                }
                invalidate();

                break;
        }
        // Every event is consumed, including up and cancel, so the view keeps receiving the rest
        // of the gesture.
        return true;
    }
}
