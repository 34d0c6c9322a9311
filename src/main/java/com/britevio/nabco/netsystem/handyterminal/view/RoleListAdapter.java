/*
 * Adapts UnitInfo entries into list rows showing a padded ID, a name colored by the unit's flags,
 * a mark for its active state and a short role label from a string-array resource. The language
 * index for the name table is read from AppState at each bind, and recycled rows reuse their
 * ViewHolder from the view tag.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.Locale;

/**
 * List adapter of unit roles
 */
public class RoleListAdapter extends ArrayAdapter<UnitInfo> {
	private Context context = null;
	private ArrayList<UnitInfo> devices = null;
	private int itemLayout = 0;

	private class ViewHolder {
		TextView macText;
		TextView nameText;
		TextView stateText;
		TextView roleText;
	}

	public RoleListAdapter(Context context, int layoutId, ArrayList<UnitInfo> devices) {
		super(context, layoutId, devices);
		this.context = context;
		this.itemLayout = layoutId;
		this.devices = devices;
	}

	private String getRoleText(int typeCode) {
		// The array is read from resources on every call, which means once per row bind.
		String[] roleNames = context.getResources().getStringArray(R.array.coset_role_list_short);
		String roleText = roleNames[0];
		// Index 0 doubles as the fallback: code 0, negative codes and codes at or past the array
		// length all give entry 0; with four entries, code 3 gives entry 3 and code 7 gives entry
		// 0.
		if (typeCode > 0 && typeCode < roleNames.length) {
			roleText = roleNames[typeCode];
		}
		return roleText;
	}

	private String getMarkText(boolean active) {
		if (active) {
			return "○";
		}
		return "-";
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(itemLayout, null);
			holder = new ViewHolder();
			holder.macText = (TextView) convertView.findViewById(R.id.tv_mac_num);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.stateText = (TextView) convertView.findViewById(R.id.tv_setState);
			TextView logText = (TextView) convertView.findViewById(R.id.tv_logstate);
			holder.roleText = (TextView) convertView.findViewById(R.id.tv_device_role);
			LinearLayout logLayout = (LinearLayout) convertView.findViewById(R.id.ll_log);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		int langId = AppState.getInstance().getMode();
		UnitInfo unit = devices.get(position);

		// Locale.US keeps ASCII digits; a part count of 5 shows as ID:05, while three-digit counts
		// print unpadded, such as ID:123.
		holder.macText.setText(String.format(Locale.US, "ID:%02d", unit.getPartCount()));

		// Marked units show the unknown string in red. Otherwise either feature flag wins over the
		// enabled flag, giving green, then red if enabled, else black. Each branch sets a color
		// because a recycled row keeps its last one.
		if (!unit.isMarkedFlag()) {
			holder.nameText.setText(unit.getNameTable().get(langId));
			if (unit.isFeature01() || unit.isFeature02()) {
				holder.nameText.setTextColor(0xFF00FF00);
			} else if (unit.isEnabledFlag()) {
				holder.nameText.setTextColor(0xFFFF0000);
			} else {
				holder.nameText.setTextColor(0xFF000000);
			}
		} else {
			holder.nameText.setText(getContext().getString(R.string.cmnerr_Unknown));
			holder.nameText.setTextColor(0xFFFF0000);
		}

		Toaster.setText(holder.stateText, getMarkText(unit.isActive()));
		holder.roleText.setText(getRoleText(unit.getTypeCode()));
		return convertView;
	}
}
