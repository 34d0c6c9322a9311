/*
 * Shows each LevelMap as a single text row, both in the closed spinner and in its drop-down list,
 * and both go through one shared row builder. The label comes from the item's getLabel with the
 * stored context. The row background is transparent when the item's hasNonZero is true and gray
 * otherwise. Rows are recycled through a holder kept in the view tag, so the text view is looked
 * up only once for each inflated view.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.model.LevelMap;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;

//----------------------------------------------------------------------------
/**
 * スピナー画面（デバイス）で使用するアダプター
 */
public class DeviceSpinnerAdapter extends ArrayAdapter<LevelMap> {
    /**
     * Used to inflate rows and resolve labels; it is the same context given to the superclass.
     */
    private Context context = null;
    /**
     * The same list reference handed to ArrayAdapter, so createRowView reads positions from the
     * list the adapter was built on.
     */
    private ArrayList<LevelMap> items = null;

    //------------------------------------------------------------------------
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param items 表示項目リスト
     */
    public DeviceSpinnerAdapter(Context context, ArrayList<LevelMap> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.context = context;
        this.items = items;
    }

    //------------------------------------------------------------------------
    /**
     * 指定位置のビューを返す
     *
     * @param position 位置
     * @param convertView 表示ビュー
     * @param parent 親ビュー
     * @param layoutId レイアウトID
     * @return ビュー
     */
    private View createRowView(int position, View convertView,
                               ViewGroup parent, int layoutId) {
        // Builds or reuses a row. A null convertView is inflated from layoutId and gets a new
        // TextHolder as its tag; otherwise the holder is read back from the tag. This works
        // because every view this adapter hands out was tagged here.
        TextHolder textHolder;

        View retView = null;

        if (null == convertView) {
            textHolder = new TextHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with a null root, so no parent layout parameters are applied at inflation
            // time.
            retView = inflater.inflate(layoutId, null);
            textHolder.text = (TextView) retView.findViewById(android.R.id.text1);
            retView.setTag(textHolder);
        } else {
            textHolder = (TextHolder) convertView.getTag();
            retView = convertView;
        }

        // Binding runs on both the new and the recycled path, so a reused view always gets the
        // current position's label and background.
        LevelMap item = items.get(position);
        Toaster.setText(textHolder.text, item.getLabel(context));
        // The background is set for both outcomes, so a gray row recycled for an item whose
        // hasNonZero is true turns transparent again.
        retView.setBackgroundColor(
                (item.hasNonZero()) ? Color.TRANSPARENT : Color.GRAY);
        return retView;
    }

    //------------------------------------------------------------------------
    /**
     * ドロップダウンビューを返す
     *
     * @param position 位置
     * @param convertView 表示ビュー
     * @param parent 親ビュー
     * @return ビュー
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the list-item layout while the closed spinner uses
        // simple_spinner_item; both share createRowView.
        return createRowView(position, convertView, parent, android.R.layout.simple_list_item_1);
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
        return createRowView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    //------------------------------------------------------------------------
    /**
     * ViewHolder クラス
     */
    private static class TextHolder {
        /**
         * Found by android.R.id.text1, which is present in both platform layouts used by this
         * adapter.
         */
        TextView text;

    }

}
