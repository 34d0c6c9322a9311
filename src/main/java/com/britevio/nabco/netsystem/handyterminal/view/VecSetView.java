/*
 * Draws a schematic icon on a 12-by-7 cell grid: a green outlined shape, a yellow box, two red
 * bars, stacked blue bars and a faint gray grid on top. setState keeps each code only when it is
 * in its allowed set, otherwise 0, and invalidates the view; onDraw then rebuilds the picture from
 * those fields. drawDiagram derives three output flags from roleState and the column counts, and
 * the green and yellow rows cut one-cell notches where a flag is on. Every shape goes through
 * drawBox, which draws nothing for an empty rectangle, so zero column counts or some states leave
 * those parts blank.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

/**
 * Icon image for VecSet instruction.
 */
public class VecSetView extends View {
	
	// Draw control
	private boolean stateA = false;
	private int lineState1 = 0; // red box (0, 1)
	private int lineState2 = 0; // blue boxes (0 - 5)
	private int roleState = 0;  // yellow box (0 - 4)
	private boolean showDiagram = false;
	
	// Number of columns on the left / right side of the center (0 - 6)
	private int stateF = 0;
	private int stateG = 0;
	
	// Paint
	private Paint greenFillPaint = null;
	private Paint greenStrokePaint = null;
	
	private Paint redPaint = null;
	private Paint maroonPaint = null;
	private Paint bluePaint = null;
	private Paint blueDimPaint = null;
	private Paint navyPaint = null;
	private Paint yellowPaint = null;
	private Paint olivePaint = null;
	private Paint backPaint = null;
	private Paint grayPaint = null;

	private float strokeWidth = 0;
	private float halfStroke = 0;
	
	/**
	 * Constructor
	 * @param context Context
	 */
	public VecSetView(Context context) {
		super(context);

		Resources resources = context.getResources();
		strokeWidth = resources.getDimensionPixelSize(R.dimen.vecset_explain_icon_stroke);
		halfStroke = strokeWidth / 2f;
		// Must follow the strokeWidth assignment, since initPaints builds the stroke paints from
		// it.
		initPaints();
	}

	/**
	 * Returns candidate only if it equals one of allowedValues, else current. setState passes 0 as
	 * current, so a rejected value resets to 0 rather than keeping the old state.
	 */
	private int valueOrDefault(int current, int candidate, int ... allowedValues) {
		for (int allowed : allowedValues) {
			if (allowed == candidate) {
				return candidate;
			}
		}
		return current;
	}

	/**
	 * Stroke width is applied only to STROKE paints. setAlpha runs after setColor, so the alpha
	 * argument replaces the color's own alpha.
	 */
	private Paint createPaint(int color, int alpha, float strokeWidth, boolean fill) {
		Paint p = new Paint();
		p.setColor(color);
		p.setAlpha(alpha);
		if (fill) {
			p.setStyle(Paint.Style.FILL);
		} else {
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(strokeWidth);
		}
		return p;
	}

	private void initPaints() {
		greenFillPaint = createPaint(Color.GREEN, 255, 0, true);


		redPaint = createPaint(Color.RED, 255, 0, true);
		bluePaint = createPaint(getResources().getColor(R.color.blue), 255, 0, true);
		blueDimPaint = createPaint(getResources().getColor(R.color.blue), 64, 0, true);
		yellowPaint = createPaint(Color.YELLOW, 255, 0, true);
		backPaint = createPaint(getResources().getColor(R.color.back_color), 255, 0, true);

		greenStrokePaint = createPaint(getResources().getColor(R.color.SpringGreen), 255, strokeWidth, false);
		maroonPaint = createPaint(getResources().getColor(R.color.maroon), 255, strokeWidth, false);
		navyPaint = createPaint(getResources().getColor(R.color.navy), 255, strokeWidth, false);
		olivePaint = createPaint(getResources().getColor(R.color.olive), 255, strokeWidth, false);
		grayPaint = createPaint(Color.GRAY, 64, strokeWidth, false);
	}

