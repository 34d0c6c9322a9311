/*
 * Fills each row of a gate list with a gate label, a two-digit ID, a device name or error text,
 * and an OK-or-dash setting text. The name uses the same precedence as the device list: the name
 * table at the AppState mode index unless the unit is marked or checked. Error flags turn the name
 * and setting texts red. Rows reuse a holder stored on the view's tag, so colours are set on every
 * call.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.Locale;

public class GateListAdapter extends ArrayAdapter<UnitInfo> {

	private Context mContext = null;
	private ArrayList<UnitInfo> items = null;
	private int rId = 0;

	public GateListAdapter(Context context, int textViewResourceId,
	                       ArrayList<UnitInfo> objects) {
		super(context, textViewResourceId, objects);
		HtLogger.logMethod();
		this.mContext = context;
		this.rId = textViewResourceId;
		this.items = objects;
	}

	/**
	 * アイテム情報
	 */
	private static class GateViewHolder {
		TextView gateView;
		TextView macView;
		TextView deviceNameView;
		TextView progSettingView;
	}

	/**
	 * Marked takes precedence over checked; the name table entry is used only when neither flag is
	 * set.
	 */
	private String getEntryText(UnitInfo unit, int nIndex) {
		String  str;
		if (!unit.isMarkedFlag() && !unit.isCheckedFlag()) {
			str = unit.getNameTable().get(nIndex);
		} else if (unit.isMarkedFlag()) {
			str = getContext().getString(R.string.cmnerr_Unknown);
		} else {
			str = getContext().getString(R.string.cmnerr_NotingSafeSensor);
		}
		return str;
	}

	/**
	 * Active units show the localised OK string and all others show a dash.
	 */
	private String getOkText(boolean setting) {
		String str;
		if (setting) {
			str = getContext().getString(R.string.cmn_ok);
		} else {
			str = "-";
		}
		return str;

	}

	/**
	 * Red covers the marked, checked or enabled flags, as in DeviceListAdapter.
	 */
	private boolean hasError(UnitInfo item1) {
		return (item1.isMarkedFlag() || item1.isCheckedFlag() || item1.isEnabledFlag());
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		HtLogger.logMethod();

		GateViewHolder holder = null;

		if (convertView == null) {
			holder = new GateViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(rId, null);
			holder.gateView = (TextView) convertView.findViewById(R.id.tv_gate);
			holder.macView = (TextView) convertView.findViewById(R.id.tv_mac);
			holder.deviceNameView = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.progSettingView = (TextView) convertView.findViewById(R.id.tv_progSetting);
			convertView.setTag(holder);
		} else {
			holder = (GateViewHolder) convertView.getTag();
		}

		final UnitInfo item1 = items.get(position);

		AppState app = AppState.getInstance();
		int nIndex = app.getMode();
		// Only the ID and name texts follow the app's text sizes; the gate and setting texts keep
		// the size from the layout.
		holder.macView.setTextSize(app.getTextSizeScaled());
		holder.deviceNameView.setTextSize(app.getTextSize());

		// The format resource gets the zero-based counter plus one, e.g. counter 2 gives gate 3.
		holder.gateView.setText(mContext.getResources().getString(R.string.coset_labGate, item1.getExtraCounter() + 1));

		// Zero-padded to two digits, e.g. 7 gives "ID:07"; values of 100 or more print in full.
		holder.macView.setText(String.format(Locale.US,"ID:%02d", item1.getPartCount()));

		Toaster.setText(holder.deviceNameView, getEntryText(item1, nIndex));

		Toaster.setText(holder.progSettingView, getOkText(item1.isActive()));

		// Black is set in the other branch because recycled rows keep their previous colour.
		if (hasError(item1)) {
			holder.deviceNameView.setTextColor(Color.RED);
			holder.progSettingView.setTextColor(Color.RED);
		} else {
			holder.deviceNameView.setTextColor(Color.BLACK);
			holder.progSettingView.setTextColor(Color.BLACK);
		}

		return convertView;
	}
}
