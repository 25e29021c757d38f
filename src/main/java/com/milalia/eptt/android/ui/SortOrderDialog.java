/*
 * Dialog that lets the user pick ascending or descending message order and applies it to the main
 * activity. The order given to the constructor checks the matching radio button; on submit the new
 * order is passed to the activity and confirmed with a toast only if it differs from the starting
 * one. Any click on either button then removes the dialog through the activity.
 */
package com.milalia.eptt.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.jcommon.Debugger;

public class SortOrderDialog extends Dialog implements View.OnClickListener {

	private Button submitButton;
	private Button cancelButton;
	private RadioButton descendingButton;
	private RadioButton ascendingButton;
	private MainActivity activity;
	private Context context;
	/**
	 * Starts true and is set only in the submit branches; if neither radio button is checked it
	 * keeps its last value.
	 */
	private boolean changed = true;

	private int initialOrder;
	/**
	 * Receives the new order only on submit; the constructor's value is kept in initialOrder.
	 */
	private int sortOrder;

	public SortOrderDialog(Context c, MainActivity act, int sortOrder) {
		super(c);
		context = c;
		activity = act;
		initialOrder = sortOrder;

		setTitle(AppResources.ResourceStrings.select_sort_order);
		setContentView(AppResources.Layout.sort_messages);

		initViews();
	}

	private void initViews() {
		submitButton = (Button) findViewById(AppResources.Id.SortBtnSubmit);
		cancelButton = (Button) findViewById(AppResources.Id.SortBtnCancel);
		submitButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		descendingButton = (RadioButton) findViewById(AppResources.Id.SortRadioDesc);
		ascendingButton = (RadioButton) findViewById(AppResources.Id.SortRadioAsc);

		// Only 0 (ascending) and 1 (descending) are recognised; any other value leaves the buttons
		// as the layout defines them.
		if (initialOrder == 0) {
			ascendingButton.setChecked(true);
			descendingButton.setChecked(false);
		} else if (initialOrder == 1) {
			ascendingButton.setChecked(false);
			descendingButton.setChecked(true);
		}

	}

	@Override
	public void onClick(View v) {
		// A change is recorded only when the checked button differs from initialOrder, such as
		// descending chosen while initialOrder is 0, giving sortOrder 1; choosing the already
		// active order sets changed to false and nothing is applied.
		if (v.getId() == AppResources.Id.SortBtnSubmit) {
			if (descendingButton.isChecked()) {
				if (initialOrder == 0) {
					sortOrder = 1;
					changed = true;
				} else {
					changed = false;
				}

			} else {
				if (ascendingButton.isChecked()) {
					if (initialOrder == 1) {
						sortOrder = 0;
						changed = true;
					} else {
						changed = false;
					}
				}
			}

			// The activity's dialog is removed afterwards whichever button was pressed, so cancel
			// simply closes it without applying anything.
			if (changed) {
				Debugger.i("MSD", "setSortOrder: " + sortOrder);

				activity.setSortOrder(sortOrder);
				if (sortOrder == 0){
					activity.showToast(context,AppResources.ResourceStrings.setting_ascending);
				} else if (sortOrder == 1){
					activity.showToast(context,AppResources.ResourceStrings.setting_descending);
				}
			}
		}
		// id of the sort order dialog
		activity.removeDialog(29);
	}

}
