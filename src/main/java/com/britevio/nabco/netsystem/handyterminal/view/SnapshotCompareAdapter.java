/*
 * Builds an expandable list of at most three groups from one UnitInfo's item list, each group with
 * exactly one child row. The group at position g takes list index g+1 (index 1 in past mode) as
 * the recent entry and index g+2 as the other entry. Its header shows a day-range label and a
 * period built from both entries' formatDetail strings. The child shows the count differences
 * between the two entries, their ratios as percentages and a duration difference. setPastMode
 * changes the base index and rebinds the list.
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
import com.britevio.nabco.netsystem.handyterminal.core.model.CounterSnapshot;
import com.britevio.nabco.netsystem.handyterminal.core.model.SnapshotBase;
import com.britevio.nabco.netsystem.handyterminal.core.model.UnitInfo;
import com.britevio.nabco.netsystem.handyterminal.display.Toaster;

import java.util.ArrayList;

//----------------------------------------------------------------------------
/**
 * スナップショット比較画面（１つ前）で使用するアダプター
 */
public class SnapshotCompareAdapter extends BaseExpandableListAdapter {

    /**
     * Its getItems list is indexed directly; getGroupCount limits the groups so that index
     * groupPosition + 2 stays inside the list.
     */
    private UnitInfo source;
    private Context context;
    /**
     * Returned by getGroup when the position equals the list size. It is built with false, and its
     * describe returns null.
     */
    private SnapshotBase placeholder = new SnapshotBase(false) {
        @Override
        public String describe(Context context, int langIndex) {
            return null;
        }
    };
    /**
     * When true, every group measures from index 1 instead of from groupPosition + 1, so each
     * group covers a longer span than the one before.
     */
    private boolean pastMode = false;

    //------------------------------------------------------------------------
    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param source   スナップショット
     * @param pastMode 過去モード有効フラグ
     */
    public SnapshotCompareAdapter(Context context, UnitInfo source, boolean pastMode) {
        this.context = context;
        this.source = source;
        this.pastMode = pastMode;
    }

    //------------------------------------------------------------------------
    /**
     * 時間表示変換処理
     *
     * @param duration 時間(sec)
     * @return 編集後時間表示文字列
     */
    private String formatDuration(long duration) {
        // Splits seconds into hours, minutes and seconds, with no padding and no limit on hours:
        // 3725 gives 1時間2分5秒, and 90061 gives 25時間1分1秒.
        String ans;
        ans = duration / 3600 + "時間"
                + (duration % 3600) / 60 + "分"
                + duration % 60 + "秒";
        return ans;
    }

    //------------------------------------------------------------------------
    /**
     * 期間表示用文字列生成処理
     *
     * @param p1 期間文字列
     * @param p2 期間文字列
     * @return 編集後文字列
     */
    private String formatPeriod(String p1, String p2) {
        // Returns the fixed label when either argument matches the empty literal. Otherwise both
        // strings must be at least 10 characters long, or substring throws.
        if (p1 == "" || p2 == "")
            return "通電時間換算";
        // Joins the first ten characters of each argument with a full-width tilde, p1 first;
        // getGroupView passes the index groupPosition + 2 entry as p1.
        return p1.substring(0, 10) + "～" + p2.substring(0, 10);
    }

    //------------------------------------------------------------------------
    /**
     * 過去モード有効無効処理
     *
     * @param pastMode 過去モード有効フラグ
     */
    public void setPastMode(boolean pastMode) {
        this.pastMode = pastMode;
        // Rebinding lets both the headers and the child rows pick up the new base index.
        notifyDataSetChanged();
    }

