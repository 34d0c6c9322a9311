/*
 * Draws a 12×6 sensing area in three layers: red cells from a 72-entry flag array, a grid of solid
 * and dashed lines, and translucent blue bands whose opacity comes from a 24-entry array. onLayout
 * derives the cell size, margin and label metrics from the view size. setCells and setBands copy
 * data in and request a redraw. onDraw paints the cells, then the grid, then the bands on top;
 * after hide nothing is drawn, and nothing in this class clears that state.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

public class SP_2LayerSensAreaView extends View {

    // 描画用のペイント
    private Paint bluePaint = new Paint();
    private Paint redPaint = new Paint();
    private Paint blackPaint = new Paint();
    private int width = 0, height = 0, textSize = 0;
    /**
     * All derived in onLayout; for example, a 600×300 view gives 50×50 cells, a margin of 5 and a
     * text size of 40.
     */
    private float rectWidth = 0.0f, rectHeight = 0.0f, textMargin = 0.0f, baseLineOffset = 0.0f, margin = 0.0f;

    /**
     * One flag for each vertical line at x = i × rectWidth, 13 lines for 12 columns; lines marked
     * true, here every odd index, are dashed.
     */
    private final static boolean [] verticalDash = {false,true,false,true,false,
            true,false,true,false,true,false,true,false};
    /**
     * Seven horizontal lines for six rows; only the lines at indices 3 and 5 are dashed.
     */
    private final static boolean [] horizontalDash = {false,false,false,
            true,false,true,false};

    // 場所反映用のデータ
    private boolean[] rectDataArray = new boolean[72];
    /**
     * False until setCells receives an array of at least 72 entries; while false, no red cells are
     * drawn.
     */
    private boolean isRectDataAvaible = false;

    // レイヤ感度反映用のデータ
    private int[] horDataArray = new int[24];
    /**
     * Holds 24 entries, six bands in each of four band rows, filled by setBands.
     */
    private boolean isHorDataAvaible = false;
    /**
     * When true, each red cell also shows its code; setShowLabels does not redraw by itself.
     */
    private boolean isOver = false;
    private boolean isHidden = false;

    public SP_2LayerSensAreaView(Context context) {
        super(context);
    }

    public SP_2LayerSensAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SP_2LayerSensAreaView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    public void hide() {
        isHidden = true;
        invalidate();
    }

    public void setShowLabels(boolean isOver)
    {
        this.isOver = isOver;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            //指定されたビューの幅の取得(ピクセル単位)
            width = getWidth();
            height = getHeight();

            // 矩形の幅、高さを計算
            rectWidth = width / 12.0f;
            rectHeight = height / 6.0f;
            margin = rectWidth / 10.0f;

            // The text size is 80% of the shorter side of a cell, so labels fit whichever side is
            // smaller.
            double dvalue = (rectWidth < rectHeight) ? rectWidth : rectHeight;
            textSize = (int)(dvalue * 0.8);
            textPaint.setTextSize(textSize);
            //割って中心になるようにする
            textMargin = textPaint.measureText("00") / 2;
            Paint.FontMetrics metric = textPaint.getFontMetrics();
            baseLineOffset = (metric.ascent + metric.descent) / 2;
        }
    }

    /**
     * Although it is declared after onLayout, instance initializers run during construction, so
     * this paint exists when onLayout first uses it.
     */
    private Paint textPaint = new Paint();

    /**
     * 場所感度反映エリアの描画
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        HtLogger.logMethod();

        super.onDraw(canvas);

        if (!isHidden) {
            // 場所反映データ有効の場合
            if (isRectDataAvaible) {
                redPaint.setColor(Color.RED);
                redPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(Color.BLACK);
                int hor;
                int ver;
                float rectLeft;
                float rectTop;

                for (int i = 0; i < rectDataArray.length; i++) {
                 // DisplayText maps the flat index to a row and a column; the cell at that
                 // position is filled red, and DisplayText.cellCode gives its label.
                 hor = DisplayText.rowGroup(i);
                 ver = DisplayText.indexInRow(i);

                    if (rectDataArray[i]) {
                        rectLeft = ver * rectWidth;
                        rectTop = hor * rectHeight;
                        canvas.drawRect(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight, redPaint);

                        String number = DisplayText.cellCode(hor, ver, false);

                        if (isOver) {
                            canvas.drawText(number, rectLeft + rectWidth / 2 - textMargin,
                                    rectTop + rectHeight / 2 - baseLineOffset, textPaint);
                        }
                    }
                }
            }

            // グリッド線の描画
            blackPaint.setColor(Color.BLACK);
            blackPaint.setStrokeWidth(2);
            blackPaint.setStyle(Paint.Style.STROKE);
            // Lines are split across two paths so that the dash effect applies only to the dashed
            // ones.
            Path dashSolidPath = new Path();
            Path dashPath = new Path();
            /***** 縦線を描画 *****/
            for (int i = 0; i < verticalDash.length; i++) {
                float x = i * rectWidth;
                if( verticalDash[i]) {
                    dashPath.moveTo(x, 0);
                    dashPath.lineTo(x, height);
                } else {
                    dashSolidPath.moveTo(x, 0);
                    dashSolidPath.lineTo(x, height);
                }
            }

            /***** 横線を描画 *****/
            for (int i = 0; i < horizontalDash.length; i++) {
                float y = (i * rectHeight);
                if( horizontalDash[i]) {
                    dashPath.moveTo(0, y);
                    dashPath.lineTo(width, y);
                } else {
                    dashSolidPath.moveTo(0, y);
                    dashSolidPath.lineTo(width, y);
                }
            }
            //実線で描く
            blackPaint.setPathEffect(null);
            canvas.drawPath(dashSolidPath, blackPaint);
            //点線で描く
            blackPaint.setPathEffect(new DashPathEffect(new float[]{5,5}, 0));
            canvas.drawPath(dashPath, blackPaint);

            // レイヤ感度反映データ有効の場合
            if (isHorDataAvaible) {
                RectF rectF;
                int i;
                int index;

                // 帯1つの幅は矩形2つ分
                float bandWidth = rectWidth * 2.0f;
                // The band in column i takes index 20 − 4i plus its band row (0 to 3), so the
                // leftmost band shows the highest index. Each band is two cells wide and inset by
                // margin; the third and fourth band rows each span two cell rows.
                int[] data = { 20, 16, 12, 8, 4, 0 };

                // 1行目の帯を描画
                for (i = 0; i < data.length; i++) {
                    index = data[i];

                    rectF = new RectF(i * bandWidth + margin, margin, (i + 1) * bandWidth - margin, rectHeight - margin);
                    bluePaint.setColor(Color.BLUE);
                    bluePaint.setStyle(Paint.Style.FILL);
                    // The stored value is used directly as alpha, where 0 is fully transparent and
                    // 255 is fully opaque.
                    bluePaint.setAlpha(horDataArray[index]);
                    canvas.drawRoundRect(rectF, 10, 10, bluePaint);
                }

                // 2行目の帯を描画
                data = new int[]{21, 17, 13, 9, 5, 1};
                for (i = 0; i < data.length; i++) {
                    index = data[i];
                    rectF = new RectF(i * bandWidth + margin, rectHeight + margin, (i + 1) * bandWidth - margin, 2 * rectHeight - margin);
                    bluePaint.setColor(Color.BLUE);
                    bluePaint.setStyle(Paint.Style.FILL);
                    bluePaint.setAlpha(horDataArray[index]);
                    canvas.drawRoundRect(rectF, 10, 10, bluePaint);
                }

                // 3〜4行目の帯を描画
                data = new int[]{22, 18, 14, 10, 6, 2};
                for (i = 0; i < data.length; i++) {
                    index = data[i];
                    rectF = new RectF(i * bandWidth + margin, 2 * rectHeight + margin, (i + 1) * bandWidth - margin, 4 * rectHeight - margin);
                    bluePaint.setColor(Color.BLUE);
                    bluePaint.setStyle(Paint.Style.FILL);
                    bluePaint.setAlpha(horDataArray[index]);
                    canvas.drawRoundRect(rectF, 10, 10, bluePaint);
                }

                // 5〜6行目の帯を描画
                data = new int[]{23, 19, 15, 11, 7, 3};
                for (i = 0; i < data.length; i++) {
                    index = data[i];
                    rectF = new RectF(i * bandWidth + margin, 4 * rectHeight + margin, (i + 1) * bandWidth - margin, 6 * rectHeight - margin);
                    bluePaint.setColor(Color.BLUE);
                    bluePaint.setStyle(Paint.Style.FILL);
                    bluePaint.setAlpha(horDataArray[index]);
                    canvas.drawRoundRect(rectF, 10, 10, bluePaint);
                }
            }
        }
    }


    /**
     * 場所感度の反映通知設定
     * @param data 場所感度
     */
    public void setCells(boolean[] data) {
        // Arrays of at least 72 entries are accepted, and only the first 72 are copied. A null or
        // shorter array switches the red layer off, but the grid is still drawn.
        if (data != null && rectDataArray.length <= data.length) {
            isRectDataAvaible = true;
            System.arraycopy(data, 0, rectDataArray, 0, rectDataArray.length);
        } else {
            isRectDataAvaible = false;
        }
        // 描画処理の指示
        invalidate();
    }

    /**
     * レイヤ感度の反映通知設定
     * @param data レイヤ感度
     */
    public void setBands(int[] data) {
        // Arrays of at least 24 entries are accepted, and only the first 24 are copied. A null or
        // shorter array switches the band layer off.
        if (data != null && horDataArray.length <= data.length) {
            isHorDataAvaible = true;
            System.arraycopy(data, 0, horDataArray, 0, horDataArray.length);
        } else {
            isHorDataAvaible = false;
        }
        // 描画処理の指示
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
