/*
 * Fills list rows with each SerialFrame's primary tag and highlights the row whose position equals
 * AppState's last error value. A row is inflated once and given a holder tag and a touch listener;
 * after that, every getView call rebinds it. The text size comes from
 * TableConstants.rowOffsetsB[1]. The highlight test runs on every bind, so a recycled row switches
 * between the highlight colour and white as its position changes.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;
import com.britevio.nabco.netsystem.handyterminal.core.SerialFrame;
import com.britevio.nabco.netsystem.handyterminal.core.TableConstants;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import com.britevio.nabco.netsystem.handyterminal.settings.AppState;

import java.util.ArrayList;

public class FileListAdapter2 extends ArrayAdapter<SerialFrame> {

	private static class FileViewHolder {
		TextView nameText;
	}
	
	private Context context = null;
	private ArrayList<SerialFrame> items = null;
	private int layoutResId = 0;
	
	public FileListAdapter2(Context context, int layoutResId, ArrayList<SerialFrame> items) {
		super(context, layoutResId, items);
		HtLogger.logMethod();

		this.context = context;
		this.layoutResId = layoutResId;
		this.items = items;
	}
	/** 
	 * ListView用に１行分の表示データを生成する
	 */
	@Override
	public View getView(final int position, final View view, final ViewGroup parent) {
		
		HtLogger.logMethod();

		// 表示用ViewHolderを構成する
		View v = view;

		FileViewHolder fileViewHolder;

		if(v == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(layoutResId, null);
			fileViewHolder = new FileViewHolder();
			fileViewHolder.nameText = v.findViewById(R.id.file_name);
			v.setTag(fileViewHolder);

			// タッチ時に親ListViewによるタッチイベントの横取りを禁止する
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ListView list = (ListView)v.getParent();
					if(list !=  null) {
						list.requestDisallowInterceptTouchEvent(true);
					}
					// イベントは消費しない
			        return false;
				}
			});
		}
		else {
			fileViewHolder = (FileViewHolder)v.getTag();
		}

		fileViewHolder.nameText.setText(items.get(position).getPrimaryTag());
		fileViewHolder.nameText.setTextSize(TableConstants.rowOffsetsB[1]);
		// Example: if getLastError returns 2, only the row at position 2 gets the highlight
		// colour, and every other row is reset to white.
		if (position == AppState.getInstance().getLastError()) {
			v.setBackgroundColor(context.getResources().getColor(R.color.nabco_color));
		}
		else {
			v.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		 
		return v;
	}
}
