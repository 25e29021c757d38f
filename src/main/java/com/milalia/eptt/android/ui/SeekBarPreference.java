/*
 * A dialog preference that edits an integer with a SeekBar and shows the value above it, followed
 * by a unit suffix. The constructor reads the suffix resource, the default and the maximum from
 * android-namespace attributes. onSetInitialValue and onCreateDialogView load progress, and
 * onBindDialogView applies it to the bar. Each change of the bar is persisted at once and passed
 * to the change listener, so the value is stored as soon as the bar moves.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milalia.eptt.android.map.AppResources.ResourceStrings;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private SeekBar seekBar;
	private TextView valueText;
	private Context context;
	private String unitSuffix;

	private int maxValue;
	private int progress = 0;
	private int defaultValue;

	public SeekBarPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		final String androidNS="http://schemas.android.com/apk/res/android";
		// "text" is read as a string resource id, and ResourceStrings.percent is used when the
		// attribute is absent.
		unitSuffix = this.context.getString(attributeSet.getAttributeIntValue(androidNS, "text", ResourceStrings.percent));
		defaultValue = attributeSet.getAttributeIntValue(androidNS, "defaultValue", 0);
		// max defaults to 100 and defaultValue to 0 when the attributes are missing.
		maxValue = attributeSet.getAttributeIntValue(androidNS, "max", 100);
    }

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		// Value display text.
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(32);
		params = new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueText, params);

		// Uses SeekBar widget for changing setting values/progress.
		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
		    LinearLayout.LayoutParams.MATCH_PARENT,
		    LinearLayout.LayoutParams.WRAP_CONTENT));
		if (shouldPersist()){
			// Re-reads the stored value, so reopening the dialog shows the last persisted
			// position.
			progress = getPersistedInt(defaultValue);
		}
		seekBar.setMax(maxValue);
		seekBar.setProgress(progress);
	    return layout;
	 }

	 @Override
	 protected void onBindDialogView(View v) {
	    super.onBindDialogView(v);
	    // Applies the cached progress field, which onSetInitialValue and onCreateDialogView keep
	    // up to date.
	    seekBar.setMax(maxValue);
	    seekBar.setProgress(progress);
	 }

	 @Override
	 protected void onSetInitialValue(boolean restore, Object defaultValue) {
	    super.onSetInitialValue(restore, defaultValue);
	    if (restore) {
	    	if (shouldPersist()) {
				progress = getPersistedInt(this.defaultValue);
			} else {
				progress = 0;
			}
	    } else {
	    	// When not restoring, the default handed in by the framework is unboxed as the
	    	// starting progress.
	    	progress = (Integer) defaultValue;
	    }
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
	    String value = String.valueOf(newValue);
	    // For example, newValue 40 shows "40", a space, and then the suffix.
	    valueText.setText(unitSuffix != null? value.concat(" ").concat(unitSuffix) : value);
	    if (shouldPersist()){
	    	// Stored on every change, including changes made while dragging.
	    	persistInt(newValue);
		}
	    callChangeListener(newValue);
    }

	@Override
	public void onStartTrackingTouch(SeekBar seek) {}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {}
}
