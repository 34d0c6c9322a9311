/*
 * Shows Integer ids in a spinner as zero-padded labels, colored and marked according to a
 * SafetySnapshotError checker given at construction. The closed view and the drop-down rows both
 * go through one row builder that recycles views through a holder kept in the view tag. Text is
 * black when checker.containsId is true and gray otherwise. An asterisk is put in front when
 * checker.isIdInRange is true.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.model.SafetySnapshotError;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Locale;

public class NumberSpinnerAdapter extends ArrayAdapter<Integer> {
    private Context context = null;
    private ArrayList<Integer> items = null;
    /**
     * Consulted for every row bound, so it must be set before the spinner draws.
     */
    private SafetySnapshotError checker = null;

    public NumberSpinnerAdapter(Context context,
                                ArrayList<Integer> items,
                                SafetySnapshotError tc) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.context = context;
        this.items = items;
        this.checker = tc;
    }

    private View createRowView(int position, View convertView,
                               ViewGroup parent, int layoutId) {

        // Same recycle pattern as the other adapters: inflate and tag when convertView is null,
        // otherwise read the holder back from the tag.
        TextHolder textHolder;
        View retView = null;

        if (null == convertView) {
            textHolder = new TextHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            retView = inflater.inflate(layoutId, null);
            textHolder.text = (TextView) retView.findViewById(android.R.id.text1);
            retView.setTag(textHolder);
        } else {
            textHolder = (TextHolder) convertView.getTag();
            retView = convertView;
        }

        // Unboxed here, so every element of items must be non-null.
        int item = items.get(position).intValue();
        // The color is set in both branches, so a recycled view never keeps the previous row's
        // color.
        if (checker.containsId(item)) {
            textHolder.text.setTextColor(Color.BLACK);
        } else {
            textHolder.text.setTextColor(Color.GRAY);
        }
        // Locale.US keeps ASCII digits, and %02d pads to at least two digits: 7 becomes "07" and
        // 123 stays "123"; if isIdInRange(7) is true the row shows "*07".
        String label = String.format(Locale.US, "%02d", item);
        if (checker.isIdInRange(item))  label = "*" + label;
        Toaster.setText(textHolder.text, label);
        return retView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the list-item layout, while getView uses simple_spinner_item.
        return createRowView(position, convertView, parent, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createRowView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    private static class TextHolder {
        TextView text;
    }

}
