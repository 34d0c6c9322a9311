/*
 * Lists the detail options of one MeasurementRecord as radio rows. For each option, its type code
 * is compared with three values of the record: a match with the duration adds a "* " marker, a
 * match with the start time highlights the text, and a match with the end time checks the radio.
 * Labels come from the AppState mode index and can be followed by a mapped result and the unit.
 * Rows reuse a holder on the view's tag, so the text style, radio state and background are reset
 * on every call.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.HashMap;

public class ValueRadioAdapter extends ArrayAdapter<DetailRecord> {

	private Context mContext = null;
	/**
	 * The record the options belong to; getView compares every item with it, and getSetting
	 * returns it.
	 */
	private MeasurementRecord mSetting = null;
	private ArrayList<DetailRecord> items = null;
	private int rId = 0;
	/**
	 * Stored with its leading space already added, or empty when the unit is "-", so getView
	 * appends it as is.
	 */
	private String dimension = "";
	/**
	 * Optional; when null, labels get no mapped suffix.
	 */
	private HashMap<String,String> mappings = null;

	public ValueRadioAdapter(Context context, int textViewResourceId, ArrayList<DetailRecord> objects, MeasurementRecord record, String temp, HashMap<String,String> mappedResults) {
		super(context, textViewResourceId, objects);
		HtLogger.logMethod();
		this.mContext = context;
		this.rId = textViewResourceId;
		this.items = objects;
		this.mSetting = record;
		if (temp.equals("-")) {
			dimension = "";
		} else {
			dimension = " " + temp;
		}
		this.mappings = mappedResults;
	}

	private static class ValueViewHolder {
		TextView nameView;
		RadioButton radioView;
	}

	/**
	 * For example, a label "A" mapped to "B" becomes "A  -->  [ B ]"; labels with no mapping are
	 * left unchanged.
	 */
	private String decorateWithMapping(String value) {
        if (mappings != null) {
            String mappedValue = mappings.get(value);
            if (mappedValue != null) {
                value += "  -->  [ " + mappedValue + " ]";
            }
        }
        return value;
    }

    public MeasurementRecord getSetting() {
		HtLogger.logMethod();

		return mSetting;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ValueViewHolder holder = null;

        if (convertView == null) {
            holder = new ValueViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(rId, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.value_name);
            holder.radioView = (RadioButton) convertView.findViewById(R.id.value_radio);
            convertView.setTag(holder);
        } else {
            holder = (ValueViewHolder) convertView.getTag();
        }

        final DetailRecord item = items.get(position);

        AppState app = AppState.getInstance();
        int nIndex = app.getMode();

        // Text is built as marker, then mapped label, then unit, e.g. "* 10 s" for label "10" and
        // unit "s" when the duration matches.
        String name = "";
        if (mSetting.getDuration() == item.getTypeCode()) {  // プログラム設定時期
            name = "* ";
        }
        name += decorateWithMapping(item.getLabels().get(nIndex));
        name += dimension;

        // Both branches set the text, so a recycled row loses an earlier highlight.
        if (mSetting.getStartTime() == item.getTypeCode()) { // アクティブ値
            Toaster.setHighlightedText(holder.nameView, name);
        } else {
            Toaster.setText(holder.nameView, name);
        }

        if (mSetting.getEndTime() == item.getTypeCode()) { // 選択値
            holder.radioView.setChecked(true);
        } else {
            holder.radioView.setChecked(false);
        }

        // Only counts of exactly 1 and 2 get special backgrounds; any other count, including 3 or
        // more, falls back to the plain selector.
        final int nCount = item.getCounts().get(nIndex);
        if (nCount == 1) {  // エンジニア情報
            convertView.setBackgroundResource(R.drawable.selector_list_dropdown_detail);
        } else if (nCount == 2) {    // メンテナンス情報
            convertView.setBackgroundResource(R.drawable.selector_list_dropdown_develop);
        } else {    // 通常
            convertView.setBackgroundResource(R.drawable.selector_list);
        }

        return convertView;
    }
}
