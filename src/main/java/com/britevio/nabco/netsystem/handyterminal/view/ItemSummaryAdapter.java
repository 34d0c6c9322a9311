/*
 * Shows UnitInfo entries as read-only rows: each row has an ID, a name chosen by the app mode, and
 * value cells coloured by the entry's flags, with no reorder buttons. getView inflates a row once,
 * caches its views in SummaryViewHolder and rebinds it on every call. The helpers at the end turn
 * a flag into a red, white or gray background, and a boolean into VISIBLE or GONE. The arrow is
 * always hidden, and the safe input section is toggled only when its cached shown flag differs
 * from the entry.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.Locale;

public class ItemSummaryAdapter extends ArrayAdapter<UnitInfo> {

	/**
	 * Keeps the view lookups for one row; safeInputShown remembers the visibility last applied, so
	 * an unchanged entry skips the layout update.
	 */
	private static class SummaryViewHolder {
		TextView idText;
		TextView macText;
		ImageView arrowImage;
		LinearLayout replacementLayout;
		LinearLayout fixedLayout;
		LinearLayout floatedLayout;
		LinearLayout safeInputLayout;
		boolean safeInputShown;
		TextView[] valueViews;
	}
	
	private Context context = null;
	private ArrayList<UnitInfo> items = null;
	private int layoutResId = 0;
	
	/**
	 * Index meaning: 0-7 are the fixed cells, 8-15 the floated cells, 16-23 the safe cells, 24
	 * sensor open and 25 sensor close.
	 */
	private final int[] valueViewIds = {
			R.id.value_tv_fix1,			R.id.value_tv_fix2,			R.id.value_tv_fix3,			R.id.value_tv_fix4,			R.id.value_tv_fix5,			R.id.value_tv_fix6,			R.id.value_tv_fix7,			R.id.value_tv_fix8,			R.id.value_tv_float1,
			R.id.value_tv_float2,		R.id.value_tv_float3,		R.id.value_tv_float4,		R.id.value_tv_float5,		R.id.value_tv_float6,		R.id.value_tv_float7,		R.id.value_tv_float8,		R.id.value_tv_safe1,		R.id.value_tv_safe2,
			R.id.value_tv_safe3,		R.id.value_tv_safe4,		R.id.value_tv_safe5,		R.id.value_tv_safe6,		R.id.value_tv_safe7,		R.id.value_tv_safe8,		R.id.value_tv_sensor_op,	R.id.value_tv_sensor_cl
	};
	
	public ItemSummaryAdapter(Context context, int layoutResId, ArrayList<UnitInfo> items) {
		super(context, layoutResId, items);
		HtLogger.logMethod();

		this.context = context;
		this.layoutResId = layoutResId;
		this.items = items;
	}
	/**
	 * ユニット値表示文字列を得る
	 * @param data	ユニットデータ
	 * @param index	文字列インデックス
	 * @return		文字列
	 */
	private String getValueText(final UnitInfo data, final int index) {
		String valueStr;
		// Marked wins over checked, so with both set the unknown text is returned. With neither
		// set, index picks from the name table and must lie within it.
		if (data.isMarkedFlag() || data.isCheckedFlag()) {
			if(data.isMarkedFlag()) {
				valueStr = getContext().getString(R.string.cmnerr_Unknown);
			}
			else {
				valueStr = getContext().getString(R.string.cmnerr_NotingSafeSensor);
			}
		}
		else {
			valueStr = data.getNameTable().get(index);
		}
		return valueStr;
	}
	/** 
	 * ListView用に１行分の表示データを生成する
	 */
	@Override
	public View getView(final int position, final View view, final ViewGroup parent) {
		
		HtLogger.logMethod();

		// 表示用ViewHolderを構成する
		View v = view;

		SummaryViewHolder summaryViewHolder;

		UnitInfo item = items.get(position);

		// The app mode selects which name table entry getValueText shows.
		int valueIndex = AppState.getInstance().getMode();

		if(v == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(layoutResId, null);
			summaryViewHolder = new SummaryViewHolder();
			summaryViewHolder.idText = v.findViewById(R.id.item_id);
			summaryViewHolder.macText = v.findViewById(R.id.item_mac);
			summaryViewHolder.arrowImage = v.findViewById(R.id.trans_arrow);
			summaryViewHolder.replacementLayout = v.findViewById(R.id.llReplacement);
			summaryViewHolder.fixedLayout = v.findViewById(R.id.ll_fixed);
			summaryViewHolder.floatedLayout = v.findViewById(R.id.ll_floated);
			summaryViewHolder.safeInputLayout = v.findViewById(R.id.ll_safe_input);
			LinearLayout v1 = v.findViewById(R.id.ll_sensor_op);
			LinearLayout v2 = v.findViewById(R.id.ll_sensor_cl);
			TextView[] valueViews = new TextView[valueViewIds.length];
			for(int i = 0; i < valueViews.length; i++) {
				valueViews[i] = v.findViewById(valueViewIds[i]);
			}
			summaryViewHolder.valueViews = valueViews;
			
			v.setTag(summaryViewHolder);
		}
		else {
			summaryViewHolder = (SummaryViewHolder)v.getTag();
		}

		// The part count is zero-padded to two digits; for example, 7 shows as "ID:07".
		summaryViewHolder.macText.setText(String.format(Locale.US, "ID:%02d", item.getPartCount()));
		
		String idStr = getValueText(item, valueIndex);
		summaryViewHolder.idText.setText(idStr);
		
		// Set on every bind, because this summary list never shows the edit arrow.
		summaryViewHolder.arrowImage.setVisibility(View.INVISIBLE);
		boolean isFlagK = AppState.getInstance().isFlagK();
		setLayoutVisible(summaryViewHolder.replacementLayout, isFlagK);

		// Cells 0-15 turn red when their flag is set and white otherwise.
		setTextHighlighted(summaryViewHolder.valueViews[0], item.isFeature24());
		setTextHighlighted(summaryViewHolder.valueViews[1], item.isFeature25());
		setTextHighlighted(summaryViewHolder.valueViews[2], item.isFeature26());
		setTextHighlighted(summaryViewHolder.valueViews[3], item.isFeature27());
		setTextHighlighted(summaryViewHolder.valueViews[4], item.isFeature28());
		setTextHighlighted(summaryViewHolder.valueViews[5], item.isFeature29());
		setTextHighlighted(summaryViewHolder.valueViews[6], item.isFeature30());
		setTextHighlighted(summaryViewHolder.valueViews[7], item.isFeature31());
		setTextHighlighted(summaryViewHolder.valueViews[8], item.isFeature32());
		setTextHighlighted(summaryViewHolder.valueViews[9], item.isFeature33());
		setTextHighlighted(summaryViewHolder.valueViews[10], item.isFeature34());
		setTextHighlighted(summaryViewHolder.valueViews[11], item.isFeature35());
		setTextHighlighted(summaryViewHolder.valueViews[12], item.isFeature36());
		setTextHighlighted(summaryViewHolder.valueViews[13], item.isFeature37());
		setTextHighlighted(summaryViewHolder.valueViews[14], item.isFeature38());
		setTextHighlighted(summaryViewHolder.valueViews[15], item.isFeature39());

		boolean isP = item.isFeature06();
		// When the group flag isP is set, cells 16-19 are all gray whatever their own flags are;
		// otherwise each is red or white by its flag. Example: isP false and isFeature112 true
		// gives cell 16 a red background.
		if(!isP)
		{
			setTextHighlighted(summaryViewHolder.valueViews[16], item.isFeature112());
			setTextHighlighted(summaryViewHolder.valueViews[17], item.isFeature113());
			setTextHighlighted(summaryViewHolder.valueViews[18], item.isFeature118());
			setTextHighlighted(summaryViewHolder.valueViews[19], item.isFeature119());
		}
		else
		{
			setTextBackground(summaryViewHolder.valueViews[16], true, Color.GRAY);
			setTextBackground(summaryViewHolder.valueViews[17], true, Color.GRAY);
			setTextBackground(summaryViewHolder.valueViews[18], true, Color.GRAY);
			setTextBackground(summaryViewHolder.valueViews[19], true, Color.GRAY);
		}

		boolean isE = item.isFeature05();
		// The same rule applies to cells 20-23, using the group flag isE.
		if(!isE)
		{
			setTextHighlighted(summaryViewHolder.valueViews[20], item.isFeature116());
			setTextHighlighted(summaryViewHolder.valueViews[21], item.isFeature117());
			setTextHighlighted(summaryViewHolder.valueViews[22], item.isFeature114());
			setTextHighlighted(summaryViewHolder.valueViews[23], item.isFeature115());
		}
		else
		{
			setTextBackground(summaryViewHolder.valueViews[20], true, Color.GRAY);
			setTextBackground(summaryViewHolder.valueViews[21], true, Color.GRAY);
			setTextBackground(summaryViewHolder.valueViews[22], true, Color.GRAY);
			setTextBackground(summaryViewHolder.valueViews[23], true, Color.GRAY);
		}
		
		// Visibility is written only on a change; a fresh row's cached flag starts false, so it
		// keeps its inflated visibility until an entry with the flag set is bound.
		boolean isUSafe = item.isSpecial();

		//表示状態が変わった場合
		if(isUSafe != summaryViewHolder.safeInputShown
		) {
			//表示状態で更新
			summaryViewHolder.safeInputShown = isUSafe;
			//Visible or Gone
			setLayoutVisible(summaryViewHolder.safeInputLayout, isUSafe);
		}
		
		// Both containers are asked to redraw after the colour changes above.
		summaryViewHolder.fixedLayout.invalidate();
		summaryViewHolder.floatedLayout.invalidate();
				
		return v;
	}
	  /**
	   * Gone or Visible in state
	   * @param ll LinearLayout
	   * @param isVisible boolean
	   */
	private void setLayoutVisible(final LinearLayout ll, boolean isVisible) {
		// Visibility
	    ll.setVisibility((isVisible)? View.VISIBLE : View.GONE);
	}
      /**
       * Textview color
       * @param v
       * @param isHighlighted
       */
		private void setTextHighlighted(final TextView v, boolean isHighlighted) {
			// A highlighted cell gets red; an unhighlighted one falls through to white in
			// setTextBackground.
			setTextBackground(v, isHighlighted, Color.RED);
    	}

		/**
		 * A null view is skipped, so a layout without one of the ids leaves that cell unchanged;
		 * in the false case the background is white whatever color is passed.
		 */
		private void setTextBackground(final TextView v, boolean isTrue, int color) {
	    	// Backgroundcolor
	    	if (v != null) {
	    		if( isTrue ) {
	    			v.setBackgroundColor( color );
	    		}
	    		else {
	    			// それ以外は白
	    			v.setBackgroundColor( Color.WHITE );
	    		}
	    	}
		}
}
