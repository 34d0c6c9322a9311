/*
 * Shows UnitInfo entries as rows with an ID line, a name chosen by the app mode, and 26 value
 * cells whose visibility or colour follows the entry's flags. Each row also has up and down
 * buttons for reordering. getView inflates a row once, caches its views in ItemViewHolder and
 * rebinds them on every call. The buttons call moveItem, which swaps entries in the list shared
 * with the base adapter and calls notifyDataSetChanged to redraw. The safe input and sensor
 * sections are toggled only when the cached shown flag differs from the entry.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.DisplayText;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.Locale;

public class ItemListAdapter2 extends ArrayAdapter<UnitInfo> {

	/**
	 * Caches the view lookups for one row; the three shown flags record the section visibility
	 * last applied to this row, so getView can skip unchanged updates.
	 */
	private static class ItemViewHolder {
		TextView idText;
		TextView macText;
		ImageView arrowImage;
		LinearLayout replacementLayout;
		LinearLayout fixedLayout;
		LinearLayout floatedLayout;
		LinearLayout safeInputLayout;
		LinearLayout sensorOpLayout;
		LinearLayout sensorClLayout;
		boolean safeInputShown;
		boolean sensorOpShown;
		boolean sensorClShown;
		TextView[] valueViews;
		Button upButton;
		Button downButton;
	}
	
	private Context context = null;
	private ArrayList<UnitInfo> items = null;
	private int layoutResId = 0;
	
	/**
	 * This order fixes the meaning of each valueViews index: 0-7 are the fixed cells, 8-15 the
	 * floated cells, 16-23 the safe cells, 24 sensor open and 25 sensor close.
	 */
	private final int[] valueViewIds = {
			R.id.value_tv_fix1,			R.id.value_tv_fix2,			R.id.value_tv_fix3,			R.id.value_tv_fix4,			R.id.value_tv_fix5,			R.id.value_tv_fix6,			R.id.value_tv_fix7,			R.id.value_tv_fix8,			R.id.value_tv_float1,
			R.id.value_tv_float2,		R.id.value_tv_float3,		R.id.value_tv_float4,		R.id.value_tv_float5,		R.id.value_tv_float6,		R.id.value_tv_float7,		R.id.value_tv_float8,		R.id.value_tv_safe1,		R.id.value_tv_safe2,
			R.id.value_tv_safe3,		R.id.value_tv_safe4,		R.id.value_tv_safe5,		R.id.value_tv_safe6,		R.id.value_tv_safe7,		R.id.value_tv_safe8,		R.id.value_tv_sensor_op,	R.id.value_tv_sensor_cl
	};
	
	public ItemListAdapter2(Context context, int layoutResId, ArrayList<UnitInfo> items) {
		super(context, layoutResId, items);
		HtLogger.logMethod();

		this.context = context;
		this.layoutResId = layoutResId;
		this.items = items;
	}
	/**
	 * ユニット値表示文字列を得る
	 * @param data	ユニットデータ
	 * @param index	文字列インデックス
	 * @return		文字列
	 */
	private String getValueText(final UnitInfo data, final int index) {
		// The marked flag wins over the checked flag: with both set, the unknown text is returned.
		// Only with neither set is index used to pick from the entry's name table, so it must lie
		// within that table's range.
		String valueStr;
		if (data.isMarkedFlag() || data.isCheckedFlag()) {
			if(data.isMarkedFlag()) {
				valueStr = getContext().getString(R.string.cmnerr_Unknown);
			}
			else {
				valueStr = getContext().getString(R.string.cmnerr_NotingSafeSensor);
			}
		}
		else {
			valueStr = data.getNameTable().get(index);
		}
		return valueStr;
	}
	/**
	 * 指定した位置のアイテムを移動する
	 * @param isUp	true:一つ上へ移動 false:一つ下へ移動
	 * @param pos	アイテム位置
	 */
	private void moveItem(final boolean isUp, final int pos) {

		// 下に移動の場合
		if(!isUp) {
			// Moving down swaps the entry at pos with the next one; the last position has no next
			// entry, so nothing happens. Example: with five entries, pos 2 swaps entries 2 and 3
			// and redraws.
			if(pos < items.size()-1) {
				UnitInfo targetItem = items.get(pos);
				UnitInfo nextItem = items.get(pos + 1);
				items.set(pos, nextItem);
				items.set(pos + 1, targetItem);
				notifyDataSetChanged();
			}
		}
		// 上に移動の場合
		else {
			// Moving up swaps with the previous entry; pos 0 is ignored.
			if(pos > 0) {
				UnitInfo targetItem = items.get(pos);
				UnitInfo prevItem = items.get(pos - 1);
				items.set(pos, prevItem);
				items.set(pos -1, targetItem);
				notifyDataSetChanged();
			}
		}
	}
	/**
	 * Idが編集可能か判定する
	 * @param data	ユニットデータ
	 * @return		true:編集可能 false:不可
	 */
	private boolean isEditable(final UnitInfo data) {
		// いずれのフラグも立っていなければ編集可能
		if( ( data.isMarkedFlag() == false ) && ( data.isCheckedFlag() == false ) && ( data.isEnabledFlag() == false ) ) {
			// An entry is editable only when the marked, checked and enabled flags are all false;
			// any one set flag makes it read-only.
			return true;
		}
		// それ以外は、編集無し
		else {
			return false;
		}

	}
	/** 
	 * ListView用に１行分の表示データを生成する
	 */
	@Override
	public View getView(final int position, final View view, final ViewGroup parent) {
		
		HtLogger.logMethod();

		// 表示用ViewHolderを構成する
		View v = view;

		ItemViewHolder itemViewHolder;

		UnitInfo item = items.get(position);

		// The mode from AppState is the index into the entry's name table that getValueText uses.
		int valueIndex = AppState.getInstance().getMode();

		if(v == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(layoutResId, null);
			itemViewHolder = new ItemViewHolder();
			itemViewHolder.idText = v.findViewById(R.id.item_id);
			itemViewHolder.macText = v.findViewById(R.id.item_mac);
			itemViewHolder.arrowImage = v.findViewById(R.id.trans_arrow);
			itemViewHolder.replacementLayout = v.findViewById(R.id.llReplacement);
			itemViewHolder.fixedLayout = v.findViewById(R.id.ll_fixed);
			itemViewHolder.floatedLayout = v.findViewById(R.id.ll_floated);
			itemViewHolder.safeInputLayout = v.findViewById(R.id.ll_safe_input);
			itemViewHolder.sensorOpLayout = v.findViewById(R.id.ll_sensor_op);
			itemViewHolder.sensorClLayout = v.findViewById(R.id.ll_sensor_cl);
			// 表示状態未描画に
			itemViewHolder.sensorOpShown = false;
			itemViewHolder.sensorClShown = false;
			
			TextView[] valueViews = new TextView[valueViewIds.length];
			for(int i = 0; i < valueViews.length; i++) {
				valueViews[i] = v.findViewById(valueViewIds[i]);
			}
			itemViewHolder.valueViews = valueViews;
			
			Button btnUp = (Button) v.findViewById(R.id.btnUp);
			itemViewHolder.upButton = btnUp;
			// The listeners read the button tag at click time instead of capturing position,
			// because a recycled row serves other positions.
			btnUp.setOnClickListener(v2 -> moveItem(true, ((Integer)v2.getTag()).intValue())
			);

			Button btnDown = (Button) v.findViewById(R.id.btnDown);
			itemViewHolder.downButton = btnDown;
			btnDown.setOnClickListener(v2 -> moveItem(false, ((Integer)v2.getTag()).intValue())
			);
			
			v.setTag(itemViewHolder);
		}
		else {
			itemViewHolder = (ItemViewHolder)v.getTag();
		}
		
		// This runs on every bind, including recycled rows, so a click moves the entry the row
		// shows now.
		itemViewHolder.upButton.setTag(position);
		itemViewHolder.downButton.setTag(position);

		// Id編集可否を取得する
		final boolean isEditable = isEditable(item);

		// The part count is zero-padded to two digits; for example, 7 shows as "ID:07".
		Toaster.setText(itemViewHolder.macText,
				String.format(Locale.US, "ID:%02d", item.getPartCount()));
		
		// Non-editable entries pass true as the state argument of Toaster.setTextState.
		Toaster.setTextState(itemViewHolder.idText, 
				getValueText(item, valueIndex), !isEditable);
		
		Toaster.setVisible(itemViewHolder.arrowImage, isEditable, false);
		
		boolean isFlagK = AppState.getInstance().isFlagK();
		Toaster.setVisible(itemViewHolder.replacementLayout, isFlagK, true);

		// Cells 0 to 15 are shown or hidden by one entry flag each.
		Toaster.setVisible(itemViewHolder.valueViews[0], 
				item.isFeature24());
		Toaster.setVisible(itemViewHolder.valueViews[1], 
				item.isFeature25());
		Toaster.setVisible(itemViewHolder.valueViews[2], 
				item.isFeature26());
		Toaster.setVisible(itemViewHolder.valueViews[3], 
				item.isFeature27());
		Toaster.setVisible(itemViewHolder.valueViews[4], 
				item.isFeature28());
		Toaster.setVisible(itemViewHolder.valueViews[5], 
				item.isFeature29());
		Toaster.setVisible(itemViewHolder.valueViews[6], 
				item.isFeature30());
		Toaster.setVisible(itemViewHolder.valueViews[7], 
				item.isFeature31());
		Toaster.setVisible(itemViewHolder.valueViews[8], 
				item.isFeature32());
		Toaster.setVisible(itemViewHolder.valueViews[9], 
				item.isFeature33());
		Toaster.setVisible(itemViewHolder.valueViews[10], 
				item.isFeature34());
		Toaster.setVisible(itemViewHolder.valueViews[11], 
				item.isFeature35());
		Toaster.setVisible(itemViewHolder.valueViews[12], 
				item.isFeature36());
		Toaster.setVisible(itemViewHolder.valueViews[13], 
				item.isFeature37());
		Toaster.setVisible(itemViewHolder.valueViews[14], 
				item.isFeature38());
		Toaster.setVisible(itemViewHolder.valueViews[15], 
				item.isFeature39());

		// Safe cells 16-19 take their colour from their own flag together with the group flag isP;
		// cells 20-23 use isE instead.
		boolean isP = item.isFeature06();
		Toaster.setBackgroundColor(itemViewHolder.valueViews[16], 
				DisplayText.statusColor(item.isFeature112(), isP ));
		Toaster.setBackgroundColor(itemViewHolder.valueViews[17], 
				DisplayText.statusColor(item.isFeature113(), isP ));
		Toaster.setBackgroundColor(itemViewHolder.valueViews[18], 
				DisplayText.statusColor(item.isFeature118(), isP ));
		Toaster.setBackgroundColor(itemViewHolder.valueViews[19], 
				DisplayText.statusColor(item.isFeature119(), isP ));

		boolean isE = item.isFeature05();
		Toaster.setBackgroundColor(itemViewHolder.valueViews[20], 
				DisplayText.statusColor(item.isFeature116(), isE ));
		Toaster.setBackgroundColor(itemViewHolder.valueViews[21], 
				DisplayText.statusColor(item.isFeature117(), isE ));
		Toaster.setBackgroundColor(itemViewHolder.valueViews[22], 
				DisplayText.statusColor(item.isFeature114(), isE ));
		Toaster.setBackgroundColor(itemViewHolder.valueViews[23], 
				DisplayText.statusColor(item.isFeature115(), isE ));

		// The sensor cells use alarmColor, with the open cell paired with isE and the close cell
		// with isP.
		Toaster.setBackgroundColor(itemViewHolder.valueViews[24], 
				DisplayText.alarmColor(item.isFeature03(), isE ));
		Toaster.setBackgroundColor(itemViewHolder.valueViews[25], 
				DisplayText.alarmColor(item.isFeature04(), isP ));

		// The layout's visibility is written only when it changes, so a freshly inflated row,
		// whose cached flag starts false, keeps its inflated visibility until an entry with the
		// flag set is bound.
		boolean isUSafe = item.isSpecial();

		//表示状態が変わった場合
		if(isUSafe != itemViewHolder.safeInputShown
		) {
			//表示状態で更新
			itemViewHolder.safeInputShown = isUSafe;
			//Visible or Gone
			Toaster.setVisible(itemViewHolder.safeInputLayout, isUSafe, true);
		}
		
		boolean isOpShown = item.isFeature01();
		if(isOpShown != itemViewHolder.sensorOpShown
		) {
			//表示状態で更新
			itemViewHolder.sensorOpShown = isOpShown;
			//Visible or Gone
			Toaster.setVisible(itemViewHolder.sensorOpLayout, isOpShown, false);
		}
		
		boolean isClShown = item.isFeature02();
		if(isClShown != itemViewHolder.sensorClShown) {
			// 表示状態で更新
			itemViewHolder.sensorClShown = isClShown;
			//Visible or Gone
			Toaster.setVisible(itemViewHolder.sensorClLayout, isClShown, false);
		}
		
		// Both containers are asked to redraw after the cell changes above.
		itemViewHolder.fixedLayout.invalidate();
		itemViewHolder.floatedLayout.invalidate();
				
		return v;
	}
}
