/*
 * Feeds an expandable list whose groups are CodeTable menus and whose children are lists of
 * MeasurementRecord, indexed in parallel with the menus. A group row shows an M-prefixed code, the
 * localized name, and either an expander icon or a transition arrow depending on isEnabled. A
 * child row shows a C-prefixed type code, the localized name and a value. That value is either the
 * record's own formatted result, or its end time passed through code-specific adjustments,
 * formatValue and the description lookup. Both row kinds read the language index from AppState on
 * every call and use it to pick names, units, limits and counts, which choose the background
 * selectors.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MenuExpandableAdapter extends BaseExpandableListAdapter {
	private ArrayList<CodeTable> menus = null;
	/**
	 * children.get(i) holds the records for menus.get(i). getChildrenCount, getChild and
	 * getChildView index both lists with the same group position, so there must be one entry per
	 * menu.
	 */
	private ArrayList<ArrayList<MeasurementRecord>> children = null;

	private Context context = null;
	/**
	 * Keyed by the final formatted value text, unit included. It may be null, and then no
	 * description is appended.
	 */
	private HashMap<String, String> descriptions = null;
	
	private static class GroupViewHolder {
		TextView idText;
		TextView nameText;
		ImageView expandArrow;
		ImageView transArrow;
	}
	private static class ChildViewHolder {
		TextView idText;
		TextView valueText;
		TextView nameText;
	}
	
	/**
	 * 折りたたみリストビューのAdapter作成コンストラクタ
	 * GROUP:CodeTableクラス、CHILD:MeasurementRecordクラスのコレクションでIDと結果値を外部から取得して生成する
	 * @param context
	 * @param menus
	 * @param children
	 * @param descs
	 */
	public MenuExpandableAdapter(Context context, ArrayList<CodeTable> menus, ArrayList<ArrayList<MeasurementRecord>> children, HashMap<String, String> descs){
		HtLogger.logMethod();
		this.context = context;
		this.menus = menus;
		this.children = children;
		this.descriptions = descs;
		// menus must not be null, since its size is read here.
		HtLogger.logData("menus size " + menus.size());
	}

	/**
	 * グループのIDを返す。
	 */
	@Override
	public long getGroupId(int groupPosition) {
		// Group IDs are simply positions, and child IDs are likewise positions within their group.
		return groupPosition;
	}


	/**
	 * グループのビューを返すメソッド。
	 * 指定したポジションのCodeTableクラスの情報からIDと名称を取得し、レイアウトにセットする。
	 * また、折りたたみ項目をもつグループの場合、展開状況で展開アイコンを設定する。
	 * 名称は、現在の言語設定から、対応する項目名を取得する。
	 * @param groupPosition グループポジション
	 * @param isExpanded 展開状態
	 * @param convertView リサイクルビュー
	 * @param parent (未使用) 親コンテナ
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = null;
		GroupViewHolder groupViewHolder;
		// A new row is inflated and its holder kept in the tag; a recycled row reuses that holder
		// instead of looking its views up again.
		if (convertView == null) {
			groupViewHolder = new GroupViewHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.row_item_menu_transit, null);
			groupViewHolder.idText = (TextView)view.findViewById(R.id.menu_id);
			groupViewHolder.nameText = (TextView)view.findViewById(R.id.menu_name);
			groupViewHolder.expandArrow = (ImageView)view.findViewById(R.id.exp_arrow);
			groupViewHolder.transArrow = (ImageView)view.findViewById(R.id.trans_arrow);
			view.setTag(groupViewHolder);
		} else {
			view = convertView;
			groupViewHolder = (GroupViewHolder)view.getTag();
		}

		CodeTable menu = this.menus.get(groupPosition);

		SparseArray<String> names = menu.getNames();
		SparseIntArray limits = menu.getLimits();
		int idx = AppState.getInstance().getMode();
		// SparseIntArray.get returns 0 for a missing key, so a language with no limit entry gets
		// the case-0 background.
		int limit = limits.get(idx);
		// ID
		Toaster.setText(groupViewHolder.idText, 
				String.format(Locale.US, "M%03d", menu.getCode()));

		// メニュー名称(現在言語の項目を表示する)
		Toaster.setText(groupViewHolder.nameText, names.get(idx));

		// Disabled menus expand in place: they show the open icon while collapsed and the close
		// icon while expanded. Enabled menus show the transition arrow instead.
		if(menu.isEnabled() == false){
			groupViewHolder.transArrow.setVisibility(View.INVISIBLE);
			groupViewHolder.expandArrow.setVisibility(View.VISIBLE);
			if (isExpanded == false) {
				groupViewHolder.expandArrow.setBackgroundResource(R.drawable.expander_open_holo_light);
			} else {
				groupViewHolder.expandArrow.setBackgroundResource(R.drawable.expander_close_holo_light);
			}
		}else{
			groupViewHolder.transArrow.setVisibility(View.VISIBLE);
			groupViewHolder.expandArrow.setVisibility(View.INVISIBLE);
		}

		// 項目の背景を設定する
		switch (limit) {
		// Limit 0 gives the plain selector, 1 the detail-menu selector, and 2 or more the develop
		// selector. A negative limit sets nothing, so a recycled row keeps its old background.
		case 0:
			view.setBackgroundResource(R.drawable.selector_list);
			return view;
		case 1:
			view.setBackgroundResource(R.drawable.selector_list_dropdown_detail_menu);
			return view;

		default:
			if (limit >= 2) {
				view.setBackgroundResource(R.drawable.selector_list_dropdown_develop);
			}
			return view;
		}
	}


	/**
	 * 子項目のビューを返し、アクティビティにあるExpandableListViewに表示する。
	 * 特定の測定項目の場合、値を加算・換算して出力する。
	 * また、表示設定で値が変化するアイテムを表示する場合は、値が変化したアイテムの文字を赤色にする。
	 * @param groupPosition グループポジション
	 * @param childPosition 子項目ポジション
	 * @param isLastChild isLastChild
	 * @param convertView リサイクルビュー
	 * @param parent (未使用) 親コンテナ
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = null;
		ChildViewHolder childViewHolder;
		if (convertView == null) {
			childViewHolder = new ChildViewHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.row_item_contents, null);
			childViewHolder.idText = (TextView)view.findViewById(R.id.item_id);
			childViewHolder.valueText = (TextView)view.findViewById(R.id.item_value);
			childViewHolder.nameText = (TextView)view.findViewById(R.id.item_name);
			view.setTag(childViewHolder);
		} else {
			view = convertView;
			childViewHolder = (ChildViewHolder)view.getTag();
		}

		CodeTable menu = this.menus.get(groupPosition);
		MeasurementRecord record = this.children.get(groupPosition).get(childPosition);
		// メニュー名称の言語インデックス取得
		int idx = AppState.getInstance().getMode();
		// Only this local copy is adjusted. The record's end time is read again further down for
		// the bold and red checks.
		long val = record.getEndTime();
		String unit = record.getNotes().get(idx);
		// A unit of "-" means no unit, so nothing is appended after the number.
		if(unit.equals("-")){
			unit = "";
		}
		// ID
		Toaster.setText(childViewHolder.idText, 
				String.format(Locale.US, "C%03d", record.getTypeCode()));

		// メニュー名称(言語で選択した項目を表示する)
		Toaster.setText(childViewHolder.nameText, record.getValues().get(idx));

		String value;
		// Complete records use their own formatResult and skip the code adjustments, the 50x
		// scaling and the description lookup.
		if (record.isComplete()) {
			value = record.formatResult(unit);
		} else {
		    // 8061～8063の項目は2000を加算する
			if (isCode61To63(record)) {
				// Example: an end time of 15 on item 8062 is shown as 2015.
				val = val + 2000;
			}
            // 8112の項目は日数に変換する
            if (isCode112(record)) {
                // Seconds are converted to whole days: 172800 becomes 2, and 86399 becomes 0.
                val = toDays(val);
            }
			if (isFlagged(record)) {
				// Scaling is applied after the other adjustments, so a value of 3 with unit "V" is
				// shown as "150 V".
				value = formatValue(record, val * 50, unit, idx); // 一部の測定項目は50倍して表示する
			} else {
				value = formatValue(record, val, unit, idx);
			}
			// The description is looked up by the full text, such as "150 V", so a key without the
			// unit would not match.
			value = withDescription(value);
		}
		Toaster.setText(childViewHolder.valueText, value);

		// 値の書体を設定する
		if (record.getEndTime() != record.getStartTime()) {
			// Bold marks a record whose end time differs from its start time; the else branch
			// resets recycled rows.
			childViewHolder.valueText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		} else {
			childViewHolder.valueText.setTypeface(Typeface.DEFAULT, 0);
		}
		// 表示設定：「値が変化する項目を表示」がONのとき
		// → 値が変化する項目の文字色は赤にする
		if (AppState.getInstance().isCheckDiff() == true
				&& record.getEndTime() != record.getDuration()) {
			// Red only when difference checking is on and the end time differs from the duration;
			// otherwise black, which also resets recycled rows.
			childViewHolder.valueText.setTextColor(Color.RED);
		} else {
			childViewHolder.valueText.setTextColor(Color.BLACK);
		}

		// Limits 0 to 2 pick the row selector, and any other value leaves the previous background
		// in place.
		int limit = menu.getLimits().get(idx);
		switch (limit) {
		case 0: // 白色
			view.setBackgroundResource(R.color.white);
			view.setBackgroundResource(R.drawable.selector_list);
			break;
		case 1: // 薄紫色
			view.setBackgroundResource(R.color.lavender);
			view.setBackgroundResource(R.drawable.selector_list_dropdown_detail_menu);
			break;
		case 2: // 黄色
			view.setBackgroundResource(R.color.yellow);
			view.setBackgroundResource(R.drawable.selector_list_dropdown_develop);
			break;
		}
		// 回数に応じて項目の背景を設定する
		int count = record.getCounts().get(idx);
		// Count backgrounds go on the inner contents view, not the row, so they combine with the
		// limit background. A negative count changes nothing.
		switch (count) {
		case 0:
			view.findViewById(R.id.contents).setBackgroundResource(R.drawable.selector_list_dropdown);
			break;
		case 1:
			view.findViewById(R.id.contents).setBackgroundResource(R.drawable.selector_list_dropdown_detail);
			break;
		default:
			if (count >= 2) {
				view.findViewById(R.id.contents).setBackgroundResource(R.drawable.selector_list_dropdown_develop);
			}
			break;
		}
		return view;
	}


	/**
	 * 値に単位を付加した文字列を返す。詳細情報を持つ項目は、値に対応する詳細ラベルに単位を付加する
	 * @param rec 測定項目
	 * @param val 値
	 * @param unit メニュー言語設定の単位を示す文字
	 * @param idx 言語インデックス
	 * @return 表示文字列
	 */
	private String formatValue(MeasurementRecord rec, long val, String unit, int idx) {
		// Example: a value of 150 with unit "V" gives "150 V". For a record with nonzero rank and
		// a details map, the value is used as a key. A hit gives that detail's label in the
		// current language plus the unit, and a miss gives "?" with no unit. Rank 0 or a missing
		// map keeps the numeric text.
		String pend;
		if (unit.equals("")) {
			pend = "";
		} else {
			pend = " " + unit; // 単位を付加する
		}
		String value = val + pend;
		if (rec.getRank() != 0) {
			SparseArray<DetailRecord> dm = rec.getDetails();
			if (dm != null) {
				// The cast truncates the long, so a value outside int range does not find its own
				// entry.
				DetailRecord drec = dm.get((int) val);
				if (drec != null) {
					value = drec.getLabels().get(idx) + pend;
				} else {
					value = "?";
				}
			}
		}
		return value;
	}

	private String withDescription(String value) {
		if (descriptions != null) {
			String desc = descriptions.get(value);
			if (desc != null) {
				// Example: "1" with description "Open" becomes "1  -->  [ Open ]".
				value = value + "  -->  [ " + desc + " ]";
			}
		}
		return value;
	}

	// 値を50倍して表示する測定項目か否かを調べる
	private boolean isFlagged(MeasurementRecord rec) {
		HtLogger.logMethod();
		// Membership in CodeTable's group K alone decides the 50x display scaling.
		return CodeTable.isCodeGroupK(rec.getRecordNumber());
	}

	// 測定項目IDが、8112 の項目か否かを調べる
	private boolean isCode112(MeasurementRecord rec) {
		HtLogger.logMethod();
	    boolean isCode112 = true;
        // Both conditions must hold: a record number whose first digit is '8' and a type code of
        // 112.
        if (CodeTable.firstDigit(rec.getRecordNumber()) != '8') {
            isCode112 = false;
        }
        if (rec.getTypeCode() != 112) {
            isCode112 = false;
        }
        return isCode112;
	}

	// 測定項目IDが、8061 ～ 8063 であるか否かを調べる
	private boolean isCode61To63(MeasurementRecord rec) {
	    boolean code61to63 = true;
		if (CodeTable.firstDigit(rec.getRecordNumber()) != '8') {
            code61to63 = false;
        }
		// True only when the record number starts with '8' and the type code is 61, 62 or 63.
		if ((rec.getTypeCode() !=  61) &&
		    (rec.getTypeCode() !=  62) &&
		    (rec.getTypeCode() !=  63)) {
			code61to63 = false;
        }
		return code61to63;
	}


	/**
	 * 子項目#childPositionのオブジェクトをリストから取得するメソッド。
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Direct list access, so positions outside either list throw.
		return this.children.get(groupPosition).get(childPosition);
	}

	/**
	 * 子項目#childPositionのオブジェクトのIDをリストから取得するメソッド。
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * グループ#groupPosition配下の子項目数を返すメソッド。
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// Requires a child list for every group position the menus list reports.
		return this.children.get(groupPosition).size();
	}

	/**
	 * グループ#groupPositionのオブジェクトをリストから取得するメソッド。
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return this.menus.get(groupPosition);
	}

	/**
	 * 表示に必要なメニュー数を返すメソッド。
	 */
	@Override
	public int getGroupCount() {
		return this.menus.size();
	}
	/**
	 * IDは常に固定値と認識させるメソッド。オーバーライド。
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * 子項目を選択可能にし、子項目をクリックでイベントリスナーを呼び出すメソッド。
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * 日数計算
	 * @param sec 計算するデータ(秒)
	 * @return 日
	 */
	private long toDays(long sec) {
		HtLogger.logMethod();
		// Integer division truncates at each step: 90000 becomes 1500, then 25, then 1 day.
		return sec / 60 / 60 / 24;
	}
}