	/**
	 * Drawing
	 */
	private void drawDiagram(Canvas canvas) {
		HtLogger.logMethod();
		HtLogger.logData("width:"+canvas.getWidth()+" height:"+canvas.getHeight());
		
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

		final int cols = 12;
		final int rows = 7;

		// Integer division runs before the float conversion, so cells are whole pixels: a 500-px
		// canvas gives unitWidth 41, and the twelve columns cover 492 px.
		float unitWidth = canvasWidth / cols;
		float unitHeight = canvasHeight / rows;

		// Outputs stay off unless showDiagram is set. The shapes below are painted green, yellow,
		// red, blue, then grid, each over the ones before.
		boolean leftOutput = false;
		boolean rightOutput = false;
		boolean CtoCOutput = false;

		// Decide which output boxes are shown
		if (showDiagram){
			// Roles 1 to 4 always set leftOutput. Roles 2 and 4 force CtoCOutput and roles 3 and 4
			// force rightOutput; otherwise these need stateF 6 and stateG 6. Role 1 with stateF 6
			// and stateG 3 turns left and CtoC on and right off.
			switch (roleState) {
				case 1:
					CtoCOutput = stateF == 6 ? true : false;
					rightOutput = stateG == 6 ? true : false;
					leftOutput = true;
					break;
				case 2:
					rightOutput = stateG == 6 ? true : false;
					CtoCOutput = true;
					leftOutput = true;
					break;
				case 3:
					CtoCOutput = stateF == 6 ? true : false;
					rightOutput = true;
					leftOutput = true;
					break;
				case 4:
					CtoCOutput = true;
					rightOutput = true;
					leftOutput = true;
					break;
				default:
					CtoCOutput = false;
					rightOutput = false;
					leftOutput = false;
					break;
			}
		}
		
		// (1)Green boxes
		drawSegmentRow(canvas, unitWidth, unitHeight,
			greenFillPaint, backPaint, greenStrokePaint,
			stateA, leftOutput, CtoCOutput, rightOutput,
			stateF, stateG);

		// (2)Yellow box
		drawLabelRow(canvas, unitWidth, unitHeight,
			yellowPaint, olivePaint, stateA,
			roleState, leftOutput, CtoCOutput, rightOutput,
			stateF, stateG);

		// (3)Red boxes
		drawPairedBars(canvas, unitWidth, unitHeight, redPaint, maroonPaint, lineState1, stateF, stateG, unitHeight);

		// (4)Blue boxes
		drawTripleBars(canvas, unitWidth, unitHeight, bluePaint, blueDimPaint, navyPaint, lineState2, stateF, stateG, unitHeight);

		// Grid
		drawGridLines(canvas, unitWidth, unitHeight, cols, rows, grayPaint);
	}

	private void drawGridLines(
			Canvas canvas,
			float unitWidth,
			float unitHeight,
			int cols,
			int rows,
			Paint gridPaint
	) {
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

		for (int c = 0; c < cols; c++) {
			float x = c * unitWidth;
			canvas.drawLine(x, 0, x, canvasHeight, gridPaint);
		}

		for (int r = 0; r < rows; r++) {
			float y = r * unitHeight;
			canvas.drawLine(0, y, canvasWidth, y, gridPaint);
		}
	}

	private void drawPairedBars(
			Canvas canvas,
			float unitWidth,
			float unitHeight,
			Paint fillPaint,
			Paint strokePaint,
			int state,
			int stateF,
			int stateG,
			float topOffset
	) {
		float halfWidth = canvas.getWidth() / 2;
		float top = topOffset + 10;
		// State 1 makes the bars one row taller. With unitHeight 40, which is also topOffset, top
		// is 50 and bottom is 160 rather than 120.
		float bottom = state == 1
				? topOffset + (int) (unitHeight * 3)
				: topOffset + (int) (unitHeight * 2);

		// The outer ends are inset 10 px. With width 480 and unitWidth 40, stateF 2 spans 170 to
		// 240. stateF 0 puts the start past the middle, so drawBox skips that bar; stateG 0 does
		// the same on the right.
		float leftBarStart = halfWidth - (int) (stateF * unitWidth) + 10;
		float barMiddle = halfWidth;
		float leftBarEnd = barMiddle;
		float rightBarStart = barMiddle;
		float rightBarEnd = halfWidth + (int) (stateG * unitWidth) - 10;

		drawBoxDefault(canvas, top, bottom, leftBarStart, leftBarEnd, fillPaint, strokePaint);
		drawBoxDefault(canvas, top, bottom, rightBarStart, rightBarEnd, fillPaint, strokePaint);
	}

