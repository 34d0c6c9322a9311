package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a small crosshair at a position given as fractions of the view's width and height. Nothing
 * is drawn until setPosition has been called once.
 */
public class FocusedPosView extends View {

    private boolean hasPosition = false;
    private float posX = 0.0f, posY = 0.0f;
    /**
     * The thin, faint white line is drawn over a wide, fainter gray one, which gives the cross a
     * soft dark edge on any background.
     */
    private Paint whitePaint = new Paint();
    private Paint grayPaint;

    public FocusedPosView(Context context, AttributeSet attrs) {
        super(context, attrs);

        whitePaint.setStrokeWidth(2.0f);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAlpha(100);

        grayPaint = new Paint();
        grayPaint.setStrokeWidth(8.0f);
        grayPaint.setColor(Color.GRAY);
        grayPaint.setAlpha(50);
    }

    /**
     * x and y are fractions of the view's size, so (0.5, 0.5) is the center. No redraw is
     * requested here; the cross moves on the next draw pass.
     */
    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
        hasPosition = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasPosition) {
            float startX, endX, startY, endY;
            // Example: a canvas 400 px wide with posX 0.5 gives drawX 200, so the horizontal arm
            // runs from 170 to 230.
            float drawX = canvas.getWidth() * posX;
            float drawY = canvas.getHeight() * posY;
            float crossSize = 30.0f;

            startX = drawX - crossSize;
            endX = drawX + crossSize;
            startY = drawY - crossSize;
            endY = drawY + crossSize;
            // Each arm is clipped to the canvas, so it is shorter near an edge; for example, drawX
            // 10 gives startX 0.
            if (startX < 0.0f) startX = 0.0f;
            if (canvas.getWidth() < endX) endX = canvas.getWidth();
            if (startY < 0.0f) startY = 0.0f;
            if (canvas.getHeight() < endY) endY = canvas.getHeight();

            canvas.drawLine(startX, drawY, endX, drawY, grayPaint);
            canvas.drawLine(drawX, startY, drawX, endY, grayPaint);

            canvas.drawLine(startX, drawY, endX, drawY, whitePaint);
            canvas.drawLine(drawX, startY, drawX, endY, whitePaint);
        }
    }
}
