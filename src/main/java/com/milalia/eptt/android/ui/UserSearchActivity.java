/*
 * Runs a contact or group search screen: the user types a term, it is sent through the core
 * service's list request dispatcher, and the outcome either opens SearchResultActivity or shows a
 * status dialog. onResume binds CoreService through bindRunnable when not bound, and initSearch
 * then registers a UserSearchController listener and list-update callback and sets up the input
 * rules; onPause unbinds and undoes both registrations. The searching flag, mirrored by the submit
 * button's enabled state, blocks a second submission until onSearchResults, onSearchError or
 * registerPowerKeyReceiver clears it. Dialog id 43 is the progress dialog and 44 the status
 * dialog.
 */
package com.milalia.eptt.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.milalia.eptt.android.common.ui.ServiceBoundActivity;
import com.milalia.eptt.android.map.AppResources;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ListRequestDispatcher;
import com.milalia.eptt.android.ui.layout.UserHelper;
import com.milalia.eptt.core.common.ListManagementResponse.LmEntry;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.language.LanguageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserSearchActivity extends PermissionAwareActivity implements View.OnClickListener {

	private static final String TAG = "USA";
	private static enum SearchState {
		NOINPUT, NORESULTS, UNKNOWN
	};
	private Button submitButton;
	private EditText searchInput;
	private SearchState state;

	private String dialogTitle;
	private String dialogMessage;
	/**
	 * Id of the indeterminate progress dialog built in onCreateDialog case 43.
	 */
	private int searchDialogId = 43;
	/**
	 * A value of 1 selects group search (see groupSearch in onCreate); any other value searches
	 * contacts.
	 */
	private int searchType; // Selects either single or group search
	/**
	 * Only "utf8", compared case-insensitively, selects text input; anything else, including null,
	 * gives numeric input.
	 */
	private String encoding; // Numeric or alphabetical

	private boolean groupSearch = false;
	private Bundle extras;
	private boolean searching; // True while a search request is pending
	/**
	 * Last code passed to onSearchError; showSearchStatus reads it to pick the message.
	 */
	private int errorCode;
	private UserSearchController coreListener;

	public UserSearchActivity() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debugger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		homeFinishEnabled = true;
		setContentView(AppResources.Layout.search_screen);

		searchInput = (EditText) findViewById(AppResources.Id.SearchInput);
		submitButton = (Button) findViewById(AppResources.Id.SubmitQuery);
		submitButton.setOnClickListener(this);
		if (PermissionAwareActivity.hasDeviceFeatureW) {
			submitButton.setTextColor(getResources().getColorStateList(AppResources.Colors.sswkp_button_color));
		}

		extras = getIntent().getExtras();
		if (extras != null) {
			searchType = extras.getInt("type");
			encoding = extras.getString("encoding");
			// Without extras, searchType stays 0 and encoding null, so the screen becomes a
			// numeric contact search.
			groupSearch = (searchType == 1)? true : false;
		}
		Debugger.i(TAG, "encoding: " + encoding);
		displayUpIcon(getString(groupSearch? AppResources.ResourceStrings.find_group : AppResources.ResourceStrings.find_contact));
	}

	/** {@inheritDoc} */
	@Override
	public void onPause() {
		Debugger.i(TAG, "onPause");	

		unbindCoreService();

		// Lets the keyboard go when leaving; onResume forces it visible again and refocuses the
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		if (searchInput != null)  {
			searchInput.clearFocus();
		}

		super.onPause();
	}


	/** {@inheritDoc} */
	@Override
	public void onResume() {
		Debugger.i(TAG, "onResume: "+ searching);

		if (!bound) {
			// When not bound, initSearch is not called here; it runs later from the connected
			// listener that bindRunnable installs.
			handler.postDelayed(bindRunnable, 10);
		} else {
			initSearch();
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		searchInput.requestFocus();
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	public void finish() {
		Debugger.i(TAG, "finish");

		super.finish();
	}

	private void unbindCoreService() {
		Debugger.i(TAG, "unbind");
		if (bound) {
			Debugger.i(TAG, "Unbind from core service" + service.getListRequestDispatcher() + ", " + coreListener);
			service.removeListener(coreListener);

			// Removes the list callback only if it is still registered, mirroring the registration
			// check in initSearch.
			if(service.getListRequestDispatcher() != null &&  coreListener != null
					&& service.getListRequestDispatcher().hasListUpdate(coreListener.getCallback())) {
				service.getListRequestDispatcher().onListRemove(coreListener.getCallback());
			}

			unbindService(serviceConnection);
			service = null;
			bound = false;
		}
	}


	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		Debugger.i(TAG, "onClick: " + v.getId() + ", " + searching);
		// Clicks while a search is pending fall through to the log line and are ignored.
		if(v.getId() == AppResources.Id.SubmitQuery &&
				  !searching) {
			performSearch();
		} else {
			Debugger.i(TAG, "click not handled");
		}
	}


	/**
	 * Creates the search progress dialog and the search status dialog.
	 */
	@Override
    public Dialog onCreateDialog(final int id) {
        Dialog dialogFinal = null;
        switch (id) {

        case 44:
	        //dialog with Ok button
        	dialogFinal = new AlertDialog.Builder(this)
	        .setTitle(this.dialogTitle)
	        .setMessage(this.dialogMessage)
	        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Removing rather than dismissing makes the next showDialog(44) rebuild the
	            	// dialog with the current dialogTitle and dialogMessage.
	            	UserSearchActivity.this.removeDialog(44);
	            }
	        })
	        .create();
	        break;

        case 43:
	        ProgressDialog dialog = new ProgressDialog(this);
	        dialog.setCancelable(true);
	        dialog.setTitle(getText(AppResources.ResourceStrings.searching));
	        dialog.setMessage(getText(AppResources.ResourceStrings.please_wait));
	        dialog.setIndeterminate(true);
	        dialogFinal = dialog;
	        break;

        default:
        	// Ids other than 43 and 44 go to the superclass.
        	dialogFinal = super.onCreateDialog(id);
        }
        return dialogFinal;
	}

	private void initSearch() {
		Debugger.i(TAG, "init");
		// Stays -1 when the service is null, which fails the state check below and finishes the
		// activity.
		int softwareState = -1;

		if(service != null) {
			softwareState = service.getState();
		}

		// Any core state other than 4 closes the screen before any listener is registered.
		if (softwareState != 4)
		{
			Debugger.i(TAG, "init: finish because core not idle: " + softwareState);
			finish();
			return;
		}

		coreListener = new UserSearchController(this);
		service.addListener(coreListener);

		if(service.getListRequestDispatcher() != null &&  coreListener != null
				&& !service.getListRequestDispatcher().hasListUpdate(coreListener.getCallback())) {
			service.getListRequestDispatcher().onListUpdate(coreListener.getCallback());
		}

		searchInput = (EditText) findViewById(AppResources.Id.SearchInput);

		 //TODO refactor out !utf8 setup (logic is repeated)
		Debugger.i(TAG, "encoding=" + encoding);
		// UTF-8 input is capped with Utf8LengthFilter, using the LanguageHelper group limit for
		// groups and 72 for contacts, plus the user name filter; other input uses the numeric key
		// listener and a 16-character limit for both search types.
		if("utf8".equalsIgnoreCase(encoding)) {
			if (groupSearch) {
				searchInput.setFilters(new InputFilter[]{new Utf8LengthFilter(LanguageHelper.getGroupDisplayByteMaxLimit()),
						  UserHelper.USER_NAME_FILTER});
			} else {
				searchInput.setFilters(new InputFilter[]{new Utf8LengthFilter(72),
						  UserHelper.USER_NAME_FILTER});
			}
		} else {
			searchInput.setKeyListener(UserHelper.NUMERIC_KEY_LISTENER);
			if (groupSearch) {
				searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
			} else {
				searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
			}
		}

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // The keyboard's search action follows the same path as the submit button and is
		        // consumed even while a search is pending.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	if (!searching) {
		        		performSearch();
		        	}
		            return true;
		        }
		        return false;
		    }
		});

		// Re-enables the submit button each time the screen is initialised.
		setSearching(false);
	}

	public void onSearchResults(int tot, int index, LmEntry[] resultsLmEntries) {
		Debugger.i(TAG, "Got search results: Tot=" + tot);

		setSearching(false);
		// Uses removeDialog so the next search creates a fresh progress dialog.
		removeDialog(searchDialogId);
    	// For example, tot 3 opens the result screen with the entries as an ArrayList extra, along
    	// with the same type and encoding; tot 0 shows the no-results dialog.
    	if(tot > 0) {
			Intent resultIntent = new Intent(this, SearchResultActivity.class);
			resultIntent.putExtra("type", searchType);
			resultIntent.putExtra("encoding", encoding);
			List<LmEntry> lmEntries = Arrays.asList(resultsLmEntries);
			ArrayList<LmEntry> aList = new ArrayList<LmEntry>(lmEntries);
			resultIntent.putExtra("resultLmEntries", aList);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(resultIntent);
    	}
    	else{
    		state = SearchState.NORESULTS;
    		showSearchStatus(state);
    	}
	}

	public void registerPowerKeyReceiver() {
		setSearching(false);
		removeDialog(searchDialogId);
		// Reads the result code from ListViewHelper; 0 shows nothing, and any other value shows
		// the error dialog with the message that ListViewHelper supplies.
		int listManagementResult = ListViewHelper.getResultCode();
		Debugger.i(TAG, "listManagementResult=" + listManagementResult);
		if(listManagementResult != 0) {
			state = SearchState.UNKNOWN;
			dialogTitle = getString(AppResources.ResourceStrings.error);
			dialogMessage = getString(ListViewHelper.getResultMessageId());
			showDialog(44);
		}
	}

	public void onSearchError(int code, String msg) {
		setSearching(false);
		// Stored before showSearchStatus so that its UNKNOWN branch can check it.
		errorCode = code;
		state = SearchState.UNKNOWN;
		removeDialog(searchDialogId);
		showSearchStatus(state);
	}

	private void showSearchStatus(SearchState state) {
		// Starts from the empty string resource, then each of the three states overwrites it.
		dialogTitle = getString(AppResources.ResourceStrings.empty);
		dialogMessage =  getString(AppResources.ResourceStrings.empty);
		switch (state) {
			case NOINPUT:
				dialogTitle = getString(AppResources.ResourceStrings.search_no_input);
				dialogMessage = getString(AppResources.ResourceStrings.search_no_input_msg);
				break;
			case NORESULTS:
				dialogTitle = getString(AppResources.ResourceStrings.search_no_results);
				dialogMessage = getString(AppResources.ResourceStrings.search_no_results_msg);
				break;
			case UNKNOWN:
				dialogTitle = getString(AppResources.ResourceStrings.error);
				// Builds the unknown-error text, followed by "groups" or "contacts" and a retry
				// hint, unless code 19 swaps in the offline message.
				dialogMessage = getString(AppResources.ResourceStrings.search_unknown_msg)+" "
						+(groupSearch? getString(AppResources.ResourceStrings.search_groups) : getString(AppResources.ResourceStrings.search_contacts))+". "
						+getString(AppResources.ResourceStrings.search_try_again);
				if (errorCode == 19) {
					dialogMessage = getString(AppResources.ResourceStrings.search_offline_msg);
				}
				break;
		}

		showDialog(44);
	}


	/**
	 * The button is enabled exactly when no search is pending, so clicks and the flag stay in
	 * step.
	 */
	private void setSearching(final boolean isSearching) {
		Debugger.i(TAG, "setSearchState: " + isSearching);
		searching = isSearching;
		if(submitButton != null) {
			submitButton.setEnabled(!isSearching);
		}
	}

	private void performSearch() {
		String searchStr = searchInput.getText().toString();
		// With no service bound, nothing happens and no dialog is shown.
		if(service != null) {
			ListRequestDispatcher listReq = service.getListRequestDispatcher();
			// A non-empty term with a dispatcher starts the search and shows the progress dialog.
			if(listReq != null && !searchStr.equals("")) {
				setSearching(true);
				Debugger.i(TAG, "onClick: searchStr<" + searchStr + ">");
				listReq.searchList(groupSearch, searchStr, 1);
				showDialog(searchDialogId);
			} else {
				// Empty text with a dispatcher gives NOINPUT; a missing dispatcher gives UNKNOWN
				// whatever the text.
				state = (listReq != null)? SearchState.NOINPUT : SearchState.UNKNOWN;
				showSearchStatus(state);
			}
		}
	}
	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true lets the options menu show without changing its items.
		return true;
	}

	@Override
	public String toString() {
		return "UserSearchActivity ["  + "]";
	}

    final Handler handler = new Handler();
    /**
     * Installs the connected listener that calls initSearch before binding, then binds to
     * CoreService with BIND_AUTO_CREATE.
     */
    final Runnable bindRunnable = new Runnable() {
        @Override
        public void run() {
        	connectedListener = new ServiceBoundActivity.ConnectedListener() {
        		@Override
        		public void onConnected() {
        			initSearch();
        		}
        	};
        	Intent intent = new Intent(UserSearchActivity.this, CoreService.class);
        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    };
}
