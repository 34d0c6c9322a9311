/*
 * Fills each list row for one MeasurementRecord with a "C" plus three-digit type code, a name, and
 * a value text, using the mode index from AppState to pick the name, unit and count entries.
 * Complete records format their own result; incomplete ones start from the end time, are adjusted
 * by the code checks below, and are looked up in the record's detail table when it has a rank. The
 * row is then coloured by the difference check, given a background by count, and shows a checkbox
 * only for records with a status flag. Rows follow the view-holder pattern, so every property
 * getView sets must be set on every call.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.Locale;

public class ContentsCheckAdapter extends ArrayAdapter<MeasurementRecord> {

	/**
	 * Same list the base adapter was given, so the position passed to getView indexes it directly.
	 */
	private ArrayList<MeasurementRecord> items = null;
	/**
	 * Used as a layout resource: getView inflates it for each new row.
	 */
	private int rId = 0;
	private Context mContext = null;

	public ContentsCheckAdapter(Context context, int textViewResourceId, ArrayList<MeasurementRecord> objects) {
		super(context, textViewResourceId, objects);
		HtLogger.logMethod();
		this.mContext = context;
		this.rId = textViewResourceId;
		this.items = objects;
	}

	/**
	 * コード情報
	 */
	private static class ContentsViewHolder {
		/**
		 * Found once when a row is inflated and read back from the row's tag when it is reused.
		 */
		TextView idView;
		TextView nameView;
		TextView valueView;
		CheckBox checkBox;
	}
	
	/**
	 * Integer division truncates, e.g. 172799 seconds gives 1 day.
	 */
	private long toDays(long value) {
		HtLogger.logMethod();
		/// 秒数から日数への変換 h = (s / 3600), d = (h / 24)
		return value / 86400L;
	}

	/**
	 * With rank 0 or no detail table the text is the number plus unit, e.g. 5 and "V" give "5 V".
	 * Otherwise the number is a key into the details and the label at nIndex replaces it; a
	 * missing key gives "?" with no unit.
	 */
	private String formatValue(MeasurementRecord record, long value, String dimension, int nIndex) {
		HtLogger.logMethod();
		String name = value + " " + dimension;
		if (record.getRank() != 0) {
			SparseArray<DetailRecord> detailTable = record.getDetails();
			if (detailTable != null) {
				DetailRecord detail = detailTable.get((int) value);
				if (detail != null) {
					name = detail.getLabels().get(nIndex) + " " + dimension;
				} else {
					name = "?";
				}
			}
		}
		return name;
	}

	private boolean isDayCountType(MeasurementRecord record) {
		HtLogger.logMethod();
		return CodeTable.isCodeGroupK(record.getRecordNumber());
	}

	private boolean isAlternateCode(MeasurementRecord record) {
		HtLogger.logMethod();
		return (CodeTable.firstDigit(record.getRecordNumber()) == '8') && (record.getTypeCode() == 112);
	}

	private boolean isExtendedCode(MeasurementRecord record) {
		HtLogger.logMethod();
		return (CodeTable.firstDigit(record.getRecordNumber()) == '8') && ((record.getTypeCode() == 61) ||
																		   (record.getTypeCode() == 62) ||
																		   (record.getTypeCode() == 63));
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContentsViewHolder holder = null;

        if (convertView == null) {
            holder = new ContentsViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(rId, null);
            holder.idView = (TextView) convertView.findViewById(R.id.chkbox_contents_id);
            holder.nameView = (TextView) convertView.findViewById(R.id.chkbox_contents_name);
            holder.valueView = (TextView) convertView.findViewById(R.id.chkbox_contents_value);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.chkbox_checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ContentsViewHolder) convertView.getTag();
        }

        final MeasurementRecord record = items.get(position);

        AppState app = AppState.getInstance();
        final int nIndex = app.getMode();
        holder.idView.setTextSize(app.getTextSizeScaled());
        holder.nameView.setTextSize(app.getTextSize());
        holder.valueView.setTextSize(app.getTextSize());

        // Raw value for incomplete records; it is also compared with the duration below for the
        // red colour.
        long value = record.getEndTime();
        // A unit of "-" means none, so it is cleared before being appended.
        String dimension = record.getNotes().get(nIndex);
        if (dimension.equals("-")) {
            dimension = "";
        }

        Toaster.setText(holder.idView,
        		String.format(Locale.US, "C%03d", record.getTypeCode()));

        Toaster.setText(holder.nameView, record.getValues().get(nIndex));

        String contents = "";
        if (record.isComplete()) {
            contents = record.formatResult(dimension);
        } else {
            // The adjustments run in this order and can stack, e.g. an end time of 172800 on a
            // record whose number starts with '8' and whose type code is 112 becomes 2.
            if (isExtendedCode(record) == true) {
                value += 2000;
            }
            if (isAlternateCode(record) == true) {
                value = toDays(value);
            }
            if (isDayCountType(record) == true) {
                value = value * 50;
            }
            contents = formatValue(record, value, dimension, nIndex);
        }

        Toaster.setText(holder.valueView, contents);

        // Black is set explicitly in the other branch so a recycled row drops an earlier red.
        if (app.isCheckDiff() && (record.getEndTime() != record.getDuration())) {
        	holder.valueView.setTextColor(Color.RED);
        } else {
        	holder.valueView.setTextColor(Color.BLACK);
        }

        // Counts 0, 1 and 2 or more pick three backgrounds; a negative count matches no branch and
        // sets none.
        final int nCount = record.getCounts().get(nIndex);
        if (nCount == 0) {	// 通常情報
        	convertView.setBackgroundResource(R.drawable.selector_list_dropdown);
        } else if (nCount == 1) {	// エンジニア情報
        	convertView.setBackgroundResource(R.drawable.selector_list_dropdown_detail);
        } else if (nCount >= 2) {	// メンテナンス情報
        	convertView.setBackgroundResource(R.drawable.selector_list_dropdown_develop);
        }

        if (record.hasStatusFlag() == true) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(record.isConfirmed());
        } else {
            // INVISIBLE rather than GONE keeps the space the box takes, so the columns line up
            // across rows.
            holder.checkBox.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
