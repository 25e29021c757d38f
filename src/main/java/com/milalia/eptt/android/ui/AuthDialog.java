/*
 * Wraps AlertDialog so that setup calls can be chained. The Builder creates one AuthDialog up
 * front and each setter writes straight to it, so create() returns that same instance rather than
 * a new one. Calling create() twice, or using the builder after the dialog is shown, acts on that
 * one dialog.
 */
package com.milalia.eptt.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's alert dialog. Its Builder sets each part on the dialog it builds, taking text or a
 * string resource id, so that create() hands back an AuthDialog.
 */
public class AuthDialog extends AlertDialog {

    public AuthDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AuthDialog dialog;

        public Builder(Context context) {
            dialog = new AuthDialog(context);
        }

        public Builder setTitle(CharSequence title) { dialog.setTitle(title); return this; }

        public Builder setTitleRes(int title) { dialog.setTitle(title); return this; }

        public Builder setMessage(CharSequence message) { dialog.setMessage(message); return this; }

        /**
         * Resolves the id through the dialog's context and goes through setMessage, while
         * setTitleRes passes its id to the dialog unresolved.
         */
        public Builder setMessageRes(int message) { return setMessage(dialog.getContext().getText(message)); }

        public Builder setIcon(int icon) { dialog.setIcon(icon); return this; }

        /**
         * Button labels given as resource ids are resolved here, and every button setter ends in
         * setButton with one of AlertDialog's BUTTON_ slots.
         */
        public Builder setPositiveButtonRes(int text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, dialog.getContext().getText(text), listener);
        }

        public Builder setNegativeButtonRes(int text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, dialog.getContext().getText(text), listener);
        }

        public Builder setNeutralButtonRes(int text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEUTRAL, dialog.getContext().getText(text), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, text, listener);
        }

        /**
         * Setting a slot that already has a button replaces its label and listener, since
         * AlertDialog keeps one button per slot.
         */
        private Builder setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(which, text, listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) { dialog.setCancelable(cancelable); return this; }

        /** A modal dialog is not closed by a touch outside it. */
        public Builder setModal(boolean modal) { dialog.setCanceledOnTouchOutside(!modal); return this; }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            dialog.setOnKeyListener(listener);
            return this;
        }

        /**
         * Nothing is built at this point, because the dialog already carries every setting applied
         * so far.
         */
        public AuthDialog create() { return dialog; }
    }
}
