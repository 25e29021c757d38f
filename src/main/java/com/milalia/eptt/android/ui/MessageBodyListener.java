/*
 * Wraps the key listener of a BodyEditText, passing every key call through to the original while
 * nudging the cursor left on repeated left presses, and switches the field between read-only and
 * editable. Losing focus with text present saves it and sets the input type to none. A click while
 * focused and read-only restores multi-line text input, reinstalls this wrapper, puts the saved
 * text back and requests the soft keyboard.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.milalia.eptt.jcommon.Debugger;

public final class MessageBodyListener implements KeyListener, View.OnClickListener, View.OnFocusChangeListener {
    private Context context;
    private BodyEditText bodyText;
    private KeyListener originalKeyListener;
    /**
     * A value of -1 means no left key-up yet; otherwise this is the selection start seen at the
     * previous left key-up.
     */
    private int lastSelection = -1;

    private Editable savedText = null;

    public MessageBodyListener(Context c, BodyEditText bet) {
        context = c;
        bodyText = bet;
        // Captured once, before this wrapper is installed, so delegated calls reach the field's
        // own listener and never loop back into this one.
        originalKeyListener = bodyText.getKeyListener();
    }

    public void saveText() {
        savedText = bodyText.getText();
    }

    public Editable getSavedText() {
        return savedText;
    }

    @Override
    public int getInputType() {
        return originalKeyListener.getInputType();
    }

    @Override
    public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        Debugger.i("BEL", "onKeyDown: key=" + keyCode);
        return originalKeyListener.onKeyDown(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
        Debugger.i("BEL", "onKeyUp: key=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            int sel = bodyText.getSelectionStart();
            // If the cursor has not moved since the last left key-up, it is moved one step left by
            // hand. Example: at offset 5 the first press records 5, and if the cursor is still at
            // 5 on the next press it goes to 4. lastSelection then holds 5, so a cursor stuck at 4
            // moves again only on the second press after that.
            if (lastSelection == sel && sel > 0) {
                int newSel = sel - 1;
                Debugger.i("BEL", "Move sel to " + newSel);
                bodyText.setSelection(newSel);
            }
            lastSelection = sel;
        }
        return originalKeyListener.onKeyUp(view, text, keyCode, event);
    }

    @Override
    public boolean onKeyOther(View view, Editable text, KeyEvent event) {
        return originalKeyListener.onKeyOther(view, text, event);
    }

    @Override
    public void clearMetaKeyState(View view, Editable content, int states) {
        originalKeyListener.clearMetaKeyState(view, content, states);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Debugger.i("BEL", "messageBody onFocusChange"
                + ", hasFocus=" + hasFocus
                + ", length=" + bodyText.length()
                + ", inputType=" + bodyText.getInputType()
        );
        if (!hasFocus) {
            // Only a non-empty field that is still editable is switched to TYPE_NULL, so an empty
            // field keeps its input type.
            if (bodyText.length() > 0 && bodyText.getInputType() != 0) {
                savedText = bodyText.getText();
                bodyText.setInputType(InputType.TYPE_NULL);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Debugger.i("BEL", "messageBody onClick"
                + ", hasFocus=" + bodyText.hasFocus()
                + ", inputType=" + bodyText.getInputType()
        );
        if (bodyText.hasFocus() && bodyText.getInputType() == InputType.TYPE_NULL) {
            bodyText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // The wrapper is set after setInputType because TextView.setInputType installs a key
            // listener of its own.
            bodyText.setKeyListener(this);
            if (savedText != null) {
                // The saved text goes back as a plain string, and the cursor is placed at its end.
                bodyText.setText(savedText.toString());
                bodyText.setSelection(bodyText.getText().length());
            }
            InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(bodyText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
