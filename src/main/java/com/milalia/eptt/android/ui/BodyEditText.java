package com.milalia.eptt.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The message body field: an EditText that tells its listener where the cursor moved to.
 */
public class BodyEditText extends EditText {

    public interface Listener {
        void cursorMoved(int selStart);
    }

    private Listener listener;

    public BodyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (listener != null) {
            listener.cursorMoved(selStart);
        }
    }
}
