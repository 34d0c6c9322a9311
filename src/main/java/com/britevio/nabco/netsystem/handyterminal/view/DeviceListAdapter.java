/*
 * Fills each row of a unit list with two numbered labels, a name or error text, an unsupported
 * marker and an arrow image. The name comes from the unit's name table at the AppState mode index
 * unless the marked or checked flag replaces it with an error string. Several independent checks
 * can each hide the arrow; they all lower one shared visibility value that is applied once at the
 * end. Views are cached in a holder on the row's tag, so colours and visibilities are set on every
 * call.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.screen.gate.DataStore;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.Locale;

public class DeviceListAdapter extends ArrayAdapter<UnitInfo> {

	private Context mContext = null;
	private ArrayList<UnitInfo> items = null;
	private int rId = 0;

	public DeviceListAdapter(Context context, int textViewResourceId,
	                         ArrayList<UnitInfo> objects) {
		super(context, textViewResourceId, objects);
		HtLogger.logMethod();
		this.mContext = context;
		this.rId = textViewResourceId;
		this.items = objects;
	}

	private static class DeviceViewHolder {
		TextView dacIdView;
		TextView macIdView;
		TextView nameView;
		TextView unsupportedView;
		ImageView arrowView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		HtLogger.logMethod();

		DeviceViewHolder holder = null;

		if (convertView == null) {
			holder = new DeviceViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(rId, null);
			holder.dacIdView = (TextView) convertView.findViewById(R.id.tvDacId);
			holder.macIdView = (TextView) convertView.findViewById(R.id.tvMacId);
			holder.nameView = (TextView) convertView.findViewById(R.id.device_name);
			holder.unsupportedView = (TextView) convertView.findViewById(R.id.tvNonSupported);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.trans_arrow);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}

		final UnitInfo item1 = items.get(position);

		AppState app = AppState.getInstance();
		int nIndex = app.getMode();
		int visibility = View.VISIBLE;


		// The counter is zero-based and shown plus one, e.g. 0 is displayed as 1.
		Toaster.setText(holder.dacIdView,
				String.format(Locale.US,
						getContext().getString(R.string.swupdate_selectmodel_dac),
						item1.getExtraCounter() + 1));

		Toaster.setText(holder.macIdView,
				String.format(Locale.US,
						getContext().getString(R.string.swupdate_selectmodel_mac),
						item1.getPartCount()));


		String  str;
		// Marked takes precedence over checked; the name table entry is used only when neither is
		// set.
		if (!item1.isMarkedFlag() && !item1.isCheckedFlag()) {
			str = item1.getNameTable().get(nIndex);
		} else if (item1.isMarkedFlag()) {
			str = getContext().getString(R.string.cmnerr_Unknown);
		} else {
			str = getContext().getString(R.string.cmnerr_NotingSafeSensor);
		}

		Toaster.setText(holder.nameView, str);

		// Any of the three flags turns all three texts red and hides the arrow; black is set
		// otherwise because rows are recycled.
		if (item1.isMarkedFlag() || item1.isCheckedFlag() || item1.isEnabledFlag()) {
			visibility = View.INVISIBLE;
			holder.dacIdView.setTextColor(Color.RED);
			holder.macIdView.setTextColor(Color.RED);
			holder.nameView.setTextColor(Color.RED);
		} else {
			holder.dacIdView.setTextColor(Color.BLACK);
			holder.macIdView.setTextColor(Color.BLACK);
			holder.nameView.setTextColor(Color.BLACK);
		}

		DataStore userInfo = app.getUserInfo();
		// The arrow is also hidden when the shared DataStore reports finished, or failed at its
		// total page count.
		if (userInfo.isFinished() || userInfo.isFailed(userInfo.getTotalPages())) {
			visibility = View.INVISIBLE;
		}

		// A unit without level one shows the unsupported label and loses the arrow.
		if (item1.hasLevelOne() == true) {
			holder.unsupportedView.setVisibility(View.INVISIBLE);
		} else {
			visibility = View.INVISIBLE;
			holder.unsupportedView.setVisibility(View.VISIBLE);
		}

		// Set last, so the arrow shows only if none of the three hiding checks applied.
		holder.arrowView.setVisibility(visibility);

		return convertView;
	}
}
