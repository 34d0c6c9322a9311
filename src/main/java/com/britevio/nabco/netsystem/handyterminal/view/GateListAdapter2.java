/*
 * Adapts a list of gate names into rows that pair a name text with an arrow image, where an
 * empty-string entry becomes a blank row with its arrow hidden. The text size is read from the
 * AppState singleton at each row bind, so rows drawn after a size change pick up the new size.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;

/**
 * Gate name view adapter
 * 
 * ゲート名と矢印画像を画面に表示させるためのアダプタークラス
 */

public class GateListAdapter2 extends ArrayAdapter<String> {
	/** Gate name list */
	private ArrayList<String> items = null;

	/** Layout id */
	private int layoutId = 0;

	/** Layout inflater */
	private LayoutInflater inflater = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context 
	 * @param layoutId
	 * @param items 
	 */
	public GateListAdapter2(Context context, int layoutId, ArrayList<String> items) {

		super(context, layoutId, items);
		HtLogger.logMethod();

		this.layoutId = layoutId;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * ビューの設定
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HtLogger.logMethod();

		if (convertView == null) {
			convertView = this.inflater.inflate(this.layoutId, null);
		}

		// ビューの設定
		TextView gate_name = (TextView) convertView.findViewById(R.id.gate_name);
		ImageView trans_arrow = (ImageView) convertView.findViewById(R.id.trans_arrow);

		String gate = items.get(position);
		// Set on every bind because a recycled row keeps the size from its last use.
		gate_name.setTextSize(AppState.getInstance().getTextSize());

		// Entries must be non-null, since equals is called on them. INVISIBLE keeps the arrow's
		// space, so the blank row lays out like the others.
		if (gate.equals("")) {
			Toaster.setText(gate_name, " ");
			trans_arrow.setVisibility(View.INVISIBLE);
		} else {
			Toaster.setText(gate_name, gate);
			// Made visible again because the recycled row may come from an empty entry whose arrow
			// was hidden.
			trans_arrow.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
