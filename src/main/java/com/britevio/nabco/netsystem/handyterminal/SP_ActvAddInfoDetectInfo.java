/*
 * Shows the detection statistics of a PacketFields object, taken from AppState's secondary
 * callback, as a two-column list of labels and formatted values. Helper methods turn each raw
 * field into a LabelSet and store that row's help text as its label. A help menu item toggles help
 * mode. Turning it on colours the footer and shows an overall help dialog; while it is on, tapping
 * a row shows that row's help. onPrepareOptionsMenu keeps the menu checkmark matched to the mode.
 */
package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.britevio.nabco.netsystem.handyterminal.core.model.PacketFields;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.LabelSet;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.view.TwoColumnAdapter;

import java.util.ArrayList;

public class SP_ActvAddInfoDetectInfo extends BaseActivity {
	/**
	 * While true, row taps open help and the footer is green; it starts off.
	 */
	private boolean helpEnabled = false;
	/**
	 * Taken from the layout at the end of onCreate; the menu handler checks it for null before
	 * using it.
	 */
	private LinearLayout footerLayout = null;

	/**
	 * Codes 0 to 3 each have their own text; any other value gives an empty value text. The help
	 * text is stored as the item's label.
	 */
	private LabelSet createSaveSpanItem(int resId, int val, int helpMessageId) {
		LabelSet retItem = null;
		switch (val) {
		case 0:
			retItem = new LabelSet(getString(resId), getString(R.string.snapshot_detectInfo_saveSpan_val0));
			break;
		case 1:
			retItem = new LabelSet(getString(resId), getString(R.string.snapshot_detectInfo_saveSpan_val1));
			break;
		case 2:
			retItem = new LabelSet(getString(resId), getString(R.string.snapshot_detectInfo_saveSpan_val2));
			break;
		case 3:
			retItem = new LabelSet(getString(resId), getString(R.string.snapshot_detectInfo_saveSpan_val3));
			break;
		default:
			retItem = new LabelSet(getString(resId), "");
			break;
		}
		retItem.setLabel(getString(helpMessageId));
		return retItem;
	}

	/**
	 * Codes are shown in half-steps with the percent unit: val*0.5 is a double, so 7 gives "3.5"
	 * and 4 gives "2.0" before the unit text. Plain counts show the integer followed by the count
	 * unit.
	 */
	private LabelSet createCountItem(int resId, int val, boolean isCode, int helpMessageId) {
		LabelSet retItem = null;
		if (isCode) {
			retItem = new LabelSet(getString(resId), val*0.5 + getString(R.string.snapshot_detectInfo_unit_percent));
		} else {
			retItem = new LabelSet(getString(resId), val + getString(R.string.snapshot_detectInfo_unit_count));
		}
		retItem.setLabel(getString(helpMessageId));

		return retItem;
	}

	/**
	 * Maps the flag to the active or inactive text and stores the help text as the label.
	 */
	private LabelSet createActiveItem(int resId, boolean val, int helpMessageId) {
		LabelSet retItem = null;
		if (val) {
			retItem = new LabelSet(getString(resId), getString(R.string.snapshot_detectInfo_Active));
		} else {
			retItem = new LabelSet(getString(resId), getString(R.string.snapshot_detectInfo_InActive));
		}
		retItem.setLabel(getString(helpMessageId));
		return retItem;
	}

	/**
	 * A true flag gives the val1 text and false gives the val0 text.
	 */
	private LabelSet createOneWayItem(int resId, boolean val, int helpMessageId) {
		LabelSet retItem = null;

		if (val) {
			retItem = new LabelSet(getString(resId), getString(R.string.snapshot_detectInfo_saveWhileOneWayMode_val1));
		} else {
			retItem = new LabelSet(getString(resId), getString(R.string.snapshot_detectInfo_saveWhileOneWayMode_val0));
		}
		retItem.setLabel(getString(helpMessageId));
		return retItem;
	}

	@Override
	protected void onBackRequested() {
		// Leaving this screen only schedules the finish; AppState is not changed.
		scheduleFinish();
	}

	@Override
	protected void onDevelopModeEnabled() {
	}

