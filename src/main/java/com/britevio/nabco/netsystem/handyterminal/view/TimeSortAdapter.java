/*
 * Fills list rows from SnapshotBase items, showing each item's index, label, summary and
 * description. Type, timestamp and duration go in a section that is visible only in debug mode.
 * getView inflates the row layout once for each new row and caches its views in a ViewHolder
 * stored as the row's tag. When the list recycles a row, both the row and its holder are reused.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.SnapshotBase;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.Locale;

public class TimeSortAdapter extends ArrayAdapter<SnapshotBase> {

    private int layoutResId;
    private ArrayList<SnapshotBase> items;
    private Context context;

    public TimeSortAdapter(Context context, int layoutResId,
                           ArrayList<SnapshotBase> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row;
        // A recycled row already carries its ViewHolder tag, so view lookups run only for newly
        // inflated rows. This assumes every convertView came from the same layout.
        if (convertView == null) {
            holder = new ViewHolder();
            row = LayoutInflater.from(context).inflate(layoutResId, null);
            holder.macText = row.findViewById(R.id.timeSort_Mac);
            holder.nameText = row.findViewById(R.id.timeSort_Name);
            holder.timeText = row.findViewById(R.id.timeSort_Time);
            holder.errorText = row.findViewById(R.id.timeSort_Error);

            holder.saveTypeText = row.findViewById(R.id.tvSaveType);
            holder.saveTimeText = row.findViewById(R.id.tvSaveTime);
            holder.opTimeText = row.findViewById(R.id.tvOpTime);
            holder.debugTimeLayout = row.findViewById(R.id.ll_debugTime);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        SnapshotBase item = items.get(position);
        // The index is zero-padded to two digits using US digits: 7 gives ID:07 and 123 gives
        // ID:123.
        Toaster.setText(holder.macText, String.format(Locale.US,"ID:%02d", item.getIndex()));
        Toaster.setText(holder.nameText, item.getLabel());
        Toaster.setText(holder.timeText, "[" + item.formatSummary(context) + "]");
        // The description depends on the app-wide mode, which is read on every bind, so rows show
        // the current mode whenever they are redrawn.
        Toaster.setText(holder.errorText, item.describe(context, AppState.getInstance().getMode()));
        Toaster.setText(holder.saveTypeText, "" + item.getType());
        Toaster.setText(holder.saveTimeText, "" + item.getTimestamp());
        Toaster.setText(holder.opTimeText, "" + item.getDuration());

        // Both branches set visibility because a recycled row keeps the state left by its previous
        // item and by an earlier debug setting.
        if (AppState.getInstance().isDebugMode()) {
            holder.debugTimeLayout.setVisibility(View.VISIBLE);
        } else {
            holder.debugTimeLayout.setVisibility(View.GONE);
        }

        return row;
    }

    private static class ViewHolder {
        TextView macText;
        TextView nameText;
        TextView timeText;
        TextView errorText;
        TextView saveTypeText;
        TextView saveTimeText;
        TextView opTimeText;
        LinearLayout debugTimeLayout;
    }
}
