/*
 * Fills list rows from MeasurementRecords, showing a name and a formatted value, and reuses row
 * views through a holder stored as the view tag. The AppState mode picks which entry of each
 * record's value and note lists is shown, and the AppState text size applies to both text views.
 * Complete records take their value text from formatResult, others from formatValue. The value
 * text is shown bold when the end time differs from the start time, and red when difference
 * checking is on and the end time differs from the duration.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;

public class DataItemAdapter extends ArrayAdapter<MeasurementRecord> {
    private ArrayList<MeasurementRecord> items = null;
    private int layoutRes = 0;
    private final Context context;

    public DataItemAdapter(Context context, int res, ArrayList<MeasurementRecord> items) {
        super(context, res, items);
        HtLogger.logMethod();
        this.context = context;
        this.layoutRes = res;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HtLogger.logMethod();

        View row = null;
        ItemRowHolder holder = null;
        // A new row is inflated without a parent and its two text views are cached in the holder;
        // a recycled row gets the holder back from its tag, so findViewById runs only once per row
        // view.
        if (convertView == null) {
            holder = new ItemRowHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(layoutRes, null);
            holder.nameView = row.findViewById(R.id.strok_contents_name);
            holder.valueView = row.findViewById(R.id.strok_contents_value);

            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ItemRowHolder)row.getTag();
        }

        MeasurementRecord item = items.get(position);
        // The mode is used as an index into the record's notes, its values and its detail labels,
        // so each of these lists needs an entry at that index.
        int rank = AppState.getInstance().getMode();
        holder.nameView.setTextSize(AppState.getInstance().getTextSize());
        holder.valueView.setTextSize(AppState.getInstance().getTextSize());

        String value;
        long duration = item.getEndTime();
        String unit = item.getNotes().get(rank);
        // A note of "-" means no unit and is shown as empty text.
        unit = unit.equals("-") ? "" : unit;

        Toaster.setText(holder.nameView, item.getValues().get(rank));
        if (item.isComplete()) {
            value = item.formatResult(unit);
        } else {
            value = formatValue(item, duration, unit, rank);
        }
        Toaster.setText(holder.valueView, value);
        // 開始時の値から変わっていれば太字にする
        if(item.getEndTime() != item.getStartTime()) {
            holder.valueView.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        } else {
            holder.valueView.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
        }
        // Color and typeface are set on every call because a recycled row still carries the
        // previous item's styling.
        if(AppState.getInstance().isCheckDiff() && item.getEndTime() != item.getDuration()) {
            holder.valueView.setTextColor(Color.RED);
        } else {
            holder.valueView.setTextColor(Color.BLACK);
        }

        return row;
    }

    /**
     * By default the result is the number, a space and the unit; for example, 12 and "mm" give "12
     * mm", and an empty unit leaves a trailing space. For records with non-zero rank the number is
     * a key into the details: if a record is found, its label at index replaces the number, and if
     * none is found the result is "?" with no unit. When details is null the numeric text is kept.
     */
    private String formatValue(MeasurementRecord item,
                               long duration, String unit, int index) {
        String value = duration + " " + unit;
        if (item.getRank() != 0) {
            SparseArray<DetailRecord> detail = item.getDetails();

            if (detail != null) {
                DetailRecord record = detail.get((int)duration);
                if (record != null) {
                    String label = record.getLabels().get(index);
                    value = label + " " + unit;
                } else {
                    value = "?";
                }
            }
        }
        return value;
    }

    /**
     * リストに表示する1行分のデータ構造
     *
     */
    private static class ItemRowHolder {
        private TextView nameView;
        private TextView valueView;
    }
}
