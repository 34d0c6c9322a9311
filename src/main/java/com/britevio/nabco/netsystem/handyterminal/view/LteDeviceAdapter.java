package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.Locale;

//
// 概  要 : LTE機器情報ListViewの配列アダプタークラスです。
//
public class LteDeviceAdapter extends ArrayAdapter<UnitInfo> {
	private Context context = null;
	private ArrayList<UnitInfo> devices = null;
	private int itemLayout = 0;

	/**
	 * Constructor
	 * @param context Context
	 * @param layoutId  Layout id
	 * @param devices  Array list
	 */
	public LteDeviceAdapter(Context context, int layoutId, ArrayList<UnitInfo> devices) {
		super(context, layoutId, devices);

		// Set member variables
		this.context = context;
		this.itemLayout = layoutId;
		this.devices = devices;
	}

	/**
	 * Override in ArrayAdapter
	 * 
	 * NOTE: Use ViewHolder
	 * 
	 * @param position           表示する位置
	 * @param convertView        再利用される可能性のあるView
	 * @param parent             親ViewGroup
	 * @return Target line view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HtLogger.logMethod();

		// ViewHolder Pattern: Create viewholder object
		ViewHolder holder;
		// A new row caches its four text views in the holder via the tag, and recycled rows reuse
		// them.
		View v = convertView;

		// ViewHolder Pattern: View setting
		if (v == null) {
			// ViewHolder Pattern: Create viewholder
			holder = new ViewHolder();

			// Create view object
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(itemLayout, null);

			holder.devNoText   = (TextView)v.findViewById(R.id.tvLte_DevNo);
			holder.dacMacText  = (TextView)v.findViewById(R.id.tvLte_DevDacMac);
			holder.devNameText = (TextView)v.findViewById(R.id.tvLte_DevName);
			holder.devSnText   = (TextView)v.findViewById(R.id.tvLte_DevSn);

			v.setTag(holder);

		} else {

			// ViewHolder Pattern: Getting viewholder
			holder = (ViewHolder)v.getTag();
		}

		UnitInfo unit = devices.get(position);

		// アプリ内保存言語の取得
		int langIdx = AppState.getInstance().getMode();

		// Displays device number (01, 02, ...)
		String no = String.format(Locale.US, "%02d", position + 1);
		// Numbering is 1-based from the row position, and Locale.US keeps ASCII digits. For
		// example, position 0 gives "01".
		holder.devNoText.setText(no);

		// Displays the group number (1-based) and the id
		String macbase = String.format(context.getString(R.string.lteset_DacMac),unit.getExtraCounter()+1, unit.getPartCount());
		holder.dacMacText.setText(macbase);

		// Displays LTE device name
		holder.devNameText.setText( unit.getNameTable().get( langIdx ) );

		// Display SN
		holder.devSnText.setText( unit.buildFullCode() );

		return v;
	}

	/**
	 * View Holder
	 */
	private static class ViewHolder {
		/** Device number */
		TextView devNoText;
		/** DAC group mac address */
		TextView dacMacText;
		/** Device name */
		TextView devNameText;
		/** Device SN */
		TextView devSnText;
	}
}
