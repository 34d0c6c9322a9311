/*
 * Builds one list row per UnitInfo, showing its ID, localized name, safe-mode text and OP/CL state
 * lines. getView reuses recycled rows through a holder kept in the view tag, then fills each field
 * through private helpers. deviceName and isAlarmed read the marked, checked and enabled flags;
 * safeModeText and updateStateViews read the two feature flags that decide which sides exist;
 * setStateText turns the per-side flags into colored text. getView reads the language index and
 * text sizes from AppState on every call, and AppState's user data can hide the transition arrow
 * on every row.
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

/**
 * 装置一覧の表示用Adapterクラス
 */
public class DeviceListAdapter2 extends ArrayAdapter<UnitInfo> {

	/**
	 * Used only to get the LayoutInflater for new rows.
	 */
	private Context context = null;
	private int layoutResId = 0;
	/**
	 * The same list is handed to super, so getView indexes the same entries the ArrayAdapter
	 * counts.
	 */
	private ArrayList<UnitInfo> devices = null;
	
	static private class DeviceViewHolder {
		TextView idText;	//ID
		TextView nameText; //名称
		TextView safeModeText; //セーフモード
		TextView opSafeStateText; //OP側セーフ状態
		TextView clSafeStateText; //CL側セーフ状態
		ImageView transArrow; //遷移矢印
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param textViewResourceId レイアウト特定ID
	 * @param objects リスト
	 */
	public DeviceListAdapter2(Context context, int textViewResourceId, ArrayList<UnitInfo> objects) {
		super(context, textViewResourceId, objects);
		HtLogger.logMethod();
		this.context = context;
		layoutResId = textViewResourceId;
		devices = objects;
	}

	/**
	 * 装置名称を返すメソッド
	 * @param unitInfo UnitInfo情報
	 * @param idx 言語インデックス
	 */
	private String deviceName(UnitInfo unitInfo, int idx) {
		String name = "";
		// Marked wins over checked: a unit with both flags shows the Unknown text. The localized
		// name table, indexed by language, is used only when neither flag is set.
		if (unitInfo.isMarkedFlag() || unitInfo.isCheckedFlag()) {
			if(unitInfo.isMarkedFlag()){
				name = getContext().getString(R.string.cmnerr_Unknown);
			}else{
				name = getContext().getString(R.string.cmnerr_NotingSafeSensor);
			}
		}else{
			name = unitInfo.getNameTable().get(idx);
		}
		return name;
	}
	
    /**
     * Both sides locked gives the combined text, one side gives that side's text, and neither
     * gives an empty string so the row shows nothing.
     */
    private String safeModeText(boolean opLocked, boolean clLocked) {
        String result = "";
        if (opLocked && clLocked) {
            result = getContext().getString(R.string.model_SafeMode_opcl);
        } else if (opLocked) {
            result = getContext().getString(R.string.model_SafeMode_op);
        } else if (clLocked) {
            result = getContext().getString(R.string.model_SafeMode_cl);
        }
        return result;
    }

    /**
     * Precedence is denied first (no-data text, black, normal style), then ng (red, alert style),
     * then warn (a custom opaque color, alert style), otherwise green in normal style. The prefix
     * is added only to the three judged states.
     */
    private void setStateText(TextView stateText, boolean denied, boolean ng, boolean warn, String prefix) {
        String text = "?";
        boolean cool = false;
        int color = Color.BLACK;
        if (!denied) {
            if (ng) {
                color = Color.RED;
                text  = prefix + getContext().getString(R.string.model_State_ng);
                cool = true;
            } else if (warn) {
                color = Color.argb(255, 205, 196, 27);
                text  = prefix + getContext().getString(R.string.model_State_warn);
                cool = true;
            } else {
                color = Color.argb(255, 50, 205, 50);
                text  = prefix + getContext().getString(R.string.model_State_ok);
                cool = false;
            }
        } else {
            text = getContext().getString(R.string.model_State_none_data);
            cool = false;
        }
        stateText.setTextColor(color);
        if (cool) {
            Toaster.setAlertText(stateText, text);
        } else {
            Toaster.setNormalText(stateText, text);
        }
    }

