/*
 * Shows a list of UnitInfo as expandable groups whose children are the unit's snapshot entries,
 * taken from getListI in detail mode and from getListH otherwise. When showTotalRow is set, each
 * group gets one extra child after its last entry. That child is backed by a placeholder
 * SnapshotBase and shown as a row with only the reload text visible. setDetailMode switches the
 * source list, the header background and the support indicator, then rebinds. Names and
 * descriptions are picked with AppState's mode as the index.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;
import com.britevio.nabco.netsystem.handyterminal.core.model.SnapshotBase;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;
import java.util.Locale;

//----------------------------------------------------------------------------
/**
 * スナップショット画面で使用するEXpandableListAdapter
 */
public class SnapshotListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<UnitInfo> items;
    /**
     * Fixed at construction; when true it adds one child to every group's count.
     */
    private boolean showTotalRow = false;
    /**
     * getChild and getChildrenCount both branch on this flag, so the count and the lookups always
     * use the same list.
     */
    private boolean detailMode = false;
    /**
     * Extra-row item for normal mode, built with false; describe returns null.
     */
    private SnapshotBase placeholderNormal = new SnapshotBase(false) {
        @Override
        public String describe(Context context, int langIndex) {
            return null;
        }
    };

    /**
     * Extra-row item for detail mode, built with true; describe returns null.
     */
    private SnapshotBase placeholderDetail = new SnapshotBase(true) {
        @Override
        public String describe(Context context, int langIndex) {
            return null;
        }
    };

    //------------------------------------------------------------------------
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param items 表示項目リスト
     * @param showTotalRow 末尾に追加行を表示するか
     */
    public SnapshotListAdapter(Context context, ArrayList<UnitInfo> items, boolean showTotalRow) {
        this.context = context;
        this.items = items;
        this.showTotalRow = showTotalRow;
    }

    //------------------------------------------------------------------------
    /**
     * 詳細表示有効無効処理
     *
     * @param detail 詳細表示有効フラグ
     */
    public void setDetailMode(boolean detail) {
        this.detailMode = detail;
        notifyDataSetChanged();
    }

    //------------------------------------------------------------------------
    /**
     * 表示項目の子を返す
     * 追加行の位置では表示モードに応じた代替項目を返す
     *
     * @param groupPosition 表示項目の親インデックス
     * @param childPosition 表示項目の子インデックス
     * @return 表示項目の子
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<SnapshotBase> targetList;
        SnapshotBase placeholder;
        // Chooses the list and its matching placeholder together, so the extra row always matches
        // the current mode.
        if (detailMode) {
            targetList = items.get(groupPosition).getListI();
            placeholder = placeholderDetail;
        } else {
            targetList = items.get(groupPosition).getListH();
            placeholder = placeholderNormal;
        }
        // Only the position equal to the list size maps to the placeholder. With 3 entries,
        // children 0 to 2 come from the list and child 3 is the placeholder.
        if (showTotalRow && childPosition == targetList.size()) {
            return placeholder;
        }
        return targetList.get(childPosition);
    }

    //------------------------------------------------------------------------
    /**
     * 表示項目の子のIDを返す
     *
     * @param groupPosition 表示項目の親インデックス
     * @param childPosition 表示項目の子インデックス
     * @return ID 子インデックスと同じ
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    //------------------------------------------------------------------------
    /**
     * 設定内容表示の子項目のビューを返す
     *
     * @param groupPosition 表示項目の親インデックス
     * @param childPosition 表示項目の子インデックス
     * @param isLastChild   最後の子項目かを表す
     * @param convertView   表示ビュー
     * @param parent        親ビュー
     * @return ビュー
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflates and tags a new row when convertView is null; otherwise it reuses the row and
        // the holder from its tag.
        ChildHolder childHolder;
        View childView = null;

        if (null == convertView) {
            childHolder = new ChildHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            childView = inflater.inflate(R.layout.sp_row_item_snapshot_child, null);
            childHolder.time = (TextView) childView.findViewById(R.id.item_ssTime);
            childHolder.value = (TextView) childView.findViewById(R.id.item_ssVal);
            childHolder.reload = (TextView) childView.findViewById(R.id.item_ssReload);
            childView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
            childView = convertView;
        }
        SnapshotBase item = (SnapshotBase) getChild(groupPosition, childPosition);
        // The mode is read on every bind and used as the language index for describe, the same
        // index the group header uses for names.
        int placeIndex = AppState.getInstance().getMode();
        // The texts are set before visibility is decided, including for the placeholder row.
        Toaster.setText(childHolder.time, item.formatSummary(context));
        Toaster.setText(childHolder.value, item.describe(context, placeIndex));
        // Visibility is set in both branches, so a recycled placeholder row shows its texts again
        // when it is reused for a real entry.
        if (item.isPlaceholder()) {
            childHolder.time.setVisibility(View.GONE);
            childHolder.value.setVisibility(View.GONE);
            childHolder.reload.setVisibility(View.VISIBLE);
        } else {
            childHolder.time.setVisibility(View.VISIBLE);
            childHolder.value.setVisibility(View.VISIBLE);
            childHolder.reload.setVisibility(View.GONE);
        }
        return childView;
    }

    //------------------------------------------------------------------------
    /**
     * 表示子項目の個数を返す
     *
     * @param groupPosition 表示項目の親インデックス
     * @return 子の個数
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<SnapshotBase> targetList;
        if (detailMode) targetList = items.get(groupPosition).getListI();
        else targetList = items.get(groupPosition).getListH();
        // The added one matches the extra position that getChild maps to the placeholder.
        return (showTotalRow) ? targetList.size() + 1 : targetList.size();
    }

    //------------------------------------------------------------------------
    /**
     * 表示項目を返す
     *
     * @param groupPosition 表示項目の親インデックス
     * @return 表示項目
     */
    @Override
    public Object getGroup(int groupPosition) {
        // Groups map one-to-one onto items with no placeholder at group level.
        return items.get(groupPosition);
    }

    //------------------------------------------------------------------------
    /**
     * 親数を返す
     *
     * @return 親数
     */
    @Override
    public int getGroupCount() {
        return items.size();
    }

    //------------------------------------------------------------------------
    /**
     * 表示項目の親のIDを返す
     *
     * @param groupPosition 表示項目の親インデックス
     * @return ID 親インデックスと同じ
     */
    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    //------------------------------------------------------------------------
    /**
     * 表示項目の親のビューを返す
     *
     * @param groupPosition 表示項目の親インデックス
     * @param isExpanded    展開中かを表す
     * @param convertView   表示ビュー
     * @param parent        親ビュー
     * @return ビュー
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder;
        View groupView = null;
        if (null == convertView) {
            groupHolder = new GroupHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            groupView = inflater.inflate(R.layout.sp_row_item_snapshot_parent, null);
            groupHolder.macId = (TextView) groupView.findViewById(R.id.ss_macId);
            groupHolder.deviceName = (TextView) groupView.findViewById(R.id.ss_devName);
            groupHolder.notSupported = (TextView) groupView.findViewById(R.id.tvNonSupported);
            groupHolder.arrow = (ImageView) groupView.findViewById(R.id.exp_arrow);
            groupView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
            groupView = convertView;
        }
        // The group item is the UnitInfo at this position.
        UnitInfo unitInfo = (UnitInfo) getGroup(groupPosition);
        int placeIndex = AppState.getInstance().getMode();
        // The part count is zero-padded to two digits: 5 shows as "ID:05".
        Toaster.setText(groupHolder.macId, String.format(Locale.US, "ID:%02d", unitInfo.getPartCount()));
        // The name is taken from the unit's name table at the mode index.
        Toaster.setText(groupHolder.deviceName, unitInfo.getNameTable().get(placeIndex));
        groupHolder.arrow.setVisibility(View.VISIBLE);
        // Expanded groups show the close drawable and collapsed ones show the open drawable.
        groupHolder.arrow.setBackgroundResource(
                (isExpanded) ? R.drawable.expander_close_holo_light : R.drawable.expander_open_holo_light);
        // The indicator is hidden when the unit has the qualifier for the current mode (D in
        // detail mode, C otherwise) and shown in every other case.
        if ((detailMode && unitInfo.hasQualifierD()) ||
                (!detailMode && unitInfo.hasQualifierC()))
            groupHolder.notSupported.setVisibility(View.GONE);
        else
            groupHolder.notSupported.setVisibility(View.VISIBLE);
        // A lavender background marks detail mode, and white is used otherwise.
        groupView.setBackgroundResource(
                (detailMode) ? R.color.lavender : R.color.white);
        return groupView;
    }

    //------------------------------------------------------------------------
    /**
     * 親ID が個別になっているかを返す
     *
     * @return 常に true, ID が個別に供給される
     */
    @Override
    public boolean hasStableIds() {
        // IDs are the positions themselves, as returned by getGroupId and getChildId.
        return true;
    }

    //------------------------------------------------------------------------
    /**
     * 表示項目の子が選択可能化を返す
     *
     * @param groupPosition 表示項目の親インデックス
     * @param childPosition 表示項目の子インデックス
     * @return 常に true, 選択可
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //------------------------------------------------------------------------
    /**
     * 子項目のViewHolder クラス
     */
    private static class ChildHolder {
        /**
         * reload is the only view left visible on the extra row; time and value are hidden there.
         */
        TextView time;
        TextView value;
        TextView reload;
    }

    //------------------------------------------------------------------------
    /**
     * 親項目のViewHolder クラス
     */
    private static class GroupHolder {
        /**
         * notSupported and arrow are updated on every group bind, so they must exist in the parent
         * layout.
         */
        TextView macId;
        TextView deviceName;
        TextView notSupported;
        ImageView arrow;
    }

}
