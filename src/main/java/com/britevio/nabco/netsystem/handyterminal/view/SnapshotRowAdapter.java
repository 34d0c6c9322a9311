/*
 * Shows each UnitInfo as one row of a caller-supplied layout with an ID, a name and eight flag
 * columns. Views are recycled through a holder kept in the view tag. Each bind takes the ID from
 * getPartCount and the name from the name table at AppState's mode index, or from
 * Toaster.getDefaultName when the table is null. The isFeature16 to isFeature23 values are passed
 * to Toaster.setText.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Locale;

//----------------------------------------------------------------------------
/**
 * 構成機器一覧画面で使用するAdapter クラス
 */
public class SnapshotRowAdapter extends ArrayAdapter<UnitInfo> {
    /**
     * The same id is given to the superclass, and this layout must contain every view id looked up
     * in getView.
     */
    private int layoutRes = 0;
    private Context context = null;
    private ArrayList<UnitInfo> items = null;

    //------------------------------------------------------------------------
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param layoutRes レイアウトID
     * @param items 表示項目リスト
     */
    public SnapshotRowAdapter(Context context, int layoutRes, ArrayList<UnitInfo> items) {
        super(context, layoutRes, items);
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
    }

    //------------------------------------------------------------------------
    /**
     * ビューを返す
     *
     * @param position 位置
     * @param convertView 表示ビュー
     * @param parent 親ビュー
     * @return ビュー
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Logs each row bind.
        HtLogger.logMethod();

        UnitInfo unit = items.get(position);
        View retView = null;
        // Read on every bind, so a mode change shows up the next time rows are redrawn.
        int placeIndex = AppState.getInstance().getMode();
        SnapshotRowHolder holder;
        // Inflates and tags a new row when convertView is null; otherwise it reuses the row and
        // the holder from its tag.
        if(null == convertView) {
            holder = new SnapshotRowHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            retView = inflater.inflate(layoutRes, null);
            holder.id = (TextView) retView.findViewById(R.id.tvSnapId);
            holder.name = (TextView) retView.findViewById(R.id.tvSnapName);
            holder.normal = (TextView) retView.findViewById(R.id.tvSnapNormal);
            holder.slowOp = (TextView) retView.findViewById(R.id.tvSnapSlowOp);
            holder.slowCl = (TextView) retView.findViewById(R.id.tvSnapSlowCl);
            holder.caution = (TextView) retView.findViewById(R.id.tvSnapCaution);
            holder.fullOp = (TextView) retView.findViewById(R.id.tvSnapFullOp);
            holder.fullCl = (TextView) retView.findViewById(R.id.tvSnapFullCl);
            holder.doNotMove = (TextView) retView.findViewById(R.id.tvSnapDntMove);
            holder.alert = (TextView) retView.findViewById(R.id.tvSnapAlert);
            retView.setTag(holder);
        } else {
            holder = (SnapshotRowHolder) convertView.getTag();
            retView = convertView;
        }
        // A part count of 3 shows as "ID:03", and 123 shows as "ID:123".
        Toaster.setText(holder.id, String.format(Locale.US, "ID:%02d", unit.getPartCount()));
        // Without a name table, the default name for this part count is shown instead.
        if (unit.getNameTable() != null) {
            Toaster.setText(holder.name, unit.getNameTable().get(placeIndex));
        } else {
            Toaster.setText(holder.name, Toaster.getDefaultName(context, unit.getPartCount()));
        }
        // The boolean flags go straight to a Toaster.setText overload, which decides how they
        // become text.
        Toaster.setText(holder.normal, unit.isFeature16());
        Toaster.setText(holder.slowOp, unit.isFeature17());
        Toaster.setText(holder.slowCl, unit.isFeature18());
        Toaster.setText(holder.caution, unit.isFeature19());
        Toaster.setText(holder.fullOp, unit.isFeature20());
        Toaster.setText(holder.fullCl, unit.isFeature21());
        Toaster.setText(holder.doNotMove, unit.isFeature22());
        Toaster.setText(holder.alert, unit.isFeature23());

        return retView;
    }

    //------------------------------------------------------------------------
    /**
     * ViewHolder クラス
     */
    private static class SnapshotRowHolder {
        /**
         * Each field is bound on every call, so a recycled row never keeps values from a previous
         * unit.
         */
        TextView id;
        TextView name;
        TextView normal;
        TextView slowOp;
        TextView slowCl;
        TextView caution;
        TextView fullOp;
        TextView fullCl;
        TextView doNotMove;
        TextView alert;
    }

}
