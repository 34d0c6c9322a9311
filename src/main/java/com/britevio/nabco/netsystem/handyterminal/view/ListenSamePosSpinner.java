/*
 * A Spinner that passes every setSelection call to its own listener, including one that repeats
 * the current position, unless suppressNextCallback was called just before. This listener is set
 * separately from the standard OnItemSelectedListener.
 */
package com.britevio.nabco.netsystem.handyterminal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class ListenSamePosSpinner extends Spinner {

    AdapterView.OnItemSelectedListener selectListener;
    /**
     * One-shot flag: the next setSelection clears it instead of notifying.
     */
    boolean suppressNext = false;

    public ListenSamePosSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void suppressNextCallback() {
        suppressNext = true;
    }

    public void setOnAllItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.selectListener = listener;
    }

    @Override
    public void setSelection(int position) {
        // The superclass runs first, so the spinner already shows the position when the listener
        // is called; the listener receives a null view and id 0.
        super.setSelection(position);
        if (suppressNext) {
            suppressNext = false;
        } else if (selectListener != null){
            selectListener.onItemSelected(this, null, position, 0L);
        }
    }
}
