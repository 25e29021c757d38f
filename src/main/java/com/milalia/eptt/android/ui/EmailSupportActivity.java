/*
 * Collects a support request (contact email, phone number, free text) and passes it, with a status
 * report, to the bound CoreService for sending as an email. onResume posts a bind, and on
 * connection setupMessageLimit prefills the contact fields from the service and limits the message
 * length by the configured encoding. The send button composes at once when already bound, or binds
 * first with a listener that composes on connection. The service, bound flag and listeners live in
 * the superclass, and finish, onPause, onStop and onDestroy all release them through
 * unbindCoreService.
 */
package com.milalia.eptt.android.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.permissions.PermissionChecker;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.language.LanguageHelper;
import com.milalia.eptt.android.ui.layout.UserHelper;

import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailSupportActivity extends PermissionAwareActivity implements View.OnClickListener {
	/**
	 * Addresses reported by the service; the first prefills the email field and the others become
	 * the secondary list in the message body.
	 */
	private Vector<String> emailAddresses;
	/**
	 * Once set, initContactInfo no longer overwrites the email field, so restored or user-edited
	 * text survives a rebind.
	 */
	private boolean accountsFilled;
	private boolean phoneFilled;	
	/**
	 * Set only in onRequestPermissionsResult, after which initContactInfo stops asking for
	 * permissions again.
	 */
	private boolean permissionsRequested;

	private EditText emailField;
	private EditText phoneField;
	private EditText messageField;

	private final Handler handler = new Handler();

	/**
	 * Replaces the connect listener so that any bind started from onResume ends in
	 * setupMessageLimit rather than in sending.
	 */
	final Runnable bindRunnable = new Runnable() {
		@Override
		public void run() {
			connectedListener = new ServiceBoundActivity.ConnectedListener() {
				@Override
				public void onConnected() {
					setupMessageLimit();
				}
			};

			Intent intent = new Intent(EmailSupportActivity.this, CoreService.class);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
	};

	/**
	 * Set by the send path's disconnect listener; composeAndSend then skips the service call but
	 * still toasts and finishes.
	 */
	private boolean serviceUnbound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debugger.i("ESA", "onCreate");
		super.onCreate(savedInstanceState);
		homeFinishEnabled = true;		
		setContentView(AppResources.Layout.send_debug);
		displayUpIcon(getString(AppResources.ResourceStrings.email_support));

		Button send = (Button)findViewById(AppResources.Id.SendMessage);
		send.setOnClickListener(this);
		if (hasDeviceFeatureW) {
			send.setTextColor(getResources().getColorStateList(AppResources.Colors.sswkp_button_color));
		}

		Button cancel = (Button)findViewById(AppResources.Id.CancelMessage);
		cancel.setOnClickListener(this);
		if (hasDeviceFeatureW) {
			cancel.setTextColor(getResources().getColorStateList(AppResources.Colors.sswkp_button_color));
		}

		phoneField = (EditText)findViewById(AppResources.Id.PhoneNumber);
		emailField = (EditText)findViewById(AppResources.Id.EmailAddress);
		messageField = (EditText)findViewById(AppResources.Id.MessageContent);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Debugger.i("ESA", "ima save stuff");
		savedInstanceState.putBoolean("accountsFilled", accountsFilled);
		savedInstanceState.putBoolean("phoneFilled", phoneFilled);
		if (phoneField != null) {
			// Text is kept as HTML so styled spans survive the Html.fromHtml round trip in
			// onRestoreInstanceState.
			savedInstanceState.putString("phoneNumber", Html.toHtml(phoneField.getText()));
		}
		if (emailField != null) {
			savedInstanceState.putString("emailAddress", Html.toHtml(emailField.getText()));
		}
		if (messageField != null) {
			savedInstanceState.putString("messageBody", Html.toHtml(messageField.getText()));
		}
		// Written only when non-empty, so restore sees null for an empty list.
		if (emailAddresses != null && emailAddresses.size() > 0) {
			savedInstanceState.putStringArray("emailAddresses", emailAddresses.toArray(new String[emailAddresses.size()]));
		}		
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Debugger.i("ESA", "onRestoreInstanceState: " + savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Restoring the flags keeps the next initContactInfo from replacing restored field
			// text.
			accountsFilled = savedInstanceState.getBoolean("accountsFilled", false);
			phoneFilled = savedInstanceState.getBoolean("phoneFilled", false);
			String phoneNumber = savedInstanceState.getString("phoneNumber");
			if (phoneNumber != null) {
				phoneField.setText(Html.fromHtml(phoneNumber));
			}

			String emailAddress = savedInstanceState.getString("emailAddress");
			if (emailAddress != null) {
				// Trimmed because the HTML round trip can add trailing line breaks, which would
				// fail the EMAIL_ADDRESS match in isValidEmail.
				emailField.setText(Html.fromHtml(emailAddress).toString().trim());
			}

			String messageBody = savedInstanceState.getString("messageBody");
			if (messageBody != null) {
				messageField.setText(Html.fromHtml(messageBody));
			}

			String[] emails = savedInstanceState.getStringArray("emailAddresses");
			if (emails != null) {
				// Restored addresses are only appended to a list that already exists; they never
				// create one.
				if (emailAddresses != null) {
					emailAddresses.addAll(Arrays.asList(emails));
				}
			}
		}
	}

	public void onClick(View v) {
		int id = v.getId();

		if (id == AppResources.Id.CancelMessage) {
			Debugger.i("ESA", "cancel");
			showToast(this, AppResources.ResourceStrings.cancelled_msg);
			// finish also unbinds from the core service.
			finish();
		}
		else if (id == AppResources.Id.SendMessage) {
			Debugger.i("ESA", "send");
			registerPowerKeyReceiver();
		}

	}

	// Binds to the core service first if needed, then sends the message
	private void registerPowerKeyReceiver() {
		if (bound) {
			Debugger.i("ESA", "Send message already bound");
			// If already bound, we can simply send the message
			composeAndSend();
		} else {
			// Posted to the handler so the bind runs on a later pass of the main loop, after the
			// new listeners below are set.
			handler.post(new Runnable() {
				@Override
				public void run() {
					connectedListener = new ServiceBoundActivity.ConnectedListener() {
						@Override
						public void onConnected() {
							Debugger.i("ESA", "onBind for SendMessage");
							// Clears any earlier disconnect so composeAndSend will call the
							// service.
							serviceUnbound = false;
							composeAndSend();
						}
					};
					disconnectedListener = new ServiceBoundActivity.DisconnectedListener() {
						@Override
						public void onDisconnected() {
							Debugger.i("ESA", "onUnbind for SendMessage");
							serviceUnbound = true;
						}
					};

					Debugger.i("ESA", "Bind to core service for send message");
					Intent intent = new Intent(EmailSupportActivity.this, CoreService.class);
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
			});
		}
	}

	private void composeAndSend() {
		Debugger.i("ESA", "send message: " + service);

		// A null configuration still allows sending; it only changes the subject suffix.
		Configuration c = getServiceConfiguration();

		// Verify that email address is valid
		String emailAddress = emailField.getText().toString();
		// Returns without finishing, so the user can correct the address and press send again.
		if (!isValidEmail(emailAddress)) {
			Debugger.s("ESA", "send message: Skip invalid email address: " + emailAddress);
			showToast(this, AppResources.ResourceStrings.invalid_email_address);
			return;
		}

		String secondaryEmailList = shouldSkipPermission(emailAddress);

		// Used as the domain part of the subject; a null result becomes "N/A".
		String domain = getCoreVersion();
		if (domain == null) {
			domain = "N/A";
		}
		String phoneNumber = phoneField.getText().toString();
		if (phoneNumber == null || phoneNumber.length() <= 0) {
			phoneNumber = "N/A";
		}

		// The formatted subject gets "username@domain" when configured, e.g. username u1 and no
		// core version gives "u1@N/A"; otherwise it ends with the phone number.
		String emailSubject = String.format(getString(com.milalia.eptt.android.common.ui.ThemeResolver.resolvePrimary(AppResources.ResourceStrings.debug_subject)),
				getString(com.milalia.eptt.android.common.ui.ThemeResolver.resolvePrimary(AppResources.ResourceStrings.app_name)));
		if (c != null) {
			emailSubject += c.username + "@" + domain;
		} else {
			emailSubject += "Unconfigured: Phone Number: " + phoneNumber;
		}       

		String server = buildStatusReport();

		StringBuilder emailBody = new StringBuilder();
		emailBody.append("Subject: ").append(emailSubject).append("\n");
		emailBody.append("PhoneNumber: ").append(phoneNumber).append("\n");
		emailBody.append("Email: ").append(emailAddress);
		if (secondaryEmailList != null) {
			emailBody.append("\nSecondaryEmail: ").append(secondaryEmailList);
		}
		emailBody.append("\nproductName: ").append(getString(AppResources.ResourceStrings.app_name)).append("\n");
		emailBody.append("Message: ").append(messageField.getText()).append("\n");
		emailBody.append(server);

		// The message is only handed over while a service is held and not disconnected, but the
		// toast and finish below run either way.
		if (service != null && !serviceUnbound) {
			service.sendEmailSupport(emailBody.toString(), true);
		}
		showToast(this, AppResources.ResourceStrings.sending_msg);
		finish();
	}

	@Override
	public void onBackPressed() {
		Debugger.i("ESA", "back");
		showToast(this, AppResources.ResourceStrings.cancelled_msg);
		finish();
	}

	@Override
	public void finish() {
		Debugger.i("ESA", "finish");
		// Unbinds before the superclass finishes; the bound check inside makes the later onPause,
		// onStop and onDestroy calls do nothing.
		unbindCoreService();
		super.finish();
	}

	@Override
	public void onDestroy() {
		Debugger.i("ESA", "onDestroy");
		unbindCoreService();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause always unbinds, so each resume binds again and setupMessageLimit runs again.
		if (!bound) {
			handler.post(bindRunnable);
		}      
	}

	@Override
	public void onPause() {
		Debugger.i("ESA", "onPause");
		unbindCoreService();
		super.onPause();
	}

	@Override
	public void onStop() {
		Debugger.i("ESA", "onStop");
		unbindCoreService();
		super.onStop();
	}

	/**
	 * Runs from onConnected, so service is set here. A null or non-utf8 encoding gets a byte-limit
	 * LengthFilter plus NON_LATIN_FILTER, and utf8 gets only Utf8LengthFilter; both limits come
	 * from getMessageTextByteMaxLimit.
	 */
	private void setupMessageLimit() {
		initContactInfo();
		String encoding = null;

		if (service.getConfiguration() != null) {
			encoding = service.getConfiguration().encoding;
		}

		if (!"utf8".equalsIgnoreCase(encoding)) {
			InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding)),
					UserHelper.NON_LATIN_FILTER };
			messageField.setFilters(filters);
		} else {
			messageField.setFilters(new InputFilter[] { new Utf8LengthFilter(LanguageHelper.getMessageTextByteMaxLimit(encoding)) });
		}
	}

	/**
	 * Joins every non-null address other than email with commas, or returns null if there are
	 * none. For [a@x, b@y, c@z] and email a@x the result is "b@y,c@z"; each copy of the entered
	 * address is dropped.
	 */
	private String shouldSkipPermission(String email) {
		String ret = null;

		if (emailAddresses != null) {
			for (String addr : emailAddresses) {
				if (addr != null && (email == null || !email.equals(addr))) {
					if (ret == null) {
						ret = "";
					} else {
						ret += ",";
					}
					ret += addr;
				}
			}
		}

		return ret;
	}

	/**
	 * A null address counts as invalid; matches() requires the whole string to fit the pattern,
	 * not just part of it.
	 */
	private boolean isValidEmail(String emailAddress) {

    boolean isEmailValid = false;

    Pattern pattern = android.util.Patterns.EMAIL_ADDRESS;
    if (emailAddress != null) {
        Matcher m = pattern.matcher(emailAddress);
        isEmailValid = m.matches(); 
    }

	return isEmailValid;

	}


	/**
	 * Guarded by bound so repeated lifecycle calls unbind only once; clearing service makes
	 * composeAndSend skip the send.
	 */
	private void unbindCoreService() {
		if (bound) {
			Debugger.i("ESA", "Unbind from core service");
			unbindService(serviceConnection);
			service = null;
			bound = false;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Debugger.w("ESA", "onCreateDialog: " + id);
		Dialog ret = DialogHelper.createPermissionDialog(this, id);
		// Falls back to the superclass for ids the permission helper returns no dialog for.
		return ret == null ? super.onCreateDialog(id) : ret;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Despite its name, the flag is true only when every request was granted.
		boolean showPermissionDenied = PermissionChecker.allGranted(grantResults);
		permissionsRequested = true;
		Debugger.w("ESA", "onRequestPermissionsResult: " + requestCode + ", " + permissions.length + ", " + grantResults.length + ", " + showPermissionDenied);
		for (int i = 0; i < grantResults.length; i++) {
			Debugger.w("ESA", "onRequestPermissionsResult: p: " + permissions[i] + ", " + (grantResults.length > 0 ? grantResults[i] : "null"));
		}

		// Code 10 is the request from initContactInfo. Clearing the flags after a full grant lets
		// the next connection prefill fields that could not be read before.
		if (requestCode == 10 && showPermissionDenied) {
			accountsFilled = false;
			phoneFilled = false;
		}

		String[] askablePermissions = filterAskablePermissions(permissions, this);
		// True when the filter returns null or an empty array, i.e. nothing can be asked again.
		boolean no_askable_permissions = (askablePermissions != null && askablePermissions.length > 0) ? false : true;
		Debugger.w("ESA", "onRequestPermissionsResult: showPermissionDenied: " + showPermissionDenied + ", " + no_askable_permissions);
		// Some permission was refused and can still be requested, so the denial is shown and the
		// fields may be refilled later.
		if (!showPermissionDenied && !no_askable_permissions) {
			showPermissionDenied(requestCode, permissions, grantResults);
			accountsFilled = false;
			phoneFilled = false;
		}
	}

	/**
	 * Requests both permissions with code 10 until a result arrives, then prefills each field only
	 * if its permission is held and it was not filled before. With no addresses, the email field
	 * is set to null.
	 */
	private void initContactInfo() {
		Debugger.w("ESA", "initContactInfo: " + permissionsRequested);
		if (!permissionsRequested) {
			String[] permissions = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE, };
			requestPermissions(permissions, 10, true);
		}

		emailAddresses = service.getEmailAddresses();

		if (!accountsFilled && PermissionChecker.hasPermission(this, Manifest.permission.GET_ACCOUNTS)) {
			String emailAddress = emailAddresses.size() > 0 ? emailAddresses.elementAt(0) : null;
			emailField.setText(emailAddress);
			accountsFilled = true;
		}
		if (!phoneFilled && PermissionChecker.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
			String number = service.getPhoneNumber();
			phoneField.setText(number);
			phoneFilled = true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without calling the superclass, so the menu is always shown as it is.
		return true;
	}
}
