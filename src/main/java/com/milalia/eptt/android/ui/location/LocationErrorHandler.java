/*
 * Shows location errors to the user for MainActivity, one at a time. Failures arrive through
 * handleLocationError or onConnectionFailed, and each either starts the provider's resolution flow
 * with request code 1001 or stores an error code and shows the dialog whose id the
 * DialogIdProvider supplies. onCreateDialog builds that dialog from the stored code. The
 * dialogShown flag gates both entry points, and setCallback must run before any dialog work
 * because the dialog methods dereference the callback.
 */
package com.milalia.eptt.android.ui.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;

import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.gps.location.GoogleLocationProvider;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.jcommon.Debugger;

/**
 * This class is responsible for getting the proper location error displayed to the
 * end user.
 */
public class LocationErrorHandler {
	private static final String LOG_TAG = "RLCF"; 
	
	public interface DialogIdProvider {
		int getDialogId();
	}
	
	private MainActivity host;
	private DialogIdProvider callback;
	/**
	 * Saved by showErrorDialog and read later by onCreateDialog when the host builds the dialog.
	 */
	private int errorCode;
	/**
	 * Stays true while an error dialog or a resolution is pending, so repeated failures don't
	 * stack dialogs. It is cleared by onDialogDismissed, a 1001 activity result or a failed
	 * resolution start.
	 */
	private boolean dialogShown = false;

	public LocationErrorHandler(MainActivity host) {
		this.host = host;
	}
	
	public void setCallback(DialogIdProvider di) {
		this.callback = di;
	}
	
	/**
	 * The passed code is only logged; the dialog uses the availability code queried fresh for the
	 * activity.
	 */
	public void handleLocationError(Activity a, int locationErrorCode) {
		Debugger.e(LOG_TAG, "showErrorDialog " + locationErrorCode + ", " + this.dialogShown);
		if (this.dialogShown) {
			return;
		}
		
		int errorCode = GoogleLocationProvider.getLocationAvailabilityCode(a);
		Debugger.e(LOG_TAG, "showErrorDialog " + locationErrorCode + ", " + errorCode + ", " + this.dialogShown);
		this.showErrorDialog(errorCode);
		this.dialogShown = true;
	}
	
	public void onConnectionFailed(Object connectionResult) {
		BaseLocationProvider provider = this.host.getStatusInfo();
		// Stays -1 when the host has no provider, and that case always takes the error-dialog
		// branch.
		int errorCode = -1;
		if (provider != null) {
			errorCode = provider.getAvailabilityCode(connectionResult);
		}
		Debugger.e(LOG_TAG, "onConnectionFailed " + errorCode + ", " + this.dialogShown);
		if (this.dialogShown) {
			return;
		}

		if (provider != null && provider.isAvailable(connectionResult)) {
			try {
				// Set before starting resolution so a failure arriving while the resolution screen
				// is up is ignored; the catch clears it again.
				this.dialogShown = true;
				provider.resolveAvailability(connectionResult, this.host, 1001);
			} catch (IntentSender.SendIntentException e) {
				// resolution intent has been canceled or is no longer valid
				Debugger.e(LOG_TAG, "onConnectionFailed: SendIntentException: " + errorCode + ", " + this.dialogShown + ", " + e);
				this.dialogShown = false;
				this.host.resetMapView();
			}
		} else {
			this.showErrorDialog(errorCode);
			this.dialogShown = true;
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Debugger.i(LOG_TAG, "onActivityResult: " + resultCode + ": " + this.dialogShown);
		// Only the resolution started in onConnectionFailed uses 1001. Success resets the map
		// view, and any other result shows host dialog 18.
		if (requestCode == 1001) {
			this.dialogShown = false;
			if (resultCode == Activity.RESULT_OK) {
				this.host.resetMapView();
			} else {
				this.host.showDialog(18);
			}
		}
	}

	private void showErrorDialog(int errorCode) {
		this.errorCode = errorCode;
		Debugger.i(LOG_TAG, "showErrorDialog: " + errorCode);
		// Removing first makes the host rebuild the dialog through onCreateDialog, so the newest
		// errorCode is used instead of a cached dialog.
		this.host.removeDialog(this.callback.getDialogId());
		this.host.showDialog(this.callback.getDialogId());
	}

	public void onDialogDismissed() {
		Debugger.i(LOG_TAG, "onDialogDismissed");
		this.dialogShown = false;
		this.host.resetMapView();
	}

	public Dialog onCreateDialog(int id) {
		Debugger.i(LOG_TAG, "onCreateDialog: " + id);
		Dialog dialog = null;
		if (id == this.callback.getDialogId()) {
			dialog = GoogleLocationProvider.getErrorDialog(this.host, this.errorCode, 1001);
			if (dialog != null) {
				// Cancelling goes through onDialogDismissed, which clears dialogShown so a later
				// failure can show a dialog again.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onDialogDismissed();
					}
				});
			}
		}
		return dialog;
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		Debugger.i(LOG_TAG, "onPrepareDialog: " + id + ": " + dialog);
		if (id == this.callback.getDialogId()) {
			dialog = this.onCreateDialog(id);
		}
	}
}