	private void drawTripleBars(
			Canvas canvas,
			float unitWidth,
			float unitHeight,
			Paint topPaint,
			Paint middlePaint,
			Paint bottomPaint,
			int state,
			int stateF,
			int stateG,
			float topOffset
	) {
		float halfWidth = canvas.getWidth() / 2;
		float top = topOffset + 15;
		// Bottom of the boxes drawn with topPaint / middlePaint
		float middleTop;
		float bottomTop;

		// middleTop is the full box's bottom and bottomTop the dim box's; a bottom at or above top
		// skips that box. States 0 and 1: dim only, two rows or one; 2: neither; 3: full one row,
		// dim two; 4: both one row; 5: both two; others: neither. One-row boxes need unitHeight
		// above 20 px to appear.
		switch (state) {
			case 0:
				middleTop = top;
				bottomTop = topOffset + (unitHeight * 2) - 5;
				break;
			case 1:
				middleTop = top;
				bottomTop = topOffset + (unitHeight * 1) - 5;
				break;
			case 2:
				middleTop = top;
				bottomTop = top;
				break;
			case 3:
				middleTop = topOffset + (unitHeight * 1) - 5;
				bottomTop = topOffset + (unitHeight * 2) - 5;
				break;
			case 4:
				middleTop = topOffset + (unitHeight * 1) - 5;
				bottomTop = middleTop;
				break;
			case 5:
				middleTop = topOffset + (unitHeight * 2) - 5;
				bottomTop = middleTop;
				break;
			default:
				middleTop = 0;
				bottomTop = 0;
				break;
		}

		// Same layout as the red bars but with 15-px outer insets, so the blue ends sit 5 px
		// inside the red ones; zero columns on a side skip that side.
		float leftTopStart = halfWidth - (int) (stateF * unitWidth) + 15;
		float leftMidStart = leftTopStart;
		float leftTopEnd = halfWidth;
		float leftMidEnd = leftTopEnd;

		float rightTopStart = halfWidth;
		float rightMidStart = rightTopStart;
		float rightTopEnd = halfWidth + (int) (stateG * unitWidth) - 15;
		float rightMidEnd = rightTopEnd;

		drawBoxDefault(canvas, top, middleTop, leftTopStart, leftTopEnd, topPaint, bottomPaint);
		drawBoxDefault(canvas, top, bottomTop, leftMidStart, leftMidEnd, middlePaint, bottomPaint);
		drawBoxDefault(canvas, top, middleTop, rightTopStart, rightTopEnd, topPaint, bottomPaint);
		drawBoxDefault(canvas, top, bottomTop, rightMidStart, rightMidEnd, middlePaint, bottomPaint);
	}

