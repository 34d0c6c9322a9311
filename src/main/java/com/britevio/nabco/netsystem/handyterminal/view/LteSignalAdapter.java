/*
 * Adapts RecordSet entries into list rows that show a bracketed 1-based counter, the code from
 * buildFullCode and an antenna image chosen from the entry's status byte. getView creates a row
 * with a ViewHolder kept in its tag, or reuses the holder of a recycled row, and setSignalBars
 * then leaves at most one of the four images visible.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.model.RecordSet;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;

import java.util.ArrayList;
import java.util.Locale;

//
// 概　要 : LTE受信表示リストViewの配列アダプタークラスです。
//
public class LteSignalAdapter extends ArrayAdapter<RecordSet> {
	private Context context = null;
	private ArrayList<RecordSet> items = null;
	private int layoutId = 0;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param layoutId  レイアウトID
	 * @param items  配列リスト
	 */
	public LteSignalAdapter( Context context, int layoutId, ArrayList<RecordSet> items ) {
		super( context, layoutId, items );

		// メンバーの設定
		this.context = context;
		this.layoutId = layoutId;
		this.items = items;
	}

	/**
	 * ビューホルダー
	 */
	private static class ViewHolder {
		/** LTE受信機No */
		TextView tvNo;
		/** LTE受信機SN */
		TextView tvSn;
		/** アンテナ画像 */
		ImageView[] ivImg = new ImageView[4];
	}

	/**
	 * 電波強度に従ってアンテナを表示
	 * @param ivImg アンテナイメージ配列
	 * @param status 電波強度ステータス 0:不感、1:弱、2~3:中、4~5:強、その他:非表示
	 */
	private void setSignalBars( ImageView[] ivImg, int status ) {
		// 表示するアンテナ画像の番号
		int showAntennaCount = 3;

		// Maps status to the index of the one image to show: 0 to 0, 1 to 1, 2 or 3 to 2, 4 or 5
		// keep the starting 3, and any other value gives -1, which matches no index, so every
		// image is hidden.
		switch ( status ) {
			case 0:				        // 0
				// 圏外
				showAntennaCount = 0;
				break;

			case 1:                     // 1
				showAntennaCount = 1;
				break;

			case 2:                     // 2
			case 3:                     // 3
				showAntennaCount = 2;
				break;

			case 4:                     // 4
			case 5:                     // 5
				break;

			default:
				showAntennaCount = -1;
				break;
		}

		// アンテナを表示
		for ( int i=0; i<ivImg.length;  i++ ) {

			// GONE, unlike INVISIBLE, takes the hidden images out of the layout, so they take no
			// space in the row.
			if ( i == showAntennaCount ) {
				ivImg[i].setVisibility(View.VISIBLE);

			} else {
				ivImg[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * ビューの設定
	 * 
	 * 注意: ViewHolderを使用
	 * 
	 * @param position           表示する位置
	 * @param convertView        再利用される可能性のあるView
	 * @param parent             親ViewGroup
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {

		HtLogger.logMethod();

		// ViewHolder Pattern: viewholderの作成
		ViewHolder holder;
		View v = convertView;

		// ViewHolder Pattern: ビューの設定
		if ( v == null ) {
			// ViewHolder Pattern: viewholderの作成
			holder = new ViewHolder();

			// ビューオブジェクト作成
			LayoutInflater inflater = LayoutInflater.from( context );
			v = inflater.inflate( layoutId, null );

			holder.tvNo = (TextView)v.findViewById(R.id.tvLteSet_No);
			holder.tvSn = (TextView)v.findViewById(R.id.tvLteSet_Sn);

			// Slot order is what setSignalBars indexes by: slot 0 for status 0, slot 1 for 1, slot
			// 2 for 2 or 3, and slot 3 for 4 or 5.
			holder.ivImg[0] = (ImageView)v.findViewById(R.id.ivLteSet_None);
			holder.ivImg[1] = (ImageView)v.findViewById(R.id.ivLteSet_Low);
			holder.ivImg[2] = (ImageView)v.findViewById(R.id.ivLteSet_Mid);
			holder.ivImg[3] = (ImageView)v.findViewById(R.id.ivLteSet_High);

			// The else branch below casts the tag back, so every row this adapter inflates must
			// carry its holder.
			v.setTag( holder );

		} else {

			// ViewHolder Pattern: viewholderの取得
			holder = (ViewHolder)v.getTag();
		}

		RecordSet item = items.get(position);

		// デバイス番号 ([1], [2], ...)
		String no = String.format(Locale.US, "[%d] ", item.getExtraCounter() + 1);
		// The counter is shifted by one and formatted with Locale.US digits, so a counter of 2 is
		// shown as "[3] ".
		holder.tvNo.setText(no);

		// LTE受信機SN
		holder.tvSn.setText( item.buildFullCode() );

		// アンテナを表示
		setSignalBars( holder.ivImg, item.getStatusByte() );

		return v;
	}
}
