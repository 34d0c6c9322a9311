/*
 * Shows each scanned device as a row with name, address, local name and a signal-strength icon.
 * The address line is hidden when the address is empty, the name is struck through for devices
 * without a serial port UUID, and one of three bar images is chosen from the RSSI. Views are
 * cached in a holder on the row's tag, so each visual state is set on every call to undo what a
 * recycled row had.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.ScannedDevice;

import java.util.ArrayList;

public class DiscoverListAdapter extends ArrayAdapter<ScannedDevice> {

	private Context mContext = null;
	private int rId = 0;

	/**
	 * Same list the base adapter was given, so getView indexes it by position.
	 */
	private ArrayList<ScannedDevice> items = null;

	public DiscoverListAdapter(Context context, int textViewResourceId,
			ArrayList<ScannedDevice> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
		this.rId = textViewResourceId;
		this.items = objects;
	}

	private static class DiscoverViewHolder {
		TextView nameView;
		TextView macView;
		TextView historyView;
        ImageView rssiLowView;
        ImageView rssiMidView;
        ImageView rssiHighView;
	}

	/**
	 * Shows at most one bar, with inclusive thresholds: -60 or above shows High, -90 to -61 shows
	 * Mid, -120 to -91 shows Low, and anything lower hides all three. For example, -75 shows only
	 * Mid.
	 */
	private void setSignalBars(ImageView Low, ImageView Mid, ImageView High, int rssi) {
        if (-60 <= rssi) {
            Low.setVisibility(View.GONE);
            Mid.setVisibility(View.GONE);
            High.setVisibility(View.VISIBLE);
        } else if (-90 <= rssi) {
            Low.setVisibility(View.GONE);
            Mid.setVisibility(View.VISIBLE);
            High.setVisibility(View.GONE);
        } else if (-120 <= rssi) {
            Low.setVisibility(View.VISIBLE);
            Mid.setVisibility(View.GONE);
            High.setVisibility(View.GONE);
        } else {
            Low.setVisibility(View.GONE);
            Mid.setVisibility(View.GONE);
            High.setVisibility(View.GONE);

        }

    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		DiscoverViewHolder holder = null;

		if (convertView == null) {
			holder = new DiscoverViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(rId, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.discover_item_name);
			holder.macView = (TextView) convertView.findViewById(R.id.discover_item_mac);
			holder.historyView = (TextView) convertView.findViewById(R.id.discover_item_history);
            holder.rssiLowView = (ImageView)convertView.findViewById(R.id.discover_item_rssi_low);
            holder.rssiMidView = (ImageView)convertView.findViewById(R.id.discover_item_rssi_mid);
            holder.rssiHighView = (ImageView)convertView.findViewById(R.id.discover_item_rssi_high);
			convertView.setTag(holder);
		} else {
			holder = (DiscoverViewHolder) convertView.getTag();
		}

		final ScannedDevice item = items.get(position);

		holder.nameView.setText(item.getName());
		holder.macView.setText(item.getAddress());

		holder.historyView.setText(item.getLocalName());

		// An empty address removes the MAC line rather than leaving a blank gap.
		holder.macView.setVisibility(item.getAddress().equals("") ? View.GONE : View.VISIBLE);

		// Only the strike-through bit is changed, so other paint flags already on the view are
		// kept.
		int paintFlags = holder.nameView.getPaintFlags();
		if (item.hasSerialPortUuid()) {
			paintFlags = paintFlags & ~Paint.STRIKE_THRU_TEXT_FLAG;
		} else {
			paintFlags = paintFlags | Paint.STRIKE_THRU_TEXT_FLAG;
		}

		setSignalBars(holder.rssiLowView, holder.rssiMidView, holder.rssiHighView, item.getRssi());

		// Applied in both cases, so a recycled row loses an earlier strike-through.
		holder.nameView.setPaintFlags(paintFlags);

		return convertView;
	}
}
