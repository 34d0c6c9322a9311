/*
 * Lists Files with one row each, showing the name, a directory or file icon, and an arrow that is
 * visible only for directories. The one selected position is drawn on a cyan background. The
 * selection is just an index held here, and setSelectedPos and clearSelection do not refresh the
 * list themselves.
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
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter<File> {
    private Context context = null;
    private ArrayList<File> files = null;
    private int layoutRes = 0;
    /**
     * -1 means no selection. Any index outside the list has the same effect, because no position
     * matches it.
     */
    private int selectedPos = -1;

    /**
     * コンストラクタ
     *
     * @param context
     * @param res
     * @param files
     */
    public FileListAdapter(Context context, int res, ArrayList<File> files) {
        super(context, res, files);
        HtLogger.logMethod();
        this.context = context;
        this.layoutRes = res;
        this.files = files;
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    public void setSelectedPos(int pos) {
        selectedPos = pos;
    }

    public void clearSelection() {
        selectedPos = -1;
    }

    /**
     * リストの描画を行う。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HtLogger.logMethod();
        View row = null;
        FileRowHolder holder = null;
        // Row views are inflated once and then reused; their child views come back from the holder
        // kept in the tag.
        if (convertView == null) {
            holder = new FileRowHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(layoutRes, null);
            holder.nameView = row.findViewById(R.id.device_name);
            holder.iconView = row.findViewById(R.id.ivHeader);
            holder.arrowView = row.findViewById(R.id.trans_arrow);
            holder.background = row.findViewById(R.id.lv_background);

            row.setTag(holder);
        } else {
            row = convertView;
            holder = (FileRowHolder)row.getTag();
        }

        File item = files.get(position);
        // Text color, icon, arrow visibility and background are all set on every call, so a
        // recycled row never shows the previous file's state.
        holder.nameView.setTextColor(Color.BLACK);
        Toaster.setText(holder.nameView, item.getName());
        if (item.isDirectory()) {
            holder.iconView.setBackgroundResource(R.drawable.dir);
            holder.arrowView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setBackgroundResource(R.drawable.file);
            holder.arrowView.setVisibility(View.GONE);
        }

        if (position == selectedPos) {
            holder.background.setBackgroundColor(Color.CYAN);
        } else {
            holder.background.setBackgroundColor(Color.WHITE);
        }
        return row;
    }

    /**
     * リストに表示する1行分のデータ構造
     *
     */
    private static class FileRowHolder {
        private TextView nameView;
        private ImageView iconView;
        private ImageView arrowView;
        private LinearLayout background;
    }
}
