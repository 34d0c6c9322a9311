/*
 * Adapts a list of strings into list-view rows, one device name per row, inflating the given
 * layout only when no recycled row is handed in and otherwise writing the name into the recycled
 * row.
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
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;

/**
 * View adapter of device name
 */
public class DeviceNameAdapter extends ArrayAdapter<String>
{
	/** Device name list */
	private ArrayList<String> items = null;

	/** Layout id */
	private int layoutId = 0;

	/** Layout inflater */
	private LayoutInflater inflater = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param layoutId
	 * @param items
	 */
	public DeviceNameAdapter(Context context, int layoutId, ArrayList<String> items)
	{
		super(context, layoutId, items);
		HtLogger.logMethod();

		this.layoutId = layoutId;
		this.items = items;
		// Fetched once here and reused for every row that getView has to create.
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		HtLogger.logMethod();

		// A recycled row still shows its previous name, so the text is set on every call below,
		// not only for new rows.
		if (convertView == null)
		{
			convertView = this.inflater.inflate(this.layoutId, null);
		}

		// Setting a device name to the view
		Toaster.setText( (TextView) convertView.findViewById(R.id.device_name), items.get(position));

		return convertView;
	}
}