	// Draws the side boxes and the middle box between them
	private void drawSegmentRow(
			Canvas canvas,
			float unitWidth,
			float unitHeight,
			Paint fillPaint,
			Paint strokePaint,
			Paint strokeOnly,
			boolean stateAFlag,
			boolean leftOutput,
			boolean CtoCOutput,
			boolean rightOutput,
			int stateF,
			int stateG
	) {
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

		// rightBoxLeft lies stateF columns left of the centre and ends the left side box.
		// leftBoxRight lies stateG columns right of the centre and starts the right side box. The
		// middle box spans between them.
		float centerX = canvasWidth / 2;
		float rightBoxLeft = centerX - (stateF * unitWidth);
		float leftBoxRight = centerX + (stateG * unitWidth);
		float boxBottom = canvasHeight;

		float boxTop = 0;
		// Either way the shape is the canvas height minus one row: stateA keeps it at the top,
		// otherwise it starts one row down.
		if (!stateAFlag) {
			boxTop = unitHeight;
		} else {
			boxBottom -= unitHeight;
		}

		float rightEdge = canvasWidth;

		boolean drawLeftHorizontal;
		boolean drawRightHorizontal;

		float leftBoxX;
		float middleTop;
		float middleBottom;

		// Branches are checked in order and the first match wins. Any branch with rightOutput
		// pulls rightEdge in one column, and any with CtoCOutput starts the left side box one
		// column in. leftOutput shortens boxes by a row: all three with every output, the left
		// side and middle with CtoCOutput, the right side and middle with rightOutput, and only
		// the middle alone. middleTop is the middle box's bottom and middleBottom is the left side
		// box's bottom.
		if (CtoCOutput && leftOutput && rightOutput) {
			boxBottom -= unitHeight;
			rightEdge -= unitWidth;
			leftBoxX = unitWidth;
			middleTop = boxBottom;
			middleBottom = boxBottom;
			drawLeftHorizontal = true;
			drawRightHorizontal = true;
		} else if (CtoCOutput && leftOutput) {
			leftBoxX = unitWidth;
			middleBottom = boxBottom - unitHeight;
			middleTop = middleBottom;
			drawLeftHorizontal = true;
			drawRightHorizontal = false;
		} else if (leftOutput && rightOutput) {
			rightEdge -= unitWidth;
			middleBottom = boxBottom;
			boxBottom -= unitHeight;
			middleTop = boxBottom;
			leftBoxX = 0;
			drawLeftHorizontal = false;
			drawRightHorizontal = true;
		} else if (CtoCOutput && rightOutput) {
			rightEdge -= unitWidth;
			leftBoxX = unitWidth;
			middleTop = boxBottom;
			middleBottom = boxBottom;
			drawLeftHorizontal = true;
			drawRightHorizontal = true;
		} else if (CtoCOutput) {
			leftBoxX = unitWidth;
			middleTop = boxBottom;
			middleBottom = boxBottom;
			drawLeftHorizontal = true;
			drawRightHorizontal = false;
		} else if (leftOutput) {
			leftBoxX = 0;
			middleTop = boxBottom - unitHeight;
			middleBottom = boxBottom;
			drawLeftHorizontal = false;
			drawRightHorizontal = false;
		} else if (rightOutput) {
			rightEdge -= unitWidth;
			leftBoxX = 0;
			middleTop = boxBottom;
			middleBottom = boxBottom;
			drawLeftHorizontal = false;
			drawRightHorizontal = true;
		} else {
			leftBoxX = 0;
			middleTop = boxBottom;
			middleBottom = boxBottom;
			drawLeftHorizontal = false;
			drawRightHorizontal = false;
		}

		boolean rightHorizontalVisible = drawBox(
				canvas,
				boxTop,
				boxBottom,
				leftBoxRight,
				rightEdge,
				halfStroke,
				true,
				true,
				true,
				true,
				fillPaint,
				strokeOnly
		);

		boolean leftHorizontalVisible = drawBox(
				canvas,
				boxTop,
				middleBottom,
				leftBoxX,
				rightBoxLeft,
				halfStroke,
				true,
				true,
				true,
				true,
				fillPaint,
				strokeOnly
		);

		// Where a side box was drawn, the middle box reaches two stroke widths into it and omits
		// that edge line, so its fill covers the neighbour's inner outline and the shapes read as
		// one. On a notched side with six columns, the middle also gives up its outer column. For
		// example, width 480 and stateF 6 give rightBoxLeft 0; the left box from 40 to 0 is
		// skipped, and the middle starts at 40.
		float referenceOffset = strokeWidth * 2;
		if (drawLeftHorizontal && stateF == 6) {
			rightBoxLeft += unitWidth;
		}
		if (drawRightHorizontal && stateG == 6) {
			leftBoxRight -= unitWidth;
		}

		drawBox(
				canvas,
				boxTop,
				middleTop,
				leftHorizontalVisible ? rightBoxLeft - referenceOffset : rightBoxLeft,
				rightHorizontalVisible ? leftBoxRight + referenceOffset : leftBoxRight,
				halfStroke,
				true,
				true,
				!leftHorizontalVisible,
				!rightHorizontalVisible,
				fillPaint,
				strokePaint
		);
	}

	private void drawLabelRow(
			Canvas canvas,
			float unitWidth,
			float unitHeight,
			Paint fillPaint,
			Paint strokePaint,
			boolean stateAFlag,
			int roleState,
			boolean leftOutput,
			boolean CtoCOutput,
			boolean rightOutput,
			int stateF,
			int stateG
	) {
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

		int centerX = canvasWidth / 2;
		int leftLimit = centerX - (int) (stateF * unitWidth);
		int rightLimit = centerX + (int) (stateG * unitWidth);

		// Margins are 5 px throughout. top is always one row plus 5 px, while stateA lifts only
		// the bottom by a row.
		float bottom = canvasHeight - 5;
		float leftOuter = 5;
		float top = 5 + unitHeight;

		if (stateAFlag) {
			bottom -= unitHeight;
		}

		float rightOuter = 0;
		// roleState picks the horizontal span: 1 between the two limits, 2 from the left margin to
		// the right limit, 3 from the left limit to the right margin, and 4 from margin to margin.
		// Width 480, unitWidth 40, stateF 2 and stateG 3 give limits 160 and 360, so role 1 spans
		// 165 to 355.
		switch (roleState) {
			case 1:
				leftOuter = leftLimit + 5;
				rightOuter = rightLimit - 5;
				break;
			case 2:
				rightOuter = rightLimit - 5;
				break;
			case 3:
				leftOuter = leftLimit + 5;
				rightOuter = canvasWidth - 5;
				break;
			case 4:
				rightOuter = canvasWidth - 5;
				break;
			default:
				leftOuter = 0;
				break;
		}

		float drawnBottom = bottom;
		// Each output takes a cell off the box: leftOutput removes a row at the bottom, CtoCOutput
		// a column at the left, and rightOutput a column at the right.
		if (leftOutput) {
			drawnBottom -= unitHeight;
		}

		float leftEdge = leftOuter;
		float rightEdge = rightOuter;
		if (CtoCOutput) {
			leftEdge += unitWidth;
		}
		if (rightOutput) {
			rightEdge -= unitWidth;
		}

		drawBoxDefault(canvas, top, drawnBottom, leftEdge, rightEdge, fillPaint, strokePaint);
	}

