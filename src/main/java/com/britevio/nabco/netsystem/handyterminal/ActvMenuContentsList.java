package com.britevio.nabco.netsystem.handyterminal;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.core.TableConstants.ActivityId;
import com.britevio.nabco.netsystem.handyterminal.core.comm.DeviceListener;
import com.britevio.nabco.netsystem.handyterminal.core.comm.MessageDispatcher;
import com.britevio.nabco.netsystem.handyterminal.core.model.CodeTable;
import com.britevio.nabco.netsystem.handyterminal.core.model.DetailRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.MeasurementRecord;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.settings.BitFieldCodec;
import com.britevio.nabco.netsystem.handyterminal.view.MenuExpandableAdapter;

import java.util.ArrayList;

/**
 * Settings menu of the unit in AppState's menu state (set by the caller just before it opens this
 * screen). Groups are the unit's menus (getSlotMapA, keyed by menu code), children their items.
 * A menu whose code names a screen (transitScreen) shows the transit arrow and opens that screen
 * with the menu code as screen index; any other menu expands. A unit whose values have not been
 * read yet (inactive) is read from the device first.
 */
public class ActvMenuContentsList extends BaseActivity {

	private ArrayList<CodeTable> menus = new ArrayList<>();
	private ArrayList<ArrayList<MeasurementRecord>> children = new ArrayList<>();
	private MenuExpandableAdapter adapter = null;
	private ArrayList<String> destinations = new ArrayList<>();
	private CodeTable editMenu = null;
	private MeasurementRecord editItem = null;
	private ArrayList<DetailRecord> valueItems = new ArrayList<>();
	/** The unit this list was opened with. */
	private UnitInfo openedUnit = null;

	/**
	 * メニューコードから遷移先画面を返す。遷移しないメニューは null
	 * Menus 90 to 98 are the self-diagnosis menus AppState.checkSpecialMenu scans.
	 */
	private static Class<?> transitScreen(int code) {
		switch (code) {
		case 10:
			return ActvStrokeSetting.class;
		case 20:
			return ActvSensorAreaSetting.class;
		case 30:
			return ActvVecSensorAreaSetting.class;
		case 40:
			return ActvVecNswSensorAreaSetting.class;
		case 50:
			return ActvMaintenance.class;
		case 60:
			return ActvWriteData.class;
		case 61:
			return ActvWriteMigrationData.class;
		case 62:
			return SP_ActvCustomerSuggest.class;
		default:
			if (code >= 90 && code <= 98) {
				return ActvSelfErrCheck.class;
			}
			return null;
		}
	}