    //------------------------------------------------------------------------
    /**
     * 表示項目の子を返す
     * 子インデックスは使用せず、親インデックスのスナップショットを返す
     *
     * @param groupPosition 表示項目の親インデックス
     * @param childPosition 表示項目の子インデックス
     * @return 表示項目の子
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored; groupPosition is used as a raw list index, which lets
        // getChildView pass shifted indexes such as groupPosition + 2.
        return source.getItems().get(groupPosition);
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
            childView = inflater.inflate(R.layout.sp_row_item_customer_child, null);
            childHolder.opCount = (TextView) childView.findViewById(R.id.item_ssOpClCnt);
            childHolder.noOpCount = (TextView) childView.findViewById(R.id.item_ssNoOpClCnt);
            childHolder.noOpPercent = (TextView) childView.findViewById(R.id.item_ssNoOpClPer);
            childHolder.noOpPercentIn = (TextView) childView.findViewById(R.id.item_ssNoOpClPerIn);
            childHolder.noOpPercentOut = (TextView) childView.findViewById(R.id.item_ssNoOpClPerOut);
            childHolder.noOpPercentOther = (TextView) childView.findViewById(R.id.item_ssNoOpClPerOther);
            childHolder.noOpTime = (TextView) childView.findViewById(R.id.item_ssNoOpTime);
            childView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
            childView = convertView;
        }
        int groupActualPosition;
        // Chooses the recent index. For example, group 2 compares index 3 with index 4, while in
        // past mode it compares index 1 with index 4.
        if (pastMode == true)
            groupActualPosition = 1;
        else
            groupActualPosition = groupPosition + 1;
        // Both casts need the list entries at these indexes to be CounterSnapshot instances.
        CounterSnapshot recentSS = (CounterSnapshot) getChild(groupActualPosition, childPosition);
        CounterSnapshot toSS = (CounterSnapshot) getChild(groupPosition + 2, childPosition);
        // The operation-count difference is the divisor for every percentage below. For example,
        // opCount 200 with noOpSum 10, noOpIn 4 and noOpOut 3 shows 5.00%, 2.00% and 1.50%, and
        // 1.50% for the remainder.
        long opCount = recentSS.getBaseValue() - toSS.getBaseValue();
        // The cast applies only to the first operand, so the subtraction is done in float.
        float noOpSum = (float) recentSS.getLevelSum() - toSS.getLevelSum();
        float noOpIn = (float) recentSS.getFirstLevel() - toSS.getFirstLevel();
        float noOpOut = (float) recentSS.getSecondLevel() - toSS.getSecondLevel();
        Toaster.setText(childHolder.opCount, opCount + "回");
        // The float sum is truncated back to a whole count for display.
        Toaster.setText(childHolder.noOpCount, (long) noOpSum + "回");
        // String.format without a Locale uses the device's default locale, so the decimal
        // separator follows the device settings.
        Toaster.setText(childHolder.noOpPercent, String.format("%.2f", noOpSum / opCount * 100) + "%");
        Toaster.setText(childHolder.noOpPercentIn, String.format("%.2f", noOpIn / opCount * 100) + "%");
        Toaster.setText(childHolder.noOpPercentOut, String.format("%.2f", noOpOut / opCount * 100) + "%");
        // The remainder is the total ratio minus the first and second ratios, in the same percent
        // scale.
        Toaster.setText(childHolder.noOpPercentOther,
                String.format("%.2f", (noOpSum / opCount - noOpIn / opCount - noOpOut / opCount) * 100) + "%");
        // The difference of the two getTotalSum values is treated as seconds and passed to
        // formatDuration.
        Toaster.setText(childHolder.noOpTime, formatDuration(recentSS.getTotalSum() - toSS.getTotalSum()));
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
        // Each group always has exactly one child row.
        int rows = 1;
        return rows;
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
        // A position equal to the list size returns the placeholder; larger positions throw from
        // get.
        ArrayList<SnapshotBase> targetList = source.getItems();
        SnapshotBase ret = null;
        if (groupPosition == targetList.size()) {
            ret = placeholder;
        } else {
            ret = targetList.get(groupPosition);
        }
        return ret;
    }

    //------------------------------------------------------------------------
    /**
     * 親数を返す
     *
     * @return 親数
     */
    @Override
    public int getGroupCount() {
        int cnt;
        // More than 5 items gives 3 groups, fewer than 3 gives 0, and otherwise cnt - 2. With 4
        // items there are 2 groups, and group 1 reads index 3, the last one; with 7 items, group 2
        // reads index 4.
        if ((cnt = source.getItems().size()) > 5) {
            return 3;
        } else if (cnt < 3) {
            return 0;
        } else {
            return (cnt - 2);
        }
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

        // Inflates the parent row and stores only the two text views in the holder; on reuse the
        // holder comes from the tag.
        if (null == convertView) {
            groupHolder = new GroupHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            groupView = inflater.inflate(R.layout.sp_row_item_snapshot_parent, null);
            groupHolder.macId = (TextView) groupView.findViewById(R.id.ss_macId);
            groupHolder.deviceName = (TextView) groupView.findViewById(R.id.ss_devName);
            TextView notSupported = (TextView) groupView.findViewById(R.id.tvNonSupported);
            ImageView arrow = (ImageView) groupView.findViewById(R.id.exp_arrow);
            groupView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
            groupView = convertView;
        }
        int groupActualPosition;
        if (pastMode == true)
            groupActualPosition = 1;
        else
            groupActualPosition = groupPosition + 1;
        // Uses the same index choice as getChildView, so the header and its child describe the
        // same pair of entries.
        SnapshotBase recentData = (SnapshotBase) getGroup(groupActualPosition);
        SnapshotBase pastData = (SnapshotBase) getGroup(groupPosition + 2);
        if (pastMode == true) {
            // Past mode labels groups 0, 1, 2 as 過去30日分, 過去60日分, 過去90日分; normal mode labels group
            // 1 as 31～60日分.
            Toaster.setText(groupHolder.macId, "過去" + ((groupPosition + 1) * 30) + "日分");
        } else {
            Toaster.setText(groupHolder.macId,
                    (groupPosition * 30 + 1) + "～" + ((groupPosition + 1) * 30) + "日分");
        }
        // The entry at index groupPosition + 2 is passed first, so the period reads from that
        // entry to the recent one.
        Toaster.setText(groupHolder.deviceName, formatPeriod(pastData.formatDetail(context),
                recentData.formatDetail(context)));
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
         * Holders keep the child row's text views so that a recycled row is bound without new
         * lookups.
         */
        TextView opCount;
        TextView noOpCount;
        TextView noOpPercent;
        TextView noOpPercentIn;
        TextView noOpPercentOut;
        TextView noOpPercentOther;
        TextView noOpTime;
    }

    //------------------------------------------------------------------------
    /**
     * 親項目のViewHolder クラス
     */
    private static class GroupHolder {

        /**
         * In this adapter macId receives the day-range label and deviceName receives the period
         * text.
         */
        TextView macId;
        TextView deviceName;
    }

}