	@Override
	protected void refreshScreen() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_actv_snapshot_detectinfo);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.snapshot_title_snapShotDetectInfo));
		}
		// The previous screen must have stored a PacketFields as the secondary callback; any other
		// type throws ClassCastException here.
		PacketFields detect = (PacketFields) AppState.getInstance().getSecondaryCallback();
		// Rows appear in the order added: four counts, nine codes shown as percentages, the save
		// span, then three flags.
		ArrayList<LabelSet> items = new ArrayList<LabelSet>();
		items.add(createCountItem(R.string.snapshot_detectInfo_detCntWhileSetMode
				, detect.getValueA()
				, false
				, R.string.snapshot_detectInfo_help_detCntWhileSetMode) );

		items.add(createCountItem(R.string.snapshot_detectInfo_recCntWhileSetMode
				, detect.getValueB()
				, false
				, R.string.snapshot_detectInfo_help_recCntWhileSetMode) );

		items.add(createCountItem(R.string.snapshot_detectInfo_neuDetCntWhileSetMode
				, detect.getValueC()
				, false
				, R.string.snapshot_detectInfo_help_neuDetCntWhileSetMode) );

		items.add(createCountItem(R.string.snapshot_detectInfo_neuRecCntWhileSetMode
				, detect.getValueD()
				, false
				, R.string.snapshot_detectInfo_help_neuRecCntWhileSetMode) );

		items.add(createCountItem(R.string.snapshot_detectInfo_InfluenceOfExnoise
				, detect.getCode8()
				, true
				, R.string.snapshot_detectInfo_help_InfluenceOfExnoise) );

		items.add(createCountItem(R.string.snapshot_detectInfo_InfluenceOfInverter
				, detect.getCode9()
				, true
				, R.string.snapshot_detectInfo_help_InfluenceOfInverter) );

		items.add(createCountItem(R.string.snapshot_detectInfo_InfluenceOfDirectLay
				, detect.getCode10()
				, true
				, R.string.snapshot_detectInfo_help_InfluenceOfDirectLay) );

		items.add(createCountItem(R.string.snapshot_detectInfo_freqOfSnowEffect
				, detect.getCode11()
				, true
				, R.string.snapshot_detectInfo_help_freqOfSnowEffect) );

		items.add(createCountItem(R.string.snapshot_detectInfo_freqOfBugEffectWhileCl
				, detect.getCode12()
				, true
				, R.string.snapshot_detectInfo_help_freqOfBugEffectWhileCl) );

		items.add(createCountItem(R.string.snapshot_detectInfo_freqOfBugEffectExpCl
				, detect.getCode13()
				, true
				, R.string.snapshot_detectInfo_help_freqOfBugEffectExpCl) );

		items.add(createCountItem(R.string.snapshot_detectInfo_freqOfReverceInDoorWay
				, detect.getCode14()
				, true
				, R.string.snapshot_detectInfo_help_freqOfReverceInDoorWay) );

		items.add(createCountItem(R.string.snapshot_detectInfo_freqOfReverceNearDoorWay
				, detect.getCode15()
				, true
				, R.string.snapshot_detectInfo_help_freqOfReverceNearDoorWay) );

		items.add(createCountItem(R.string.snapshot_detectInfo_freqOfReverceExceptDoorWay
				, detect.getCode16()
				, true
				, R.string.snapshot_detectInfo_help_freqOfReverceExceptDoorWay) );

		items.add(createSaveSpanItem(R.string.snapshot_detectInfo_saveSpan
				, detect.getMode()
				, R.string.snapshot_detectInfo_help_saveSpan) );

		items.add(createOneWayItem(R.string.snapshot_detectInfo_saveWhileOneWayMode
				, detect.isFlagBit4()
				, R.string.snapshot_detectInfo_help_saveWhileOneWayMode) );

		items.add(createActiveItem(R.string.snapshot_detectInfo_EnableSnow
				, detect.isFlagBit8()
				, R.string.snapshot_detectInfo_help_EnableSnow) );

		items.add(createActiveItem(R.string.snapshot_detectInfo_EnableBug
				, detect.isFlagBit16()
				, R.string.snapshot_detectInfo_help_EnableBug) );

		ListView lv = (ListView)findViewById(R.id.lvSsMissDetect);
		// Each LabelSet becomes one row; taps reach itemClickListener, which acts only in help
		// mode.
		lv.setAdapter(new TwoColumnAdapter(
				getApplicationContext(),
				R.layout.sp_row_item_snapshot_contents2, items));
		lv.setOnItemClickListener(itemClickListener);
		footerLayout = (LinearLayout) findViewById(R.id.ll_footer_exp);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.snapshotlist_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		HtLogger.logMethod();
		boolean retValue = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_help:
			// Each press flips help mode. The dialog appears only when help is turned on, and
			// without a footer view neither the dialog nor the colour change happens.
			helpEnabled = !helpEnabled;
			if (footerLayout != null) {
				if (helpEnabled) {
					showTestMessage(null, getString(R.string.snapshot_title_snapShotDetectInfo), getString(R.string.snapshot_help_detectInfo));
					footerLayout.setBackgroundColor(getResources().getColor(R.color.green));
				} else {
					footerLayout.setBackgroundColor(getResources().getColor(R.color.nabco_color));
				}
			}
			break;
		default:
			// Other items return false so the default handling can run.
			retValue = false;
			break;
		}
		return retValue;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HtLogger.logMethod();
		MenuItem item = menu.findItem(R.id.menu_help);
		if (item != null) {
			// Mirrors helpEnabled in the checkable menu item each time the menu is prepared.
			item.setChecked(helpEnabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// ListItemClickListener
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// Taps do nothing unless help mode is on.
			if (!helpEnabled) {
				return;
			}

			LabelSet item = (LabelSet) adapter.getAdapter().getItem(position);
			// Uses the row's first value as the dialog title and its stored help text as the
			// message.
			showTestMessage(null, item.getValueAt(0), item.getLabel());
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		HtLogger.logMethod();
		// Registers this screen's id in AppState on each resume.
		AppState.getInstance().setCurrentScreen(TableConstants.ActivityId.ACTV_SP_MISSDETECT);
	}
}