	private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			HtLogger.logMethod();
			CodeTable menu = menus.get(groupPosition);
			// A menu with items and no screen expands as usual.
			if (!menu.isEnabled()) {
				return false;
			}
			if (checkClickLock()) {
				return true;
			}
			AppState.getInstance().setScreenIndex(menu.getCode());
			AppState.getInstance().setMenuCode(menu.getCode());
			Class<?> next = transitScreen(menu.getCode());
			if (next == ActvWriteMigrationData.class) {
				chooseDestination();
				return true;
			}
			openScreen(next);
			return true;
		}
	};

	/**
	 * 移行先を選択し、移行データ保存画面を開く
	 */
	private void chooseDestination() {
		String[] labels = destinations.toArray(new String[0]);
		new AlertDialog.Builder(this)
				.setTitle(R.string.cmn_DataSaveTitle)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The labels are the non-zero migration ids in order (MasterDatabase
						// skips zero ids), so the which-th non-zero id is the chosen one.
						int[] ids = AppState.getInstance().getMenuState().getExtraValues();
						int n = -1;
						for (int i = 0; i < 4; i++) {
							if (ids[i] != 0 && ++n == which) {
								BitFieldCodec codec = BitFieldCodec.getInstance();
								codec.loadEntries(ids[i]);
								codec.setLabel(ids[i], destinations.get(which));
								openScreen(ActvWriteMigrationData.class);
								break;
							}
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						resetClickLock();
					}
				})
				.show();
	}

	/**
	 * 項目をタップすると値の変更ダイアログを開く
	 * Items with a value list (rank, the Value table group) open the list, other items a number
	 * entry. Status flags 0 and 1 mark read-only items, and computed items have no value to set.
	 */
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			HtLogger.logMethod();
			if (checkClickLock()) {
				return true;
			}
			MeasurementRecord item = children.get(groupPosition).get(childPosition);
			if (item.isComplete() || item.getStatusFlag() == 0 || item.getStatusFlag() == 1) {
				resetClickLock();
				return true;
			}
			editMenu = menus.get(groupPosition);
			editItem = item;
			View view;
			if (item.getRank() != 0) {
				view = createValueListView(item);
				showValueListDialog(valueListCallback, view, view);
			} else {
				view = createEditValueView(item);
				showEditValueDialog(editValueCallback, view, view);
			}
			return true;
		}
	};

	/**
	 * 値リストのダイアログを作る。現在の値の行を選択状態にする
	 */
	private View createValueListView(MeasurementRecord item) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dlg_value_list, (ViewGroup) findViewById(R.id.layout_root));
		int mode = AppState.getInstance().getMode();
		TextView title = (TextView) view.findViewById(R.id.value_title);
		title.setText(String.format(getString(R.string.menucont_labValueMac), item.getValues().get(mode)));
		view.findViewById(R.id.value_toggle).setVisibility(View.GONE);
		String unit = item.getNotes().get(mode);
		unit = unit.equals("-") ? "" : " " + unit;
		valueItems.clear();
		SparseArray<DetailRecord> details = item.getDetails();
		for (int i = 0; i < details.size(); i++) {
			valueItems.add(details.valueAt(i));
		}
		Toaster.sortDetails(valueItems);
		String[] labels = new String[valueItems.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = valueItems.get(i).getLabels().get(mode) + unit;
		}
		ListView list = (ListView) view.findViewById(R.id.lv_item_value);
		list.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_list_item_single_choice, labels));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		for (int i = 0; i < labels.length; i++) {
			if (valueItems.get(i).getTypeCode() == item.getEndTime()) {
				list.setItemChecked(i, true);
			}
		}
		return view;
	}

	/**
	 * 数値入力のダイアログを作る。入力できる範囲は項目のビット数で決まる
	 */
	private View createEditValueView(MeasurementRecord item) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dlg_valuetext_list, (ViewGroup) findViewById(R.id.layout_root));
		int mode = AppState.getInstance().getMode();
		String unit = item.getNotes().get(mode);
		unit = unit.equals("-") ? "" : " " + unit;
		TextView title = (TextView) view.findViewById(R.id.value_title);
		title.setText(item.getValues().get(mode) + " (0 - " + maxValue(item) + unit + ")");
		EditText edit = (EditText) view.findViewById(R.id.valueEditText);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setText(String.valueOf(item.getEndTime()));
		return view;
	}

	private static long maxValue(MeasurementRecord item) {
		return (1L << item.getExtraGrade()) - 1;
	}

	private ValueCallback<View> valueListCallback = new ValueCallback<View>() {
		@Override
		public void onPositiveValue(View value) {
			HtLogger.logMethod();
			int position = ((ListView) value.findViewById(R.id.lv_item_value)).getCheckedItemPosition();
			if (position == ListView.INVALID_POSITION) {
				showTestMessage(null, getString(R.string.menu_labContentsList), getString(R.string.menuconterrdlg_ListisnotSelected));
				return;
			}
			applyItemValue(valueItems.get(position).getTypeCode());
		}
		@Override public void onNegativeValue(View value) {}
		@Override public void onNeutralValue(View value) {}
	};

	private ValueCallback<View> editValueCallback = new ValueCallback<View>() {
		@Override
		public void onPositiveValue(View value) {
			HtLogger.logMethod();
			String text = ((EditText) value.findViewById(R.id.valueEditText)).getText().toString();
			// Only a number within the item's range is set.
			if (text.equals("") || text.length() > 18 || Long.parseLong(text) > maxValue(editItem)) {
				return;
			}
			applyItemValue(Long.parseLong(text));
		}
		@Override public void onNegativeValue(View value) {}
		@Override public void onNeutralValue(View value) {}
	};

	/**
	 * 値をユニットのデータに適用し、機器へ書き込む
	 * applyValueAt replaces the whole first byte of the item, so the value is merged into that
	 * byte of the unit's data: the other items sharing the byte keep their bits. With no device
	 * (offline editing) MessageDispatcher only reports onLoad.
	 */
	private void applyItemValue(long value) {
		UnitInfo unit = AppState.getInstance().getMenuState();
		int position = editMenu.getSumX() + editItem.getGradeCode();
		long mask = maxValue(editItem) << editItem.getSubGrade();
		long data = (unit.getDataCopy()[position] & ~mask) | ((value << editItem.getSubGrade()) & mask);
		AppState.getInstance().applyValueAt(data & 0xFF, editMenu.getCode(), editItem.getTypeCode());
		showMessage("", getString(R.string.com_dlg_wait_progress));
		MessageDispatcher.getInstance().refreshScreen();
	}

	private DeviceListener readListener = new DeviceListener() {
		@Override
		public void onSetTimer() {
			// The unit's data has been read and applied to its menus.
			dismissProgress();
			refreshScreen();
		}

		@Override
		public void onPrevious(int no) {
			dismissProgress();
			showCommError(no);
		}

		@Override public void onConnect() {}
		@Override public void onConnect(int no) {}
		@Override
		public void onConnect(boolean status, int no) {
			dismissProgress();
			resetClickLock();
		}
		@Override public void onDisconnect() {}
		@Override public void onDisconnect(int no) {}
		@Override public void onReadCard() {}
		@Override public void onReadCard(int no) {}
		@Override public void onWriteCard() {}
		@Override public void onWriteCard(int no) {}
		@Override public void onPrint() {}
		@Override public void onPrint(int no) {}
		@Override public void onBeep() {}
		@Override public void onBeep(int no) {}
		@Override public void onLight() {}
		@Override public void onLight(int no) {}
		@Override public void onDisplay() {}
		@Override public void onDisplay(int no) {}
		@Override public void onKeyPress() {}
		@Override
		public void onKeyPress(int no) {
			dismissProgress();
			showCommError(no);
		}
		@Override public void onScan() {}
		@Override public void onScan(int no) {}
		@Override public void onSetTimer(int no) {}
		@Override public void onClearTimer() {}
		@Override public void onClearTimer(int no) {}
		@Override public void onSelectMenu() {}
		@Override public void onSelectMenu(int no) {}
		@Override public void onConfirm() {}
		@Override public void onConfirm(int no) {}
		@Override public void onCancelInput() {}
		@Override public void onCancelInput(int no) {}
		@Override public void onNext() {}
		@Override public void onNext(int no) {}
		@Override public void onPrevious() {}
		@Override public void onRefresh() {}
		@Override public void onRefresh(int no) {}
		@Override public void onStatus() {}
		@Override public void onLock() {}
		@Override public void onUnlock() {}
		@Override public void onSave() {}
		@Override
		public void onLoad() {
			// The changed value has been written (or, with no device, only applied).
			dismissProgress();
			refreshScreen();
		}

		@Override public void onReset() {}
		@Override public void onSelectItem() {}
		@Override public void onFinish() {}
	};

	/**
	 * メニュー状態のユニットからメニューと項目のリストを作り直す
	 */
	private void loadMenus() {
		menus.clear();
		children.clear();
		UnitInfo unit = AppState.getInstance().getMenuState();
		SparseArray<CodeTable> tables = unit.getSlotMapA();
		for (int i = 0; i < tables.size(); i++) {
			CodeTable menu = tables.valueAt(i);
			Class<?> next = transitScreen(menu.getCode());
			// The migration menu leads somewhere only when the unit has migration destinations.
			menu.setEnabled(next != null && (next != ActvWriteMigrationData.class || !destinations.isEmpty()));
			ArrayList<MeasurementRecord> items = new ArrayList<>();
			SparseArray<MeasurementRecord> records = menu.getChildren();
			for (int j = 0; j < records.size(); j++) {
				items.add(records.valueAt(j));
			}
			menus.add(menu);
			children.add(items);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_menucontentslist);
		HtLogger.logMethod();

		UnitInfo unit = AppState.getInstance().getMenuState();
		openedUnit = unit;
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(AppState.getInstance().getLastMessage());
		}

		// The unit's initial values (InitValue table) become the durations a row compares with.
		AppState.getInstance().applySavedData(unit.getShortName());
		if (AppState.getInstance().applyTotals(unit)) {
			destinations.addAll(unit.getTags());
		}
		loadMenus();
		adapter = new MenuExpandableAdapter(this, menus, children, AppState.getInstance().getTextMap());
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.elv_menucontents);
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(groupClickListener);
		listView.setOnChildClickListener(childClickListener);

		// A unit just loaded from the database has no values yet; read them from the device.
		if (!unit.isActive() && MessageDispatcher.getInstance().isEnabled()) {
			showMessage("", getString(R.string.com_dlg_wait_progress));
			MessageDispatcher.getInstance().confirmSlot();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		HtLogger.logMethod();
		AppState.getInstance().setCurrentScreen(ActivityId.ACTV_MENUCONTENTSLIST);
		// The screens opened from here register their own listeners and change the values.
		MessageDispatcher.getInstance().setDeviceListener(readListener);
		// Back from a screen that made another unit current (a conversion opens the new model's
		// menus): this list's unit is current again before it redraws.
		if (AppState.getInstance().getMenuState() != openedUnit) {
			AppState.getInstance().selectUnit(openedUnit);
			AppState.getInstance().setLastUnit(openedUnit);
			AppState.getInstance().setUnitLabel(openedUnit.getLabel());
		}
		refreshScreen();
	}

	@Override
	protected void refreshScreen() {
		loadMenus();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onBackRequested() {
		scheduleFinish();
	}

	@Override
	protected void onDevelopModeEnabled() {
		refreshScreen();
	}
}
