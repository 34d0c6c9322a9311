/*
 * Binds MeasurementRecord rows to a list row layout with three text fields. getView reuses
 * recycled rows through a ViewHolder kept as the view tag. It reads the current mode index and the
 * text sizes from the AppState singleton, and that index picks the record's note, name, detail
 * label and count. The value text is built in two steps: the first getInfoString formats the end
 * time as a number or as a detail label, and the second appends a memo looked up by that exact
 * string.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 表示アイテムのリスト
 */
public class ItemListAdapter extends ArrayAdapter<MeasurementRecord> {

	/**
	 * The same list reference handed to the ArrayAdapter superclass; getView reads rows from it by
	 * position.
	 */
	private ArrayList<MeasurementRecord> items = null;	//表示リスト
	private int layoutId = 0;
	private Context context = null;


	// 補足情報
	private HashMap<String, String> memoHash = null;	// 補足Hash

	/**
	 * Holds the three TextViews found once at inflation, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		TextView idView;
		TextView valueView;
		TextView nameView;
	}

	//コンストラクタ
	public ItemListAdapter(
			Context context,
			int layoutRes,
			ArrayList<MeasurementRecord> items,
			HashMap<String, String> memo) {

		super(context, layoutRes, items);
		HtLogger.logMethod();

		this.context = context;
		this.layoutId = layoutRes;
		this.items = items;
		this.memoHash = memo;
	}

	// 表示内容指定
	private String getInfoString(MeasurementRecord item, long dataValue, String unit, int iSettingStatus) {
		// Narrowed to int only to serve as the key into the detail SparseArray; the printed number
		// keeps the full long.
		int iValue = (int)dataValue;

		// 単位
		String strUnit = " " + unit;
		// An empty unit adds nothing, so the value has no trailing space: 12 with unit mm gives
		// "12 mm", and 12 with "" gives "12".
		if(unit.equals("")) {
			strUnit = "";
		}
		String strData = Long.toString(dataValue) + strUnit;

		// 0は数値で表記
		if (item.getRank() != 0) {
			// 種別による記載方法
			SparseArray<DetailRecord> detailArray = item.getDetails();

			// A record with a non-zero rank shows a label instead of the number only when it has
			// details; without details the number stays.
			if(detailArray != null) {
				// 区分の値
				DetailRecord detail = detailArray.get(iValue);

				// The label is picked by the mode index: value 3 with index 1 uses the second
				// label of detail 3, followed by the unit.
				if(detail != null) {
					// 区分別の文字列
					strData = (String) detail.getLabels().get(iSettingStatus) + strUnit;
				}
				else {
					// A value with no matching detail shows only ?, without the unit.
					strData = "?";
				}
			}
		}

		// return
		return strData;
	}

	// 補足情報の付加
	private String getInfoString(String strData) {
		// 追加情報
		if(this.memoHash != null) {
			// The key is the whole formatted string including its unit, so a memo matches only
			// that exact text.
			String strAddData = this.memoHash.get(strData);
			if (strAddData != null) {
				strData += ("  -->  [ " + strAddData + " ]");
			}
		}
		// 結果
		return strData;
	}

	/**
	 * リストに表示するViewデータを作成します。
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HtLogger.logMethod();

		View view = null;
		ViewHolder holder = null;

		// A row is inflated only when no recycled view is offered; otherwise the recycled view's
		// tag is taken to be the ViewHolder set here.
		if (null == convertView){
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(layoutId, null);

			// 各項目
			holder.idView = (TextView)view.findViewById(R.id.item_id);
			holder.valueView = (TextView)view.findViewById(R.id.item_value);
			holder.nameView = (TextView)view.findViewById(R.id.item_name);

			view.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}

		//表示データ取得
		MeasurementRecord item = this.items.get(position);
		// The mode index selects one entry from each of the record's per-mode lists below, so
		// every list needs an entry at that index.
		int selectedIndex = AppState.getInstance().getMode();
		holder.idView.setTextSize(AppState.getInstance().getTextSizeScaled());
		holder.nameView.setTextSize(AppState.getInstance().getTextSize());
		holder.valueView.setTextSize(AppState.getInstance().getTextSize());

		// 表示値
		long dataValue = item.getEndTime();

		// Note列
		String strNote = (String) item.getNotes().get(selectedIndex);
		// A note of - counts as no note; the note is then used as the unit text after the value.
		if(strNote.equals("-")) {
			strNote = "";
		}

		// ID
		Toaster.setText(holder.idView,
				String.format(Locale.US, "C%03d", item.getTypeCode()));

		// 名称
		Toaster.setText(holder.nameView,
				(String) item.getValues().get(selectedIndex));
		// 表示文字列
		String strInfomation = getInfoString(item, dataValue, strNote, selectedIndex);
		String strAfter = getInfoString(strInfomation);
		// 表示
		Toaster.setText(holder.valueView, strAfter);

		// 開始時刻と終了時刻が違う場合、太字にする
		long iStart = item.getEndTime();
		long iEnd = item.getStartTime();
		// Bold when the end and start times differ; both branches set the typeface, so a recycled
		// row never keeps the previous row's style.
		if(iStart != iEnd) {
			// flag
			holder.valueView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		}
		else {
			holder.valueView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}

		// 比較値：同一値でない場合、赤文字表記
		final boolean bRedText = AppState.getInstance().isCheckDiff();
		// Red only when the compare setting is on and the end time differs from the duration;
		// otherwise black, which also resets recycled rows.
		if (bRedText && item.getEndTime() != item.getDuration()) {
			holder.valueView.setTextColor(Color.RED);
		}
		else {
			holder.valueView.setTextColor(Color.BLACK);
		}

		// リスト選択時背景色
		int count = item.getCounts().get(selectedIndex);
		// Counts 0, 1, and 2 or more pick three background selectors; a negative count returns
		// before any is set, so the row keeps whatever background it had.
		switch (count) {
		case 0:
			view.findViewById(R.id.contents).setBackgroundResource(R.drawable.selector_list_dropdown);
			break;
		case 1:
			view.findViewById(R.id.contents).setBackgroundResource(R.drawable.selector_list_dropdown_detail);
			break;
		default:
			if (count < 2) {
				return view;
			}
			view.findViewById(R.id.contents).setBackgroundResource(R.drawable.selector_list_dropdown_develop);
			break;
		}

		return view;
	}
}
