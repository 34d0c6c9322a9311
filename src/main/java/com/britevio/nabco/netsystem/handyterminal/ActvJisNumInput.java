/*
 * Edits a 12-character code one cell per TextView, starting from the int array "jis_no" in the
 * launching intent. cursor is the index of the next cell. Digit and letter buttons write their tag
 * text there and advance; delete steps back and blanks a cell; tapping a cell moves cursor to that
 * cell's tag. updateButtons enables X, Y and Z only at index 2, and OK only when no cell is blank.
 * OK joins the cells, converts them through DisplayText.parseIdBytes and returns them as "jis_no"
 * with RESULT_OK. The "jis_dac" value received at launch is passed back unchanged.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

public class ActvJisNumInput extends Activity {
	/**
	 * Indexes 0 to 9 are the digit keys and 10 to 12 are X, Y and Z; updateButtons depends on this
	 * order.
	 */
	private Button[] numButtons = new Button[13];
	private TextView[] digitViews = new TextView[12];
	private Button okButton = null;
	/**
	 * Ranges from 0 to 12; at 12 every cell has been passed, input keys do nothing and no cell is
	 * highlighted.
	 */
	private int cursor = 0;
	private int dacCode = 0;

	private void updateButtons(int cursor) {
		// enable X, Y, Z keys only at the third position
		numButtons[10].setEnabled(cursor == 2);
		numButtons[11].setEnabled(cursor == 2);
		numButtons[12].setEnabled(cursor == 2);
		// numeric key 0 is not accessible at the third position
		numButtons[0].setEnabled(cursor != 2);
		// OK is enabled only while isComplete finds no blank cell.
		okButton.setEnabled(isComplete());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.actv_jis_num_table);
		Intent myIntent = getIntent();
		int[] numStr = myIntent.getIntArrayExtra("jis_no");
		dacCode = myIntent.getIntExtra("jis_dac", 0);
		// The result stays canceled unless OK succeeds, so leaving through the back button returns
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		// register event handlers
		Button back = (Button) findViewById(R.id.back);
		numButtons[0] = (Button) findViewById(R.id.btnNumTbl0);
		numButtons[1] = (Button) findViewById(R.id.btnNumTbl1);
		numButtons[2] = (Button) findViewById(R.id.btnNumTbl2);
		numButtons[3] = (Button) findViewById(R.id.btnNumTbl3);
		numButtons[4] = (Button) findViewById(R.id.btnNumTbl4);
		numButtons[5] = (Button) findViewById(R.id.btnNumTbl5);
		numButtons[6] = (Button) findViewById(R.id.btnNumTbl6);
		numButtons[7] = (Button) findViewById(R.id.btnNumTbl7);
		numButtons[8] = (Button) findViewById(R.id.btnNumTbl8);
		numButtons[9] = (Button) findViewById(R.id.btnNumTbl9);
		numButtons[10] = (Button) findViewById(R.id.btnNumTblX);
		numButtons[11] = (Button) findViewById(R.id.btnNumTblY);
		numButtons[12] = (Button) findViewById(R.id.btnNumTblZ);
		for (Button button : numButtons) {
			button.setOnClickListener(digitListener);
		}
		digitViews[0] = (TextView) findViewById(R.id.tvJisNo_0);
		digitViews[1] = (TextView) findViewById(R.id.tvJisNo_1);
		digitViews[2] = (TextView) findViewById(R.id.tvJisNo_2);
		digitViews[3] = (TextView) findViewById(R.id.tvJisNo_3);
		digitViews[4] = (TextView) findViewById(R.id.tvJisNo_4);
		digitViews[5] = (TextView) findViewById(R.id.tvJisNo_5);
		digitViews[6] = (TextView) findViewById(R.id.tvJisNo_6);
		digitViews[7] = (TextView) findViewById(R.id.tvJisNo_7);
		digitViews[8] = (TextView) findViewById(R.id.tvJisNo_8);
		digitViews[9] = (TextView) findViewById(R.id.tvJisNo_9);
		digitViews[10] = (TextView) findViewById(R.id.tvJisNo_10);
		digitViews[11] = (TextView) findViewById(R.id.tvJisNo_11);
		for (TextView textView : digitViews) {
			textView.setOnClickListener(cursorListener);
		}
		Button del = (Button) findViewById(R.id.btnNumTblDel);
		del.setOnClickListener(deleteListener);
		back.setOnClickListener((v)-> finish());
		okButton = okSetup();

		// Called after okSetup, so okButton exists when onResume runs updateButtons.
		setJisNumber(numStr);
	}

	private void setJisNumber(int[] jisNo) {
		String code = DisplayText.formatIdCode(jisNo, false);
		// Only a 12-character formatted code is shown. It leaves cursor at 12; any other result
		// leaves the cells as laid out and cursor at 0.
		if (code != null && code.length() == 12) {
			cursor = 0;
			for (int i = 0; i < 12; i++) {
				digitViews[i].setText(String.valueOf(code.charAt(i)));
				cursor++;
			}
		}
	}

	private View.OnClickListener digitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String value = v.getTag().toString();
			// At cursor 12 the key is ignored, but buttons and highlight are still refreshed.
			if (cursor < 12) {
				Toaster.setText(digitViews[cursor], value);
				cursor++;
			}
			updateButtons(cursor);
			highlightDigit(cursor);
		}
	};

	private View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Blanks the cell just before cursor. Example: cursor 12 clears cell 11 and leaves
			// cursor at 11; at cursor 0 nothing changes.
			if (cursor > 0) {
				--cursor;
				Toaster.setText(digitViews[cursor], "");
			}
			updateButtons(cursor);
			highlightDigit(cursor);
		}
	};

	private View.OnClickListener cursorListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String value = v.getTag().toString();
			// Moving cursor this way clears nothing, so the next key overwrites the tapped cell.
			cursor = Integer.parseInt(value);
			updateButtons(cursor);
			highlightDigit(cursor);
		}
	};

	private void highlightDigit(int cursor) {
		for (int j = 0; j < digitViews.length; j++) {
			// Set background color
			digitViews[j].setBackgroundColor((j == cursor) ? Color.CYAN : Color.WHITE);
		}
	}

	private Button okSetup() {
		Button button = (Button) findViewById(R.id.btnOk);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder jis = new StringBuilder();
				if (isComplete()) {
					for (TextView view : digitViews) {
						jis.append(view.getText());
					}
					Intent myIntent = new Intent();
					// The joined text is converted by DisplayText.parseIdBytes before it is
					// returned under the same "jis_no" key read in onCreate.
					myIntent.putExtra("jis_no", DisplayText.parseIdBytes(jis.toString()));
					myIntent.putExtra("jis_dac",dacCode);
					setResult(Activity.RESULT_OK,myIntent);
					finish();
				} else {
					Toaster.showToast(getApplicationContext(),
							getString(R.string.lteset_WrongValue), false);
				}
			}
		});
		return button;
	}

	private boolean isComplete() {
		// complete when no empty text found
		for (TextView view : digitViews) {
			// Any blank cell makes the code incomplete, whichever position it is in.
			if (view.getText().equals("")) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Applies a fade-out animation when this screen leaves the foreground.
		overridePendingTransition(0, R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.getInstance().setCurrentScreen(ActivityId.ACTV_JISNUM_INPUT);
		// Button states and highlight are first set here, after onCreate has loaded the code and
		// set cursor.
		updateButtons(cursor);
		highlightDigit(cursor);
	}
}