	/**
	 * Draw box(internal method)
	 *
	 * @param c                   Canvas
	 * @param top                 Top y-coordinate of the frame
	 * @param bottom              Bottom y-coordinate of the frame
	 * @param left                Left x-coordinate of the frame
	 * @param right               Right x-coordinate of the frame
	 * @param inset               Inset from the frame
	 * @param hasTopLine          Existence of a top line
	 * @param hasBottomLine       Existence of a bottom line
	 * @param hasLeftLine         Existence of a left line
	 * @param hasRightLine        Existence of a right line
	 * @param boxPaint            Box paint
	 * @param strokePaint          Outline paint
	 * @return boolean true if drawn otherwise false
	 */
	private boolean drawBox(
		Canvas c,
		float top,
		float bottom,
		float left,
		float right,
		float inset,
		boolean hasTopLine,
		boolean hasBottomLine,
		boolean hasLeftLine,
		boolean hasRightLine,
		Paint boxPaint,
		Paint strokePaint
	) {
		// Empty or inverted rectangles draw nothing and return false. Callers rely on this to skip
		// zero-column sides and zero-height bars.
		if ((top < bottom) && (left < right)) {
			// The half-stroke inset keeps outlines of width strokeWidth inside the frame: a line
			// centred at left + halfStroke covers left to left + strokeWidth.
			float t = top + inset;
			float b = bottom - inset;
			float l = left + inset;
			float r = right - inset;
			c.drawRect(l, t, r, b, boxPaint);
			if(hasTopLine) c.drawLine(l, t, r, t, strokePaint);
			if(hasBottomLine) c.drawLine(l, b, r, b, strokePaint);
			if(hasLeftLine) c.drawLine(l, t, l, b, strokePaint);
			if(hasRightLine) c.drawLine(r, t, r, b, strokePaint);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draw box [default](internal method)
	 *
	 * @param c Canvas
	 * @param top Top y-coordinate of the frame
	 * @param bottom Bottom y-coordinate of the frame
	 * @param left Left x-coordinate of the frame
	 * @param right Right x-coordinate of the frame
	 * @param boxPaint Box paint
	 * @param strokePaint Outline paint
	 */
	private boolean drawBoxDefault(Canvas c, float top, float bottom, float left, float right, Paint boxPaint, Paint strokePaint){
		return drawBox(c, top, bottom, left, right, halfStroke, true, true, true, true, boxPaint, strokePaint);
	}
	
	/**
	 * Set view state and redraw
	 * @param  stateCode  0 sets stateA
	 * @param  outputNum  State of the red box
	 * @param  speedCntr  State of the blue boxes
	 * @param  roleNum    State of the yellow box
	 * @param  flag       2 shows the output boxes
	 * @param  gateNum1   Columns on the left side
	 * @param  gateNum2   Columns on the right side
	 */
	public void setState(int stateCode, int outputNum, int speedCntr, int roleNum, int flag, int gateNum1, int gateNum2) {
		// Each value outside its set becomes 0. For example, roleNum 7 gives roleState 0, which
		// hides the yellow box and keeps every output flag off.
		lineState1 = valueOrDefault(0, outputNum, 0, 1);
		lineState2 = valueOrDefault(0, speedCntr, 0, 1, 2, 3, 4, 5);
		roleState = valueOrDefault(0, roleNum, 0, 1, 2, 3, 4);
		stateF = valueOrDefault(0, gateNum1, 0, 1, 2, 3, 4, 5, 6);
		stateG = valueOrDefault(0, gateNum2, 0, 1, 2, 3, 4, 5, 6);
		// Only stateCode 0 sets stateA and only flag 2 shows the outputs; any other value clears
		// them.
		stateA = (stateCode == 0) ? true : false;
		showDiagram = (flag == 2) ? true : false;
		invalidate();
	}
	
	/**
	 * Override in View
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		HtLogger.logMethod();
		
		super.onDraw(canvas);

		// Draw
		drawDiagram(canvas);
	}
}
