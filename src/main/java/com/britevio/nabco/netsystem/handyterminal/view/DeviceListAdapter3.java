/*
 * Binds QrData entries to list rows that show a category name and a label, and reuses recycled
 * rows through a holder stored as the row's tag. getView reads the entry at the given position
 * from the list passed to the constructor, which is the same list the base ArrayAdapter holds.
 * Dashed entries get a bold italic label, with a colour that depends on isSeparatorDefault; all
 * other entries get plain text.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.QrData;

import java.util.ArrayList;

public class DeviceListAdapter3 extends ArrayAdapter<QrData> {

	private Context context = null;
	private ArrayList<QrData> items = null;
	private int layoutRes = 0;
	
	public DeviceListAdapter3(Context context, int layoutRes, ArrayList<QrData> items) {
		super(context, layoutRes, items);

		this.context = context;
		this.layoutRes = layoutRes;
		this.items = items;
	}
	/** 
	 * ListView用に１行分の表示データを生成する
	 */
	@Override
	public View getView(final int position, final View view, final ViewGroup parent) {

		// 表示用ViewHolderを構成する
		View v = view;

		DeviceViewHolder deviceViewHolder;

		// A recycled row already carries its holder as its tag, so the child view lookups run only
		// once for each inflated row.
		if(v == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(layoutRes, null);
			deviceViewHolder = new DeviceViewHolder();
			deviceViewHolder.nameText = v.findViewById(R.id.tv_dev_name);
			deviceViewHolder.serialText = v.findViewById(R.id.tv_serial_no);
			v.setTag(deviceViewHolder);
		}
		else {
			deviceViewHolder = (DeviceViewHolder)v.getTag();
		}

		QrData item = items.get(position);
		deviceViewHolder.nameText.setText(item.getCategoryName(context));
		deviceViewHolder.serialText.setText(item.getLabel());
		// Both branches set the colour and the typeface, so a recycled row never keeps the style
		// of the entry it showed before.
		if( item.isDashed() ) {
			if( item.isSeparatorDefault() ) {
				deviceViewHolder.serialText.setTextColor(-65536);
			}
			else {
				deviceViewHolder.serialText.setTextColor(-16777216);
			}
			deviceViewHolder.serialText.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
		}
		else {
			deviceViewHolder.serialText.setTextColor(-16777216);
			deviceViewHolder.serialText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}

		return v;
	}
	  
	private class DeviceViewHolder {
		TextView nameText;
		TextView serialText;
	}
}
