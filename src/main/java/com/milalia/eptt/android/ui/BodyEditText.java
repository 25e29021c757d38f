package com.milalia.eptt.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The message body field: an EditText that tells its listener where the cursor moved to (a
 * selected range, such as the template tag the listener selects itself, is no cursor move).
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
        if (listener != null && selStart == selEnd) {
            listener.cursorMoved(selStart);
        }
    }
}