    private void updateStateViews(UnitInfo unitInfo, TextView opText, TextView clText) {
        if (unitInfo != null && opText != null && clText != null) {
            String prefix;
            // A prefix is shown only when the unit has both sides, so a single-sided unit shows
            // the bare state text.
            boolean showPrefix = (unitInfo.isFeature01() && unitInfo.isFeature02());

            // A missing side is set to GONE, so it takes no space in the row.
            if (unitInfo.isFeature01()) {
                prefix = (showPrefix) ? getContext().getString(R.string.model_State_prefix_op) : "";
                opText.setVisibility(View.VISIBLE);
                setStateText(opText, unitInfo.isNoStateData(), unitInfo.isFeature03(), unitInfo.isFeature05(), prefix);
            } else {
                opText.setVisibility(View.GONE);
            }

            if (unitInfo.isFeature02()) {
                prefix = (showPrefix) ? getContext().getString(R.string.model_State_prefix_cl) : "";
                clText.setVisibility(View.VISIBLE);
                setStateText(clText, unitInfo.isNoStateData(), unitInfo.isFeature04(), unitInfo.isFeature06(), prefix);
            } else {
                clText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * デバイス情報の内アラームステートのあるもの
     * @param unitInfo Unitinformation
     * @return アラームフラグ
     */
    private boolean isAlarmed(UnitInfo unitInfo){
    	// Any one of the marked, checked or enabled flags counts as an alarm, although only the
    	// first two change the displayed name.
    	return unitInfo.isMarkedFlag() || unitInfo.isCheckedFlag() || unitInfo.isEnabledFlag();
    }

	/**
	 * リスト形式の表示行目のViewを返却
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HtLogger.logMethod();
		View view;
		DeviceViewHolder deviceViewHolder;
		// A new row is inflated without a parent and its holder is stored in the tag, so a
		// recycled row skips the findViewById lookups.
		if (convertView == null) {
			deviceViewHolder = new DeviceViewHolder();
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(layoutResId, null);
			deviceViewHolder.idText = (TextView)view.findViewById(R.id.device_id);
			deviceViewHolder.nameText = (TextView)view.findViewById(R.id.device_name);
			deviceViewHolder.safeModeText = (TextView)view.findViewById(R.id.device_safemode);
			deviceViewHolder.opSafeStateText = (TextView)view.findViewById(R.id.device_opsafestate);
			deviceViewHolder.clSafeStateText = (TextView)view.findViewById(R.id.device_clsafestate);
			deviceViewHolder.transArrow = (ImageView)view.findViewById(R.id.trans_arrow); //遷移矢印

			view.setTag(deviceViewHolder);
		} else {
			view = convertView;
			deviceViewHolder = (DeviceViewHolder)view.getTag();
		}
		// 装置情報を取得
		UnitInfo deviceInfo = devices.get(position);
		// 言語インデックス取得
		int idx = AppState.getInstance().getMode();
		// The ID uses the scaled text size and the name the plain one. The ID below is formatted
		// with Locale.US, so a part count of 7 gives "ID:07" and 123 gives "ID:123".
		deviceViewHolder.idText.setTextSize(AppState.getInstance().getTextSizeScaled());
		deviceViewHolder.nameText.setTextSize(AppState.getInstance().getTextSize());

		// ID
		Toaster.setText(deviceViewHolder.idText, 
				String.format(Locale.US, "ID:%02d", deviceInfo.getPartCount()));

		//装置名称
		String deviceName = deviceName(deviceInfo,idx);	//対応言語名
		Toaster.setText(deviceViewHolder.nameText, deviceName);	//装置名称

		//アラーム状態の場合
		if(isAlarmed(deviceInfo)){
			// Both branches set every color and arrow state because recycled rows keep the
			// previous row's settings. An alarmed unit gets red text and loses its arrow.
			deviceViewHolder.idText.setTextColor(Color.RED);
			deviceViewHolder.nameText.setTextColor(Color.RED);
			deviceViewHolder.transArrow.setVisibility(View.INVISIBLE);
		}else{
			deviceViewHolder.idText.setTextColor(Color.BLACK);
			deviceViewHolder.nameText.setTextColor(Color.BLACK);
			deviceViewHolder.transArrow.setVisibility(View.VISIBLE);
		}
		
        // The first feature flag is the OP side and the second the CL side, matching how
        // updateStateViews uses them.
        String safeModeText = safeModeText(deviceInfo.isFeature01(), deviceInfo.isFeature02());
        Toaster.setNormalText(deviceViewHolder.safeModeText, safeModeText);
        
        updateStateViews(deviceInfo, deviceViewHolder.opSafeStateText, deviceViewHolder.clSafeStateText);

        // The user data must not be null here, since it is dereferenced at once.
        DataStore data = AppState.getInstance().getUserInfo();
        // ★データ終了フラグがONの場合は＞を非表示にする
        if (data.isFinished() || data.isFailed(data.getTotalPages())) {
        	// Runs after the alarm branch, so it can hide an arrow that was just made visible but
        	// never shows one.
        	deviceViewHolder.transArrow.setVisibility(View.INVISIBLE);
        }
        
		return view;
	}
}
