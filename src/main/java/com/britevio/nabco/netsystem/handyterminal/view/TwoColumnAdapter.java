/*
 * Shows LabelSet rows as two text columns in a caller-supplied layout, with the left column from
 * value 0 and the right from value 1. A column whose text is empty is set to GONE. It is set to
 * VISIBLE again when a recycled view gets non-empty text. columnText returns an empty string for a
 * null list or a position at or past the end.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.LabelSet;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;

//----------------------------------------------------------------------------
/**
 * アップグレード画面のバージョンリスト表示で使用するAdapter
 */
public class TwoColumnAdapter extends ArrayAdapter<LabelSet> {
    private Context context = null;
    /**
     * The layout must contain tvLeft and tvRight.
     */
    private int layoutRes = 0;
    private ArrayList<LabelSet> items = null;

    //------------------------------------------------------------------------
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param layoutRes レイアウトID
     * @param items 表示用データリスト
     */
    public TwoColumnAdapter(Context context, int layoutRes, ArrayList<LabelSet> items) {
        super(context, layoutRes, items);
        HtLogger.logMethod();
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
    }

    //------------------------------------------------------------------------
    /**
     * リストの項目を取得する
     *
     * @param data データリスト
     * @param pos 位置
     * @param column カラム
     * @return 項目
     */
    private String columnText(ArrayList<LabelSet> data, int pos, int column) {
        // The empty result covers a null list or pos at or past the size; pos must not be
        // negative. A value returned by getValueAt is passed through unchanged, and getView calls
        // equals on it, so it must be non-null.
        String ret = "";
        if(null == data || pos >= data.size()) {
            return ret;
        }
        ret = data.get(pos).getValueAt(column);
        return ret;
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

        View retView = null;
        TwoColumnHolder holder;
        // Inflates and tags a new row when convertView is null; otherwise it reuses the row and
        // the holder from its tag.
        if(null == convertView) {
            holder = new TwoColumnHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            retView = inflater.inflate(layoutRes, null);
            holder.left = (TextView) retView.findViewById(R.id.tvLeft);
            holder.right = (TextView) retView.findViewById(R.id.tvRight);
            retView.setTag(holder);
        } else {
            holder = (TwoColumnHolder) convertView.getTag();
            retView = convertView;
        }
        String content = columnText(items, position, 0);
        Toaster.setText(holder.left, content);
        // Visibility is set in both branches because a recycled row may have had this column
        // hidden.
        if(content.equals("")) {
            holder.left.setVisibility(View.GONE);
        }
        else {
            holder.left.setVisibility(View.VISIBLE);
        }
        // The right column follows the same rule, so a row where both values are empty collapses
        // both views.
        content = columnText(items, position, 1);
        Toaster.setText(holder.right, content);
        if(content.equals("")) {
            holder.right.setVisibility(View.GONE);
        }
        else {
            holder.right.setVisibility(View.VISIBLE);
        }

        return retView;
    }

    //------------------------------------------------------------------------
    /**
     * ViewHolder クラス
     */
    private static class TwoColumnHolder {
        TextView left;
        TextView right;
    }

}
