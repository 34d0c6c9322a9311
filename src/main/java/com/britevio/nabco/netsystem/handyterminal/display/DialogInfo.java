/*
 * Mutable bag of settings for one dialog: texts, button labels, cancel flag, request code,
 * callback, pending result, intent and a finished flag. Fields are public and the setters only
 * assign, so callers may use either. Nothing is validated or copied.
 */
package com.britevio.nabco.netsystem.handyterminal.display;

import android.content.Intent;
import android.view.View;

import com.britevio.nabco.netsystem.handyterminal.BaseActivity;

public class DialogInfo {
    public enum ButtonType {
        POSITIVE,
        NEGATIVE,
        NEUTRAL
    }
    /**
     * Text fields default to null, cancelable to false and requestCode to 0 until a setter or
     * direct write changes them.
     */
    public String title = null;
    public String message = null;
    public String caption = null;
    public String positiveLabel = null;
    public String negativeLabel = null;
    public View anchorView = null;
    public boolean cancelable = false;
    public int requestCode = 0;
    public BaseActivity.ActionCallback listener;
    public AsyncResult<ButtonType> result = null;
    public Intent intent = null;
    public boolean finished = false;

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setListener(BaseActivity.ActionCallback listener) {
        this.listener = listener;
    }

    public void setResult(AsyncResult<ButtonType> result) {
        this.result = result;
    }

    public void setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
    }

    /**
     * Overwrites both texts together; passing null for either clears it.
     */
    public void setTitleAndMessage(String title, String message) {
        this.title = title;
        this.message = message;

    }

    /**
     * Sets the caption, both labels and the cancel flag in one call, replacing any values set
     * earlier by the single-label setters.
     */
    public void setButtonLabels(String caption, String positiveLabel, String negativeLabel,
                                boolean isCancelable) {
        this.caption = caption;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.cancelable = isCancelable;
    }

    public void setNegativeLabel(String negativeLabel) {
        this.negativeLabel = negativeLabel;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
